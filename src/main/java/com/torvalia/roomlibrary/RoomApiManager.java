package com.torvalia.roomlibrary;

import android.content.Context;
import android.view.View;

import com.pelvonor.common.log.Log;
import com.torvalia.roomlibrary.callback.IZegoDeviceEventCallback;
import com.torvalia.roomlibrary.callback.IZegoLivePlayerCallback;
import com.torvalia.roomlibrary.callback.IZegoLivePublisherCallback;
import com.torvalia.roomlibrary.callback.IZegoLoginCompletionCallback;
import com.torvalia.roomlibrary.callback.IZegoRoomCallback;
import com.torvalia.roomlibrary.trtc.TRTCUserInfo;
import com.torvalia.trtclibrary.TRTCApiManager;

import java.util.List;

/**
 * The static entry point the room code calls for audio and video. Each call goes to the
 * {@link BaseApiManager} of the current {@link ApiType}, which the room code sets from the room's
 * server line when it enters a room:
 * <ul>
 * <li>{@link ApiType#TRTC} (the default): the TRTC engine, TRTCApiManager behind
 * {@link TRTCBaseApiManagerImpl};</li>
 * <li>{@link ApiType#ZEGO}: the app carries no Zego engine, so these rooms get
 * {@link EmptyBaseApiManagerImpl}: calls are accepted and nothing is captured, published or
 * played.</li>
 * </ul>
 * {@link #initTCApiManager} prepares the TRTC engine whatever the type; {@link #unInit()} releases
 * it again.
 */
public class RoomApiManager {
    private static final String TAG = RoomApiManager.class.getSimpleName();

    /**
     * The AV engine line of a room.
     */
    public enum ApiType {
        TRTC,
        ZEGO
    }

    private static final TRTCBaseApiManagerImpl TRTC_API_MANAGER = new TRTCBaseApiManagerImpl();
    private static final BaseApiManager ZEGO_API_MANAGER = new EmptyBaseApiManagerImpl();

    private static volatile ApiType apiType = ApiType.TRTC;

    private RoomApiManager() {
    }

    public static ApiType getApiType() {
        return apiType;
    }

    /**
     * Chooses the engine the following calls go to; null is ignored.
     */
    public static void setApiType(ApiType type) {
        if (type == null) {
            return;
        }
        Log.w(TAG, "setApiType: " + apiType + " -> " + type);
        apiType = type;
    }

    private static BaseApiManager api() {
        return apiType == ApiType.ZEGO ? ZEGO_API_MANAGER : TRTC_API_MANAGER;
    }

    // ---- engine set-up ----

    /**
     * Called once when the application starts.
     */
    public static void init() {
        api().init();
    }

    /**
     * Prepares the TRTC engine for the logged-in user: the context, whether the beauty camera
     * feeds the video (custom capture) and the audio stream suffix, then the SDK object. Safe to
     * call again (each profile load does).
     */
    public static void initTCApiManager(Context context, boolean wtEnabled, String liveAudioSuffix) {
        TRTCApiManager manager = TRTCApiManager.getInstance();
        manager.init(context, wtEnabled, liveAudioSuffix);
        manager.sharedInstance();
    }

    /**
     * Releases the engines on logout; the TRTC engine prepared by {@link #initTCApiManager} is
     * released whatever the current type.
     */
    public static void unInit() {
        BaseApiManager current = api();
        current.unInit();
        if (current != TRTC_API_MANAGER) {
            TRTC_API_MANAGER.unInit();
        }
    }

    /**
     * Whether the beauty camera feeds the published video (TRTC custom capture).
     */
    public static void setTRTCWTEnabled(boolean enabled) {
        api().setTRTCWTEnabled(enabled);
    }

    public static boolean initUserInfo(String userId, String userName) {
        return api().initUserInfo(userId, userName);
    }

    // ---- channel ----

    public static void initAgoraEngine() {
        api().initAgoraEngine();
    }

    public static void setIRtcEngineEventHandler(IRtcEngineEventHandler handler) {
        api().setIRtcEngineEventHandler(handler);
    }

    public static void joinChannel(String channelName, int uid) {
        api().joinChannel(channelName, uid);
    }

    public static void enableTrafficControl(int property, boolean enable) {
        api().enableTrafficControl(property, enable);
    }

    public static void setVideoSource() {
        api().setVideoSource();
    }

    public static void setVideoProfile() {
        api().setVideoProfile();
    }

    public static void setChannelProfile(int profile) {
        api().setChannelProfile(profile);
    }

