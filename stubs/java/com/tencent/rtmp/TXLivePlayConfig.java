/* Stand-in for Tencent LiteAV (not used: the served AAR loads native libraries): live player cache settings, accepted and ignored. */
package com.tencent.rtmp;

public class TXLivePlayConfig {
    public void setAutoAdjustCacheTime(boolean enable) {
    }

    public void setMaxAutoAdjustCacheTime(float seconds) {
    }

    public void setMinAutoAdjustCacheTime(float seconds) {
    }
}
