/* Stand-in for Tencent LiteAV TRTC (not used: the served AAR loads native libraries): accepts every call and reports room events on the main thread; no audio, video or network. */
package com.tencent.liteav.trtc.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.json.JSONObject;

import java.util.function.Consumer;

public class TRTCCloudImpl extends TRTCCloud {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile TRTCCloudListener listener;

    public TRTCCloudImpl(Context context) {
    }

    /** Called by TRTCCloud.destroySharedInstance: pending callbacks are dropped. */
    public void release() {
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void setListener(TRTCCloudListener listener) {
        this.listener = listener;
    }

    /** Delivers to whatever listener is set when the main thread runs the event. */
    private void post(Consumer<TRTCCloudListener> event) {
        mainHandler.post(() -> {
            TRTCCloudListener l = listener;
            if (l != null) {
                event.accept(l);
            }
        });
    }

    public void enterRoom(TRTCCloudDef.TRTCParams param, int scene) {
        final long start = SystemClock.elapsedRealtime();
        post(l -> l.onEnterRoom(Math.max(1L, SystemClock.elapsedRealtime() - start)));
    }

    public void exitRoom() {
        post(l -> l.onExitRoom(0));
    }

    public void switchRole(int role) {
        post(l -> l.onSwitchRole(0, ""));
    }

    /** param is JSON such as {"roomId":123,"userId":"abc"}; the userId is echoed back. */
    public void ConnectOtherRoom(String param) {
        String userId = "";
        try {
            userId = new JSONObject(param).optString("userId", "");
        } catch (Exception ignored) {
        }
        final String uid = userId;
        post(l -> l.onConnectOtherRoom(uid, 0, ""));
    }

    public void DisconnectOtherRoom() {
        post(l -> l.onDisConnectOtherRoom(0, ""));
    }

    public void startPublishCDNStream(TRTCCloudDef.TRTCPublishCDNParam param) {
        post(l -> l.onStartPublishCDNStream(0, ""));
    }

    public void stopPublishCDNStream() {
        post(l -> l.onStopPublishCDNStream(0, ""));
    }

    public void setSystemVolumeType(int type) {
    }

    public void setPriorRemoteVideoStreamType(int streamType) {
    }

    public void setLocalViewFillMode(int mode) {
    }

    public void setLocalViewRotation(int rotation) {
    }

    public void setLocalViewMirror(int mirrorType) {
    }

    public void setAudioRoute(int route) {
    }

    public void setGSensorMode(int mode) {
    }

    public void setVideoEncoderMirror(boolean mirror) {
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
    }

    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {
    }

    public void switchCamera() {
    }

    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
    }

    public void stopLocalPreview() {
    }

    public void startRemoteView(String userId, TXCloudVideoView view) {
    }

    public void stopRemoteView(String userId) {
    }

    public void muteLocalVideo(boolean mute) {
    }

    public void muteLocalAudio(boolean mute) {
    }

    public void startLocalAudio() {
    }

    public void stopLocalAudio() {
    }

    public void muteRemoteAudio(String userId, boolean mute) {
    }

    public void muteAllRemoteAudio(boolean mute) {
    }

    public void enableAudioVolumeEvaluation(int intervalMs) {
    }

    public void enableCustomVideoCapture(boolean enable) {
    }

    public void sendCustomVideoData(TRTCCloudDef.TRTCVideoFrame frame) {
    }
}
