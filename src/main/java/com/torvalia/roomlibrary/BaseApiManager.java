/*
 * Declares one contract for live-room audio and video. It covers entering and leaving rooms, the
 * local camera, microphone and preview, publishing and playing streams, volume and sound-level
 * queries, and registration of callbacks and listeners. The methods fall into three prefix groups:
 * trtc-named calls, the group around initAgoraEngine and joinChannel, and the block under the zg
 * comment. Every implementation must supply all of them, as EmptyBaseApiManagerImpl does with
 * no-op bodies.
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

public interface BaseApiManager {
    /**
     * Takes an int flag, not a boolean; trtcGetTCUser is its read side.
     */
    public void trtcSetTCUser(int isTcUser);

    public int trtcGetTCUser();

    /**
     * The app id arrives as a String; user_role and auth_buff are plain ints whose values this
     * contract does not define.
     */
    void trtcEnterRoom(String sdkAppId, String lrc_room_id, String user_id, int user_role, String user_sign, int auth_buff);

    void trtcExitRoom();

    void trtcConnectOtherRoom(String roomId);

    /**
     * Takes no room id, unlike trtcConnectOtherRoom.
     */
    void trtcDisconnectOtherRoom();
    void setTRTCWTEnabled(boolean enabled);
    void initAgoraEngine();

    void setIRtcEngineEventHandler(IRtcEngineEventHandler iRtcEngineEventHandler);

    /**
     * The uid here is an int, whereas muteRemoteVideoStream and the trtc calls identify users by
     * String.
     */
    void joinChannel(String token, int uid);

    void enableTrafficControl(int gradeLevel, boolean enable);

    void setVideoSource();

    void setVideoProfile();

    void setChannelProfile(int profile);

    void setClientRole(int role);

    void setBuiltInSpeakerOn(boolean enable);

    void enableVideo();

    void disableVideo();

    void init();

    void enableAEC(boolean enabled);

    void unInit();

    //-------zg sdk 基础直播接口 --------------
    boolean initUserInfo(String userId, String userName);//初始化用户信息

    boolean setAppOrientation(int orient);//设置屏幕方向

    boolean enableCamera(boolean enable);//启动关闭摄像头

    boolean enableMic(boolean enabled);//启动关闭麦克风

    /**
     * Takes every zg setting at once, including a test-environment switch; its userName is a
     * separate argument from the one given to initUserInfo.
     */
    void initZegoApiManager(Context context, boolean isTestEnv, String appId, String appSign, String config,String zgServer,String userName); //初始化sdk

    void setZegoDeviceEventCallback(IZegoDeviceEventCallback callback); //设备回调状态

    void setZegoRoomCallback(IZegoRoomCallback callback);

    void setZegoLivePublisherCallback(IZegoLivePublisherCallback callback);

    void setZegoLivePlayerCallback(IZegoLivePlayerCallback callback);

    /**
     * The result comes back twice: as the returned boolean and through
     * IZegoLoginCompletionCallback.
     */
    boolean loginRoom(int userType, String roomId, int roomRole, IZegoLoginCompletionCallback callback);

    boolean setFrontCam(boolean isFrontCam);

    boolean setPreviewView(View view);

    boolean setPreviewViewMode(int mode);

    boolean startPreview();

    boolean stopPreview();

    boolean startPublishing(String streamID, String publishTarget, int PublishFlag);

    boolean stopPublishing();

    boolean startPlayingStream(String streamID, View textureView, boolean isTRUEMirror);

    /**
     * Same as the three-argument overload plus a liveType string.
     */
    boolean startPlayingStream(String streamID, View textureView, boolean isTRUEMirror, String liveType);
    boolean startPlayingStreamFromCDN(String streamID, View textureView,boolean isTRUEMirror);

    boolean stopPlayingStream(String streamID);
    boolean updateStreamExtraInfo(String streamExtraInfo);

    /**
     * Returns an int, where the neighbouring stream calls return boolean.
     */
    int activateVideoPlayStream(String streamID, boolean active);
    //激活拉流音频数据流
    int activateAudioPlayStream(String streamID, boolean active);

    //调节播放流音量:
    boolean setPlayVolume(int volume, String streamID);

    boolean setViewMode(int mode, String streamID);

    float getCaptureSoundLevel();

    boolean enableBeautifying(int value);

    //音浪接口
    float getSoundLevelOfStream(String streamID);

    void enableAudioVolumeIndication(int intervalMs, int flagSoundLevel);

    boolean enableLoopback(boolean enable);

    boolean enableSpeaker(boolean enable);
    boolean setFilter(int type);//设置滤镜
    /**
     * Both classifiers take a raw error code and answer whether it belongs to their category.
     */
    boolean isMediaServerNetWorkError(int code);
    boolean isReqFrequencyLimitError(int code);
    void trtcSetTRTCListener(TRTCListener listener);

    void muteRemoteVideoStream(String uid,boolean mute);
    void muteRemoteAudioStream(String uid,boolean mute);

    void trtcUpdateUserInfoList(List<TRTCUserInfo> list);
    void trtcStartRemoteView(String uid, View avBaseRemoteViews);
    /**
     * Start and stop take the same stream, user, signature, domain and app name, so callers must
     * keep these until stopping; only start gets a view.
     */
    void trtcStartPlayCDNStream(String streamID, String userID, String userSig,
                                String domain, String  appName, View bigRoleRemoteLayout);
    void trtcStopPlayCDNStream(String streamID, String userID, String userSig,
                               String domain, String  appName);
    void trtcStopRemoteView(String uid);

    /**
     * 停止本地视频采集及预览.
     */
    void trtcStopLocalPreview();

    /**
     * 启动本地视频的采集和预览. frontCamera :是前置摄像头 true :前置摄像头 false : 后置摄像头 view : 渲染的view
     */
    void trtcStartLocalPreview(boolean frontCamera, View view);

    /**
     * Takes no view, unlike trtcStartLocalPreview.
     */
    void trtcStartLocalPreviewCustomVideoCapture();

    void trtcStopLocalPreviewCustomVideoCapture();

    /**
     * 暂停/恢复推送本地的视频数据. muteLocalVideo: true: 暂停
     */
    void trtcMuteLocalVideo(boolean muteLocalVideo);
    void trtcStartPublishCDNStream(String streamId);//推流到旁路地址
    void trtcStopPublishCDNStream();//停止推流到旁路地址

    void trtcSetCustomVideoCapture();//视频采集使用自定义

    /**
     * 启动本地音频的采集和上行.
     */
    void trtcStartLocalAudio();
    /**
     * 停止本地音频的采集和上行.
     */
    void trtcStopLocalAudio();

    /**
     * 切换角色
     *
     * @param role 指定的角色
     */
    void trtcSwitchRole(int role);

    /**
     * trtcUpMic and trtcDownMic carry no role, unlike trtcSwitchRole above.
     */
    void trtcUpMic();

    void trtcDownMic();

    void trtcSetDebugView(boolean b);

    void trtcSetTRTCCloudParam();

}
