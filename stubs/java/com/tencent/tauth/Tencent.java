/* Stand-in for QQ Open SDK (not served): login completes as an authorised user with a made-up openid/access_token, sharing completes; answers are posted to the main thread. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final long EXPIRES_IN = 7776000L;
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Answers are delivered directly by login/share here, so there is no activity result to handle. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        complete(listener, response);
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        complete(listener, new JSONObject());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        complete(listener, new JSONObject());
    }

    static void complete(IUiListener listener, Object response) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
        }
    }
}
