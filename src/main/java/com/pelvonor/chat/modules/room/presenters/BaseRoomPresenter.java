package com.pelvonor.chat.modules.room.presenters;

import android.app.Activity;

import com.pelvonor.chat.modules.room.Helper.BaseWidgetsHelper;

/**
 * Presenter of the parts every room screen shares, whatever its type: the AV views (big view,
 * guest and PK windows), the container behind the room fragments and the beauty panel. Those
 * views live in the activity's own layout, so the widgets helper looks them up through
 * {@link #getActivity()}; BaseRoomHelper makes a new presenter each time the room activity is set.
 */
public class BaseRoomPresenter extends ARoomPresenter {

    private Activity activity;

    /**
     * Built with the presenter, before the activity is known; setActivity must be called before
     * the helper's initViews runs.
     */
    private final BaseWidgetsHelper widgetsHelper = new BaseWidgetsHelper(this);

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public BaseWidgetsHelper getWidgetsHelper() {
        return widgetsHelper;
    }
}
