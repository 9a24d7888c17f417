package com.pelvonor.chat.modules.room.model;

/**
 * One changed room setting, as sent in a room_info message: the setting's key (room_title, tags,
 * room_notice, room_pwd, room_background ...) and its new value.
 */
public class RoomInfo {

    private String key;
    private String value;

    public RoomInfo() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
