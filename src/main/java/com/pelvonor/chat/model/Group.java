package com.pelvonor.chat.model;

import java.io.Serializable;

/**
 * A receiver of a group gift. Receivers are equal when their uid is, so the receiver lists of two
 * gift messages can be compared.
 */
public class Group implements Serializable {

    private String uid;
    private String nickname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Group)) return false;
        Group other = (Group) o;
        return uid == null ? other.uid == null : uid.equals(other.uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
}
