/*
 * Finds the room's live video views in the presenter's activity, sizes the two guest views as
 * squares half the screen wide, and hands every view to the room manager. When
 * MyApplication.wtEnabled is set, it also builds a beauty controller and its dialog, then tells
 * the room manager and RoomApiManager whether that worked. initViews must run before the getters
 * return any views, and the beauty panel can only be shown once initWTBeauty has succeeded.
 */
package com.pelvonor.chat.modules.room.Helper;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torvalia.roomlibrary.RoomApiManager;
import com.torvalia.wtbeautylibrary.widgets.ViewLive;
import com.benqu.demo.wutasdk.WTBeautyController;
import com.pelvonor.chat.CheckUpdateVersionHelper;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.fragment.BeautyDialogFragment;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.room.widgets.ViewLiveGroup;
import com.pelvonor.common.log.Log;

public class BaseWidgetsHelper extends AWidgetsHelper {

    public static final String TAG = BaseWidgetsHelper.class.getSimpleName();

    private View container;
    private ViewLive vlBigView;
    private ViewLive vlPKView;
    ViewLive maleGuestLiveView;
    ViewLive femaleGuestLiveView;
    private ViewLive vlSmallViewPlay;
    private ViewLive vlSmallViewPublish;
    private ViewLiveGroup vlGroup;

    private WTBeautyController wtBeautyController;
    private BeautyDialogFragment beautyDialogFragment;

    /**
     * Stores the presenter in the inherited field that findViewById and the beauty panel methods
     * use to reach the activity.
     */
    public BaseWidgetsHelper(ARoomPresenter presenter) {
        aRoomPresenter = presenter;
    }

    @Override
    protected View findViewById(int id) {
        // Every lookup goes through the presenter's activity, so its content view must already be
        // set when initViews runs.
        return aRoomPresenter.getActivity().findViewById(id);
    }

    @Override
    public void initViews() {
        container = findViewById(R.id.container);
        vlBigView = (ViewLive) findViewById(R.id.vl_big_view);
        vlPKView = (ViewLive) findViewById(R.id.vl_pk_view);
        maleGuestLiveView = (ViewLive) findViewById(R.id.maleGuestLiveView);
        femaleGuestLiveView = (ViewLive) findViewById(R.id.femaleGuestLiveView);
        // Half the screen width in px, used for both width and height; on a 1080 px wide screen
        // each guest view becomes 540×540 px.
        int width = maleGuestLiveView.getResources().getDisplayMetrics().widthPixels / 2;
        // The cast assumes each guest view's parent is a ConstraintLayout; any other parent throws
        // ClassCastException here.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) maleGuestLiveView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        maleGuestLiveView.setLayoutParams(layoutParams);

        layoutParams = (ConstraintLayout.LayoutParams) femaleGuestLiveView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        femaleGuestLiveView.setLayoutParams(layoutParams);

        vlSmallViewPlay = (ViewLive) findViewById(R.id.vl_small_view_play);
        vlSmallViewPublish = (ViewLive) findViewById(R.id.vl_small_view_publish);
        vlGroup = (ViewLiveGroup) findViewById(R.id.vl_group);

        // The room manager receives the views by position, so adding or swapping a view here must
        // follow its parameter order.
        RoomController.getInstance().getRoomManager().initViews(getVlBigView(),getMaleGuestLiveView(),getFemaleGuestLiveView(),getVlPKView(), null, getVlSmallViewPlay(),
                getVlSmallViewPublish(), getVlGroup());

        //WTBeauty
        if (MyApplication.wtEnabled) {
            // Catches Throwable rather than only Exception, so Errors raised while creating the
            // beauty classes also lead to beauty being switched off.
            try {
                initWTBeauty();

                // Both flags are set true only after initWTBeauty has returned without throwing.
                RoomController.getInstance().getRoomManager().setWtEnabled(true);
                RoomApiManager.setTRTCWTEnabled(true);
            } catch (Throwable throwable) {
                RoomController.getInstance().getRoomManager().setWtEnabled(false);
                RoomApiManager.setTRTCWTEnabled(false);
                Log.w(TAG, "WTBeauty加载失败。。。");
            }
        }
    }

    public View getContainer() {
        return container;
    }

    public ViewLive getVlBigView() {
        return vlBigView;
    }

    public ViewLive getVlPKView() {
        return vlPKView;
    }

    public ViewLive getMaleGuestLiveView() {
        return maleGuestLiveView;
    }

    public ViewLive getFemaleGuestLiveView() {
        return femaleGuestLiveView;
    }

    public ViewLive getVlSmallViewPlay() {
        return vlSmallViewPlay;
    }

    public ViewLive getVlSmallViewPublish() {
        return vlSmallViewPublish;
    }

    public ViewLiveGroup getVlGroup() {
        return vlGroup;
    }

    public WTBeautyController getWtBeautyController() {
        return wtBeautyController;
    }

    /**
     * Links the controller and the dialog to each other in both directions; calling this again
     * replaces both with new instances.
     */
    public void initWTBeauty() {
        wtBeautyController = new WTBeautyController();
        beautyDialogFragment = new BeautyDialogFragment();
        beautyDialogFragment.setBeautyCallback(wtBeautyController);
        wtBeautyController.set(beautyDialogFragment);
    }

    public void showBeautyPanel() {
        if (MyApplication.wtEnabled) {
            // Does nothing if initWTBeauty failed and left the dialog null, if the dialog is
            // already added, or if the activity cannot supply a support fragment manager.
            if (beautyDialogFragment != null && !beautyDialogFragment.isAdded() && aRoomPresenter.getActivity() instanceof AppCompatActivity) {
                beautyDialogFragment.show(((AppCompatActivity) aRoomPresenter.getActivity()).getSupportFragmentManager(), "BeautyDialogFragment");
            }
        } else {
            CheckUpdateVersionHelper.checkBeautyVersion(aRoomPresenter.getActivity());
        }
    }

    public void hideBeautyPanel() {
        // Dismisses only when the dialog is added, so calling this while the panel is hidden or
        // was never created has no effect.
        if (beautyDialogFragment != null && beautyDialogFragment.isAdded()) {
            beautyDialogFragment.dismiss();
        }
    }

    public void showRelativeAvatar() {

    }
}
