/*
 * Sends a real-name certification form to the server named in the SDK settings and reports the
 * outcome through a UnionCallBack. Each call starts its own thread, so concurrent calls may finish
 * in any order. That thread uses post to encode the form, send it and read the whole reply. It
 * then parses the reply as JSON and posts the result to the main looper. Nothing is kept between
 * calls.
 */
package com.galratro.core.server.account;

import android.os.Handler;
import android.os.Looper;

import com.galratro.core.common.bean.InitInfoBean;
import com.galratro.core.interfaces.UnionCallBack;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AccountManager {

    /**
     * POSTs access_token and the map's entries as a form to the certification server's /certify,
     * off the main thread, and calls back on the main thread: code 0 gives onSuccess(the reply),
     * another code onFailure(its msg), no answer or a bad reply onFailure.
     */
    public void getUserCertifyInfo(final String accessToken, final HashMap<String, Object> map, final UnionCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    // Several failures all land in the catch and leave reply null, which becomes
                    // the network-error message below. These are an unreachable server, a timeout,
                    // an HTTP error status (getInputStream throws), a null map, and a body that is
                    // not a JSON object.
                    reply = new JSONObject(post(accessToken, map));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Copied to a final local because the anonymous Runnable may only capture final or
                // effectively final variables, and reply is assigned inside the try.
                final JSONObject result = reply;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callBack.onFailure("网络异常，请稍后重试");
                        } else if (result.optInt("code", -1) == 0) {
                            callBack.onSuccess(result);
                        } else {
                            callBack.onFailure(result.optString("msg", "实名认证失败"));
                        }
                    }
                });
            }
        }).start();
    }

    private static String post(String accessToken, HashMap<String, Object> map) throws Exception {
        // A null token is sent as an empty access_token. Every key and value is URL-encoded as
        // UTF-8, so & or = cannot split a field. For example, token "a b" with {name=张三} gives
        // access_token=a+b&name=%E5%BC%A0%E4%B8%89.
        StringBuilder form = new StringBuilder("access_token=").append(URLEncoder.encode(accessToken == null ? "" : accessToken, "UTF-8"));
        // Fields follow HashMap iteration order. A null value is sent as the text null through
        // String.valueOf.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            form.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // server_url is appended to unchanged. If the setting is missing, the URL becomes
        // "null/certify", new URL throws for lack of a protocol, and the caller reports a network
        // error.
        HttpURLConnection conn = (HttpURLConnection) new URL(InitInfoBean.getInstance().getServer_url() + "/certify").openConnection();
        // The connect and each read wait at most 5 s before throwing.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        // setDoOutput allows getOutputStream, and with no method set the request is then sent as a
        // POST.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        // The body is decoded as UTF-8 whatever charset the response declares.
        return body.toString("UTF-8");
    }
}
