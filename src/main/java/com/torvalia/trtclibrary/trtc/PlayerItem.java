package com.torvalia.trtclibrary.trtc;

import com.tencent.rtmp.TXLivePlayer;

/**
 * A CDN stream TRTCApiManager plays for one user: the user, the url played and the player.
 */
public class PlayerItem {

    /** TRTC user id whose stream is played. */
    public String userId;

    /** The url the player plays. */
    public String playUrl;

    /** The player of the stream. */
    public TXLivePlayer livePlayer;

    public PlayerItem() {
    }
}
