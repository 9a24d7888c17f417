package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * Display settings ("display_config"). index.dating is kept as raw JSON; room.enter_cover is the
 * room entry cover.
 */
public class DisplayConfig implements Serializable {

    private Index index;
    private Room room;

    public Index getIndex() {
        return index;
    }

    public void setIndex(Index index) {
        this.index = index;
    }

    public Room getRoom() {
        return room;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public static class Index implements Serializable {

        private Object dating;

        public Object getDating() {
            return dating;
        }

        public void setDating(Object dating) {
            this.dating = dating;
        }
    }

    public static class Room implements Serializable {

        private String enter_cover;

        public String getEnter_cover() {
            return enter_cover;
        }

        public void setEnter_cover(String enter_cover) {
            this.enter_cover = enter_cover;
        }
    }
}
