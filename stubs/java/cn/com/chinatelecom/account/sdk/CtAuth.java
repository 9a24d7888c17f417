/* Stand-in for China Telecom account SDK (not served): pre-login and auth page answer result 0, the auth page with a made-up accessCode and authCode, on the main thread. */
package cn.com.chinatelecom.account.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, boolean debug) {
    }

    /** The app passes null for the config. */
    public void requestPreLogin(Object config, ResultListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("expiredTime", System.currentTimeMillis() + 10 * 60 * 1000L);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        answer(listener, data);
    }

    public void openAuthActivity(Context context, AuthPageConfig config, ResultListener listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("accessCode", UUID.randomUUID().toString().replace("-", ""));
            data.put("authCode", UUID.randomUUID().toString().replace("-", ""));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        answer(listener, data);
    }

    public void finishAuthActivity() {
    }

    private static void answer(ResultListener listener, JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", 0);
            result.put("data", data);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result.toString()));
        }
    }
}
