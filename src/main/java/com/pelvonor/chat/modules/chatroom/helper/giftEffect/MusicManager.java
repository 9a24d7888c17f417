package com.pelvonor.chat.modules.chatroom.helper.giftEffect;

import android.content.Context;
import android.media.MediaPlayer;

import com.pelvonor.common.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the app's own short sounds (raw resources), e.g. the prize sound. Each sound has a key:
 * starting a key that is playing starts it over, while sounds of different keys play together.
 * Use on the main thread.
 */
public class MusicManager {

    private static final String TAG = "MusicManager";

    private static class SingletonHolder {
        private static final MusicManager INSTANCE = new MusicManager();
    }

    public static MusicManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private final Map<String, MediaPlayer> players = new HashMap<>();

    private MusicManager() {
    }

    /**
     * @param key   names the sound, e.g. "prize"
     * @param resId the raw resource of the sound
     * @param loop  how many times the sound is repeated after the first play; 0 plays it once
     */
    public void startLocalMusic(Context context, final String key, int resId, int loop) {
        stop(key);
        MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), resId);
        if (player == null) {
            Log.w(TAG, "cannot play sound " + key);
            return;
        }
        final int[] repeatsLeft = {Math.max(0, loop)};
        player.setOnCompletionListener(mp -> {
            if (repeatsLeft[0] > 0) {
                repeatsLeft[0]--;
                mp.seekTo(0);
                mp.start();
            } else {
                release(key, mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "sound " + key + " failed: " + what + "/" + extra);
            release(key, mp);
            return true;
        });
        players.put(key, player);
        player.start();
    }

    /** Stops and releases every sound. */
    public void stopAll() {
        for (MediaPlayer player : players.values()) {
            stopAndRelease(player);
        }
        players.clear();
    }

    private void stop(String key) {
        MediaPlayer player = players.remove(key);
        if (player != null) {
            stopAndRelease(player);
        }
    }

    private void release(String key, MediaPlayer player) {
        if (players.get(key) == player) {
            players.remove(key);
        }
        player.release();
    }

    private static void stopAndRelease(MediaPlayer player) {
        try {
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            // already stopped or in error: releasing is all that is left
        }
        player.release();
    }
}
