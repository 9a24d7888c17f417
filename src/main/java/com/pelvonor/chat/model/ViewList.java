package com.pelvonor.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the users who viewed the current user ("view_list").
 */
public class ViewList {

    private ArrayList<User> view_list;

    public ArrayList<User> getView_list() {
        return view_list;
    }

    public void setView_list(ArrayList<User> view_list) {
        this.view_list = view_list;
    }
}
