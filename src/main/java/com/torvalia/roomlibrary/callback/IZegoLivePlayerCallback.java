package com.torvalia.roomlibrary.callback;

import com.torvalia.roomlibrary.entity.ZegoPlayStreamQuality;

/**
 * Events of the streams this client plays.
 */
public interface IZegoLivePlayerCallback {

    /**
     * @param stateCode 0 when the stream plays, otherwise the engine's error code
     */
    void onPlayStateUpdate(int stateCode, String streamID);

    void onPlayQualityUpdate(String streamID, ZegoPlayStreamQuality streamQuality);

    /**
     * The picture size of a played stream changed (also sent for its first frame).
     */
    void onVideoSizeChangedTo(String streamID, int width, int height);

    /**
     * The host of the room invites this client to join the live (go on mic).
     */
    void onInviteJoinLiveRequest(int index, String fromUserID, String fromUserName, String roomID);

    /**
     * The host of the room ends this client's joined live.
     */
    void onRecvEndJoinLiveCommand(String fromUserID, String fromUserName, String roomID);
}
