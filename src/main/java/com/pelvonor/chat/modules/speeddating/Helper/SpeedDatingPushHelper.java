package com.pelvonor.chat.modules.speeddating.Helper;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.utils.SimpleActivityLifecycleCallbacks;
import com.pelvonor.common.log.Log;
import com.torvalia.qingshu.mqtt.MqttConnector;
import com.torvalia.roomlibrary.RoomApiManager;
import com.torvalia.roomlibrary.callback.IZegoLoginCompletionCallback;
import com.torvalia.roomlibrary.entity.ZegoStreamInfo;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;
import com.torvalia.wtbeautylibrary.widgets.ViewLive;

import java.util.ArrayList;
import java.util.List;

/**
 * The publishing side of speed dating: a woman's camera is shown in her window and, while she
 * dates, published as a live stream that the men matched with her watch.
 * <p>
 * {@link #initView(ViewLive)} names the window and {@link #initData()} starts the camera preview
 * (and, with ZEGO, enters her dating room). Once she can publish, MyApplication.SpeedDatingState
 * becomes 2 and the {@link PublishCallBack} is told. The dating screen then asks the server to
 * start dating and publishes the stream it is given: {@link #startPublishing(String, boolean)}
 * with ZEGO, {@link #trtcStartPublish(String)} with TRTC (each does nothing on the other engine).
 * The topics of the dating server ({@link #setDating_server_topic(List)}) are subscribed while she
 * dates. Everything is released when the activity is destroyed.
 */
public class SpeedDatingPushHelper {

    private static final String TAG = "SpeedDatingPushHelper";

    /** Client role of a publishing user in the engine room. */
    private static final int ROLE_PUBLISHER = 1;
    /** TRTC role of a user who publishes (anchor). */
    private static final int TRTC_ROLE_ANCHOR = 20;
    /** TRTC scene of a live stream. */
    private static final int TRTC_SCENE_LIVE = 1;
    /** ZEGO publish flag of a single anchor. */
    private static final int PUBLISH_FLAG_SINGLE_ANCHOR = 4;

    /**
     * Told when the camera runs and a stream can be published.
     */
    public interface PublishCallBack {
        void onPublishReady();
    }

    private final Activity activity;
    private ViewLive liveView;
    private PublishCallBack publishCallBack;
    private final List<String> datingServerTopics = new ArrayList<>();
    private final List<String> subscribedTopics = new ArrayList<>();

    private boolean previewing;
    private boolean zegoLoggedIn;
    private boolean zegoPublishing;
    private boolean trtcPublishing;
    private boolean released;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new SimpleActivityLifecycleCallbacks() {
        @Override
        public void onActivityDestroyed(Activity a) {
            if (a == activity) {
                release();
            }
        }
    };

