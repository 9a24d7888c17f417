package com.torvalia.roomlibrary.trtc;

/**
 * Value types of the TRTC engine as the room code sees them.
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
