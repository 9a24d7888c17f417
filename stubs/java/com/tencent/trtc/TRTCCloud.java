/* Stand-in for Tencent LiteAV TRTC (not used: the served AAR loads native libraries): the static entry points; no real audio or video. */
package com.tencent.trtc;

import android.content.Context;

import com.tencent.liteav.trtc.impl.TRTCCloudImpl;

public abstract class TRTCCloud {
    private static TRTCCloudImpl instance;

    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (instance == null) {
            instance = new TRTCCloudImpl(context);
        }
        return instance;
    }

    public static synchronized void destroySharedInstance() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static void setLogLevel(int level) {
    }

    public static void setConsoleEnabled(boolean enabled) {
    }

    public static void setLogCompressEnabled(boolean enabled) {
    }

    public static void setLogListener(TRTCCloudListener.TRTCLogListener listener) {
    }
}
