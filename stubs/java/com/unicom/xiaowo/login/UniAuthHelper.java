/* Stand-in for China Unicom quick-login SDK (not served): pre-fetch and login answer resultCode "0", login with a made-up access_token, on the main thread. */
package com.unicom.xiaowo.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class UniAuthHelper {
    private static UniAuthHelper instance;

    public static synchronized UniAuthHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UniAuthHelper();
        }
        return instance;
    }

    /** The app passes three ints here. */
    public void init(int appName, int licenseNumber, int licenseAppId, TraceLogger logger) {
    }

    public void getLoginPhone(String appId, String appSecret, ResultListener listener) {
        answer(listener, new JSONObject());
    }

    public void login(String appId, String appSecret, ResultListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        answer(listener, data);
    }

    private static void answer(ResultListener listener, JSONObject resultData) {
        JSONObject result = new JSONObject();
        try {
            result.put("resultCode", "0");
            result.put("resultData", resultData.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result.toString()));
        }
    }
}
