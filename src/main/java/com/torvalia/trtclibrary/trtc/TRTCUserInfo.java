package com.torvalia.trtclibrary.trtc;

import java.util.Objects;

/**
 * A remote user of a TRTC room. Two infos are equal when they name the same user.
 */
public class TRTCUserInfo {

    /** TRTC user id. */
    public String userId;

    public TRTCUserInfo() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TRTCUserInfo)) return false;
        return Objects.equals(userId, ((TRTCUserInfo) o).userId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userId);
    }

    @Override
    public String toString() {
        return "TRTCUserInfo{userId='" + userId + "'}";
    }
}
