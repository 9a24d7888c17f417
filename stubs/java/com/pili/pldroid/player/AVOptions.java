/* Stand-in for Qiniu PLDroidPlayer (not served): player options, accepted and ignored. */
package com.pili.pldroid.player;

public class AVOptions {
    public static final String KEY_PREPARE_TIMEOUT = "timeout";
    public static final String KEY_LIVE_STREAMING = "live-streaming";
    public static final String KEY_MEDIACODEC = "mediacodec";
    public static final String KEY_PREFER_FORMAT = "prefer-format";
    public static final String KEY_LOG_LEVEL = "log-level";

    public void setInteger(String key, int value) {
    }
}
