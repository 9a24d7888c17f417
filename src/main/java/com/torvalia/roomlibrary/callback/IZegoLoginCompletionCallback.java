package com.torvalia.roomlibrary.callback;

import com.torvalia.roomlibrary.entity.ZegoStreamInfo;

/**
 * Result of logging in to a room of the AV engine (BaseApiManager.loginRoom).
 */
public interface IZegoLoginCompletionCallback {

    /**
     * @param errorCode  0 when the login succeeded, otherwise the engine's error code
     * @param streamList the streams already published in the room when the login succeeded
     */
    void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList);
}
