/* Stand-in for Tencent LiteAV (not used: the served AAR loads native libraries): a live player that decodes nothing but reports the usual start events (connected, stream begin, first frame, play begin) on the main thread. */
package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public interface ITXAudioVolumeEvaluationListener {
        void onAudioVolumeEvaluationNotify(int volume);
    }

    private static final int[] START_EVENTS = {2001, 2002, 2003, 2004};

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener playListener;
    private boolean playing;

    public TXLivePlayer(Context context) {
    }

    public void setConfig(TXLivePlayConfig config) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        playListener = listener;
    }

    public void setAudioVolumeEvaluationListener(ITXAudioVolumeEvaluationListener listener) {
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
    }

    public boolean enableHardwareDecode(boolean enable) {
        return true;
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setMute(boolean mute) {
    }

    /** Returns 0 (started); the start events follow on the main thread unless stopPlay comes first. */
    public int startPlay(String playUrl, int playType) {
        playing = true;
        for (int event : START_EVENTS) {
            mainHandler.post(() -> {
                ITXLivePlayListener l = playListener;
                if (playing && l != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("EVT_MSG", "event " + event);
                    l.onPlayEvent(event, bundle);
                }
            });
        }
        return 0;
    }

    /** Returns 0 (stopped) and drops start events not yet delivered. */
    public int stopPlay(boolean clearLastFrame) {
        playing = false;
        mainHandler.removeCallbacksAndMessages(null);
        return 0;
    }
}
