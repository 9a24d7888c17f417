package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * Guard relation shown beside a user's name ("guard_info"): type 1 or 2 picks the badge style,
 * title is the text shown.
 */
public class GuardInfo implements Serializable {

    private int type;
    private String title;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
