/* Stand-in for XG push SDK (not served): vendor-channel settings, kept as no-ops. */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    public static void setHuaweiDebug(boolean debug) {
    }

    public static void setMiPushAppId(Context context, String appId) {
    }

    public static void setMiPushAppKey(Context context, String appKey) {
    }

    public static void enableOtherPush(Context context, boolean enable) {
    }
}
