package com.pelvonor.chat.model;

import java.util.List;

/**
 * The guards of a room ("ward_list").
 */
public class WardList {

    private List<User> ward_list;

    public List<User> getWard_list() {
        return ward_list;
    }

    public void setWard_list(List<User> ward_list) {
        this.ward_list = ward_list;
    }
}
