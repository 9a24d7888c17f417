package com.torvalia.roomlibrary.trtc;

/**
 * A user of a room whose stream the TRTC engine plays: the user's id and the id of the stream the
 * user publishes.
 */
public class TRTCUserInfo {

    /** TRTC user id (the app's uid as text). */
    public String userId;

    /** Id of the stream the user publishes. */
    public String streamId;

    public TRTCUserInfo() {
    }

    @Override
    public String toString() {
        return "TRTCUserInfo{userId='" + userId + "', streamId='" + streamId + "'}";
    }
}
