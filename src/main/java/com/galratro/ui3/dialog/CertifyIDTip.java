/*
 * Shows a full-screen dialog that cannot be cancelled and asks the main account to finish
 * real-name verification. The layout's labels are filled with the account's name and ID, and two
 * fields take the user's real name and ID-card number. setBaseInfo must run before the view is
 * created, because initView formats its values into the labels. The confirm button copies both
 * inputs into inputID and inputName and requires both to be non-empty before sending them with the
 * access token through AccountManager. finishCallBack then reports success to
 * UnionSDK.sCertifyResultCallback and dismisses, or shows the failure message and leaves the
 * dialog open.
 */
package com.galratro.ui3.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratro.core.UnionSDK;
import com.galratro.core.common.bean.InitInfoBean;
import com.galratro.core.interfaces.UnionCallBack;
import com.galratro.core.res.UIManager;
import com.galratro.core.server.account.AccountManager;
import com.galratro.core.utils.UiUtil;
import com.galratro.ui3.listener.CommonTextWatcher;
import com.galratro.ui3.util.ViewStateUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来提示主账号需要先完成实名认证
 */
public class CertifyIDTip extends BaseDialogFragment {

    /**
     * Sent with the certification request in requestCertifyServer; the two fields below are
     * formatted into the name and ID labels.
     */
    private String accessToken;
    private String accountName;
    private String accountId;

    private AccountManager mAccountManager;
    private View currentView;
    private EditText certifyNameEtx;
    private EditText certifyIDEtx;

    private TextView certifyNameTv, certifyIDTv;
    private TextView certifyTipTv;

    private ImageView zk_new_main_iv_certify_name;
    private ImageView zk_new_main_iv_certify_id;
    private View zk_new_main_v_certify_name;
    private View zk_new_main_v_certify_id;

    /**
     * Invoked with a null argument from onDismiss, whichever path closed the dialog; may stay
     * null.
     */
    private UnionCallBack dismissCallback;

