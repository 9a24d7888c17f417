package com.torvalia.trtclibrary;

import com.torvalia.trtclibrary.trtc.TRTCCloudDef;
import com.torvalia.trtclibrary.trtc.TRTCUserInfo;

import java.util.ArrayList;

/**
 * Events of {@link TRTCApiManager}: the TRTC SDK's room events, passed on by
 * {@link TRTCCloudListenerImpl}, and the user list and CDN player events of TRTCApiManager itself.
 * Every method does nothing here; a listener overrides the events it wants.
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
     * Result of {@link TRTCApiManager#connectOtherRoom(String)}.
     *
     * @param errCode 0 on success
     */
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
    }

    /**
     * Result of {@link TRTCApiManager#disconnectOtherRoom()}.
     *
     * @param errCode 0 on success
     */
    public void onDisConnectOtherRoom(int errCode, String errMsg) {
    }

    /**
     * A remote user entered the TRTC room.
     */
    public void onUserEnter(String uid) {
    }

    /**
     * A remote user started or stopped sending video.
     */
    public void onUserVideoAvailable(String uid, boolean available) {
    }

    /**
     * A remote user left the TRTC room.
     */
    public void onUserExit(String uid, int reason) {
    }

    /**
     * A user was added to the list given to {@link TRTCApiManager#updateUserInfoList}.
     */
    public void onUserAdd(TRTCUserInfo userInfo) {
    }

    /**
     * A user was removed from the list given to {@link TRTCApiManager#updateUserInfoList}.
     */
    public void onUserDel(TRTCUserInfo userInfo) {
    }

    /**
     * The volumes of the users heard now, from the TRTC room or from a CDN player.
     */
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
    }

    /**
     * The first video frame of a user was drawn, in the TRTC room or by a CDN player.
     */
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
    }
}
