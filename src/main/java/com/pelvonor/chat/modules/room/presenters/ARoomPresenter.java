/*
 * Defines what a room presenter must provide: the hosting activity and a widgets helper. The mic,
 * seat, refresh and kick callbacks are empty by default, so a subclass overrides only the ones it
 * handles.
 */
package com.pelvonor.chat.modules.room.presenters;

import android.app.Activity;

import com.pelvonor.chat.modules.room.Helper.AWidgetsHelper;

public abstract class ARoomPresenter {

    public abstract Activity getActivity();

    public abstract AWidgetsHelper getWidgetsHelper();

    public void onClickMic() {
    }

    public void beInvitedMic(int seat) {
    }

    public void refreshMicList(String getMicListUrlPrefix) {
    }

    public void setMicState(boolean enable) {
    }

    public void upUserMic(int uid) {
    }

    public void onKick() {
    }
}
