/*
 * Implements every BaseApiManager method with a body that does nothing, so the interface is
 * satisfied without any audio or video engine acting. Void methods return at once, boolean methods
 * return true, and int and float methods return 0. No fields are kept, so calls need no order, may
 * repeat, and ignore their arguments, null included. Callbacks and listeners passed in are dropped
 * and never invoked.
 */
package com.torvalia.roomlibrary;

import android.content.Context;
import android.view.View;

import com.torvalia.roomlibrary.callback.IZegoDeviceEventCallback;
import com.torvalia.roomlibrary.callback.IZegoLivePlayerCallback;
import com.torvalia.roomlibrary.callback.IZegoLivePublisherCallback;
import com.torvalia.roomlibrary.callback.IZegoLoginCompletionCallback;
import com.torvalia.roomlibrary.callback.IZegoRoomCallback;
import com.torvalia.roomlibrary.trtc.TRTCUserInfo;

import java.util.List;

public class EmptyBaseApiManagerImpl  implements BaseApiManager {
    /**
     * The flag is not stored, so it has no effect on what trtcGetTCUser returns.
     */
    @Override
    public void trtcSetTCUser(int isTcUser) {

    }

    @Override
    public int trtcGetTCUser() {
        // Returns 0 whatever trtcSetTCUser was last given.
        return 0;
    }

    /**
     * Nothing is joined, and trtcExitRoom below has nothing to leave, so enter and exit may be
     * called in any order.
     */
    @Override
    public void trtcEnterRoom(String sdkAppId, String lrc_room_id, String user_id, int user_role, String user_sign, int auth_buff) {

    }

    @Override
    public void trtcExitRoom() {

    }

    @Override
    public void trtcConnectOtherRoom(String roomId) {

    }

    @Override
    public void trtcDisconnectOtherRoom() {

    }

    @Override
    public void setTRTCWTEnabled(boolean enabled) {

    }

    /**
     * initAgoraEngine, setIRtcEngineEventHandler and joinChannel do nothing, so a handler passed
     * in never receives events.
     */
    @Override
    public void initAgoraEngine() {

    }

    @Override
    public void setIRtcEngineEventHandler(IRtcEngineEventHandler iRtcEngineEventHandler) {

    }

    @Override
    public void joinChannel(String token, int uid) {

    }

    @Override
    public void enableTrafficControl(int gradeLevel, boolean enable) {

    }

    @Override
    public void setVideoSource() {

    }

    @Override
    public void setVideoProfile() {

    }

    @Override
    public void setChannelProfile(int profile) {

    }

    @Override
    public void setClientRole(int role) {

    }

    @Override
    public void setBuiltInSpeakerOn(boolean enable) {

    }

    @Override
    public void enableVideo() {

    }

    @Override
    public void disableVideo() {

    }

    /**
     * init and unInit have no state to set up or release, so they may be called repeatedly or
     * unpaired.
     */
    @Override
    public void init() {

    }

    @Override
    public void enableAEC(boolean enabled) {

    }

    @Override
    public void unInit() {

    }

    /**
     * Reports success though nothing about the user is recorded; the same true comes back from
     * each boolean method below.
     */
    @Override
    public boolean initUserInfo(String userId, String userName) {
        return true;
    }

    @Override
    public boolean setAppOrientation(int orient) {
        return true;
    }

    @Override
    public boolean enableCamera(boolean enable) {
        return true;
    }

    @Override
    public boolean enableMic(boolean enabled) {
        return true;
    }

    /**
     * All settings, including the app id and sign, are discarded, and later zg calls do not depend
     * on this having run.
     */
    @Override
    public void initZegoApiManager(Context context, boolean isTestEnv, String appId, String appSign, String config, String zgServer, String userName) {

    }

    /**
     * The four callback setters below drop their callback, so no device, room, publisher or player
     * events ever arrive.
     */
    @Override
    public void setZegoDeviceEventCallback(IZegoDeviceEventCallback callback) {

    }

    @Override
    public void setZegoRoomCallback(IZegoRoomCallback callback) {

    }

