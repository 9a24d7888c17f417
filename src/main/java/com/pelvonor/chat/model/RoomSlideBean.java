package com.pelvonor.chat.model;

/**
 * A room reached by sliding in the room viewer (room/next): its id and entry cover.
 */
public class RoomSlideBean {

    private String id;
    private String room_enter_cover;
    private String status;

    public RoomSlideBean() {
    }

    public RoomSlideBean(String id, String room_enter_cover, String status) {
        this.id = id;
        this.room_enter_cover = room_enter_cover;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoom_enter_cover() {
        return room_enter_cover;
    }

    public void setRoom_enter_cover(String room_enter_cover) {
        this.room_enter_cover = room_enter_cover;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
