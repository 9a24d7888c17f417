package com.torvalia.trtclibrary.trtc;

/**
 * Value types TRTCApiManager reports to its TRTCListener, in place of the SDK's own.
 */
public class TRTCCloudDef {

    /**
     * The volume of one user.
     */
    public static class TRTCVolumeInfo {
        /** The user's id. */
        public String userId;
        /** The volume, 0 to 100. */
        public int volume;

        public TRTCVolumeInfo() {
        }
    }
}
