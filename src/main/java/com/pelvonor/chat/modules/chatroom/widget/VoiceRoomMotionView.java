package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * Plays a motion (an animated emote such as a dance) over a user's avatar on a seat or over the
 * host's avatar. A motion message carries its type, the room id and its data (JSON); the picture
 * played is the data's gif_url. The view shows the picture for {@link #MOTION_TIME} ms once it
 * has loaded, then clears itself, turns GONE and tells the listener given with the motion. A new
 * motion replaces the one playing, and its listener replaces the old one.
 */
public class VoiceRoomMotionView extends SimpleDraweeView {

    private static final long MOTION_TIME = 3000;

    public interface OnAnimationFinishListener {
        void onFinish();
    }

    private OnAnimationFinishListener onAnimationFinishListener;

    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    public VoiceRoomMotionView(Context context) {
        super(context);
    }

    public VoiceRoomMotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceRoomMotionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMotion(String type, String roomId, String data) {
        setMotion(type, roomId, data, null);
    }

    /**
     * @param type     the message type of the motion
     * @param roomId   the room the motion was sent in
     * @param data     the motion message data; nothing plays (and the listener is told at once)
     *                 when it has no gif_url
     * @param listener told when the motion has finished; may be null
     */
    public void setMotion(String type, String roomId, String data, OnAnimationFinishListener listener) {
        removeCallbacks(finishRunnable);
        onAnimationFinishListener = listener;
        String gifUrl = null;
        try {
            JSONObject json = JSONObject.parseObject(data);
            if (json != null) {
                gifUrl = json.getString("gif_url");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(gifUrl)) {
            finish();
            return;
        }
        setVisibility(VISIBLE);
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(OtherUtils.getFileUrl(gifUrl))
                .setAutoPlayAnimations(true)
                .setOldController(getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        removeCallbacks(finishRunnable);
                        postDelayed(finishRunnable, MOTION_TIME);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        finish();
                    }
                })
                .build());
    }

    private void finish() {
        removeCallbacks(finishRunnable);
        setController(null);
        setVisibility(GONE);
        OnAnimationFinishListener listener = onAnimationFinishListener;
        onAnimationFinishListener = null;
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(finishRunnable);
    }
}
