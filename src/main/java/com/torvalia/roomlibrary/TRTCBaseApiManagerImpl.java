package com.torvalia.roomlibrary;

import android.view.View;

import com.torvalia.roomlibrary.callback.IZegoLoginCompletionCallback;
import com.torvalia.roomlibrary.trtc.TRTCCloudDef;
import com.torvalia.roomlibrary.trtc.TRTCUserInfo;
import com.torvalia.trtclibrary.TRTCApiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The TRTC engine behind {@link RoomApiManager} while its ApiType is TRTC: the trtc calls go to
 * {@link TRTCApiManager}, and so do the general calls TRTC has a counterpart for (microphone,
 * speaker, camera side, preview view, muting a remote user's audio, leaving the user list on
 * logout).
 * <p>
 * In a TRTC room, audio and video are published by entering the TRTC room and publishing to the
 * CDN, and played from the TRTC room or from CDN players, all through the trtc calls. The calls of
 * the channel and stream engine (login with stream list, stream publishing and playing, sound
 * levels, callbacks) have no part in it and are answered as {@link EmptyBaseApiManagerImpl}
 * answers them, so the room code's shared paths go on without waiting for that engine.
 * <p>
 * Calls that need the SDK object create it first (TRTCApiManager.sharedInstance does so only
 * once), so they work in any order after {@link RoomApiManager#initTCApiManager}.
 * <p>
 * The room code's TRTC types (com.torvalia.roomlibrary.TRTCListener and the trtc package here)
 * are turned into TRTCApiManager's own ones and back.
 */
final class TRTCBaseApiManagerImpl extends EmptyBaseApiManagerImpl {

    TRTCBaseApiManagerImpl() {
    }

    private static TRTCApiManager manager() {
        return TRTCApiManager.getInstance();
    }

    /**
     * The manager with its SDK object created.
     */
    private static TRTCApiManager cloud() {
        TRTCApiManager manager = TRTCApiManager.getInstance();
        manager.sharedInstance();
        return manager;
    }

    @Override
    public void trtcSetTCUser(int isTcUser) {
        manager().setTCUser(isTcUser);
    }

    @Override
    public int trtcGetTCUser() {
        return manager().getTCUser();
    }

    /**
     * @param role     20 anchor, 21 audience
     * @param streamId the stream id this user's stream is published under in the CDN
     * @param scene    the TRTC app scene
     */
    @Override
    public void trtcEnterRoom(String roomId, String userId, String userSig, int role, String streamId, int scene) {
        cloud().enterRoom(roomId, userId, userSig, role, streamId, scene);
    }

    @Override
    public void trtcExitRoom() {
        cloud().exitRoom();
    }

    @Override
    public void trtcConnectOtherRoom(String roomId) {
        cloud().connectOtherRoom(roomId);
    }

    @Override
    public void trtcDisconnectOtherRoom() {
        cloud().disconnectOtherRoom();
    }

    @Override
    public void setTRTCWTEnabled(boolean enabled) {
        cloud().setWTEnabled(enabled);
    }

    /**
     * Sets up the SDK's logging.
     */
    @Override
    public void init() {
        manager().init();
    }

    /**
     * Stops the CDN players, forgets the user list and releases the SDK object.
     */
    @Override
    public void unInit() {
        TRTCApiManager manager = manager();
        manager.logoutRoom();
        manager.destroySharedInstance();
    }

    /**
     * TRTC has no separate login: this starts a new user list (the first trtcUpdateUserInfoList
     * then reports every user as added). The completion callback reports the login done, with no
     * streams of the stream engine (the TRTC room is entered with trtcEnterRoom).
     */
    @Override
    public boolean loginRoom(int userType, String roomId, int roomRole, IZegoLoginCompletionCallback callback) {
        manager().loginRoom();
        if (callback != null) {
            callback.onLoginCompletion(0, new com.torvalia.roomlibrary.entity.ZegoStreamInfo[0]);
        }
        return true;
    }

    /**
     * Stops the CDN players and forgets the user list.
     */
    void logoutRoom() {
        manager().logoutRoom();
    }

    @Override
    public boolean enableMic(boolean enabled) {
        cloud().enableMic(enabled);
        return true;
    }

    @Override
    public boolean enableSpeaker(boolean enable) {
        cloud().enableSpeaker(enable);
        return true;
    }

    @Override
    public boolean setFrontCam(boolean isFrontCam) {
        cloud().setFrontCam(isFrontCam);
        return true;
    }

    @Override
    public boolean setPreviewView(View view) {
        manager().setPreviewView(view);
        return true;
    }

    @Override
    public void muteRemoteAudioStream(String uid, boolean mute) {
        cloud().muteRemoteAudio(uid, mute);
    }

    @Override
    public void trtcSetTRTCListener(TRTCListener listener) {
        cloud().setTRTCListener(listener == null ? null : new ListenerBridge(listener));
    }

    @Override
    public void trtcUpdateUserInfoList(List<TRTCUserInfo> list) {
        if (list == null) {
            return;
        }
        List<com.torvalia.trtclibrary.trtc.TRTCUserInfo> userInfos = new ArrayList<>(list.size());
        for (TRTCUserInfo userInfo : list) {
            if (userInfo != null) {
                userInfos.add(new UserInfoEntry(userInfo));
            }
        }
        manager().updateUserInfoList(userInfos);
    }

    @Override
    public void trtcStartRemoteView(String uid, View avBaseRemoteViews) {
        cloud().startRemoteView(uid, avBaseRemoteViews);
    }

    /**
     * @param playDomain the play url's part before the stream id
     * @param playKey    the play url's part after the stream id
     * @param param      the extra play parameter (the audio suffix)
     * @param view       the ViewLive to play into; null (or another view) plays audio only
     */
    @Override
    public void trtcStartPlayCDNStream(String userId, String streamId, String playDomain, String playKey, String param, View view) {
        cloud().startPlayCDNStream(userId, streamId, playDomain, playKey, param, view);
    }

    @Override
    public void trtcStopPlayCDNStream(String userId, String streamId, String playDomain, String playKey, String param) {
        manager().stopPlayCDNStream(userId, streamId, playDomain, playKey, param);
    }

    @Override
    public void trtcStopRemoteView(String uid) {
        cloud().stopRemoteView(uid);
    }

    @Override
    public void trtcStopLocalPreview() {
        cloud().stopLocalPreview();
    }

    @Override
    public void trtcStartLocalPreview(boolean frontCamera, View view) {
        cloud().startLocalPreview(frontCamera, view);
    }

    @Override
    public void trtcStartLocalPreviewCustomVideoCapture() {
        manager().startLocalPreviewCustomVideoCapture();
    }

    @Override
    public void trtcStopLocalPreviewCustomVideoCapture() {
        manager().stopLocalPreviewCustomVideoCapture();
    }

    @Override
    public void trtcMuteLocalVideo(boolean muteLocalVideo) {
        cloud().muteLocalVideo(muteLocalVideo);
    }

    /**
     * @param url the full CDN publish url
     */
    @Override
    public void trtcStartPublishCDNStream(String url) {
        cloud().startPublishCDNStream(url);
    }

    @Override
    public void trtcStopPublishCDNStream() {
        cloud().stopPublishCDNStream();
    }

    @Override
    public void trtcSetCustomVideoCapture() {
        cloud().setCustomVideoCapture();
    }

    @Override
    public void trtcStartLocalAudio() {
        cloud().startLocalAudio();
    }

    @Override
    public void trtcStopLocalAudio() {
        manager().stopLocalAudio();
    }

    @Override
    public void trtcSwitchRole(int role) {
        cloud().switchRole(role);
    }

    @Override
    public void trtcUpMic() {
        manager().upMic();
    }

    @Override
    public void trtcDownMic() {
        manager().downMic();
    }

    @Override
    public void trtcSetDebugView(boolean b) {
        manager().setDebugView(b);
    }

    @Override
    public void trtcSetTRTCCloudParam() {
        cloud().setTRTCCloudParam();
    }

    /**
     * A user of the room code's list as TRTCApiManager keeps it. It is equal to another entry
     * for the same user id (TRTCApiManager's rule) and carries the room code's info, stream id
     * included, back out in onUserAdd and onUserDel.
     */
    private static final class UserInfoEntry extends com.torvalia.trtclibrary.trtc.TRTCUserInfo {
        final TRTCUserInfo roomUserInfo;

        UserInfoEntry(TRTCUserInfo roomUserInfo) {
            this.roomUserInfo = roomUserInfo;
            this.userId = roomUserInfo.userId;
        }

        @Override
        public String toString() {
            return roomUserInfo.toString();
        }
    }

    private static TRTCUserInfo toRoomUserInfo(com.torvalia.trtclibrary.trtc.TRTCUserInfo userInfo) {
        if (userInfo instanceof UserInfoEntry) {
            return ((UserInfoEntry) userInfo).roomUserInfo;
        }
        TRTCUserInfo roomUserInfo = new TRTCUserInfo();
        if (userInfo != null) {
            roomUserInfo.userId = userInfo.userId;
        }
        return roomUserInfo;
    }

    /**
     * Passes TRTCApiManager's events on to the room code's listener.
     */
    private static final class ListenerBridge extends com.torvalia.trtclibrary.TRTCListener {
        private final TRTCListener listener;

        ListenerBridge(TRTCListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEnterRoom(long elapsed) {
            listener.onEnterRoom(elapsed);
        }

        @Override
        public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
            listener.onConnectOtherRoom(userId, errCode, errMsg);
        }

        @Override
        public void onDisConnectOtherRoom(int errCode, String errMsg) {
            listener.onDisConnectOtherRoom(errCode, errMsg);
        }

        @Override
        public void onUserEnter(String uid) {
            listener.onUserEnter(uid);
        }

        @Override
        public void onUserVideoAvailable(String uid, boolean available) {
            listener.onUserVideoAvailable(uid, available);
        }

        @Override
        public void onUserExit(String uid, int reason) {
            listener.onUserExit(uid, reason);
        }

        @Override
        public void onUserAdd(com.torvalia.trtclibrary.trtc.TRTCUserInfo userInfo) {
            listener.onUserAdd(toRoomUserInfo(userInfo));
        }

        @Override
        public void onUserDel(com.torvalia.trtclibrary.trtc.TRTCUserInfo userInfo) {
            listener.onUserDel(toRoomUserInfo(userInfo));
        }

        @Override
        public void onUserVoiceVolume(ArrayList<com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
            ArrayList<TRTCCloudDef.TRTCVolumeInfo> volumeInfos = new ArrayList<>();
            if (userVolumes != null) {
                for (com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo volume : userVolumes) {
                    if (volume == null) {
                        continue;
                    }
                    TRTCCloudDef.TRTCVolumeInfo info = new TRTCCloudDef.TRTCVolumeInfo();
                    info.userId = volume.userId;
                    info.volume = volume.volume;
                    volumeInfos.add(info);
                }
            }
            listener.onUserVoiceVolume(volumeInfos, totalVolume);
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            listener.onFirstVideoFrame(userId, streamType, width, height);
        }
    }
}
