package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * The user's couple partner ("couple_info"). label is a ready-made text and may be null, in which
 * case callers show nickname + label2; surplus_time is the remaining time text, empty when
 * unlimited.
 */
public class CoupleInfo implements Serializable {

    private int uid;
    private String nickname;
    private String avatar;
    private String avatar_frame;
    private String label;
    private String label2;
    private String surplus_time;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatar_frame() {
        return avatar_frame;
    }

    public void setAvatar_frame(String avatar_frame) {
        this.avatar_frame = avatar_frame;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel2() {
        return label2;
    }

    public void setLabel2(String label2) {
        this.label2 = label2;
    }

    public String getSurplus_time() {
        return surplus_time;
    }

    public void setSurplus_time(String surplus_time) {
        this.surplus_time = surplus_time;
    }
}
