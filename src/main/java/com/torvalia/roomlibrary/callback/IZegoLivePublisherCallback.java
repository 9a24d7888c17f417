package com.torvalia.roomlibrary.callback;

import com.torvalia.roomlibrary.entity.AuxData;
import com.torvalia.roomlibrary.entity.ZegoPublishStreamQuality;

import java.util.HashMap;

/**
 * Events of the stream this client publishes.
 */
public interface IZegoLivePublisherCallback {

    /**
     * @param stateCode  0 when publishing started, otherwise the engine's error code (publishing
     *                   stopped)
     * @param streamInfo what the engine tells about the published stream (its play urls and the
     *                   like)
     */
    void onPublishStateUpdate(int stateCode, String streamID, HashMap<String, Object> streamInfo);

    void onPublishQualityUpdate(String streamID, ZegoPublishStreamQuality streamQuality);

    /**
     * Another user asks to join this client's live (go on mic).
     */
    void onJoinLiveRequest(int seq, String fromUserID, String fromUserName, String roomID);

    /**
     * Result of a change to the mixed stream configuration.
     */
    void onMixStreamConfigUpdate(int errorCode, String mixStreamID, HashMap<String, Object> streamInfo);

    /**
     * Asks for auxiliary audio to mix into the published stream.
     *
     * @param dataLen the number of bytes wanted
     * @return the audio, or null for none
     */
    AuxData onAuxCallback(int dataLen);

    /**
     * The size of the captured camera picture changed.
     */
    void onCaptureVideoSizeChangedTo(int width, int height);
}
