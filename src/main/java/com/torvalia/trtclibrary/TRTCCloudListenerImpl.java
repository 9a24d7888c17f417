package com.torvalia.trtclibrary;

import android.os.Bundle;

import com.pelvonor.common.log.Log;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import java.util.ArrayList;

/**
 * The listener TRTCApiManager sets on the TRTC SDK. It passes the room events on to the
 * {@link TRTCListener} set with {@link #setTRTCListener(TRTCListener)}, turning the SDK's types
 * into the library's own; until one is set, events are only logged.
 */
public class TRTCCloudListenerImpl extends TRTCCloudListener {
    private static final String TAG = TRTCCloudListenerImpl.class.getSimpleName();

    private volatile TRTCListener trtcListener;

    public TRTCCloudListenerImpl() {
    }

    /**
     * The listener events go to from now on; null stops passing them on.
     */
    public void setTRTCListener(TRTCListener listener) {
        this.trtcListener = listener;
    }

    @Override
    public void onError(int errCode, String errMsg, Bundle extraInfo) {
        Log.e(TAG, "onError errCode: " + errCode + " errMsg: " + errMsg);
    }

    @Override
    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
        Log.w(TAG, "onWarning warningCode: " + warningCode + " warningMsg: " + warningMsg);
    }

    @Override
    public void onEnterRoom(long elapsed) {
        Log.w(TAG, "onEnterRoom elapsed: " + elapsed);
        TRTCListener listener = trtcListener;
        if (listener != null) {
            listener.onEnterRoom(elapsed);
        }
    }

    @Override
    public void onExitRoom(int reason) {
        Log.w(TAG, "onExitRoom reason: " + reason);
    }

    @Override
    public void onSwitchRole(int errCode, String errMsg) {
        Log.w(TAG, "onSwitchRole errCode: " + errCode + " errMsg: " + errMsg);
    }

    @Override
    public void onConnectOtherRoom(String userId, int errCode, String errMsg) {
        Log.w(TAG, "onConnectOtherRoom userId: " + userId + " errCode: " + errCode + " errMsg: " + errMsg);
        TRTCListener listener = trtcListener;
        if (listener != null) {
            listener.onConnectOtherRoom(userId, errCode, errMsg);
        }
    }

    @Override
    public void onDisConnectOtherRoom(int errCode, String errMsg) {
        Log.w(TAG, "onDisConnectOtherRoom errCode: " + errCode + " errMsg: " + errMsg);
        TRTCListener listener = trtcListener;
        if (listener != null) {
            listener.onDisConnectOtherRoom(errCode, errMsg);
        }
    }

    @Override
    public void onRemoteUserEnterRoom(String userId) {
        Log.w(TAG, "onRemoteUserEnterRoom userId: " + userId);
        TRTCListener listener = trtcListener;
        if (listener != null) {
            listener.onUserEnter(userId);
        }
    }

    @Override
    public void onRemoteUserLeaveRoom(String userId, int reason) {
        Log.w(TAG, "onRemoteUserLeaveRoom userId: " + userId + " reason: " + reason);
        TRTCListener listener = trtcListener;
        if (listener != null) {
            listener.onUserExit(userId, reason);
        }
    }

    @Override
    public void onUserVideoAvailable(String userId, boolean available) {
        Log.w(TAG, "onUserVideoAvailable userId: " + userId + " available: " + available);
        TRTCListener listener = trtcListener;
        if (listener != null) {
            listener.onUserVideoAvailable(userId, available);
        }
    }

    @Override
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
        Log.w(TAG, "onFirstVideoFrame userId: " + userId + " streamType: " + streamType + " width: " + width + " height: " + height);
        TRTCListener listener = trtcListener;
        if (listener != null) {
            listener.onFirstVideoFrame(userId, streamType, width, height);
        }
    }

    @Override
    public void onUserVoiceVolume(ArrayList<TRTCCloudDef.TRTCVolumeInfo> userVolumes, int totalVolume) {
        TRTCListener listener = trtcListener;
        if (listener == null || userVolumes == null) {
            return;
        }
        ArrayList<com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo> volumeInfos = new ArrayList<>(userVolumes.size());
        for (TRTCCloudDef.TRTCVolumeInfo volumeInfo : userVolumes) {
            if (volumeInfo == null) {
                continue;
            }
            com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo info = new com.torvalia.trtclibrary.trtc.TRTCCloudDef.TRTCVolumeInfo();
            info.userId = volumeInfo.userId;
            info.volume = volumeInfo.volume;
            volumeInfos.add(info);
        }
        listener.onUserVoiceVolume(volumeInfos, totalVolume);
    }

    @Override
    public void onStartPublishCDNStream(int errCode, String errMsg) {
        Log.w(TAG, "onStartPublishCDNStream errCode: " + errCode + " errMsg: " + errMsg);
    }

    @Override
    public void onStopPublishCDNStream(int errCode, String errMsg) {
        Log.w(TAG, "onStopPublishCDNStream errCode: " + errCode + " errMsg: " + errMsg);
    }
}
