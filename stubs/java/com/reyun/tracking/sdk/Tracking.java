/* Stand-in for Reyun TrackingIO attribution (not served): no-ops. */
package com.reyun.tracking.sdk;

import android.content.Context;

public class Tracking {
    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
    }

    public static void setEncrypt(boolean encrypt) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setRegisterWithAccountID(String accountId) {
    }

    public static void setLoginSuccessBusiness(String accountId) {
    }
}
