package com.torvalia.roomlibrary.entity;

/**
 * A stream in a room of the AV engine: its id and the name of the user who publishes it.
 */
public class ZegoStreamInfo {

    /** Id of the stream. */
    public String streamID;

    /** Name of the user publishing the stream. */
    public String userName;

    public ZegoStreamInfo() {
    }
}
