package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * Guard (ward) level of a user, parsed from "ward_data" / "user_ward_data". level is a string; "0"
 * means none.
 */
public class Ward_data implements Serializable {

    private String level;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
