package com.torvalia.roomlibrary;

/**
 * Events of the signalling channel of the AV engine (BaseApiManager.joinChannel). Every method
 * does nothing here; a handler overrides the events it wants.
 */
public abstract class IRtcEngineEventHandler {

    /**
     * The volume of one speaker in an {@link #onAudioVolumeIndication} report.
     */
    public static class AudioVolumeInfo {
        /** The speaker's uid; 0 stands for this client. */
        public int uid;
        /** The speaker's volume. */
        public int volume;

        public AudioVolumeInfo() {
        }
    }

    /**
     * This client joined the channel.
     *
     * @param elapsed milliseconds from the join call until now
     */
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    /**
     * Another user joined the channel (or was in it when this client joined).
     */
    public void onUserJoined(int uid, int elapsed) {
    }

    /**
     * Another user left the channel or dropped off.
     */
    public void onUserOffline(int uid, int reason) {
    }

    /**
     * The first video frame of a user was decoded.
     */
    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }

    /**
     * The volumes of the users speaking now, at the interval set with
     * BaseApiManager.enableAudioVolumeIndication.
     */
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
    }
}
