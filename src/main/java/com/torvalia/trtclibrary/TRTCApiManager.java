/*
 * Wraps a shared TRTC cloud instance and a set of CDN live players behind one process-wide manager
 * that the app drives for room entry, preview, remote views, audio and CDN pull and publish. Calls
 * need an order: init(context, ...) stores the context, sharedInstance creates the SDK object and
 * its listener, and only then setTRTCListener, setCustomVideoCapture, setTRTCCloudParam and
 * enterRoom work. When the wt flag is on, camera frames come from WTBeautyApiManager and are
 * pushed through SendCustomVideoData instead of the SDK camera. mapPlayerItems holds one
 * TXLivePlayer per user for CDN playback, and trtcUserInfos tracks remote users so that add and
 * remove events can be reported to the TRTCListener.
 */
package com.torvalia.trtclibrary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.torvalia.trtclibrary.CustomVideo.SendCustomVideoData;
import com.torvalia.trtclibrary.trtc.PlayerItem;
import com.torvalia.trtclibrary.trtc.TRTCUserInfo;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;
import com.torvalia.wtbeautylibrary.widgets.ViewLive;
import com.pelvonor.common.log.Log;
import com.tencent.liteav.trtc.impl.TRTCCloudImpl;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLivePlayConfig;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TRTCApiManager {
    private static final String TAG = TRTCApiManager.class.getSimpleName();

    /**
     * The holder class is loaded, and the single instance built, only when getInstance first reads
     * INSTANCE.
     */
    private static class SingletonHolder {
        private static final TRTCApiManager INSTANCE = new TRTCApiManager();
    }
    private TRTCApiManager() {}
    public static final TRTCApiManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
    private static final int DEFAULT_FPS = 15;
    private static final int DEFAULT_BITRATE = 1000;

    /**
     * Index into the TRTCTestInfo user id and token arrays used by enterRoom; it must stay inside
     * those arrays' bounds.
     */
    private int uidPos = 0;
    public void setTCUser(int position){
        uidPos = position;
    }
    public int getTCUser(){
        return uidPos;
    }

    private TRTCListener trtcListener;
    private TRTCCloudImpl trtcCloud;

    private Context context;
    private boolean wtEnabled;

    private boolean frontCamera = true;
    private boolean enableMic = false;
    private boolean enableSpeaker = true;

    /**
     * Keyed by user id, one CDN player per user; entries are removed only when stopPlay returns 0,
     * so a player whose stop fails stays here.
     */
    private final HashMap<String, PlayerItem> mapPlayerItems = new HashMap<>();
    private boolean isCameraOpen = false;
    private TRTCCloudListenerImpl trtcCloudListener;

    private List<TRTCUserInfo> trtcUserInfos = new ArrayList<>();
    /**
     * While true, updateUserInfoList reports each add and removal to the listener; loginRoom and
     * downMic turn it on, and upMic and logoutRoom turn it off.
     */
    private boolean enableUpdateUserInfo = false;
    private String selfUserId = "";

    private String businessInfo = "{\"Str_uc_params\":{\"pure_audio_push_mod\":1}}";
    private boolean startPublishCDNStream = false;
    private int debug = 2;
    private SendCustomVideoData sendCustomVideoData;
    /**
     * Sets SDK-wide logging, routes SDK log output to TRTCLogListenerImpl and logs the SDK
     * version; it needs no context or instance.
     */
    public void init() {
        final String version = TRTCCloud.getSDKVersion();
        TRTCCloud.setLogLevel(6);
        TRTCCloud.setConsoleEnabled(false);
        TRTCCloud.setLogCompressEnabled(true);
        TRTCCloud.setLogListener(new TRTCLogListenerImpl());
        Log.w(TAG, "init sdkVersion: " + version);
    }

    /**
     * Only stores the context and the wt flag; the third argument is not used, and no SDK object
     * is created until sharedInstance.
     */
    public void init(Context context, boolean enableWT, String what) {
        this.context = context;
        this.wtEnabled = enableWT;
        Log.w(TAG, "init context: " + context + " wtEnabled: " + enableWT);
    }

    public boolean isValid() {
        return true;
    }

    /**
     * Changing the flag immediately switches custom capture on or off, so trtcCloud must already
     * exist from sharedInstance.
     */
    public void setWTEnabled(boolean enableWT) {
        wtEnabled = enableWT;
        setCustomVideoCapture();
    }

    /**
     * Creates the SDK object only once; repeated calls keep the existing instance and listener,
     * and the context from init must be set first.
     */
    public void sharedInstance() {
        if (null == trtcCloud) {
            Log.w(TAG, "sharedInstance");
            trtcCloud = ((TRTCCloudImpl) TRTCCloud.sharedInstance(context));
            trtcCloud.setSystemVolumeType(TRTCCloudDef.TRTC_SYSTEM_VOLUME_TYPE_MEDIA);
            trtcCloudListener = new TRTCCloudListenerImpl();
            trtcCloud.setListener(trtcCloudListener);
        }
    }

    /**
     * The listener is detached before the reference is dropped; afterwards sharedInstance must run
     * again before any method that uses trtcCloud.
     */
    public void destroySharedInstance() {
        if (null != trtcCloud) {
            trtcCloud.setListener(null);
        }
        trtcCloud = null;
        Log.w(TAG, "destroySharedInstance");
        TRTCCloud.destroySharedInstance();
    }

    /**
     * Forwards the listener to trtcCloudListener, so sharedInstance must have created it first; a
     * null listener is stored here but not passed on.
     */
    public void setTRTCListener(TRTCListener onTRTCListener) {
        this.trtcListener = onTRTCListener;
        if (null != onTRTCListener) {
            trtcCloudListener.setTRTCListener(onTRTCListener);
        }
    }


    /**
     * With wt on, the SDK expects frames from outside and one SendCustomVideoData is created and
     * linked back to this manager so it can call sendCustomVideoData. With wt off, its GL thread
     * is stopped, any error during the stop is swallowed, and the object is dropped before the SDK
     * camera path is restored.
     */
    public void setCustomVideoCapture() {
        if (wtEnabled) {
            trtcCloud.enableCustomVideoCapture(true);
            if (sendCustomVideoData == null) {
                sendCustomVideoData = new SendCustomVideoData();
                sendCustomVideoData.setTRTCApiManager(this);
            }
        } else {
            if (sendCustomVideoData != null) {
                try {
                    sendCustomVideoData.stopGLThread();
                } catch (Throwable ignored) {
                }
                sendCustomVideoData = null;
            }
            trtcCloud.enableCustomVideoCapture(false);
        }
    }

    /**
     * Entry point for frames produced by SendCustomVideoData; frames arriving after
     * destroySharedInstance are dropped because trtcCloud is null.
     */
    public void sendCustomVideoData(TRTCCloudDef.TRTCVideoFrame trtcVideoFrame) {
        if (trtcCloud != null) {
            trtcCloud.sendCustomVideoData(trtcVideoFrame);
        }
    }

    public void setDebugView(boolean debug) {

    }

    /**
     * Applies encoder, network and rendering settings to the current SDK instance in one pass; it
     * should run after sharedInstance and before enterRoom, and it uses DEFAULT_FPS and
     * DEFAULT_BITRATE for frame rate and bitrate.
     */
    public void setTRTCCloudParam() {
        TRTCCloudDef.TRTCVideoEncParam encParams = new TRTCCloudDef.TRTCVideoEncParam();
        encParams.videoResolution = 108;
        encParams.videoFps = DEFAULT_FPS;
        encParams.videoBitrate = DEFAULT_BITRATE;
        encParams.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;//改这里视频

        // The QoS and stream settings below are sent after the encoder parameters.
        trtcCloud.setVideoEncoderParam(encParams);
        TRTCCloudDef.TRTCNetworkQosParam qosParam = new TRTCCloudDef.TRTCNetworkQosParam();
        qosParam.controlMode = TRTCCloudDef.VIDEO_QOS_CONTROL_SERVER;
        qosParam.preference = 2;
        trtcCloud.setNetworkQosParam(qosParam);
        trtcCloud.setPriorRemoteVideoStreamType(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);//改这里视频流畅，清晰
        trtcCloud.setLocalViewFillMode(TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL);
        trtcCloud.setLocalViewRotation(TRTCCloudDef.TRTC_VIDEO_ROTATION_0);//本地预览与推流图像的旋转方向
        trtcCloud.setAudioRoute(TRTCCloudDef.TRTC_AUDIO_ROUTE_SPEAKER);//音频路由，即声音由哪里输出，TRTCAudioRouteSpeaker 为扬声器
        trtcCloud.setGSensorMode(TRTCCloudDef.TRTC_GSENSOR_MODE_DISABLE);
        // Volume callbacks are enabled here with an interval of 500, and startLocalAudio repeats
        // this call.
        trtcCloud.enableAudioVolumeEvaluation(500);//开启音量大小回调
        trtcCloud.setVideoEncoderMirror(false);
        trtcCloud.setLocalViewMirror(TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO);

        Log.w(TAG, "setTRTCCloudParam");
    }

    /**
     * Builds the room parameters, enters the room and starts the custom-capture GL thread when wt
     * is on. Values from TRTCTestInfo at uidPos override the passed user id and signature when
     * they are non-empty, and the chosen id becomes selfUserId, which updateUserInfoList then
     * skips.
     */
    public void enterRoom(String roomId, String userId, String userSign, int role, String mainChanel, int sence) {
        int sdkAppId = TRTCTestInfo.sdkAppId;


        if (!TextUtils.isEmpty(TRTCTestInfo.userIdList[uidPos])){
            userId = TRTCTestInfo.userIdList[uidPos];
        }
        selfUserId = userId;

        if (!TextUtils.isEmpty(TRTCTestInfo.userTokenList[uidPos])){
            userSign = TRTCTestInfo.userTokenList[uidPos];
        }


        TRTCCloudDef.TRTCParams param = new TRTCCloudDef.TRTCParams();
        param.sdkAppId = sdkAppId;
        param.userId = userId;
        param.userSig = userSign;
        // roomId must be a decimal integer string; anything else makes Integer.valueOf throw
        // before the room is entered.
        param.roomId = Integer.valueOf(roomId);
        param.role = role;
        // The business info is rebuilt on each call, for example with mainChanel M it becomes
        // {"Str_uc_params":{"pure_audio_push_mod":1,"userdefine_streamid_main":"M"}}, and with an
        // empty mainChanel the second key is left out.
        JSONObject jsonObj = new JSONObject();
        try {
            JSONObject jsonUcParams = new JSONObject();
            jsonUcParams.put("pure_audio_push_mod", 1);
            // 云端混流字段 userdefine_streamid_main
            if (!TextUtils.isEmpty(mainChanel)) {
                jsonUcParams.put("userdefine_streamid_main", mainChanel);
            }
            jsonObj.put("Str_uc_params", jsonUcParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A JSON error leaves jsonObj partly filled, and whatever it holds is still sent.
        param.businessInfo = jsonObj.toString();
        Log.w(TAG, "enterRoom\n param.sdkAppId: " + param.sdkAppId + "\n param.userId: " + param.userId
                + "\n param.userSig: " + (TextUtils.isEmpty(param.userSig) ? "" : "***") + "\n param.roomId: "
                + param.roomId + "\n param.role: " + param.role + "\n param.businessInfo: " + param.businessInfo
                + "\n appScene: " + sence + "\n roomId: " + roomId + "\n userId: " + userId);
        trtcCloud.enterRoom(param, sence);
        // The GL thread starts only when setCustomVideoCapture has already created
        // sendCustomVideoData; otherwise no custom frames are produced.
        if (wtEnabled) {
            if (sendCustomVideoData != null) {
                sendCustomVideoData.startGLThread();
            }
        }
        // A new room starts with no CDN publish recorded, so stopPublishCDNStream does nothing
        // until startPublishCDNStream is called again.
        startPublishCDNStream = false;
        Log.w(TAG, "enterRoom wtEnabled: " + wtEnabled);
    }

    /**
     * The GL thread is stopped before leaving the room, so custom frames stop before the SDK
     * exits.
     */
    public void exitRoom() {
        if (wtEnabled) {
            if (sendCustomVideoData != null) {
                sendCustomVideoData.stopGLThread();
            }
        }
        Log.w(TAG, "exitRoom wtEnabled: " + wtEnabled);
        trtcCloud.exitRoom();
    }

    public void switchRole(int role) {
        Log.w(TAG, "switchRole: " + role+"注: Anchor = 20, Audience = 21");
        trtcCloud.switchRole(role);
    }

    /**
     * Only a change of side has any effect. With wt off the SDK camera is switched, and with wt on
     * only the flag is recorded, because the beauty pipeline owns the camera.
     */
    public void setFrontCam(boolean front) {
        Log.w(TAG, "setFrontCam front: " + front+" old frontCamera: "+frontCamera);
        if (frontCamera != front) {
            frontCamera = front;
            if (!wtEnabled) {
                Log.w(TAG, "switchCamera");
                trtcCloud.switchCamera();
            }
        }
    }

    public void setPreviewView(View view) {
        Log.w(TAG, "setPreviewView view: " + view);
        if (wtEnabled) {
            // With wt on, the beauty library draws into the ViewLive's texture view, or into the
            // view itself when it is not a ViewLive; with wt off nothing happens.
            WTBeautyApiManager.updateDisplayView(view instanceof ViewLive ? ((ViewLive) view).getTextureView() : view);
        }
    }

    /**
     * Opens the beauty camera once and sets its render rate to 15.
     */
    public void startLocalPreviewCustomVideoCapture() {
        Log.e(TAG, "startLocalPreviewCustomVideoCapture isCameraOpen: " + isCameraOpen);
        if (wtEnabled&&!isCameraOpen) {
            try {
                WTBeautyApiManager.resume(context);
                WTBeautyApiManager.setRenderFPS(15);
                WTBeautyApiManager.resumeCamera();
                // The flag is set only after all three calls succeed, so a failed start can be
                // retried.
                isCameraOpen = true;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void stopLocalPreviewCustomVideoCapture() {
        Log.e(TAG, "stopLocalPreviewCustomVideoCapture isCameraOpen: " + isCameraOpen);
        if (wtEnabled && isCameraOpen) {
            try {
                WTBeautyApiManager.pause();
                WTBeautyApiManager.closeCamera();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // The flag is cleared even if pause or closeCamera threw, so a later start will try to
            // reopen the camera.
            isCameraOpen = false;
        }
    }

    /**
     * Only a ViewLive is accepted; any other view is only logged. The ViewLive container is
     * emptied, then a new SurfaceView is added and wrapped in a TXCloudVideoView that is given to
     * the SDK, so each call replaces the previous preview surface.
     */
    public void startLocalPreview(boolean front, View view) {
        if (view instanceof ViewLive) {
            frontCamera = front;
            Log.e(TAG, "startLocalPreview frontCamera: " + front + " view: " + view);
            FrameLayout container = ((ViewLive) view).getContainer();
            if (container.getChildCount() >= 1) {
                container.removeAllViews();
            }
            SurfaceView surfaceView = new SurfaceView(container.getContext());
            TXCloudVideoView textureView = new TXCloudVideoView(surfaceView);
            textureView.setVisibility(View.VISIBLE);
            container.addView(surfaceView);
            trtcCloud.startLocalPreview(front, textureView);
        } else {
            Log.e(TAG, "startLocalPreview view 不是 ViewLive 实例 view: " + view);
        }
    }

    public void stopLocalPreview() {
        Log.w(TAG, "stopLocalPreview");
        trtcCloud.stopLocalPreview();
    }

    /**
     * Like startLocalPreview, it replaces the container's content with a new TXCloudVideoView, but
     * a view that is not a ViewLive is ignored without a log.
     */
    public void startRemoteView(String userId, View view) {
        if (view instanceof ViewLive) {
            Log.w(TAG, "startRemoteView uid: " + userId + " view.getVisibility(): " + view.getVisibility());
            FrameLayout container = ((ViewLive) view).getContainer();
            if (container.getChildCount() >= 1) {
                container.removeAllViews();
            }
            TXCloudVideoView textureView = new TXCloudVideoView(context);
            textureView.setVisibility(View.VISIBLE);
            container.addView(textureView);
            trtcCloud.startRemoteView(userId, textureView);
        }
    }

    public void stopRemoteView(String userId) {
        Log.w(TAG, "stopRemoteView uid: " + userId);
        if (!TextUtils.isEmpty(userId)) {
            trtcCloud.stopRemoteView(userId);
        }
    }

    /**
     * A ViewLive gets a new video view and hardware-decoded playback. Any other view, including
     * null, starts the player with no view, which also changes how startTXLivePlayer builds the
     * URL.
     */
    public void startPlayCDNStream(String userId, String streamId, String playDomain, String playKey, String param, View view) {
        Log.w(TAG, "startPlayCDNStream uid: " + userId + " streamId: " + streamId + " view: " + view);
        if (view instanceof ViewLive) {
            FrameLayout container = ((ViewLive) view).getContainer();
            if (container.getChildCount() >= 1) {
                container.removeAllViews();
            }
            TXCloudVideoView textureView = new TXCloudVideoView(context);
            textureView.setVisibility(View.VISIBLE);
            container.addView(textureView);
            startTXLivePlayer(userId, streamId, playDomain, playKey, param, textureView);
        } else {
            startTXLivePlayer(userId, streamId, playDomain, playKey, param, null);
        }
    }

    public void stopPlayCDNStream(String userId, String streamId, String playDomain, String playKey, String param) {
        Log.w(TAG, "stopPlayCDNStream uid: " + userId + " streamId: " + streamId);
        stopTXLivePlayer(userId, streamId, playDomain, playKey, param);
    }

    public void muteLocalVideo(boolean mute) {
        Log.w(TAG, "muteLocalVideo muted: " + mute);
        trtcCloud.muteLocalVideo(mute);
    }

    /**
     * Acts only when the state changes; enableMic starts as false, so a first call with false
     * sends nothing to the SDK.
     */
    public void enableMic(boolean enable) {
        if (enableMic != enable) {
            enableMic = enable;
            muteLocalAudio(!enable);
        }
    }

    public void startLocalAudio() {
        Log.w(TAG, "startLocalAudio");
        trtcCloud.startLocalAudio();
        trtcCloud.enableAudioVolumeEvaluation(500);//开启音量大小回调
    }

    public void stopLocalAudio() {
        Log.w(TAG, "stopLocalAudio");
        if (null != trtcCloud)
            trtcCloud.stopLocalAudio();
    }

    public void muteLocalAudio(boolean mute) {
        Log.w(TAG, "muteLocalAudio muted: " + mute);
        trtcCloud.muteLocalAudio(mute);
    }

    /**
     * Speaker state also gates later per-user unmutes in muteRemoteAudio and the initial mute of
     * new CDN players.
     */
    public void enableSpeaker(boolean enable) {
        enableSpeaker = enable;
        muteAllRemoteAudio(!enable);
    }

    /**
     * Applies to room audio and to every CDN player in mapPlayerItems.
     */
    public void muteAllRemoteAudio(boolean mute) {
        Log.w(TAG, "muteAllRemoteAudio mute: " + mute);
        trtcCloud.muteAllRemoteAudio(mute);
        for (Map.Entry<String, PlayerItem> entry : mapPlayerItems.entrySet()) {
            PlayerItem playerItem = entry.getValue();
            if (playerItem != null) {
                playerItem.livePlayer.setMute(mute);
            }
        }
    }

    /**
     * A user is unmuted only when the speaker is on and mute is false; for example, with the
     * speaker off, muteRemoteAudio(u, false) still mutes u both in the SDK and in u's CDN player.
     */
    public void muteRemoteAudio(String userId, boolean mute) {
        Log.v(TAG, "muteRemoteAudio userId: " + userId + " mute: " + mute);
        PlayerItem playerItem = mapPlayerItems.get(userId);
        if (enableSpeaker && !mute) {
            trtcCloud.muteRemoteAudio(userId, false);
            if (playerItem != null) {
                playerItem.livePlayer.setMute(false);
            }
        } else {
            trtcCloud.muteRemoteAudio(userId, true);
            if (playerItem != null) {
                playerItem.livePlayer.setMute(true);
            }
        }
    }

    /**
     * App and business ids come from TRTCTestInfo; the flag set here lets stopPublishCDNStream
     * know there is something to stop.
     */
    public void startPublishCDNStream(String url) {
        int appId = TRTCTestInfo.appid;
        int bizId = TRTCTestInfo.bizid;
        Log.w(TAG, "startPublishCDNStream appId: " + appId + " bizId: " + bizId + " url: " + url);
        TRTCCloudDef.TRTCPublishCDNParam trtcPublishCDNParams = new TRTCCloudDef.TRTCPublishCDNParam();
        trtcPublishCDNParams.appId = appId;
        trtcPublishCDNParams.bizId = bizId;
        trtcPublishCDNParams.url = url;
        trtcCloud.startPublishCDNStream(trtcPublishCDNParams);
        startPublishCDNStream = true;
    }

    /**
     * Calls are ignored unless a publish was started since the last enterRoom or stop.
     */
    public void stopPublishCDNStream() {
        if (startPublishCDNStream) {
            Log.w(TAG, "stopPublishCDNStream");
            trtcCloud.stopPublishCDNStream();
            startPublishCDNStream = false;
        }
    }

    /**
     * Starts CDN playback for one user, first stopping any player already mapped to that user. It
     * builds the play URL, picks the play type, mutes the player to match the speaker state and
     * stores it in mapPlayerItems.
     */
    private void startTXLivePlayer(String userId, String streamId, String playDomain, String playKey, String param, TXCloudVideoView txCloudVideoView) {
        Log.w(TAG, "startTXLivePlayer: uid: " + userId + " streamId: " + streamId + " txCloudVideoView: " + txCloudVideoView);
        String url="";
        if (mapPlayerItems.containsKey(userId)) {
            PlayerItem playerItem = mapPlayerItems.get(userId);
            if (playerItem != null) {
                int stopPlayResult = playerItem.livePlayer.stopPlay(false);
                Log.w(TAG, "startTXLivePlayer containsKey stopPlayResult: " + stopPlayResult + " playerItem.userId: " + playerItem.userId+ " playerItem.playUrl: " + playerItem.playUrl);
                // The old entry is removed only on a result of 0; otherwise it stays and is
                // stopped again when it is replaced below.
                if (stopPlayResult == 0) {
                    mapPlayerItems.remove(userId);
                }
            }
        }

        ITXLivePlayListener liveListener = new ITXLivePlayListener() {
            @Override
            public void onPlayEvent(int event, Bundle param) {
                Log.d(TAG, "onPlayEvent: event: " + event + " bundle: " + param.toString());
                // Playback event 2003 is reported to the listener as a first video frame for this
                // user, with zero for the other values.
                if (event == 2003) {
                    trtcListener.onFirstVideoFrame(userId, 0, 0, 0);
                }
            }

            @Override
            public void onNetStatus(Bundle bundle) {
                Log.v(TAG, "onNetStatus: bundle: " + bundle.toString());
            }
        };

        TXLivePlayer.ITXAudioVolumeEvaluationListener liveAudioVolumeEvaluationListener = new TXLivePlayer.ITXAudioVolumeEvaluationListener() {
            @Override
            public void onAudioVolumeEvaluationNotify(int volume) {
                Log.v(TAG, "onVoiceVolumeEvaluationNotify: volume: " + volume);
                // Each player volume sample is wrapped as a one-entry list tagged with this
                // player's user id and reported with 0 as the second value.
                com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo info = new com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo();
                info.userId = userId;
                info.volume = volume;
                ArrayList<com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo> volumeInfos = new ArrayList<>();
                volumeInfos.add(info);
                trtcListener.onUserVoiceVolume(volumeInfos, 0);
            }
        };

        // Min and max cache time are both 1.0 with automatic adjustment on, so the cache time is
        // fixed at that value.
        TXLivePlayConfig playConfig = new TXLivePlayConfig();
        playConfig.setAutoAdjustCacheTime(true);
        playConfig.setMaxAutoAdjustCacheTime(1.0f);
        playConfig.setMinAutoAdjustCacheTime(1.0f);
        TXLivePlayer livePlayer = new TXLivePlayer(context);
        livePlayer.setConfig(playConfig);
        livePlayer.setPlayListener(liveListener);
        livePlayer.setAudioVolumeEvaluationListener(liveAudioVolumeEvaluationListener);
        livePlayer.enableAudioVolumeEvaluation(500);
        // With a view the URL is just playDomain + streamId + playKey and param is ignored; for
        // example, D + S + K gives DSK.
        if (txCloudVideoView != null) {
            livePlayer.enableHardwareDecode(true);
            livePlayer.setPlayerView(txCloudVideoView);
            url = playDomain + streamId+playKey;
        } else {
            // Without a view, a param containing '=' is added as a query: D + S + K with param a=1
            // gives DSK?a=1, or DSK&a=1 when DSK already contains '?'.
            if (param.contains("=")) {
                url = playDomain + streamId+playKey;
                if (url.contains("?")) {
                    url = url + "&" + param;
                } else {
                    url = url + "?" + param;
                }
            } else {
                // A param without '=' is placed between the stream id and the key, so D, S, x and
                // K give DSxK.
                url = playDomain + streamId + param+playKey;
            }
        }
        Log.w(TAG, "startTXLivePlayer: uid: " + userId + " url: " + url);

        // http(s) 的 flv 地址用类型 1，其余用类型 0
        int playType;
        if (url.startsWith("rtmp://")) {
            playType = 0;
        } else {
            if ((url.startsWith("http://") || url.startsWith("https://"))) {
                if (url.contains(".flv")) {
                    playType = 1;
                } else {
                    playType = 0;
                }
            } else {
                playType = 0;
            }
        }
        livePlayer.startPlay(url, playType);
        // New players start muted when the speaker is off, matching muteAllRemoteAudio.
        livePlayer.setMute(!enableSpeaker);
        PlayerItem playerItem = new PlayerItem();
        playerItem.userId = userId;
        playerItem.playUrl = url;
        playerItem.livePlayer = livePlayer;
        // If an old entry was still mapped because its earlier stop failed, put returns it and it
        // is stopped with true so it does not keep playing beside the new player.
        PlayerItem oldPlayerItem = mapPlayerItems.put(userId, playerItem);
        if (oldPlayerItem != null){
            if (oldPlayerItem.livePlayer != null){
                int stopPlayResult = oldPlayerItem.livePlayer.stopPlay(true);
                Log.e(TAG, "startTXLivePlayer: stopPlay old livePlayer: "+oldPlayerItem.livePlayer+" stopPlayResult: "+stopPlayResult);
            }
        }
    }

    /**
     * Only userId is used; the other arguments serve just for logging or are ignored. The entry
     * stays in the map when stopPlay returns non-zero.
     */
    private void stopTXLivePlayer(String userId, String streamId, String playDomain, String playKey, String param) {
        Log.w(TAG, "stopTXLivePlayer: uid: " + userId + " streamId: " + streamId);

        PlayerItem playerItem = mapPlayerItems.get(userId);
        if (playerItem != null) {
            int stopPlayResult = playerItem.livePlayer.stopPlay(false);
            Log.w(TAG, "stopTXLivePlayer stopPlayResult: " + stopPlayResult + " playerItem.userId: " + playerItem.userId+ " playerItem.playUrl: " + playerItem.playUrl);
            if (stopPlayResult == 0) {
                mapPlayerItems.remove(userId);
            }
        }
    }

    /**
     * Brings trtcUserInfos in line with the given list, using contains, and so equals, to match
     * users. For example, tracked [A, B] and input [B, C] remove A and add C, and each change is
     * reported only while enableUpdateUserInfo is true.
     */
    public void updateUserInfoList(List<TRTCUserInfo> userInfos) {
        if (userInfos == null) {
            return;
        }

        for (Iterator<TRTCUserInfo> iterator = trtcUserInfos.iterator(); iterator.hasNext(); ) {
            TRTCUserInfo trtcUserInfo = iterator.next();
            // The removal scan stops at the self entry, so tracked users after it are not checked
            // for removal in this pass.
            if (TextUtils.equals(selfUserId, trtcUserInfo.userId)) {
                break;
            }

            if (!userInfos.contains(trtcUserInfo)) {
                iterator.remove();
                if (enableUpdateUserInfo) {
                    onUserDel(trtcUserInfo);
                }
            }
        }

        // Adds users that are new in the list. The self entry is skipped, and users after it are
        // still added.
        for (TRTCUserInfo trtcUserInfo : userInfos) {
            if (TextUtils.equals(selfUserId, trtcUserInfo.userId)) {
                continue;
            }

            if (!trtcUserInfos.contains(trtcUserInfo)) {
                trtcUserInfos.add(trtcUserInfo);
                if (enableUpdateUserInfo) {
                    onUserAdd(trtcUserInfo);
                }
            }
        }
    }

    private void onUserAdd(TRTCUserInfo trtcUserInfo) {
        String onUserAdd = "onUserAdd 新增用户 " + trtcUserInfo.toString();
        Log.i(TAG, onUserAdd);
        if (trtcListener != null) {
            trtcListener.onUserAdd(trtcUserInfo);
        }
    }

    private void onUserDel(TRTCUserInfo trtcUserInfo) {
        String onUserDel = "onUserDel 移除用户 " + trtcUserInfo.toString();
        Log.i(TAG, onUserDel);
        if (trtcListener != null) {
            trtcListener.onUserDel(trtcUserInfo);
        }
    }

    /**
     * Reports every tracked user as removed and stops later reports, but keeps the list so downMic
     * can report the same users again.
     */
    public void upMic() {
        enableUpdateUserInfo = false;
        for (TRTCUserInfo trtcUserInfo : trtcUserInfos) {
            onUserDel(trtcUserInfo);
        }
    }

    /**
     * Reports every tracked user as added before turning reports back on, so updates after this
     * are measured against that list.
     */
    public void downMic() {
        for (TRTCUserInfo trtcUserInfo : trtcUserInfos) {
            onUserAdd(trtcUserInfo);
        }
        enableUpdateUserInfo = true;
    }

    /**
     * Starts from an empty list, so the first updateUserInfoList call reports every user (except
     * self) as added.
     */
    public void loginRoom() {
        trtcUserInfos.clear();
        enableUpdateUserInfo = true;
    }

    /**
     * Clears tracked users without reporting removals and stops every CDN player with true.
     * Players whose stop returns non-zero stay in the map, and the final size is logged.
     */
    public void logoutRoom() {
        enableUpdateUserInfo = false;
        trtcUserInfos.clear();
        for (Iterator<Map.Entry<String, PlayerItem>> iterator = mapPlayerItems.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, PlayerItem> entry = iterator.next();
            PlayerItem playerItem = entry.getValue();
            if (playerItem != null) {
                int stopPlayResult = playerItem.livePlayer.stopPlay(true);
                Log.w(TAG, "logoutRoom: stopPlayResult: " + stopPlayResult + " playerItem.userId: " + playerItem.userId+ " playerItem.playUrl: " + playerItem.playUrl);
                if (stopPlayResult == 0) {
                    iterator.remove();
                }
            }
        }
        Log.e(TAG, "logoutRoom: mapPlayerItems.size(): "+mapPlayerItems.size());
    }

    /**
     * The param string is passed to the SDK unchanged; its format is not checked here.
     */
    public void connectOtherRoom(String param){
        Log.w(TAG, "connectOtherRoom: param: "+param);
        trtcCloud.ConnectOtherRoom(param);
    }

    public void disconnectOtherRoom(){
        Log.w(TAG, "disconnectOtherRoom: ");
        trtcCloud.DisconnectOtherRoom();
    }
}
