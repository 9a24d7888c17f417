package com.pelvonor.chat.modules.speeddating.model;

import java.io.Serializable;

/**
 * The "home_user_list" part of a join-dating answer. The app reads none of its fields, so none are
 * mapped; it is Serializable because JoinDating, which holds it, is.
 */
public class HomeUserListBean implements Serializable {

    public HomeUserListBean() {
    }
}
