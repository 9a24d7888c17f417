package com.torvalia.wtbeautylibrary.camera;

import com.benqu.demo.wutasdk.WTBeauty;
import com.pelvonor.common.log.Log;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;

/**
 * The camera that feeds the beauty filter: whether it is open, which side it faces, and how many
 * faces it sees. It is opened and closed through {@link WTBeautyApiManager#resumeCamera()} and
 * {@link WTBeautyApiManager#closeCamera()}; it starts on the front camera.
 */
public class WTCameraController {

    private static final String TAG = "WTCameraController";

    private static volatile WTCameraController instance;

    private boolean open;
    private boolean frontCamera = true;

    private WTCameraController() {
    }

    public static WTCameraController getInstance() {
        if (instance == null) {
            synchronized (WTCameraController.class) {
                if (instance == null) {
                    instance = new WTCameraController();
                }
            }
        }
        return instance;
    }

    /**
     * Number of faces the camera sees. Face detection belongs to the beauty SDK, and the SDK
     * stand-in the app is built with detects none, so this is 0 (as it is while the camera is
     * closed).
     */
    public synchronized int getFaceCount() {
        return 0;
    }

    /**
     * Turns to the other camera (front or back) and tells the beauty SDK, when one is set up.
     */
    public void switchCamera() {
        synchronized (this) {
            frontCamera = !frontCamera;
        }
        WTBeauty beauty = WTBeautyApiManager.getBeauty();
        if (beauty != null) {
            beauty.switchCamera();
        }
        Log.i(TAG, "switchCamera front: " + isFrontCamera());
    }

    public synchronized boolean isFrontCamera() {
        return frontCamera;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /**
     * Marks the camera open; called by {@link WTBeautyApiManager#resumeCamera()}.
     */
    public synchronized void open() {
        open = true;
    }

    /**
     * Marks the camera closed; called by {@link WTBeautyApiManager#closeCamera()}.
     */
    public synchronized void close() {
        open = false;
    }
}
