/* Stand-in for Tencent Captcha SDK (not served): show() answers as a passed captcha (ret 0, appid, made-up ticket and randstr) on the main thread; no UI. */
package com.tencent.captchasdk;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class TCaptchaDialog {
    private final String appId;
    private final TCaptchaVerifyListener listener;
    private boolean dismissed;

    public TCaptchaDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                          String appId, TCaptchaVerifyListener listener, String extra) {
        this.appId = appId;
        this.listener = listener;
    }

    public void show() {
        dismissed = false;
        JSONObject result = new JSONObject();
        try {
            result.put("ret", 0);
            result.put("appid", appId == null ? "" : appId);
            result.put("ticket", "t" + UUID.randomUUID().toString().replace("-", ""));
            result.put("randstr", "@" + UUID.randomUUID().toString().substring(0, 8));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!dismissed && listener != null) {
                dismissed = true;
                listener.onVerifyCallback(result);
            }
        });
    }

    public void dismiss() {
        dismissed = true;
    }
}
