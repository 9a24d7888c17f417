package com.pelvonor.chat.modules.avchat.manager;

import android.app.Activity;
import android.view.View;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.PreferenceManager2;
import com.pelvonor.chat.modules.avchat.activity.AVChatActivity;
import com.pelvonor.common.log.Log;
import com.torvalia.roomlibrary.RoomApiManager;
import com.torvalia.roomlibrary.callback.IZegoLoginCompletionCallback;
import com.torvalia.roomlibrary.entity.ZegoStreamInfo;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;
import com.torvalia.wtbeautylibrary.camera.WTCameraController;
import com.torvalia.wtbeautylibrary.widgets.ViewLive;

/**
 * The audio/video side of a one-to-one call, driven through the AV engine facade
 * (RoomApiManager) with whichever engine is chosen there, TRTC or ZEGO.
 * <p>
 * Both sides of a call meet in one engine room named after the caller and publish one stream each,
 * named after the caller and the publishing user, so each side knows the other's stream without
 * asking. In a video call the own camera is shown in the small window and the other party in the
 * big one.
 * <p>
 * The call screen hands over its two windows with {@link #initViews}, starts the session with
 * {@link #doBusiness()} and switches mic, speaker, camera and preview while the call runs;
 * {@link #leaveRoom()} ends the session.
 */
public class AVChatManager {

    private static final String TAG = "AVChatManager";

    /** Client role of a publishing user in the engine room. */
    private static final int ROLE_PUBLISHER = 1;
    /** TRTC role of a user who publishes (anchor). */
    private static final int TRTC_ROLE_ANCHOR = 20;
    /** TRTC scene of a one-to-one call (TRTC_APP_SCENE_VIDEOCALL). */
    private static final int TRTC_SCENE_VIDEO_CALL = 0;
    /** Publish flag of a user who joins a call (join publish). */
    private static final int PUBLISH_FLAG_JOIN = 0;

    private final AVChatHelper helper;

    private Activity activity;
    private ViewLive bigView;
    private ViewLive smallView;

    private boolean inRoom;
    private boolean micState = true;
    private boolean speakerState = true;
    private boolean frontCamera = true;
    private boolean videoEnabled = true;
    private boolean masked;
    private boolean playSucc;

    public AVChatManager(AVChatHelper helper) {
        this.helper = helper;
    }

    /**
     * The call screen and its two video windows: the big one shows the other party, the small one
     * the own camera.
     */
    public void initViews(Activity activity, ViewLive bigView, ViewLive smallView) {
        this.activity = activity;
        this.bigView = bigView;
        this.smallView = smallView;
    }

    /**
     * Starts the session: enters the call's engine room, publishes the own stream and plays the
     * other party's.
     */
    public void doBusiness() {
        doBusiness(null);
    }

    /**
     * Like {@link #doBusiness()}; the callback is told when the engine room has been entered, with
     * 0 on success or the engine's error code.
     */
    public void doBusiness(final IZegoLoginCompletionCallback callback) {
        if (inRoom) {
            Log.w(TAG, "doBusiness: already in the room");
            if (callback != null) {
                callback.onLoginCompletion(0, new ZegoStreamInfo[0]);
            }
            return;
        }
        inRoom = true;
        playSucc = false;
        // A mask switched on in an earlier call stays on: the own picture is then not sent.
        updatePublishViewMask(PreferenceManager2.getInstance().getAvchatMask());
        if (isTrtc()) {
            startTrtc();
            if (callback != null) {
                callback.onLoginCompletion(0, new ZegoStreamInfo[0]);
            }
        } else {
            startZego(callback);
        }
    }

    /**
     * Ends the session: stops publishing, playing and the preview, and leaves the engine room.
     */
    public void leaveRoom() {
        if (!inRoom) {
            return;
        }
        inRoom = false;
        playSucc = false;
        if (isTrtc()) {
            RoomApiManager.trtcStopRemoteView(helper.getOtherId());
            RoomApiManager.trtcStopLocalAudio();
            trtcStopLocalPreview();
            RoomApiManager.trtcExitRoom();
        } else {
            RoomApiManager.stopPlayingStream(getPeerStreamId());
            RoomApiManager.stopPublishing();
            RoomApiManager.stopPreview();
            RoomApiManager.setPreviewView(null);
            RoomApiManager.logoutRoom();
        }
        if (bigView != null) {
            bigView.setFree();
        }
        if (smallView != null) {
            smallView.setFree();
        }
    }

