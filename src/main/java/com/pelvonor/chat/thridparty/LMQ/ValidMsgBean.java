package com.pelvonor.chat.thridparty.LMQ;

import java.util.HashSet;

/**
 * Visibility part of a room message: with hide 1 only the users in show_uid receive it, otherwise
 * everyone but the users in hide_uid does. Field names are the JSON keys (read by fastjson and by
 * Gson).
 */
public class ValidMsgBean {

    private int hide;
    private HashSet<String> show_uid;
    private HashSet<String> hide_uid;

    public ValidMsgBean() {
    }

    public int getHide() {
        return hide;
    }

    public void setHide(int hide) {
        this.hide = hide;
    }

    public HashSet<String> getShow_uid() {
        return show_uid;
    }

    public void setShow_uid(HashSet<String> show_uid) {
        this.show_uid = show_uid;
    }

    public HashSet<String> getHide_uid() {
        return hide_uid;
    }

    public void setHide_uid(HashSet<String> hide_uid) {
        this.hide_uid = hide_uid;
    }
}
