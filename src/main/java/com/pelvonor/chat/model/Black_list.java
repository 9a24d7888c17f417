package com.pelvonor.chat.model;

import java.util.List;

/**
 * A page of the user's black list ("black_list").
 */
public class Black_list {

    private List<User> black_list;

    public List<User> getBlack_list() {
        return black_list;
    }

    public void setBlack_list(List<User> black_list) {
        this.black_list = black_list;
    }
}