    /**
     * Back on the call screen after it was stopped: the own camera picture is started again.
     */
    public void onResume() {
        if (!inRoom || !helper.isVideo() || masked) {
            return;
        }
        if (isTrtc()) {
            trtcStartLocalPreview();
        } else {
            RoomApiManager.enableCamera(true);
            startPreview();
        }
    }

    /**
     * Whether the other party's stream is playing.
     */
    public boolean isPlaySucc() {
        return playSucc;
    }

    public void enableSpeaker(boolean enable) {
        speakerState = enable;
        RoomApiManager.enableSpeaker(enable);
    }

    public void enableMic(boolean enable) {
        micState = enable;
        RoomApiManager.enableMic(enable);
    }

    /**
     * Switches the mic on when it is off and off when it is on.
     */
    public void changeMic() {
        enableMic(!micState);
    }

    /**
     * Whether the mic is on.
     */
    public boolean getMicState() {
        return micState;
    }

    /**
     * Switches the speaker on when it is off and off when it is on.
     */
    public void changeSpeaker() {
        enableSpeaker(!speakerState);
    }

    /**
     * Whether the speaker is on.
     */
    public boolean getSpeakerState() {
        return speakerState;
    }

    /**
     * Turns to the other camera.
     */
    public void switchCamera() {
        frontCamera = !frontCamera;
        if (MyApplication.wtEnabled) {
            WTCameraController.getInstance().switchCamera();
        } else {
            RoomApiManager.setFrontCam(frontCamera);
        }
    }

    public void enableCamera(boolean enable) {
        RoomApiManager.enableCamera(enable);
    }

    /**
     * Sends the own video again.
     */
    public void enableVideo() {
        videoEnabled = true;
        RoomApiManager.enableVideo();
        if (isTrtc()) {
            RoomApiManager.trtcMuteLocalVideo(false);
        }
    }

    /**
     * Stops sending the own video; sound goes on.
     */
    public void disableVideo() {
        videoEnabled = false;
        if (isTrtc()) {
            RoomApiManager.trtcMuteLocalVideo(true);
        }
    }

    /**
     * Shows the own camera picture in the small window (ZEGO).
     */
    public void startPreview() {
        if (smallView != null) {
            smallView.setVisibility(View.VISIBLE);
            RoomApiManager.setPreviewView(smallView);
        }
        RoomApiManager.startPreview();
    }

    public void stopPreview() {
        RoomApiManager.stopPreview();
    }

    /**
     * Shows the own camera picture in the small window (TRTC), through the beauty camera when it
     * is on.
     */
    public void trtcStartLocalPreview() {
        if (smallView != null) {
            smallView.setVisibility(View.VISIBLE);
        }
        if (MyApplication.wtEnabled) {
            WTBeautyApiManager.updateDisplayView(smallView == null ? null : smallView.getTextureView());
            RoomApiManager.trtcStartLocalPreviewCustomVideoCapture();
        } else {
            RoomApiManager.trtcStartLocalPreview(frontCamera, smallView);
        }
    }

    public void trtcStopLocalPreview() {
        if (MyApplication.wtEnabled) {
            RoomApiManager.trtcStopLocalPreviewCustomVideoCapture();
        } else {
            RoomApiManager.trtcStopLocalPreview();
        }
    }

