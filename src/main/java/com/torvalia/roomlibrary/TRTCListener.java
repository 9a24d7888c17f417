package com.torvalia.roomlibrary;

import com.torvalia.roomlibrary.trtc.TRTCCloudDef;
import com.torvalia.roomlibrary.trtc.TRTCUserInfo;

import java.util.ArrayList;

/**
 * Events of the TRTC engine as the room code sees them (BaseApiManager.trtcSetTRTCListener).
 * Every method does nothing here; a listener overrides the events it wants.
 * <p>
 * There are two kinds of user events. onUserEnter, onUserVideoAvailable and onUserExit come from
 * the TRTC room this client entered. onUserAdd and onUserDel come from the user list the room code
 * hands in with trtcUpdateUserInfoList: they tell which users' CDN streams to start or stop while
 * this client is not in the TRTC room.
 */
public abstract class TRTCListener {

    /**
     * This client entered the TRTC room.
     *
     * @param elapsed milliseconds it took; a negative value is an error code
     */
    public void onEnterRoom(long elapsed) {
    }

    /**
     * Result of connecting to another anchor's room (trtcConnectOtherRoom).
     *
     * @param errCode 0 on success
     */
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
    }

    /**
     * Result of leaving the other anchor's room (trtcDisconnectOtherRoom).
     *
     * @param errCode 0 on success
     */
    public void onDisConnectOtherRoom(int errCode, String errMsg) {
    }

    /**
     * A user entered the TRTC room.
     */
    public void onUserEnter(String uid) {
    }

    /**
     * A user of the TRTC room started or stopped sending video.
     */
    public void onUserVideoAvailable(String uid, boolean available) {
    }

    /**
     * A user left the TRTC room.
     */
    public void onUserExit(String uid, int reason) {
    }

    /**
     * A user was added to the list handed in with trtcUpdateUserInfoList.
     */
    public void onUserAdd(TRTCUserInfo userInfo) {
    }

    /**
     * A user was removed from the list handed in with trtcUpdateUserInfoList.
     */
    public void onUserDel(TRTCUserInfo userInfo) {
    }

    /**
     * The volumes of the users heard now.
     */
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    }

    /**
     * The first video frame of a user was drawn.
     */
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
    }
}
