/* Stand-in for China Mobile quick-login SDK (not served): reports a China Mobile SIM on mobile data; pre-fetch and login answer "103000" (success), login with a made-up token, on the main thread. */
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cmic.sso.sdk.AuthThemeConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AuthnHelper {
    private static AuthnHelper instance;

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        return instance;
    }

    public static void setDebugMode(boolean debug) {
    }

    /** operatorType 1 = China Mobile, networkType 1 = mobile data. */
    public JSONObject getNetworkType(Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("operatorType", 1);
            result.put("networkType", 1);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    public void setAuthThemeConfig(AuthThemeConfig config) {
    }

    public void getPhoneInfo(String appId, String appKey, long timeout, TokenListener listener) {
        answer(listener, null);
    }

    public void loginAuth(String appId, String appKey, TokenListener listener) {
        answer(listener, UUID.randomUUID().toString().replace("-", ""));
    }

    public void quitAuthActivity() {
    }

    private static void answer(TokenListener listener, String token) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", "103000");
            if (token != null) {
                result.put("token", token);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onGetTokenComplete(0, result));
        }
    }
}
