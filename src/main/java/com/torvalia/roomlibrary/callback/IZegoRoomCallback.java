package com.torvalia.roomlibrary.callback;

import com.torvalia.roomlibrary.entity.ZegoStreamInfo;

/**
 * Events of the room this client is logged in to.
 */
public interface IZegoRoomCallback {

    /**
     * This client was put out of the room (for example by a login elsewhere).
     */
    void onKickOut(int reason, String roomID);

    /**
     * The connection to the room is lost for good.
     */
    void onDisconnect(int errorCode, String roomID);

    /**
     * The connection to the room is back after a temporary break.
     */
    void onReconnect(int errorCode, String roomID);

    /**
     * The connection to the room is broken for now; the engine tries to reconnect.
     */
    void onTempBroken(int errorCode, String roomID);

    /**
     * Streams were added to the room (updateType 2001) or deleted from it (updateType 2002).
     */
    void onStreamUpdated(int updateType, ZegoStreamInfo[] streamList, String roomID);

    /**
     * The extra info of streams in the room changed.
     */
    void onStreamExtraInfoUpdated(ZegoStreamInfo[] streamList, String roomID);

    /**
     * A custom command sent by another user of the room.
     */
    void onRecvCustomCommand(String userID, String userName, String content, String roomID);
}
