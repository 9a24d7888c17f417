package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * A room or system announcement ("room_ann" / "ann").
 */
public class RoomAnnounce implements Serializable {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
