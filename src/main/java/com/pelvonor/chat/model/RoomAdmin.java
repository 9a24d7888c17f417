package com.pelvonor.chat.model;

import java.util.List;

/**
 * The admins of a room ("room_admin").
 */
public class RoomAdmin {

    private List<User> room_admin;

    public List<User> getRoom_admin() {
        return room_admin;
    }

    public void setRoom_admin(List<User> room_admin) {
        this.room_admin = room_admin;
    }
}
