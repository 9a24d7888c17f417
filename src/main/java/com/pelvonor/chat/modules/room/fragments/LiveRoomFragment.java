package com.pelvonor.chat.modules.room.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.utils.OtherUtils;

/**
 * The live-room layer: host header, audience, mic list, chat, gift and activity widgets, driven by
 * the live presenter's WidgetsHelper. Its child fragment manager hosts the end-of-live page
 * (WidgetsHelper.showFinish) in finish_container.
 */
public class LiveRoomFragment extends BaseRoomFragment {

    private BaseRoomHelper baseRoomHelper;

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and handed to the widgets helper once; a recreated view
        // returns the same root, detached from its old parent first.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_live_room, container, false);
            View statusView = mRootView.findViewById(R.id.status_view);
            if (statusView != null) {
                ViewGroup.LayoutParams layoutParams = statusView.getLayoutParams();
                layoutParams.height = OtherUtils.getStatusBarHeight(getContext());
                statusView.setLayoutParams(layoutParams);
            }
            initViews();
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    /**
     * setBaseRoomHelper must have run, so the live presenter exists.
     */
    private void initViews() {
        baseRoomHelper.getLiveRoomPresenter().getWidgetsHelper().setRootView(mRootView);
        baseRoomHelper.getLiveRoomPresenter().init();
    }

    /**
     * Links both ways: the helper gets this fragment and makes the live presenter for it.
     */
    public void setBaseRoomHelper(BaseRoomHelper baseRoomHelper) {
        this.baseRoomHelper = baseRoomHelper;
        baseRoomHelper.setLiveRoomFragment(this);
    }
}