    public static void setClientRole(int role) {
        api().setClientRole(role);
    }

    public static void enableVideo() {
        api().enableVideo();
    }

    public static void enableAEC(boolean enable) {
        api().enableAEC(enable);
    }

    public static void enableAudioVolumeIndication(int intervalMs, int flagSoundLevel) {
        api().enableAudioVolumeIndication(intervalMs, flagSoundLevel);
    }

    public static void muteRemoteVideoStream(String uid, boolean mute) {
        api().muteRemoteVideoStream(uid, mute);
    }

    public static void muteRemoteAudioStream(String uid, boolean mute) {
        api().muteRemoteAudioStream(uid, mute);
    }

    /**
     * Binds a user's video to a view in the channel. Neither engine behind this class binds video
     * this way (TRTC shows a user's video with trtcStartRemoteView or trtcStartPlayCDNStream), so
     * nothing is bound.
     *
     * @return -1: nothing was set up
     */
    public static int setupRemoteVideo(View view, String uid, String streamUrl, boolean activate, boolean isJoinPublish) {
        return -1;
    }

    // ---- room, streams and devices ----

    public static void setZegoDeviceEventCallback(IZegoDeviceEventCallback callback) {
        api().setZegoDeviceEventCallback(callback);
    }

    public static void setZegoRoomCallback(IZegoRoomCallback callback) {
        api().setZegoRoomCallback(callback);
    }

