/* Stand-in for vivo push SDK (not served): supported, turning on and alias binding succeed (state 0) on the main thread, with a made-up regId. */
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private final String regId = UUID.randomUUID().toString().replace("-", "");
    private String alias;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public boolean isSupport() {
        return true;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
        answer(listener);
    }

    public String getAlias() {
        return alias;
    }

    public String getRegId() {
        return regId;
    }

    public void bindAlias(String alias, IPushActionListener listener) {
        this.alias = alias;
        answer(listener);
    }

    public void unBindAlias(String alias, IPushActionListener listener) {
        if (alias != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        answer(listener);
    }

    private static void answer(IPushActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onStateChanged(0));
        }
    }
}
