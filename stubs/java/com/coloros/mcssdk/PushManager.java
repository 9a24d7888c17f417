/* Stand-in for ColorOS push SDK (not served): supported; register answers code 0 with a made-up register id on the main thread. */
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.callback.PushCallback;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private PushCallback callback;
    private String registerID;

    public static boolean isSupportPush(Context context) {
        return true;
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        this.callback = callback;
        getRegister();
    }

    public void getRegister() {
        if (registerID == null) {
            registerID = UUID.randomUUID().toString().replace("-", "");
        }
        final PushCallback cb = callback;
        final String id = registerID;
        if (cb != null) {
            new Handler(Looper.getMainLooper()).post(() -> cb.onRegister(0, id));
        }
    }

    public String getRegisterID() {
        return registerID;
    }

    public void unRegister() {
        registerID = null;
    }
}
