/* Stand-in for XG push SDK (not served): registration succeeds with a made-up device token, posted to the main thread; the bound account is kept. */
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {
    private static String token;
    private static String account;

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        XGPushManager.account = account;
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        final String t = token;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(t, 0));
        }
    }

    public static void delAccount(Context context, String account) {
        if (account != null && account.equals(XGPushManager.account)) {
            XGPushManager.account = null;
        }
    }

    /** The account the device is bound to, as the push server would know it. */
    public static String getAccount() {
        return account;
    }
}
