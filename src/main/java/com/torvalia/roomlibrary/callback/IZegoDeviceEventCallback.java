package com.torvalia.roomlibrary.callback;

/**
 * Failures of the capture devices (camera, microphone) reported by the AV engine.
 */
public interface IZegoDeviceEventCallback {

    /**
     * @param deviceName the device that failed
     * @param errorCode  the engine's error code
     */
    void onDeviceError(String deviceName, int errorCode);
}
