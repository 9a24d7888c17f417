package com.pelvonor.chat.modules.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;

import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.modules.me.PrivateVideoPlayerActivity;

/**
 * Plays a video full screen in {@link PrivateVideoPlayerActivity}, without the like bar.
 */
public class VideoPlayer {

    /** Shared-element name of the cover; PrivateVideoPlayerActivity's cover view carries it. */
    private static final String TRANSITION_NAME = "cover";

    private VideoPlayer() {
    }

    /**
     * Opens the player for the video file url with the picture cover (both as the server names
     * them). When context is an Activity and imageView is given, the cover grows out of
     * imageView into the player; otherwise the player just opens.
     */
    public static void playVideo(Context context, ImageView imageView, String cover, String url) {
        if (context == null) {
            return;
        }
        Video video = new Video();
        video.setCover_filename(cover);
        video.setFilename(url);
        Intent intent = new Intent(context, PrivateVideoPlayerActivity.class)
                .putExtra("video", video)
                .putExtra("showLikeLayout", false);
        if (context instanceof Activity && imageView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageView.setTransitionName(TRANSITION_NAME);
            }
            Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    (Activity) context, imageView, TRANSITION_NAME).toBundle();
            context.startActivity(intent, options);
        } else {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
