/*
 * Opens the microphone for 16-bit mono PCM capture at the first sample rate the device accepts,
 * then reads buffers from it. The constructor picks the rate via findAudioRecord, starts recording
 * and does one read. init then runs recordAndPlay on a new thread, which reads and logs buffer
 * after buffer until stop sets mReqStop; that thread then stops and releases the recorder itself.
 * When no worker thread was started, stop releases the recorder directly instead.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.pelvonor.common.log.Log;

/**
 * 通过AudioRecord读取麦克风PCM数据
 */

public class MixBackgroundMusic {
    private static String TAG = "JZJ";
    AudioRecord mRecord = null;
    /**
     * volatile so the worker thread's loop sees the flag that stop sets from another thread.
     */
    volatile boolean mReqStop = false;
    private boolean mWorkerStarted = false;
    /**
     * Byte size of each read. initAudioRecord sets it only when a recorder initializes, so it
     * stays 0 if none did.
     */
    private int kFrameSize =0;

    /**
     * Tried in this order, highest first; the first rate that gives an initialized recorder wins.
     */
    private static final int[] sampleRates = new int[]{44100, 22050, 11025, 8000};
    byte[] buffer = new byte[kFrameSize];

    private static final int TIMER_INTERVAL = 120;


    public MixBackgroundMusic() {
        findAudioRecord();
        if (mRecord != null) {
            mRecord.startRecording();
            buffer = new byte[kFrameSize];
            int num = mRecord.read(buffer, 0, kFrameSize);
            Log.d(TAG, "buffer = " + buffer.toString() + ", num = " + num);
        }

    }

    private AudioRecord initAudioRecord(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        int bitsPerSample = 8;
        bitsPerSample = audioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
        int frameSize = 1;
        frameSize = channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO ? 1 : 2;
        int bufferSizeInBytes;
        try {
            // Twice the bytes of one TIMER_INTERVAL of audio. At 44100 Hz, 16-bit mono this is
            // (44100*120/1000)*2*16*1/8 = 5292*4 = 21168 bytes, about 240 ms.
            bufferSizeInBytes = (sampleRate * TIMER_INTERVAL / 1000) * 2 * bitsPerSample * frameSize / 8;

            // The platform minimum is used when it is larger than the computed size.
            if (bufferSizeInBytes < AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)) {
                bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                int kSample = (bufferSizeInBytes / (2 * bitsPerSample * frameSize / 8));
            }

            AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSizeInBytes);
            // Construction can return an object that is not initialized, so the state is checked
            // and the instance released before the next rate is tried.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return null;
            }

            kFrameSize = bufferSizeInBytes;
            return audioRecord;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void findAudioRecord() {
        int audioSource = MediaRecorder.AudioSource.MIC;
        int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        // If every rate fails, mRecord stays null and the capture methods return without doing
        // anything.
        for (int rate : sampleRates) {
            mRecord = initAudioRecord(audioSource, rate, channelConfig, audioFormat);
            if (mRecord != null) {
                break;
            }
        }
    }

    public void init() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                recordAndPlay();
            }
        };
        mWorkerStarted = true;
        thread.start();

    }

    private void recordAndPlay() {
        if (mRecord == null) {
            return;
        }
        mRecord.startRecording();
        try {
            // Each pass allocates a fresh array and reads up to kFrameSize bytes into it; num is
            // the count actually read.
            while (!mReqStop) {
                buffer = new byte[kFrameSize];
                int num = mRecord.read(buffer, 0, kFrameSize);
                Log.d(TAG, "buffer = " + buffer.toString() + "," +
                        " num = " + num);
            }
            Log.d(TAG, "exit loop");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Dump PCM to file failed");
        }
        // Reached both after the stop flag ends the loop and after a caught exception, so the
        // worker releases the recorder in either case.
        mRecord.stop();
        mRecord.release();
        mRecord = null;
        Log.d(TAG, "clean up");
    }

    public void stop() {
        mReqStop = true;
        // With a worker running, cleanup is left to recordAndPlay so the recorder is not released
        // while that thread is still reading.
        if (!mWorkerStarted && mRecord != null) {
            mRecord.stop();
            mRecord.release();
            mRecord = null;
        }
    }
}