    /**
     * 实名认证弹窗内部用到的确认按钮
     */
    private TextView certifySureBtn;
    /**
     * Copies of the ID and name fields taken when confirm is pressed, then reused as "idcard" and
     * "name" in the success JSON.
     */
    private String inputID;
    private String inputName;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close the dialog, so the user leaves through the
        // close icon, the bottom link or a successful certification.
        setCancelable(false);
        // The layout is looked up by name through UIManager, and rootView points at the same view
        // so that onStart can attach the keyboard-hiding listener to it.
        currentView = inflater.inflate(UIManager.getLayout(mContext, "zk_new_main_account_certify_layout"), container, false);
        rootView = currentView;
        initView();
        return currentView;
    }

    public void setDismissCallback(UnionCallBack callback) {
        this.dismissCallback = callback;
    }


    /**
     * accountName is the name and accountId the ID shown in the dialog's placeholders.
     */
    public void setBaseInfo(String accessToken, String accountName, String accountId) {
        this.accessToken = accessToken;
        this.accountName = accountName;
        this.accountId = accountId;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the window is null, the sizing is skipped and only the keyboard listener below is
        // installed.
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            // The mask covers both flags but the value holds only LAYOUT_IN_SCREEN, so
            // LAYOUT_IN_SCREEN is set and LAYOUT_INSET_DECOR is cleared.
            dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // At 0.9, the content behind the transparent full-screen window is almost fully
            // darkened.
            dialogWindow.setDimAmount(0.9f);
            //获得窗口宽度
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            p.gravity = Gravity.CENTER;
            // 全屏
            p.width = WindowManager.LayoutParams.MATCH_PARENT;
            p.height = WindowManager.LayoutParams.MATCH_PARENT;
            //获取中心的弹窗的位置
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) currentView.getLayoutParams();
            // The window fills the screen, while the inflated card is given a fixed 270 by 315 dp
            // size and centred inside it.
            lp.width = UiUtil.dp2px(mContext, 270);
            lp.height = UiUtil.dp2px(mContext, 315);
            lp.gravity = Gravity.CENTER;
            currentView.setLayoutParams(lp);
            dialogWindow.setAttributes(p);
        }
        //allow the user to click outside to close keyboard
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }
            }
        });
    }

    private void initView() {

        certifyNameEtx = currentView.findViewById(UIManager.getID(mContext, "zk_new_main_edt_certify_name"));
        zk_new_main_iv_certify_name = currentView.findViewById(UIManager.getID(mContext, "zk_new_main_iv_certify_name"));
        zk_new_main_v_certify_name = currentView.findViewById(UIManager.getID(mContext, "zk_new_main_v_certify_name"));

        zk_new_main_iv_certify_id = currentView.findViewById(UIManager.getID(mContext, "zk_new_main_iv_certify_id"));
        zk_new_main_v_certify_id = currentView.findViewById(UIManager.getID(mContext, "zk_new_main_v_certify_id"));
        certifyIDEtx = currentView.findViewById(UIManager.getID(mContext, "zk_new_main_edt_certify_id"));

        certifyNameTv = currentView.findViewById(UIManager.getID(mContext, "zk_res2_tv_certify_name"));
        certifyIDTv = currentView.findViewById(UIManager.getID(mContext, "zk_res2_tv_certify_id"));
        certifySureBtn = currentView.findViewById(UIManager.getID(mContext, "zk_res2_btn_certify_sure"));
        //底部提示文字
        certifyTipTv = currentView.findViewById(UIManager.getID(mContext, "zk_res2_tv_certify_bottom_tip"));
        // Without LinkMovementMethod, the ClickableSpan in the tip text would not receive taps.
        certifyTipTv.setMovementMethod(LinkMovementMethod.getInstance());
        certifyTipTv.setText(makeCertifyTip());
        certifyTipTv.setHighlightColor(getResources().getColor(android
                .R.color.transparent)); //设置点击后的颜色为透明
        TextView bottomView = currentView.findViewById(UIManager.getID(mContext, "zk_res2_tv_certify_bottom_1_tip"));
        // The underline makes this plain TextView look like a link; tapping it gives up
        // verification.
        bottomView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        bottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toast first, then logout, then dismiss, which also fires dismissCallback through
                // onDismiss.
                UiUtil.showShortToastOnUiThread(mContext, "未实名用户不得进入游戏~");
                UnionSDK.getInstance().logout(mContext);
                dismiss();
            }
        });
        ImageView certifyTipClose = currentView.findViewById(UIManager.getID(mContext, "zk_new_main_iv_certify_tip_close"));
        // mContext must be an Activity for this cast. When its intent carries force=true, the
        // close icon is hidden, so only certification or the bottom link can leave the dialog.
        boolean isForce = ((Activity) mContext).getIntent().getBooleanExtra("force", false);
        if (isForce) {
            certifyTipClose.setVisibility(View.GONE);
        }
        certifyTipClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // accountId must be set through setBaseInfo before the close icon is tapped. Closing
                // logs the user out only when accountId is longer than 3 characters; otherwise it
                // just dismisses.
                if (accountId.length() > 3) {
                    UiUtil.showShortToastOnUiThread(mContext, "未实名用户不得进入游戏~");
                    UnionSDK.getInstance().logout(mContext);
                }
                dismiss();
            }
        });

        mAccountManager = new AccountManager();
        // Built here and stored in the field below, then handed to requestCertifyServer each time
        // confirm passes the empty check.
        finishCallBack = new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                UiUtil.showShortToastOnUiThread(mContext, "实名成功～");
                // JSONObject.put can throw JSONException; it is caught here so that dismiss still
                // runs after the toast.
                try {
                    //通知SDK 实名信息已填写
                    if (UnionSDK.sCertifyResultCallback != null) {
                        JSONObject object = new JSONObject();
                        object.put("idcard", inputID);
                        object.put("name", inputName);
                        if (UnionSDK.sCertifyResultCallback != null) {
                            UnionSDK.sCertifyResultCallback.onSuccess(object);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismiss();
            }

            @Override
            public void onFailure(String msg) {
                // The dialog stays open on failure, so the user can correct the fields and press
                // confirm again.
                UiUtil.showShortToastOnUiThread(mContext, msg);
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        // 把账号信息填入提示文字的占位符
        String resultID = String.format(certifyIDTv.getText().toString(), accountId);
        String resultName = String.format(certifyNameTv.getText().toString(), accountName);
        certifyIDTv.setText(resultID);
        certifyNameTv.setText(resultName);
        certifySureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareRequestCertifyServer();
            }
        });
        // Clearing a field triggers its watcher below, which hides this clear icon again.
        zk_new_main_iv_certify_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                certifyIDEtx.setText("");
            }
        });
        zk_new_main_iv_certify_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                certifyNameEtx.setText("");
            }
        });
        // The super call keeps CommonTextWatcher's own handling of the field's underline view; the
        // override only shows the clear icon while the field is non-empty.
        certifyNameEtx.addTextChangedListener(new CommonTextWatcher(zk_new_main_v_certify_name) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (s.length() != 0) {
                    zk_new_main_iv_certify_name.setVisibility(View.VISIBLE);
                } else {
                    zk_new_main_iv_certify_name.setVisibility(View.GONE);
                }
            }
        });
        certifyIDEtx.addTextChangedListener(new CommonTextWatcher(zk_new_main_v_certify_id) {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                if (s.length() != 0) {
                    zk_new_main_iv_certify_id.setVisibility(View.VISIBLE);
                } else {
                    zk_new_main_iv_certify_id.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissCallback != null) {
            dismissCallback.onSuccess(null);
        }
    }

    UnionCallBack finishCallBack;

    /**
     * Reads both fields again at send time and maps them to "name" and "idcard"; the token and the
     * result callback go to AccountManager unchanged.
     */
    private void requestCertifyServer(final UnionCallBack unionCallBack) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", certifyNameEtx.getText().toString());
        map.put("idcard", certifyIDEtx.getText().toString());
        mAccountManager.getUserCertifyInfo(accessToken, map, unionCallBack);
    }

    /**
     * TextUtils.isEmpty rejects null and "", but whitespace counts as input and is sent as typed.
     */
    private void prepareRequestCertifyServer() {
        inputID = certifyIDEtx.getText().toString();
        inputName = certifyNameEtx.getText().toString();
        if (!TextUtils.isEmpty(inputID) && !TextUtils.isEmpty(inputName)) {
            requestCertifyServer(finishCallBack);
        } else {
            UiUtil.showShortToastOnUiThread(mContext, "输入内容不能为空");
        }
    }


    /**
     * Builds the tip by locating each span with indexOf on marker substrings of the string
     * resource. Each marker must be present, since a missing one yields -1 and setSpan rejects a
     * negative bound. Text from "* 其他" to the end is greyed and shrunk. The greeting up to "应主管"
     * is bold, and "网络游戏账号" up to "，现需" is coloured.
     */
    private SpannableString makeCertifyTip() {

        String contentHint = getString(UIManager.getString(mContext, "zk_new_certify_third_tip"));
        SpannableString spannableString = new SpannableString(contentHint);
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the marked text opens the customer-service page URL held by
                // InitInfoBean.
                openLink(InitInfoBean.getInstance().getH5kf_url());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The clickable text is drawn in the theme green without the default underline.
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor(ViewStateUtil.themeColorGreen));
            }
        };
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), contentHint
                .indexOf("* 其他"), contentHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The end is the start plus 4, the length of "联系客服"; for example, a marker found at index
        // 40 spans 40 to 44.
        spannableString.setSpan(clickableSpan1, contentHint
                .indexOf("联系客服"), contentHint.indexOf("联系客服") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan styleSpan1 = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan1, contentHint.indexOf("亲爱的用户:"), contentHint.indexOf("应主管"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4ECBF9")), contentHint
                .indexOf("网络游戏账号"), contentHint.indexOf("，现需"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Uses the same range as the grey span, so that closing note is drawn at 80 percent of the
        // normal size.
        spannableString.setSpan(new RelativeSizeSpan(0.8f), contentHint.indexOf("* 其他"), contentHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }


    /**
     * Any exception from parsing or starting the view intent, such as no app handling the URL, is
     * printed and the dialog stays as it is.
     */
    private void openLink(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
