/*
 * Robolectric tests of the CertifyIDTip certification dialog, driven the way a game's Activity
 * drives it. show builds an Activity, registers recording callbacks, shows the dialog and drains
 * the main looper. Every callback appends to events, so tests check outcomes by comparing that
 * list and the latest toast. The certification tests start CertifyServer on server_url's port.
 * They then poll the main looper until the reply's toast arrives, because the request runs on its
 * own thread.
 */
package com.galratro.ui3.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galratro.core.UnionSDK;
import com.galratro.core.common.bean.InitInfoBean;
import com.galratro.core.interfaces.UnionCallBack;
import com.galratro.core.res.UIManager;
import com.galratro.stubs.CertifyServer;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CertifyIDTipTest {

    /**
     * JUnit creates a new test instance per test method, so this list starts empty in each test.
     */
    final List<String> events = new ArrayList<>();
    Activity activity;
    CertifyIDTip tip;

    UnionCallBack record(final String event) {
        return new UnionCallBack() {
            @Override
            public void onSuccess(Object o) {
                // onSuccess(null) records only the name, which is why UnionSDK.logout appears as
                // plain "logout". A non-null result is appended through string concatenation after
                // a colon.
                events.add(event + (o == null ? "" : ":" + o));
            }

            @Override
            public void onFailure(String msg) {
                events.add(event + " failed:" + msg);
            }
        };
    }

    /** Shows the dialog the way a game's Activity does. */
    void show(Intent intent, String accountId) {
        // Set before the dialog exists so a logout fired from it is recorded. Because the field is
        // static, it carries into later tests unless replaced here.
        UnionSDK.sLogoutCallback = record("logout");
        // setup() takes the Activity through create, start and resume, so its fragment manager can
        // show the dialog.
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        tip = new CertifyIDTip();
        tip.setBaseInfo("token-1", "张三", accountId);
        tip.setDismissCallback(record("dismissed"));
        tip.show(activity.getFragmentManager(), "certify");
        // Runs the fragment transaction that show queued, so the dialog and its views exist before
        // tests look them up.
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper that is due now, including ones posted from
        // background threads that have already arrived.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(String name) {
        // Finds a view by the id of its resource name within the dialog's window. The result is
        // cast to whatever type the caller assigns it to.
        return tip.getDialog().findViewById(UIManager.getID(activity, name));
    }

    void click(String name) {
        // performClick runs the listener at once. idle then runs whatever the listener posted,
        // such as toasts or the dismissing fragment transaction.
        view(name).performClick();
        idle();
    }

    @Test
    public void showsPanelWithFilledPlaceholdersAndIgnoresBack() {
        show(new Intent(), "10001");
        assertEquals("主账号：张三", ((TextView) view("zk_res2_tv_certify_name")).getText().toString());
        assertEquals("账号ID：10001", ((TextView) view("zk_res2_tv_certify_id")).getText().toString());
        CharSequence tipText = ((TextView) view("zk_res2_tv_certify_bottom_tip")).getText();
        assertEquals(activity.getString(UIManager.getString(activity, "zk_new_certify_third_tip")), tipText.toString());
        // The first StyleSpan starting at the first character is the bold part. It must end
        // exactly where "应主管" begins.
        StyleSpan bold = ((Spanned) tipText).getSpans(0, 1, StyleSpan.class)[0];
        assertEquals(tipText.toString().indexOf("应主管"), ((Spanned) tipText).getSpanEnd(bold));
        // The root view must be 270 dp wide in pixels. The delta of 1 allows for rounding in the
        // dp-to-px conversion.
        assertEquals(270 * activity.getResources().getDisplayMetrics().density, tip.getView().getLayoutParams().width, 1);
        assertTrue((tip.getDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) != 0);
        // Back must neither close the dialog nor fire any callback, checked by isShowing and an
        // empty events list.
        tip.getDialog().onBackPressed();
        idle();
        assertTrue(tip.getDialog().isShowing());
        assertTrue(events.isEmpty());
    }

    /** Waits for the certification server's answer to reach the main thread. */
    static void waitForToasts(int count) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s in all. Sleeping lets the request thread
        // finish, and idling runs the callback it posted. The loop returns early once count toasts
        // have been shown. On timeout it returns quietly, leaving the next assertion to fail.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    void certify(String name, String id) throws InterruptedException {
        // Counts the toasts already shown, so the wait ends on the toast this submission produces
        // and not an earlier one.
        int shown = ShadowToast.shownToastCount();
        ((EditText) view("zk_new_main_edt_certify_name")).setText(name);
        ((EditText) view("zk_new_main_edt_certify_id")).setText(id);
        click("zk_res2_btn_certify_sure");
        waitForToasts(shown + 1);
    }

    @Test
    public void certifiesThroughServerAndClosesOnlyWhenAccepted() throws Exception {
        // Started on the configured server_url's port so AccountManager reaches it unchanged. The
        // URL must give an explicit port, since getPort returns -1 otherwise.
        HttpServer server = CertifyServer.start(URI.create(InitInfoBean.getInstance().getServer_url()).getPort());
        try {
            show(new Intent(), "10001");
            UnionSDK.sCertifyResultCallback = record("certified");
            // This ID differs from the accepted one below only in its last character. The server
            // rejects it on that character, and the dialog must stay open with no callback fired.
            certify("张三", "110105194912310021");
            assertEquals("身份证号校验位不符", ShadowToast.getTextOfLatestToast());
            assertTrue(tip.getDialog().isShowing());
            assertTrue(events.isEmpty());

            certify("张三", "11010519491231002X");
            assertEquals("实名成功～", ShadowToast.getTextOfLatestToast());
            // Order matters: the certification callback receives the ID and name as JSON before
            // the dismiss callback runs, and the fragment is then removed.
            assertEquals(List.of("certified:{\"idcard\":\"11010519491231002X\",\"name\":\"张三\"}", "dismissed"), events);
            assertFalse(tip.isAdded());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void certifyFailsWithoutServerOrInput() throws Exception {
        show(new Intent(), "10001");
        // An empty name is refused before any request is sent. Its toast appears at once, and 500
        // ms later no second toast has followed.
        certify("", "11010519491231002X");
        assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        idle();
        assertEquals(1, ShadowToast.shownToastCount());

        // No server runs in this test, so the connection fails and AccountManager's network-error
        // message appears. This relies on nothing else listening on that port.
        certify("张三", "11010519491231002X");
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertTrue(tip.getDialog().isShowing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void clearIconFollowsTextAndEmptiesField() {
        show(new Intent(), "10001");
        // Both fields share one id pattern, differing only in the name or id suffix.
        for (String field : new String[]{"name", "id"}) {
            EditText edit = view("zk_new_main_edt_certify_" + field);
            View clear = view("zk_new_main_iv_certify_" + field);
            View underline = view("zk_new_main_v_certify_" + field);
            // Typing must show the clear icon and paint the underline the theme colour. Clicking
            // the icon must empty the field, hide the icon and turn the underline grey again.
            edit.setText("x");
            assertEquals(View.VISIBLE, clear.getVisibility());
            // The underline background must be a ColorDrawable, which setBackgroundColor produces.
            assertEquals(Color.parseColor("#2BB673"), ((ColorDrawable) underline.getBackground()).getColor());
            click("zk_new_main_iv_certify_" + field);
            assertEquals("", edit.getText().toString());
            assertEquals(View.GONE, clear.getVisibility());
            assertEquals(Color.parseColor("#DDDDDD"), ((ColorDrawable) underline.getBackground()).getColor());
        }
    }

    @Test
    public void closeIconIsHiddenWhenForced() {
        // With force true in the Activity's Intent, the close icon must be gone.
        show(new Intent().putExtra("force", true), "10001");
        assertEquals(View.GONE, view("zk_new_main_iv_certify_tip_close").getVisibility());
    }

    @Test
    public void closeIconLogsOutOnlyAccountIdsLongerThanThree() {
        // A five-character account id must log out and then dismiss, with the sign-out toast. The
        // three-character id "123" below must only dismiss.
        show(new Intent(), "10001");
        click("zk_new_main_iv_certify_tip_close");
        assertEquals("未实名用户不得进入游戏~", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("logout", "dismissed"), events);
        assertFalse(tip.isAdded());

        // Cleared before show builds a new Activity and dialog, so the second case is recorded on
        // its own.
        events.clear();
        show(new Intent(), "123");
        click("zk_new_main_iv_certify_tip_close");
        assertEquals(List.of("dismissed"), events);
    }

    @Test
    public void bottomLinkLogsOutAndCloses() {
        // Even a one-character account id must log out through the bottom link, unlike the close
        // icon.
        show(new Intent(), "1");
        click("zk_res2_tv_certify_bottom_1_tip");
        assertEquals("未实名用户不得进入游戏~", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("logout", "dismissed"), events);
        assertFalse(tip.isAdded());
    }

    @Test
    public void customerServiceLinkOpensH5kfUrl() {
        show(new Intent(), "10001");
        TextView tipView = view("zk_res2_tv_certify_bottom_tip");
        Spanned text = (Spanned) tipView.getText();
        // The first ClickableSpan must cover exactly the customer-service phrase. Clicking it must
        // start an ACTION_VIEW intent for the settings' h5kf_url.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("联系客服", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(tipView);
        // Robolectric records the started Activity instead of launching it, so the intent can be
        // read back here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(InitInfoBean.getInstance().getH5kf_url(), started.getDataString());
    }

    @Test
    public void panelTapHidesKeyboard() {
        show(new Intent(), "10001");
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // Robolectric only marks the keyboard as shown. A click on the dialog's root view must
        // then hide it.
        imm.showSoftInput(view("zk_new_main_edt_certify_name"), 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        tip.getView().performClick();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
