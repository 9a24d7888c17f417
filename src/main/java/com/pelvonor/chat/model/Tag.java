package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * A user's profile label; category is the group the label belongs to.
 */
public class Tag implements Serializable {

    private String name;
    private String category;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
