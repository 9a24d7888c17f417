package com.pelvonor.common.log;

/**
 * Logging facade over android.util.Log. Verbose, debug and info lines are written only while
 * debug is on (the default); warnings and errors are always written. A null message is logged as
 * "null" instead of making android.util.Log throw.
 */
public class Log {

    private static volatile boolean debug = true;

    private Log() {
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void v(String tag, String msg) {
        if (debug) {
            android.util.Log.v(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        if (debug) {
            android.util.Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            android.util.Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }
}
