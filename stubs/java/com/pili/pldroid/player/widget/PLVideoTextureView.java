/* Stand-in for Qiniu PLDroidPlayer (not served): a video view that keeps play/pause/seek state only; nothing is decoded and no info or error events are sent. */
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;

public class PLVideoTextureView extends FrameLayout {
    public static final int ASPECT_RATIO_PAVED_PARENT = 2;

    private String videoPath;
    private boolean playing;
    private long position;

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAVOptions(AVOptions options) {
    }

    public void setDisplayAspectRatio(int ratio) {
    }

    public void setLooping(boolean looping) {
    }

    public void setBufferingIndicator(View indicator) {
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
    }

    public void setVideoPath(String path) {
        videoPath = path;
        playing = false;
        position = 0;
    }

    public void start() {
        playing = videoPath != null;
    }

    public void pause() {
        playing = false;
    }

    public void stopPlayback() {
        playing = false;
        position = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** 0: the length is unknown because nothing is decoded. */
    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        return position;
    }

    public void seekTo(long ms) {
        position = Math.max(0, ms);
    }
}
