/* Stand-in for Tencent LiteAV (not used: the served AAR loads native libraries): live player event callback. */
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