    public static void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) {
        api().setZegoLivePublisherCallback(callback);
    }

    public static void setZegoLivePlayerCallback(IZegoLivePlayerCallback callback) {
        api().setZegoLivePlayerCallback(callback);
    }

    /**
     * @param role 1 anchor, 2 audience
     */
    public static boolean loginRoom(int userId, String roomId, int role, IZegoLoginCompletionCallback callback) {
        return api().loginRoom(userId, roomId, role, callback);
    }

    /**
     * Leaves the room the last {@link #loginRoom} was for: on TRTC the CDN players stop and the
     * user list is forgotten (the TRTC room itself is left with trtcExitRoom).
     */
    public static void logoutRoom() {
        if (api() == TRTC_API_MANAGER) {
            TRTC_API_MANAGER.logoutRoom();
        }
    }

    public static boolean setAppOrientation(int orientation) {
        return api().setAppOrientation(orientation);
    }

    public static boolean enableCamera(boolean enable) {
        return api().enableCamera(enable);
    }

    public static boolean enableMic(boolean enable) {
        return api().enableMic(enable);
    }

    public static boolean enableSpeaker(boolean enable) {
        return api().enableSpeaker(enable);
    }

    public static boolean enableLoopback(boolean enable) {
        return api().enableLoopback(enable);
    }

    /**
     * @param front true: the front camera, false: the back camera
     */
    public static boolean setFrontCam(boolean front) {
        return api().setFrontCam(front);
    }

    public static boolean setPreviewView(View view) {
        return api().setPreviewView(view);
    }

    public static boolean setPreviewViewMode(int mode) {
        return api().setPreviewViewMode(mode);
    }

    public static boolean startPreview() {
        return api().startPreview();
    }

    public static boolean stopPreview() {
        return api().stopPreview();
    }

    public static boolean startPublishing(String streamID, String title, int publishFlag) {
        return api().startPublishing(streamID, title, publishFlag);
    }

    public static boolean stopPublishing() {
        return api().stopPublishing();
    }

    public static boolean updateStreamExtraInfo(String extraInfo) {
        return api().updateStreamExtraInfo(extraInfo);
    }

    public static boolean startPlayingStream(String streamID, View view, boolean isJoinPublish) {
        return api().startPlayingStream(streamID, view, isJoinPublish);
    }

    public static boolean startPlayingStream(String streamID, View view, boolean isJoinPublish, String audioSuffix) {
        return api().startPlayingStream(streamID, view, isJoinPublish, audioSuffix);
    }

    public static boolean startPlayingStreamFromCDN(String streamID, View view, boolean isJoinPublish) {
        return api().startPlayingStreamFromCDN(streamID, view, isJoinPublish);
    }

    public static boolean stopPlayingStream(String streamID) {
        return api().stopPlayingStream(streamID);
    }

    /**
     * Moves a stream that plays already to another view. Neither engine behind this class can
     * move a playing stream, so the stream stays where it plays.
     */
    public static void updatePlayView(String streamID, View view) {
    }

    public static int activateVideoPlayStream(String streamID, boolean active) {
        return api().activateVideoPlayStream(streamID, active);
    }

    public static int activateAudioPlayStream(String streamID, boolean active) {
        return api().activateAudioPlayStream(streamID, active);
    }

    public static boolean setPlayVolume(int volume, String streamID) {
        return api().setPlayVolume(volume, streamID);
    }

    public static boolean setViewMode(int mode, String streamID) {
        return api().setViewMode(mode, streamID);
    }

    public static float getCaptureSoundLevel() {
        return api().getCaptureSoundLevel();
    }

    public static float getSoundLevelOfStream(String streamID) {
        return api().getSoundLevelOfStream(streamID);
    }

    public static boolean isMediaServerNetWorkError(int code) {
        return api().isMediaServerNetWorkError(code);
    }

    public static boolean isReqFrequencyLimitError(int code) {
        return api().isReqFrequencyLimitError(code);
    }

    // ---- TRTC ----

    public static void trtcSetTRTCListener(TRTCListener listener) {
        api().trtcSetTRTCListener(listener);
    }

    public static void trtcSetTRTCCloudParam() {
        api().trtcSetTRTCCloudParam();
    }

    public static void trtcSetCustomVideoCapture() {
        api().trtcSetCustomVideoCapture();
    }

    /**
     * @param role     20 anchor, 21 audience
     * @param streamId the stream id this user's stream is published under in the CDN
     * @param scene    the TRTC app scene
     */
    public static void trtcEnterRoom(String roomId, String userId, String userSig, int role, String streamId, int scene) {
        api().trtcEnterRoom(roomId, userId, userSig, role, streamId, scene);
    }

    public static void trtcExitRoom() {
        api().trtcExitRoom();
    }

    /**
     * @param param JSON naming the other anchor's room and user: {"roomId":..,"userId":".."}
     */
    public static void trtcConnectOtherRoom(String param) {
        api().trtcConnectOtherRoom(param);
    }

    public static void trtcDisconnectOtherRoom() {
        api().trtcDisconnectOtherRoom();
    }

    /**
     * @param role 20 anchor, 21 audience
     */
    public static void trtcSwitchRole(int role) {
        api().trtcSwitchRole(role);
    }

    public static void trtcUpMic() {
        api().trtcUpMic();
    }

    public static void trtcDownMic() {
        api().trtcDownMic();
    }

    public static void trtcStartLocalAudio() {
        api().trtcStartLocalAudio();
    }

    public static void trtcStopLocalAudio() {
        api().trtcStopLocalAudio();
    }

    public static void trtcStartLocalPreview(boolean frontCamera, View view) {
        api().trtcStartLocalPreview(frontCamera, view);
    }

    public static void trtcStopLocalPreview() {
        api().trtcStopLocalPreview();
    }

    public static void trtcStartLocalPreviewCustomVideoCapture() {
        api().trtcStartLocalPreviewCustomVideoCapture();
    }

    public static void trtcStopLocalPreviewCustomVideoCapture() {
        api().trtcStopLocalPreviewCustomVideoCapture();
    }

    public static void trtcMuteLocalVideo(boolean mute) {
        api().trtcMuteLocalVideo(mute);
    }

    /**
     * @param url the full CDN publish url
     */
    public static void trtcStartPublishCDNStream(String url) {
        api().trtcStartPublishCDNStream(url);
    }

    public static void trtcStopPublishCDNStream() {
        api().trtcStopPublishCDNStream();
    }

    public static void trtcStartRemoteView(String userId, View view) {
        api().trtcStartRemoteView(userId, view);
    }

    public static void trtcStopRemoteView(String userId) {
        api().trtcStopRemoteView(userId);
    }

    /**
     * Plays a user's stream from the CDN, at playDomain + streamId + playKey (plus param).
     *
     * @param view the ViewLive to play into; null plays audio only
     */
    public static void trtcStartPlayCDNStream(String userId, String streamId, String playDomain, String playKey, String param, View view) {
        api().trtcStartPlayCDNStream(userId, streamId, playDomain, playKey, param, view);
    }

    public static void trtcStopPlayCDNStream(String userId, String streamId, String playDomain, String playKey, String param) {
        api().trtcStopPlayCDNStream(userId, streamId, playDomain, playKey, param);
    }

    /**
     * The users whose CDN streams should play; the listener's onUserAdd and onUserDel report the
     * changes against the previous list.
     */
    public static void trtcUpdateUserInfoList(List<TRTCUserInfo> userInfoList) {
        api().trtcUpdateUserInfoList(userInfoList);
    }
}
