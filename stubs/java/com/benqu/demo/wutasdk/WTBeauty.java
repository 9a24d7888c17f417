/*
 * Stand-in for the WuTa beauty SDK wrapper (not served): every call succeeds; no camera or rendering.
 * A recording is a small placeholder file (not playable media) written at the path when it stops.
 */
package com.benqu.demo.wutasdk;

import android.app.Activity;

public class WTBeauty {
    private String recordingPath;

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

    public void startRecordFile(String path) {
        recordingPath = path;
    }

    /** Writes the placeholder: its bytes differ from one recording to the next. */
    public void stopRecordFile() {
        if (recordingPath == null) {
            return;
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(recordingPath)) {
            out.write(("stand-in recording " + System.nanoTime()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot write " + recordingPath, e);
        }
        recordingPath = null;
    }
}
