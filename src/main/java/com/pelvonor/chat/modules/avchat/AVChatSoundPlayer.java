package com.pelvonor.chat.modules.avchat;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.common.log.Log;

/**
 * Plays the sounds of a one-to-one call while it is being set up: the ring-back tone the caller
 * hears while waiting ({@link RingerTypeEnum#CONNECTING}) and the ringtone of the called user
 * ({@link RingerTypeEnum#RING}). Both repeat until {@link #stop()}; starting one sound stops the
 * other. The app ships no sound files for this, so the ring-back is the telephony tone and the ring
 * is the device's default ringtone (or the same tone when the device has none).
 */
public class AVChatSoundPlayer {

    private static final String TAG = "AVChatSoundPlayer";

    /**
     * Loudness of the ring-back tone, in percent of the stream volume.
     */
    private static final int TONE_VOLUME = 80;

    public enum RingerTypeEnum {
        /** The caller waits for the other side to answer. */
        CONNECTING,
        /** The called user is being rung. */
        RING
    }

    private static AVChatSoundPlayer instance;

    private int streamType = AudioManager.STREAM_VOICE_CALL;
    private MediaPlayer mediaPlayer;
    private ToneGenerator toneGenerator;
    private RingerTypeEnum playing;

    private AVChatSoundPlayer() {
    }

    public static synchronized AVChatSoundPlayer instance() {
        if (instance == null) {
            instance = new AVChatSoundPlayer();
        }
        return instance;
    }

    /**
     * The audio stream (an AudioManager.STREAM_* value) the next sound is played on.
     */
    public synchronized void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * Starts the sound of the given type, stopping whatever played before. Playing the sound that
     * already plays does nothing.
     */
    public synchronized void play(RingerTypeEnum type) {
        if (type == null) {
            return;
        }
        if (type == playing && (mediaPlayer != null || toneGenerator != null)) {
            return;
        }
        stop();
        playing = type;
        if (type == RingerTypeEnum.RING && playRingtone()) {
            return;
        }
        playTone();
    }

    /**
     * Stops the sound; nothing happens when none plays.
     */
    public synchronized void stop() {
        playing = null;
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "stop: " + e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Loops the device's default ringtone; false when there is none or it cannot be played.
     */
    private boolean playRingtone() {
        Context context = MyApplication.applicationContext;
        if (context == null) {
            return false;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            return false;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(streamType)
                    .build());
            player.setDataSource(context, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
            mediaPlayer = player;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "playRingtone: " + e);
            player.release();
            return false;
        }
    }

    /**
     * The repeating ring-back tone of the telephony tone generator.
     */
    private void playTone() {
        try {
            toneGenerator = new ToneGenerator(streamType, TONE_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            Log.w(TAG, "playTone: " + e);
            toneGenerator = null;
        }
    }
}
