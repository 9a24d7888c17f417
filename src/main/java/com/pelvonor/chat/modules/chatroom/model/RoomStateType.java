package com.pelvonor.chat.modules.chatroom.model;

/**
 * What the current user is doing in a room. {@link #getValue()} is sent to the server as
 * {@code created_in_action}.
 */
public enum RoomStateType {
    /** Not in any of the states below (only watching / listening). */
    STATE_UNKNOWN(""),
    /** Hosting a live (video) room. */
    ROOM_LIVE("live"),
    /** Hosting a voice room. */
    ROOM_VOICE("voice"),
    /** On the mic, talking. */
    ROOM_TALK("talk"),
    /** Applied for the mic, waiting. */
    ROOM_WANT_TALK("want_talk");

    private final String value;

    RoomStateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
