package com.torvalia.trtclibrary.CustomVideo;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import com.pelvonor.common.log.Log;
import com.tencent.trtc.TRTCCloudDef;
import com.torvalia.trtclibrary.TRTCApiManager;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;

/**
 * Sends the beauty camera's picture to TRTC as custom-captured video, while TRTCApiManager has
 * custom capture on (the beauty camera enabled).
 * <p>
 * Between {@link #startGLThread()} and {@link #stopGLThread()} a frame thread takes, at the
 * beauty module's render frame rate, the picture drawn into the beauty module's display view
 * (WTBeautyApiManager.getDisplayView(), the TextureView of the publishing ViewLive), turns it into
 * an I420 frame no larger than {@value #MAX_FRAME_SIDE} pixels on its long side and hands it to
 * {@link TRTCApiManager#sendCustomVideoData}. The picture is read on the main thread, where the
 * view lives, and converted on the frame thread. Ticks with no drawn picture (no display view, or
 * its surface not ready) send nothing.
 */
public class SendCustomVideoData {
    private static final String TAG = SendCustomVideoData.class.getSimpleName();

    /** The long side of a sent frame at most; TRTCApiManager encodes 640x360 (resolution 108). */
    private static final int MAX_FRAME_SIDE = 640;

    /** TRTCCloudDef.TRTC_VIDEO_PIXEL_FORMAT_I420. */
    private static final int PIXEL_FORMAT_I420 = 1;

    /** TRTCCloudDef.TRTC_VIDEO_BUFFER_TYPE_BYTE_ARRAY: the frame is in TRTCVideoFrame.data. */
    private static final int BUFFER_TYPE_BYTE_ARRAY = 2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile TRTCApiManager trtcApiManager;

    private HandlerThread glThread;
    private Handler glHandler;

    /** Bumped by each start and stop, so work queued for an earlier run is dropped. */
    private int generation;

    public SendCustomVideoData() {
    }

    /**
     * The manager the frames are sent through.
     */
    public void setTRTCApiManager(TRTCApiManager trtcApiManager) {
        this.trtcApiManager = trtcApiManager;
    }

    /**
     * Starts the frame thread; does nothing while it runs already.
     */
    public synchronized void startGLThread() {
        if (glThread != null) {
            return;
        }
        generation++;
        glThread = new HandlerThread("TRTCCustomVideo");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        final int gen = generation;
        glHandler.post(() -> tick(gen));
        Log.w(TAG, "startGLThread");
    }

    /**
     * Stops the frame thread; frames not yet sent are dropped. Does nothing while it is stopped.
     */
    public synchronized void stopGLThread() {
        if (glThread == null) {
            return;
        }
        generation++;
        glHandler.removeCallbacksAndMessages(null);
        glThread.quitSafely();
        glThread = null;
        glHandler = null;
        Log.w(TAG, "stopGLThread");
    }

    private synchronized Handler handlerOf(int gen) {
        return gen == generation ? glHandler : null;
    }

    /**
     * On the frame thread: asks the main thread for the current picture.
     */
    private void tick(final int gen) {
        if (handlerOf(gen) == null) {
            return;
        }
        mainHandler.post(() -> grab(gen));
    }

    /**
     * On the main thread: reads the picture of the display view and hands it to the frame thread.
     */
    private void grab(final int gen) {
        Handler handler = handlerOf(gen);
        if (handler == null) {
            return;
        }
        Bitmap bitmap = null;
        final long timestamp = SystemClock.elapsedRealtime();
        try {
            View view = WTBeautyApiManager.getDisplayView();
            if (view instanceof TextureView) {
                TextureView textureView = (TextureView) view;
                int width = textureView.getWidth();
                int height = textureView.getHeight();
                if (textureView.isAvailable() && width > 0 && height > 0) {
                    float scale = Math.min(1f, (float) MAX_FRAME_SIDE / Math.max(width, height));
                    int frameWidth = Math.max(2, Math.round(width * scale) & ~1);
                    int frameHeight = Math.max(2, Math.round(height * scale) & ~1);
                    bitmap = textureView.getBitmap(frameWidth, frameHeight);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "grab: " + e);
            bitmap = null;
        }
        final Bitmap frame = bitmap;
        if (!handler.post(() -> send(gen, frame, timestamp)) && frame != null) {
            frame.recycle();
        }
    }

    /**
     * On the frame thread: converts and sends the picture, then waits for the next tick.
     */
    private void send(int gen, Bitmap bitmap, long timestamp) {
        long begin = SystemClock.elapsedRealtime();
        try {
            TRTCApiManager manager = trtcApiManager;
            if (bitmap != null && manager != null && handlerOf(gen) != null) {
                TRTCCloudDef.TRTCVideoFrame videoFrame = new TRTCCloudDef.TRTCVideoFrame();
                videoFrame.pixelFormat = PIXEL_FORMAT_I420;
                videoFrame.bufferType = BUFFER_TYPE_BYTE_ARRAY;
                videoFrame.width = bitmap.getWidth() & ~1;
                videoFrame.height = bitmap.getHeight() & ~1;
                videoFrame.data = toI420(bitmap, videoFrame.width, videoFrame.height);
                videoFrame.rotation = 0;
                videoFrame.timestamp = timestamp;
                manager.sendCustomVideoData(videoFrame);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "send: " + e);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        Handler handler = handlerOf(gen);
        if (handler != null) {
            long interval = 1000L / Math.max(1, WTBeautyApiManager.getRenderFPS());
            long delay = Math.max(0L, interval - (SystemClock.elapsedRealtime() - begin));
            handler.postDelayed(() -> tick(gen), delay);
        }
    }

    /**
     * The top-left width x height pixels of the bitmap as I420 (BT.601): the Y plane, then the U
     * and V planes at half width and height. width and height must be even.
     */
    private static byte[] toI420(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int frameSize = width * height;
        byte[] yuv = new byte[frameSize * 3 / 2];
        int uIndex = frameSize;
        int vIndex = frameSize + frameSize / 4;
        int yIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int pixel = argb[j * width + i];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                yuv[yIndex++] = (byte) clamp(y);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    yuv[uIndex++] = (byte) clamp(u);
                    yuv[vIndex++] = (byte) clamp(v);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