    /**
     * With the mask on the own picture is no longer shown in the small window (the other party
     * does not see it either, as the caller stops the video); off shows it again.
     */
    public void updatePublishViewMask(boolean mask) {
        masked = mask;
        if (smallView != null) {
            smallView.getTextureView().setVisibility(mask ? View.INVISIBLE : View.VISIBLE);
            smallView.getContainer().setVisibility(mask ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // ------------------------------------------------------------------------------------------

    private boolean isTrtc() {
        return RoomApiManager.getApiType() == RoomApiManager.ApiType.TRTC;
    }

    private String getMyId() {
        return String.valueOf(PreferenceManager.getInstance().getUserId());
    }

    /**
     * The engine room of the call: the caller's uid (TRTC needs a number).
     */
    private String getRoomId() {
        return isTrtc() ? helper.getHostId() : "avchat_" + helper.getHostId();
    }

    private String getOwnStreamId() {
        return "avchat_" + helper.getHostId() + "_" + getMyId();
    }

    private String getPeerStreamId() {
        return "avchat_" + helper.getHostId() + "_" + helper.getOtherId();
    }

    private void startTrtc() {
        Log.w(TAG, "startTrtc room: " + getRoomId() + " video: " + helper.isVideo());
        RoomApiManager.trtcSetTRTCCloudParam();
        RoomApiManager.trtcStartLocalAudio();
        RoomApiManager.trtcEnterRoom(getRoomId(), getMyId(), PreferenceManager.getInstance().getUserTlsSign(),
                TRTC_ROLE_ANCHOR, getOwnStreamId(), TRTC_SCENE_VIDEO_CALL);
        RoomApiManager.trtcMuteLocalVideo(!helper.isVideo() || !videoEnabled || masked);
        if (helper.isVideo()) {
            if (smallView != null) {
                smallView.setUid(getMyId());
                smallView.setStreamID(getOwnStreamId());
                smallView.setPublishView(true);
            }
            if (!masked) {
                trtcStartLocalPreview();
            }
            if (bigView != null) {
                bigView.setVisibility(View.VISIBLE);
                bigView.setUid(helper.getOtherId());
                bigView.setStreamID(getPeerStreamId());
                bigView.setPlayView(true);
                RoomApiManager.trtcStartRemoteView(helper.getOtherId(), bigView);
            }
        }
        onPlaying();
    }

    private void startZego(final IZegoLoginCompletionCallback callback) {
        Log.w(TAG, "startZego room: " + getRoomId() + " video: " + helper.isVideo());
        RoomApiManager.initUserInfo(getMyId(), "A#" + PreferenceManager.getInstance().getUserNickName());
        RoomApiManager.enableCamera(helper.isVideo() && !masked);
        RoomApiManager.enableMic(micState);
        if (helper.isVideo()) {
            if (smallView != null) {
                smallView.setUid(getMyId());
                smallView.setStreamID(getOwnStreamId());
                smallView.setPublishView(true);
            }
            if (!masked) {
                startPreview();
            }
        }
        RoomApiManager.loginRoom(PreferenceManager.getInstance().getUserId(), getRoomId(), ROLE_PUBLISHER,
                new IZegoLoginCompletionCallback() {
                    @Override
                    public void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList) {
                        Log.w(TAG, "onLoginCompletion: " + errorCode);
                        if (errorCode == 0 && inRoom) {
                            RoomApiManager.startPublishing(getOwnStreamId(), "avchat", PUBLISH_FLAG_JOIN);
                            playPeer();
                        }
                        if (callback != null) {
                            callback.onLoginCompletion(errorCode, streamList);
                        }
                    }
                });
    }

    private void playPeer() {
        View view = null;
        if (helper.isVideo() && bigView != null) {
            bigView.setVisibility(View.VISIBLE);
            bigView.setUid(helper.getOtherId());
            bigView.setStreamID(getPeerStreamId());
            bigView.setPlayView(true);
            view = bigView;
        }
        if (RoomApiManager.startPlayingStream(getPeerStreamId(), view, false)) {
            onPlaying();
        }
    }

    /**
     * The other party plays: the blurred waiting background gives way to the video, unless the
     * other party is a man (then it stays, as on the call screen).
     */
    private void onPlaying() {
        playSucc = true;
        if (helper.isVideo() && !helper.isMan() && activity instanceof AVChatActivity) {
            ((AVChatActivity) activity).avBgVisibility(View.GONE);
        }
    }
}
