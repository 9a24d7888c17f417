package com.pelvonor.chat.modules.chatroom.helper.giftEffect;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.pelvonor.common.log.Log;

import java.io.IOException;

/**
 * Plays the sound of a gift effect (the effect's audio file on the file host) while its animation
 * runs. One sound at a time: starting another stops the one playing. Use on the main thread.
 */
public class GiftEffectMusicManager {

    private static final String TAG = "GiftEffectMusicManager";

    private static class SingletonHolder {
        private static final GiftEffectMusicManager INSTANCE = new GiftEffectMusicManager();
    }

    public static GiftEffectMusicManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private MediaPlayer player;
    /** Repeats left of the sound playing. */
    private int repeatsLeft;

    private GiftEffectMusicManager() {
    }

    /**
     * Streams and plays the sound; it starts once enough has loaded. An empty path plays nothing.
     *
     * @param audioPath URL of the sound
     * @param loop      how many times the sound is repeated after the first play; 0 plays it once
     */
    public void StartMusic(String audioPath, int loop) {
        stop();
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        repeatsLeft = Math.max(0, loop);
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(mp -> {
            if (repeatsLeft > 0) {
                repeatsLeft--;
                mp.seekTo(0);
                mp.start();
            } else {
                releaseIfCurrent(mp);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "gift sound failed: " + what + "/" + extra);
            releaseIfCurrent(mp);
            return true;
        });
        try {
            mediaPlayer.setDataSource(audioPath);
            player = mediaPlayer;
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.w(TAG, "cannot play " + audioPath + ": " + e.getMessage());
            player = null;
            mediaPlayer.release();
        }
    }

    /** Stops the sound playing, or the one still loading. */
    public void stop() {
        MediaPlayer current = player;
        player = null;
        repeatsLeft = 0;
        if (current == null) {
            return;
        }
        try {
            if (current.isPlaying()) {
                current.stop();
            }
        } catch (IllegalStateException e) {
            // still preparing or in error: releasing is all that is left
        }
        current.release();
    }

    /** Stops every gift sound (when leaving a room). */
    public void stopAll() {
        stop();
    }

    private void releaseIfCurrent(MediaPlayer mp) {
        if (player == mp) {
            player = null;
        }
        mp.release();
    }
}