    @Override
    public void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback) {

    }

    @Override
    public void setZegoLivePlayerCallback(IZegoLivePlayerCallback callback) {

    }

    /**
     * Returns true without calling the completion callback, so a caller that waits on it for the
     * login result gets no call.
     */
    @Override
    public boolean loginRoom(int userType, String roomId, int roomRole, IZegoLoginCompletionCallback callback) {
        return true;
    }

    @Override
    public boolean setFrontCam(boolean isFrontCam) {
        return true;
    }

    @Override
    public boolean setPreviewView(View view) {
        return true;
    }

    @Override
    public boolean setPreviewViewMode(int mode) {
        return true;
    }

    /**
     * Preview start and stop both return true with no camera or view involved; setPreviewView does
     * not keep the view.
     */
    @Override
    public boolean startPreview() {
        return true;
    }

    @Override
    public boolean stopPreview() {
        return true;
    }

    @Override
    public boolean startPublishing(String streamID, String publishTarget, int PublishFlag) {
        return true;
    }

    @Override
    public boolean stopPublishing() {
        return true;
    }

    /**
     * Every play overload returns true for any streamID, null included, and nothing is drawn into
     * textureView.
     */
    @Override
    public boolean startPlayingStream(String streamID, View textureView, boolean isTRUEMirror) {
        return true;
    }

    @Override
    public boolean startPlayingStream(String streamID, View textureView, boolean isTRUEMirror, String liveType) {
        return true;
    }

    @Override
    public boolean startPlayingStreamFromCDN(String streamID, View textureView, boolean isTRUEMirror) {
        return true;
    }

    @Override
    public boolean stopPlayingStream(String streamID) {
        return true;
    }

    @Override
    public boolean updateStreamExtraInfo(String streamExtraInfo) {
        return true;
    }

    /**
     * Both activate methods return 0 for any stream and flag.
     */
    @Override
    public int activateVideoPlayStream(String streamID, boolean active) {
        return 0;
    }

    @Override
    public int activateAudioPlayStream(String streamID, boolean active) {
        return 0;
    }

    @Override
    public boolean setPlayVolume(int volume, String streamID) {
        return true;
    }

    @Override
    public boolean setViewMode(int mode, String streamID) {
        return true;
    }

    /**
     * The capture level and every per-stream level both read 0.
     */
    @Override
    public float getCaptureSoundLevel() {
        return 0;
    }

    @Override
    public boolean enableBeautifying(int value) {
        return true;
    }

    @Override
    public float getSoundLevelOfStream(String streamID) {
        return 0;
    }

    @Override
    public void enableAudioVolumeIndication(int intervalMs, int flagSoundLevel) {

    }

    @Override
    public boolean enableLoopback(boolean enable) {
        return true;
    }

    @Override
    public boolean enableSpeaker(boolean enable) {
        return true;
    }

    @Override
    public boolean setFilter(int type) {
        return true;
    }

    /**
     * Like isReqFrequencyLimitError below, answers true for any code passed in.
     */
    @Override
    public boolean isMediaServerNetWorkError(int code) {
        return true;
    }

    @Override
    public boolean isReqFrequencyLimitError(int code) {
        return true;
    }

    /**
     * The listener is not kept and is never called.
     */
    @Override
    public void trtcSetTRTCListener(TRTCListener listener) {

    }

    @Override
    public void muteRemoteVideoStream(String uid, boolean mute) {

    }

    @Override
    public void muteRemoteAudioStream(String uid, boolean mute) {

    }

    /**
     * The list is neither read nor kept, so it does not affect later remote-view calls.
     */
    @Override
    public void trtcUpdateUserInfoList(List<TRTCUserInfo> list) {

    }

    @Override
    public void trtcStartRemoteView(String uid, View avBaseRemoteViews) {

    }

    /**
     * No CDN stream is played and bigRoleRemoteLayout is left untouched; the matching stop has
     * nothing to stop.
     */
    @Override
    public void trtcStartPlayCDNStream(String streamID, String userID, String userSig, String domain, String appName, View bigRoleRemoteLayout) {

    }

    @Override
    public void trtcStopPlayCDNStream(String streamID, String userID, String userSig, String domain, String appName) {

    }

    @Override
    public void trtcStopRemoteView(String uid) {

    }

    @Override
    public void trtcStopLocalPreview() {

    }

    /**
     * Neither the camera choice nor the view is used.
     */
    @Override
    public void trtcStartLocalPreview(boolean frontCamera, View view) {

    }

    @Override
    public void trtcStartLocalPreviewCustomVideoCapture() {

    }

    @Override
    public void trtcStopLocalPreviewCustomVideoCapture() {

    }

    @Override
    public void trtcMuteLocalVideo(boolean muteLocalVideo) {

    }

    /**
     * No stream is pushed, so trtcStopPublishCDNStream after it has no work either.
     */
    @Override
    public void trtcStartPublishCDNStream(String streamId) {

    }

    @Override
    public void trtcStopPublishCDNStream() {

    }

    @Override
    public void trtcSetCustomVideoCapture() {

    }

    @Override
    public void trtcStartLocalAudio() {

    }

    @Override
    public void trtcStopLocalAudio() {

    }

    /**
     * The role value is ignored, and trtcUpMic and trtcDownMic below change nothing either.
     */
    @Override
    public void trtcSwitchRole(int role) {

    }

    @Override
    public void trtcUpMic() {

    }

    @Override
    public void trtcDownMic() {

    }

    @Override
    public void trtcSetDebugView(boolean b) {

    }

    @Override
    public void trtcSetTRTCCloudParam() {

    }
}
