package com.pelvonor.chat.modules.chatroom.module;

import android.app.Activity;

/**
 * What a room message panel works in: the activity that hosts it and the id of the room whose
 * messages it shows.
 */
public class TContainer {

    public final Activity activity;

    public final String roomId;

    public TContainer(Activity activity, String roomId) {
        this.activity = activity;
        this.roomId = roomId;
    }
}
