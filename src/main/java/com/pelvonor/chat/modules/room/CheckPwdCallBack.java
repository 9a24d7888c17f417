package com.pelvonor.chat.modules.room;

/**
 * Told when the server accepted the password of a locked room.
 */
public interface CheckPwdCallBack {

    /** The password is right; the room can be entered. */
    void onPwdOK();
}
