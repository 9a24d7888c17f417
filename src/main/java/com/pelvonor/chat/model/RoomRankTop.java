package com.pelvonor.chat.model;

import java.util.List;

/**
 * The top fans of a room, pushed in a room message.
 */
public class RoomRankTop {

    private List<User> list;

    public List<User> getList() {
        return list;
    }

    public void setList(List<User> list) {
        this.list = list;
    }
}