    public SpeedDatingPushHelper(Activity activity) {
        this.activity = activity;
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public void setPublishCallBack(PublishCallBack publishCallBack) {
        this.publishCallBack = publishCallBack;
    }

    /**
     * The window the own camera is shown in.
     */
    public void initView(ViewLive liveView) {
        this.liveView = liveView;
        if (liveView != null) {
            liveView.setUid(getRoomId());
            liveView.setPublishView(true);
            liveView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the camera preview and gets ready to publish; see the class comment.
     */
    public void initData() {
        released = false;
        MyApplication.SpeedDatingState = 1;
        if (MyApplication.wtEnabled) {
            WTBeautyApiManager.resume(activity);
            WTBeautyApiManager.resumeCamera();
            WTBeautyApiManager.updateDisplayView(liveView == null ? null : liveView.getTextureView());
        }
        previewing = true;
        if (isTrtc()) {
            RoomApiManager.trtcSetTRTCCloudParam();
            RoomApiManager.trtcMuteLocalVideo(true);
            if (MyApplication.wtEnabled) {
                RoomApiManager.trtcSetCustomVideoCapture();
                RoomApiManager.trtcStartLocalPreviewCustomVideoCapture();
            } else {
                RoomApiManager.trtcStartLocalPreview(true, liveView);
            }
            onReady();
        } else {
            RoomApiManager.initUserInfo(getRoomId(), "A#" + PreferenceManager.getInstance().getUserNickName());
            RoomApiManager.setFrontCam(true);
            RoomApiManager.enableCamera(true);
            RoomApiManager.setPreviewView(liveView);
            RoomApiManager.startPreview();
            RoomApiManager.loginRoom(PreferenceManager.getInstance().getUserId(), getRoomId(), ROLE_PUBLISHER,
                    new IZegoLoginCompletionCallback() {
                        @Override
                        public void onLoginCompletion(int errorCode, ZegoStreamInfo[] streamList) {
                            Log.w(TAG, "onLoginCompletion: " + errorCode);
                            if (released) {
                                if (errorCode == 0) {
                                    RoomApiManager.logoutRoom();
                                }
                                return;
                            }
                            if (errorCode == 0) {
                                zegoLoggedIn = true;
                                onReady();
                            }
                        }
                    });
        }
    }

    /**
     * The id of the woman's dating room: her uid.
     */
    public String getRoomId() {
        return String.valueOf(PreferenceManager.getInstance().getUserId());
    }

    /**
     * The topics of the dating server, from the start-dating answer.
     */
    public void setDating_server_topic(List<String> topics) {
        datingServerTopics.clear();
        if (topics != null) {
            datingServerTopics.addAll(topics);
        }
    }

    /**
     * Subscribes the topics of the dating server on the message broker.
     */
    public void subscribe() {
        if (datingServerTopics.isEmpty()) {
            return;
        }
        unSubscribe();
        subscribedTopics.addAll(datingServerTopics);
        MqttConnector.Companion.getInstance().subscribe(subscribedTopics.toArray(new String[0]));
    }

    /**
     * Drops the topics subscribed by {@link #subscribe()}.
     */
    public void unSubscribe() {
        if (subscribedTopics.isEmpty()) {
            return;
        }
        MqttConnector.Companion.getInstance().unSubscribe(subscribedTopics.toArray(new String[0]));
        subscribedTopics.clear();
    }

    /**
     * Sets the mic and, with ZEGO, publishes the camera as the given stream.
     */
    public void startPublishing(String streamId, boolean isMic) {
        RoomApiManager.enableMic(isMic);
        if (isTrtc() || !zegoLoggedIn) {
            return;
        }
        if (liveView != null) {
            liveView.setStreamID(streamId);
        }
        RoomApiManager.startPublishing(streamId, "dating", PUBLISH_FLAG_SINGLE_ANCHOR);
        zegoPublishing = true;
    }

    /**
     * Stops the ZEGO stream; the preview goes on.
     */
    public void stopPublishing() {
        if (!zegoPublishing) {
            return;
        }
        zegoPublishing = false;
        RoomApiManager.stopPublishing();
        if (liveView != null) {
            liveView.setStreamID(null);
        }
    }

    /**
     * With TRTC, enters the dating room as anchor and publishes the camera as the given stream.
     */
    public void trtcStartPublish(String streamId) {
        if (!isTrtc()) {
            return;
        }
        if (liveView != null) {
            liveView.setStreamID(streamId);
        }
        RoomApiManager.trtcStartLocalAudio();
        RoomApiManager.trtcEnterRoom(getRoomId(), getRoomId(), PreferenceManager.getInstance().getUserTlsSign(),
                TRTC_ROLE_ANCHOR, streamId, TRTC_SCENE_LIVE);
        RoomApiManager.trtcMuteLocalVideo(false);
        trtcPublishing = true;
    }

    /**
     * Stops the TRTC stream and leaves the dating room; the preview goes on.
     */
    public void trtcStopPublish() {
        if (!trtcPublishing) {
            return;
        }
        trtcPublishing = false;
        RoomApiManager.trtcMuteLocalVideo(true);
        RoomApiManager.trtcStopLocalAudio();
        RoomApiManager.trtcExitRoom();
        if (liveView != null) {
            liveView.setStreamID(null);
        }
    }

    private void onReady() {
        MyApplication.SpeedDatingState = 2;
        if (publishCallBack != null) {
            publishCallBack.onPublishReady();
        }
    }

    private boolean isTrtc() {
        return RoomApiManager.getApiType() == RoomApiManager.ApiType.TRTC;
    }

    /**
     * Stops publishing and the preview and leaves the engine room.
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        unSubscribe();
        stopPublishing();
        trtcStopPublish();
        if (previewing) {
            previewing = false;
            if (isTrtc()) {
                if (MyApplication.wtEnabled) {
                    RoomApiManager.trtcStopLocalPreviewCustomVideoCapture();
                } else {
                    RoomApiManager.trtcStopLocalPreview();
                }
            } else {
                RoomApiManager.stopPreview();
                RoomApiManager.setPreviewView(null);
                RoomApiManager.enableCamera(false);
            }
            if (MyApplication.wtEnabled) {
                WTBeautyApiManager.updateDisplayView(null);
                WTBeautyApiManager.closeCamera();
                WTBeautyApiManager.pause();
            }
        }
        if (zegoLoggedIn) {
            zegoLoggedIn = false;
            RoomApiManager.logoutRoom();
        }
        MyApplication.SpeedDatingState = 0;
        if (activity != null) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
