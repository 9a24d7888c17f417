/* Stand-in for the WuTa beauty SDK wrapper (not served): every call succeeds; no camera, rendering or recording. */
package com.benqu.demo.wutasdk;

import android.app.Activity;

public class WTBeauty {
    public void initData(Activity activity) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void switchCamera() {
    }

    /** No file is written. */
    public void startRecordFile(String path) {
    }

    public void stopRecordFile() {
    }
}
