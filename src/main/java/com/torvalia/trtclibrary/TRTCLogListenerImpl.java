package com.torvalia.trtclibrary;

import com.pelvonor.common.log.Log;
import com.tencent.trtc.TRTCCloudListener;

/**
 * Writes the TRTC SDK's log lines to the app's log, at the SDK's level (0 verbose, 1 debug,
 * 2 info, 3 warning, 4 error, 5 fatal).
 */
public class TRTCLogListenerImpl extends TRTCCloudListener.TRTCLogListener {
    private static final String TAG = "TRTCLog";

    public TRTCLogListenerImpl() {
    }

    @Override
    public void onLog(String log, int level, String module) {
        String msg = module == null || module.isEmpty() ? log : module + ": " + log;
        switch (level) {
            case 0:
                Log.v(TAG, msg);
                break;
            case 1:
                Log.d(TAG, msg);
                break;
            case 2:
                Log.i(TAG, msg);
                break;
            case 3:
                Log.w(TAG, msg);
                break;
            default:
                Log.e(TAG, msg);
                break;
        }
    }
}
