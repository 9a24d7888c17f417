package com.pelvonor.chat.modules.speeddating.Helper;

import android.text.TextUtils;

import com.pelvonor.common.log.Log;
import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

/**
 * Plays the live stream of the woman a man is matched with in speed dating (her dating play url)
 * in a PLDroid video view. The caller gives the view, the url and whether her mic is on, then calls
 * {@link #playVideo()}; the {@link OnPlayCallback} hears 0 when the first video frame is rendered
 * and the player's error code when playing fails. {@link #stopPlay()} ends the playback.
 */
public class SpeedDatingPullHelper {

    private static final String TAG = "SpeedDatingPullHelper";

    /**
     * PLDroid info code: the first video frame has been rendered.
     */
    private static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    /**
     * How long the player waits for the stream before giving up, in ms.
     */
    private static final int PREPARE_TIMEOUT_MS = 10 * 1000;

    public interface OnPlayCallback {
        /**
         * @param code 0 when the first frame has been rendered, otherwise the player's error code
         */
        void onPlay(int code);
    }

    private PLVideoTextureView videoView;
    private String playUrl;
    private String mic = "0";
    private OnPlayCallback onPlayCallback;

    public void setOnPlayCallback(OnPlayCallback onPlayCallback) {
        this.onPlayCallback = onPlayCallback;
    }

    /**
     * The view the stream is shown in; a view set before is stopped.
     */
    public void setPLVideoTextureView(PLVideoTextureView videoView) {
        if (this.videoView != null && this.videoView != videoView) {
            release(this.videoView);
        }
        this.videoView = videoView;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    /**
     * "1" when the woman's mic is on and her stream carries sound.
     */
    public void setMic(String mic) {
        this.mic = mic == null ? "0" : mic;
    }

    /**
     * Starts playing the url in the view; does nothing without either.
     */
    public void playVideo() {
        final PLVideoTextureView view = videoView;
        if (view == null || TextUtils.isEmpty(playUrl)) {
            Log.w(TAG, "playVideo: no view or url");
            return;
        }
        AVOptions options = new AVOptions();
        options.setInteger(AVOptions.KEY_PREPARE_TIMEOUT, PREPARE_TIMEOUT_MS);
        options.setInteger(AVOptions.KEY_LIVE_STREAMING, 1);
        options.setInteger(AVOptions.KEY_MEDIACODEC, 0);
        view.setAVOptions(options);
        view.setDisplayAspectRatio(PLVideoTextureView.ASPECT_RATIO_PAVED_PARENT);
        view.setLooping(false);
        view.setOnInfoListener(new PLOnInfoListener() {
            @Override
            public void onInfo(int what, int extra) {
                if (what == MEDIA_INFO_VIDEO_RENDERING_START && view == videoView && onPlayCallback != null) {
                    onPlayCallback.onPlay(0);
                }
            }
        });
        view.setOnErrorListener(new PLOnErrorListener() {
            @Override
            public boolean onError(int errorCode) {
                Log.w(TAG, "play error: " + errorCode);
                if (view == videoView && onPlayCallback != null) {
                    onPlayCallback.onPlay(errorCode == 0 ? -1 : errorCode);
                }
                return true;
            }
        });
        Log.i(TAG, "playVideo: " + playUrl + " mic: " + mic);
        view.setVideoPath(playUrl);
        view.start();
    }

    /**
     * Stops the playback; the view stays where it is and may be given again.
     */
    public void stopPlay() {
        if (videoView != null) {
            release(videoView);
        }
    }

    private void release(PLVideoTextureView view) {
        view.setOnInfoListener(null);
        view.setOnErrorListener(null);
        view.stopPlayback();
    }
}
