/* Stand-in for Tencent LiteAV TRTC (not used: the served AAR loads native libraries): parameter holders and the constants the app names. */
package com.tencent.trtc;

public class TRTCCloudDef {
    public static final int TRTC_SYSTEM_VOLUME_TYPE_MEDIA = 1;
    public static final int TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT = 1;
    public static final int VIDEO_QOS_CONTROL_SERVER = 1;
    public static final int TRTC_VIDEO_STREAM_TYPE_BIG = 0;
    public static final int TRTC_VIDEO_RENDER_MODE_FILL = 0;
    public static final int TRTC_VIDEO_ROTATION_0 = 0;
    public static final int TRTC_AUDIO_ROUTE_SPEAKER = 0;
    public static final int TRTC_GSENSOR_MODE_DISABLE = 0;
    public static final int TRTC_VIDEO_MIRROR_TYPE_AUTO = 0;

    public static class TRTCParams {
        public int sdkAppId;
        public String userId;
        public String userSig;
        public int roomId;
        public int role;
        public String businessInfo;
    }

    public static class TRTCVideoEncParam {
        public int videoResolution;
        public int videoResolutionMode;
        public int videoFps;
        public int videoBitrate;
    }

    public static class TRTCNetworkQosParam {
        public int preference;
        public int controlMode;
    }

    public static class TRTCPublishCDNParam {
        public int appId;
        public int bizId;
        public String url;
    }

    /** A custom-capture frame; the stand-in never reads it. */
    public static class TRTCVideoFrame {
        public int pixelFormat;
        public int bufferType;
        public byte[] data;
        public int width;
        public int height;
        public int rotation;
        public long timestamp;
    }

    public static class TRTCVolumeInfo {
        public String userId;
        public int volume;
    }
}
