/*
 * Holds and wires the live room's on-screen widgets once a root view is given, and drives the
 * loading overlay, the end-of-live screens, the leave flag and the floating heart animation.
 * setRootView calls initViews, which looks up the views, binds the presenter into the lists, award
 * views and dialogs, and registers the award views with RoomGiftsManager; the getters then hand
 * these references to other room code. Thumb-up counts become timed tasks on a single-thread
 * executor, and those tasks post messages to a Handler that adds each heart on the handler's
 * thread. The loaded_video flag links loadingFinish, showLoadingCover and showFinishForAudience.
 * finishFragment is created by showFinish and cleared by removeFinish, and onDestroy stops the
 * executor and empties the handler queue.
 */
package com.pelvonor.chat.modules.room.Helper;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.HeartLayout;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.chatroom.fragment.ConnectDialogFragment;
import com.pelvonor.chat.modules.chatroom.fragment.FinishFragment;
import com.pelvonor.chat.modules.chatroom.fragment.RoomKeeperFragment;
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.EndLiveEntity;
import com.pelvonor.chat.modules.chatroom.module.RoomActivityList;
import com.pelvonor.chat.modules.chatroom.module.RoomMicList;
import com.pelvonor.chat.modules.chatroom.widget.ChosenListView;
import com.pelvonor.chat.modules.chatroom.widget.DragonBallBoomAnimationView;
import com.pelvonor.chat.modules.chatroom.widget.PKButton;
import com.pelvonor.chat.modules.chatroom.widget.RoomCommonAwardView;
import com.pelvonor.chat.modules.chatroom.widget.RoomUserList;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.modules.room.widgets.LoadingLayout;
import com.pelvonor.chat.modules.widgets.AlertDialog;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WidgetsHelper extends AWidgetsHelper {

    public static final String TAG = WidgetsHelper.class.getSimpleName();

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs this helper. The heart tasks send to it from the executor thread, which
     * keeps the view work off that thread.
     */
    private Handler handler = new MyHandler();

    /**
     * Shows one group of three hearts. Each pass sends one heart message only while the top
     * activity is a BaseRoomActivity that is not stopped, then waits 150 to 299 ms, because
     * nextInt(150) yields 0 to 149. A skipped heart also skips its wait.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < 3; i++) {
                Activity activity = MyApplication.getInstance().getTopActivityStance();
                if (activity instanceof BaseRoomActivity && !((BaseRoomActivity) activity).isStop()) {
                    handler.sendEmptyMessage(MESSAGE_WHAT_SHOW_HEART);
                    try {
                        Thread.sleep(new Random().nextInt(150) + 150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // This closing wait of 500 to 749 ms separates this group from the next task, since
            // the single-thread executor runs queued tasks one after another. An interrupt during
            // any wait is printed and the task carries on with its next step.
            try {
                Thread.sleep(new Random().nextInt(250) + 500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only this code does work in MyHandler; both heart tasks send it.
     */
    private static final int MESSAGE_WHAT_SHOW_HEART = 1005;
    public static final int MESSAGE_WHAT_SAVE_ROOM_COVER = 102;
    public static final int MESSAGE_DELAY_CLOSE_EFFECT = 103;
    public static final int MESSAGE_WHAT_SET_VIDEO_EFFECT = 105;


    private View container;
    private LoadingLayout loadingLayout;
    private RoomUserList roomUserList;

    private ImageButton btnClose;
    private PKButton mPKButton;
    private View leaveView;

    private RoomMicList roomMicList;
    private RoomActivityList roomActivityList;
    private View activityList;

    private View tv_restart_live;
    private ConnectDialogFragment connectDialogFragment;
    private RoomKeeperFragment roomKeeperFragment;
    private FinishFragment finishFragment;

    private HeartLayout heartLayout;
    private RoomCommonAwardView roomCommonAwardView1;
    private RoomCommonAwardView roomCommonAwardView2;
    private RoomCommonAwardView roomCommonAwardView3;
    private DragonBallBoomAnimationView dragonBallBoomAnimationView;

    private View chosenLayout;
    private TextView chosenCountView, chosenCountHintView;
    private ChosenListView chosenListView;

    private SimpleDraweeView fansGroupJoinAnimatonView;
    private TextView fansGroupNameView, fansGroupMemberCountView;
    private View fansGroupLayout;

    /**
     * Built lazily by showFinishDialog and set back to null whenever it is dismissed, so the next
     * call inflates a fresh layout.
     */
    private PopupWindow popupWindow = null;
    /**
     * These views belong to the popup layout and are reassigned each time the popup is inflated.
     */
    private SimpleDraweeView imageView_avatar2;
    private ImageView iv_vip_level;
    private TextView textView_back_hall_big;
    private TextView textView_count;
    private TextView textView_income;
    private TextView textView_nickname;
    private TextView textView_time;

    /**
     * Runs the heart tasks in order. onDestroy shuts it down and nulls it, and refreshThumbUp
     * builds a new one when needed.
     */
    private ExecutorService mExecutorService;

    /**
     * Only the presenter and executor are set here; the view fields stay null until setRootView
     * runs initViews.
     */
    public WidgetsHelper(ARoomPresenter aRoomPresenter) {
        this.aRoomPresenter = aRoomPresenter;
        this.mExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void setRootView(View rootView) {
        super.setRootView(rootView);
        initViews();
        // Only the roles anchor and audience make the big video view visible; any other role
        // leaves its visibility unchanged.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        BaseWidgetsHelper mBaseWidgetsHelper = RoomController.getInstance().getBaseRoomHelper().getBaseRoomPresenter().getWidgetsHelper();
        if ("anchor".equals(roomManager.getRoomRole())) {
            mBaseWidgetsHelper.getVlBigView().setVisibility(View.VISIBLE);
            if ("live".equals(roomManager.getRoomType())) {
            }
        } else if ("audience".equals(roomManager.getRoomRole())) {
            mBaseWidgetsHelper.getVlBigView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Requires the presenter to be a LiveRoomPresenter. The casts below throw
        // ClassCastException otherwise, unlike the instanceof checks inside the click listeners.
        container = findViewById(R.id.container);

        loadingLayout = new LoadingLayout(aRoomPresenter.getActivity(), findViewById(R.id.loading_layout));

        roomUserList = findViewById(R.id.users_container);
        roomUserList.setLiveRoomPresenter((LiveRoomPresenter) aRoomPresenter);

        heartLayout = findViewById(R.id.heart_layout);
        btnClose = findViewById(R.id.imageButton_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aRoomPresenter instanceof LiveRoomPresenter) {
                    ((LiveRoomPresenter) aRoomPresenter).onClose();
                }
            }
        });
        roomCommonAwardView1 = findViewById(R.id.common_award_view);
        roomCommonAwardView2 = findViewById(R.id.common_award_view2);
        roomCommonAwardView3 = findViewById(R.id.common_award_view3);
        roomCommonAwardView1.setLiveRoomPresenter((LiveRoomPresenter) aRoomPresenter);
        roomCommonAwardView2.setLiveRoomPresenter((LiveRoomPresenter) aRoomPresenter);
        roomCommonAwardView3.setLiveRoomPresenter((LiveRoomPresenter) aRoomPresenter);
        // The singleton manager keeps these three award views, and initRoomGiftsManager registers
        // them again later.
        RoomGiftsManager.getInstance().setRoomCommonAwardView(roomCommonAwardView1, roomCommonAwardView2, roomCommonAwardView3);
        View root = findViewById(R.id.mic_list);
        // The mic list root starts hidden before RoomMicList wraps it.
        root.setVisibility(View.GONE);
        roomMicList = new RoomMicList((LiveRoomPresenter) aRoomPresenter, root);
        activityList = findViewById(R.id.activity_list);
        roomActivityList = new RoomActivityList(aRoomPresenter.getActivity(), activityList);
        roomActivityList.setLiveRoomPresenter((LiveRoomPresenter) aRoomPresenter);
        tv_restart_live = findViewById(R.id.tv_restart_live);
        // Tapping restart asks the presenter to show the cover setup and then hides the button.
        // showFinishForAnchor makes it visible again.
        tv_restart_live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aRoomPresenter instanceof LiveRoomPresenter) {
                    ((LiveRoomPresenter) aRoomPresenter).showSetCover();
                }
                tv_restart_live.setVisibility(View.GONE);
            }
        });
        // Hidden at start; its visibility also decides what onBackPressed does.
        tv_restart_live.setVisibility(View.GONE);
        connectDialogFragment = new ConnectDialogFragment();
        connectDialogFragment.setRoomPresenter(aRoomPresenter);

        mPKButton = findViewById(R.id.btn_pk);
        RoomController.getInstance().getBaseRoomHelper().setPKButtonStatus();
        // Clicks go through a NoDoubleClickListener built with 1000, and open the PK dialog
        // through the base room helper.
        mPKButton.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                RoomController.getInstance().getBaseRoomHelper().showPKDialog();
            }
        });

        leaveView = findViewById(R.id.leaveFlag);

        chosenLayout = findViewById(R.id.chosenLayout);
        View chosenArrow = findViewById(R.id.chosenArrow);
        // The base room helper owns whether the chosen list is showing, and this click flips it.
        // The arrow's running animation is cancelled first so quick taps don't stack two
        // rotations. The arrow turns to 270 degrees on show and back to 90 on hide.
        chosenLayout.setOnClickListener((view) -> {
            if (!RoomController.getInstance().getBaseRoomHelper().chosenListIsShowing()) {
                RoomController.getInstance().getBaseRoomHelper().showChosenList();
                chosenArrow.animate().cancel();
                chosenArrow.animate().rotation(270).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
            } else {
                RoomController.getInstance().getBaseRoomHelper().hideChosenList();
                chosenArrow.animate().cancel();
                chosenArrow.animate().rotation(90).setDuration(200).setInterpolator(new AccelerateInterpolator()).start();
            }
        });

        SimpleDraweeView chosenAnimatorView = findViewById(R.id.chosenAnimatorView);
        // A res scheme URI whose path is the drawable id lets Fresco load the packaged animated
        // image. setOldController lets the view reuse its previous controller, and
        // setAutoPlayAnimations starts the animation by itself.
        AbstractDraweeController chosenAnimatorControler = Fresco.newDraweeControllerBuilder()
                .setUri(new Uri.Builder().scheme("res")
                        .path(String.valueOf(R.drawable.zb_1_1s_webp_maker))
                        .build())
                .setAutoPlayAnimations(true)
                .setOldController(chosenAnimatorView.getController())
                .build();
        chosenAnimatorView.setController(chosenAnimatorControler);

        chosenCountView = findViewById(R.id.chosenCountView);
        // This typeface is created from the asset file on each initViews run, while the fans group
        // count below uses the typeface held by FontsUtil.
        chosenCountView.setTypeface(Typeface.createFromAsset(chosenCountView.getContext().getAssets(), "DINCondensedBold.woff.ttf"));
        chosenCountHintView = findViewById(R.id.chosenCountHintView);

        chosenListView = findViewById(R.id.chosenListView);

        dragonBallBoomAnimationView = findViewById(R.id.dragonBallBoom);

        findViewById(R.id.fansGroup).setOnClickListener((view) -> {
        });
        fansGroupJoinAnimatonView = findViewById(R.id.fansGroupAnimation);
        fansGroupNameView = findViewById(R.id.fansGroupName);
        fansGroupMemberCountView = findViewById(R.id.fansGroupMemberCount);
        fansGroupMemberCountView.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        fansGroupLayout = findViewById(R.id.fansGroupLayout);
    }

    @Override
    public void initRoomGiftsManager() {
        super.initRoomGiftsManager();
        // Runs after super.initRoomGiftsManager(), so this registration of the three views is the
        // last one made in this call.
        RoomGiftsManager.getInstance().setRoomCommonAwardView(getRoomCommonAwardView1(), getRoomCommonAwardView2(), getRoomCommonAwardView3());
    }

    /**
     * Returns null after onDestroy until refreshThumbUp creates a new executor.
     */
    public ExecutorService getmExecutorService() {
        return mExecutorService;
    }

    public View getContainer() {
        return container;
    }

    public LoadingLayout getLoadingLayout() {
        return loadingLayout;
    }

    public RoomUserList getRoomUserList() {
        return roomUserList;
    }

    public HeartLayout getHeartLayout() {
        return heartLayout;
    }

    public RoomCommonAwardView getRoomCommonAwardView1() {
        return roomCommonAwardView1;
    }

    public RoomCommonAwardView getRoomCommonAwardView2() {
        return roomCommonAwardView2;
    }

    public RoomCommonAwardView getRoomCommonAwardView3() {
        return roomCommonAwardView3;
    }

    public ImageButton getBtnClose() {
        return btnClose;
    }

    public RoomMicList getRoomMicList() {
        return roomMicList;
    }

    /**
     * Replaces the list built in initViews, while the activityList view reference stays as it was.
     */
    public void setRoomActivityList(RoomActivityList roomActivityList) {
        this.roomActivityList = roomActivityList;
    }

    public RoomActivityList getRoomActivityList() {
        return roomActivityList;
    }

    public ConnectDialogFragment getConnectDialogFragment() {
        return connectDialogFragment;
    }

    public PKButton getPKButton() {
        return mPKButton;
    }

    public View getActivityList() {
        return activityList;
    }

    /**
     * The null check covers calls made before initViews has found the button.
     */
    public void mPKButtonVisibility(int visibility) {
        if (mPKButton != null) {
            mPKButton.setVisibility(visibility);
        }
    }

    /**
     * Opens the room's keepers (admins and guards), bound to this live room, or closes them.
     */
    public void toggleRoomKeeper() {
        // Created once on first use and then kept, so later calls show or dismiss the same
        // instance. isAdded decides which of the two happens.
        if (roomKeeperFragment == null) {
            roomKeeperFragment = new RoomKeeperFragment();
            roomKeeperFragment.setLiveRoomPresenter((LiveRoomPresenter) aRoomPresenter);
        }
        if (!roomKeeperFragment.isAdded()) {
            roomKeeperFragment.show(aRoomPresenter.getActivity().getFragmentManager(), "");
        } else {
            roomKeeperFragment.dismiss();
        }
    }

    public void toggleConnectDialogFragment() {
        // Acts only when the fragment exists and is not yet added, and then shows it if it is not
        // visible.
        if (getConnectDialogFragment() != null && !getConnectDialogFragment().isAdded()) {
            if (!getConnectDialogFragment().isVisible()) {
                getConnectDialogFragment().show(aRoomPresenter.getActivity().getFragmentManager(), "");
            } else {
                getConnectDialogFragment().dismiss();
            }
        }
    }

    public void ivRoomKeeperVisibility() {
    }

    /**
     * The message list gets the back press first. If it exists and hides its message view, true is
     * returned and the checks below are not reached.
     */
    public boolean onBackPressed() {
        if (getRoomMessageList() != null && getRoomMessageList().onBackPressed()) {
            return true;
        }
        if (getRoomMessageList() != null && getRoomMessageList().hideRoomMessageView()) {
            return true;
        }
        // When the restart button is visible, back closes the room through the base room helper,
        // finishes its activity and then clears the helper's activity reference. Otherwise false
        // lets the caller handle back.
        if (tv_restart_live != null && tv_restart_live.getVisibility() == View.VISIBLE) {
            RoomController.getInstance().getBaseRoomHelper().onClose();
            RoomController.getInstance().getBaseRoomHelper().getActivity().finish();
            RoomController.getInstance().getBaseRoomHelper().setActivity(null);
            return true;
        }
        return false;
    }

    /**
     * Both startLive and restartLive only remove the whole loading overlay.
     */
    public void startLive() {
        hideAllLoading();
    }

    public void restartLive() {
        hideAllLoading();
    }

    public void refreshThumbUp(int num) {
        // A missing heart layout, or a count of zero or less, does nothing.
        if (getHeartLayout() == null || num <= 0) {
            return;
        }
        // every full group of three hearts is shown by the shared runnable, the remainder by its own task
        int groupCount = num / 3;
        final int remainder = num % 3;
        // onDestroy nulls the executor, so it is rebuilt here when hearts arrive afterwards.
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        // For num = 7, groupCount is 2 and remainder is 1. The shared runnable is queued twice and
        // one extra task shows one heart, so at most seven hearts appear.
        for (int i = 0; i < groupCount; i++) {
            mExecutorService.execute(runnable);
        }
        if (remainder != 0) {
            // Same timing as the shared runnable, but it runs remainder times, which is 1 or 2,
            // instead of three.
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < remainder; i++) {
                        Activity activity = MyApplication.getInstance().getTopActivityStance();
                        if (activity instanceof BaseRoomActivity && !((BaseRoomActivity) activity).isStop()) {
                            handler.sendEmptyMessage(MESSAGE_WHAT_SHOW_HEART);
                            try {
                                Thread.sleep(new Random().nextInt(150) + 150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        Thread.sleep(new Random().nextInt(250) + 500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void setHeartLayoutHeight() {
        // While the gift picker dialog is added and not hidden, the heart layout is sized to that
        // dialog's height; otherwise it falls back to its default height.
        if (getGiftPickerDialogFragment() != null && getGiftPickerDialogFragment().isAdded() && !getGiftPickerDialogFragment().isDialoghide()) {
            heartLayout.setGiftLayoutHeght(getGiftPickerDialogFragment().getDialogHeight());
        } else {
            getHeartLayout().setFavourtHeight();
        }
    }

    public void setRestartLiveVisibility(int visibility) {
        if (tv_restart_live != null) {
            tv_restart_live.setVisibility(visibility);
        }
    }

    public void showFinishDialog(int barley, int audience_count, int live_time) {
        // The popup and its views are built only when none exists. The close button and a tap on
        // the background both dismiss the popup and null it, so a later call inflates again.
        if (popupWindow == null) {
            View parent = LayoutInflater.from(aRoomPresenter.getActivity()).inflate(R.layout.chat_room_finish_dialog2, null);
            imageView_avatar2 = parent.findViewById(R.id.imageView_avatar);
            textView_nickname = parent.findViewById(R.id.textView_nickname);
            textView_back_hall_big = parent.findViewById(R.id.textView_back_hall_big);
            iv_vip_level = parent.findViewById(R.id.iv_vip_level);
            textView_time = parent.findViewById(R.id.textView_time);
            textView_count = parent.findViewById(R.id.textView_count);
            textView_income = parent.findViewById(R.id.textView_income);

            parent.findViewById(R.id.imageButton_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss is skipped when the activity is finishing, but the reference is
                    // still cleared.
                    if (!aRoomPresenter.getActivity().isFinishing()) {
                        popupWindow.dismiss();
                    }
                    popupWindow = null;
                }
            });

            parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!aRoomPresenter.getActivity().isFinishing()) {
                        popupWindow.dismiss();
                    }
                    popupWindow = null;
                }
            });

            popupWindow = new PopupWindow(parent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        // The numbers are refreshed on every call, even when the popup is reused.
        textView_income.setText(OtherUtils.format3Num(barley));
        textView_count.setText(OtherUtils.format3Num(audience_count));
        textView_time.setText(OtherUtils.getTimeStr(live_time));

        // This listener is set again on every call and acts like the close button.
        textView_back_hall_big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!aRoomPresenter.getActivity().isFinishing()) {
                    popupWindow.dismiss();
                }
                popupWindow = null;
            }
        });

        // Without room state info the method ends here: the popup is filled with the numbers but
        // never shown.
        if (getRoomStateInfo() == null) {
            return;
        }

        imageView_avatar2.setImageURI(OtherUtils.getFileUrl(getRoomStateInfo().getAvatar()));
        textView_nickname.setText(getRoomStateInfo().getNickname());
        // A VIP level of "0" hides the badge, while a missing vip_data or level leaves the badge
        // as it was.
        if (getRoomStateInfo().getVip_data() != null && getRoomStateInfo().getVip_data().getLevel() != null) {
            if (!"0".equalsIgnoreCase(getRoomStateInfo().getVip_data().getLevel())) {
                iv_vip_level.setImageResource(ImageRes.getVipLevel(getRoomStateInfo().getVip_data().getLevel()));
                iv_vip_level.setVisibility(View.VISIBLE);
            } else {
                iv_vip_level.setVisibility(View.GONE);
            }
        }

        // Shown centred over the activity's decor view, and only while the activity is not
        // finishing.
        if (!aRoomPresenter.getActivity().isFinishing()) {
            popupWindow.showAtLocation(aRoomPresenter.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    public void showFinish(ArrayList<EndLiveEntity.LiveItem> liveItems, boolean showDialog) {
        // Any exception in this block is caught and printed, so callers never receive it.
        try {
            hideGiftPickerView();
            if (aRoomPresenter.getActivity() != null) {
                hideInputWindow();
            }
            FragmentTransaction transaction = RoomController.getInstance().getBaseRoomHelper().getLiveRoomFragment()
                    .getChildFragmentManager().beginTransaction();
            // The fragment and its arguments (room_state, showDialog, liveItems) are set only when
            // it is first added. While it exists, later calls only show it again with the old
            // arguments, until removeFinish clears it.
            if (finishFragment == null) {
                finishFragment = new FinishFragment();
                transaction.add(R.id.finish_container, finishFragment, "finishFragment");
                Bundle bundle = new Bundle();
                bundle.putSerializable("room_state", getRoomStateInfo());
                bundle.putBoolean("showDialog", showDialog);
                bundle.putSerializable("liveItems", liveItems);
                finishFragment.setArguments(bundle);
            }
            // commitAllowingStateLoss lets the commit run even after the activity state has been
            // saved, where commit would throw.
            transaction.show(finishFragment).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The anchor gets the loading cover and the restart button instead of the finish fragment.
     */
    public void showFinishForAnchor() {
        setRoomBackground();
        setRestartLiveVisibility(View.VISIBLE);
    }

    public void showFinishForAudience(ArrayList<EndLiveEntity.LiveItem> liveItems, boolean showDialog) {
        // Resetting loaded_video lets showLoadingCover, reached through setRoomBackground, show
        // the loading layout again. hideLoading first stops its animation.
        loaded_video = false;
        hideLoading();
        setRoomBackground();
        showFinish(liveItems, showDialog);
    }

    public void setRoomBackground() {
        showLoadingCover();
    }

    public void showLoadingCover() {
        // Once loadingFinish has set loaded_video, the cover stays hidden until
        // showFinishForAudience resets the flag.
        if (!loaded_video) {
            getLoadingLayout().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set to true by loadingFinish when it finds the loading layout visible, and reset by
     * showFinishForAudience.
     */
    public boolean loaded_video = false;

    public void loadingFinish() {
        // Only a visible loading layout is torn down and marks the video as loaded. The activity
        // is told the stream loaded whenever it is a BaseRoomActivity, whether or not the layout
        // was visible.
        if (getLoadingLayout().getVisibility() == View.VISIBLE) {
            loaded_video = true;
            getLoadingLayout().linearLayout_loading.setBackgroundDrawable(null);
            if (getLoadingLayout().animationDrawable_loading != null) {
                getLoadingLayout().animationDrawable_loading.stop();
            }
            getLoadingLayout().imageView_loading.setVisibility(View.GONE);
            getLoadingLayout().textView_loading.setVisibility(View.GONE);
            getLoadingLayout().linearLayout_loading.setVisibility(View.GONE);
            getLoadingLayout().setVisibility(View.GONE);
        }
        if (aRoomPresenter != null && aRoomPresenter.getActivity() instanceof BaseRoomActivity) {
            ((BaseRoomActivity) aRoomPresenter.getActivity()).onViewStreamLoadSuccess();
        }
    }

    public void hideAllLoading() {
        StringBuilder sb = new StringBuilder();
        sb.append("隐藏整个加载界面，停止动画");
        Log.w(TAG, "hideAllLoading: " + sb);
        // Hides the whole overlay and stops its animation. The text view is null-checked, and the
        // image keeps its own visibility.
        getLoadingLayout().setVisibility(View.GONE);
        if (getLoadingLayout().animationDrawable_loading != null) {
            getLoadingLayout().animationDrawable_loading.stop();
        }
        if (getLoadingLayout().textView_loading != null) {
            getLoadingLayout().textView_loading.setVisibility(View.GONE);
        }
    }

    public void showLoading() {
        StringBuilder sb = new StringBuilder();
        sb.append("显示整个加载界面");
        Log.w(TAG, "showLoading: " + sb);
        // Shows the overlay with its image, running animation and text, the reverse of
        // hideAllLoading.
        getLoadingLayout().setVisibility(View.VISIBLE);
        getLoadingLayout().imageView_loading.setVisibility(View.VISIBLE);
        if (getLoadingLayout().animationDrawable_loading != null) {
            getLoadingLayout().animationDrawable_loading.start();
        }
        if (getLoadingLayout().textView_loading != null) {
            getLoadingLayout().textView_loading.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        StringBuilder sb = new StringBuilder();
        sb.append("只隐藏加载动画，主播结束直播的时候");
        Log.w(TAG, "hideLoading: " + sb);
        // Runs only while the loading image is visible. It stops the animation and hides the image
        // and text, but leaves the overlay itself visible.
        if (getLoadingLayout().imageView_loading.getVisibility() == View.VISIBLE) {
            getLoadingLayout().animationDrawable_loading.stop();
            getLoadingLayout().imageView_loading.setVisibility(View.GONE);
            getLoadingLayout().textView_loading.setVisibility(View.GONE);
        }
    }

    public void rePullStream() {
        // Shows the loading overlay first, then removes any finish fragment.
        showLoading();
        removeFinish();
    }

    /**
     * leaveView follows the leave flag. For the anchor, the dialog is shown when leave is true.
     * It cannot be cancelled, and its button hides leaveView.
     */
    public void leave(boolean leave) {
        if (leaveView != null) {
            leaveView.setVisibility(leave ? View.VISIBLE : View.GONE);
        }
        if(leave && RoomController.getInstance().isAnchor()){
            AlertDialog.Builder(leaveView.getContext()).setTitle("温馨提示").setMessage("暂离状态最多持续5分钟，超时将自动下播（不影响当日任务）；暂离时任务收益也会暂停，请尽快回来嗨！").setCancelable(false).setButtonText("我回来了").setOnSelectedListener(dialog -> {
                if (leaveView != null) {
                    leaveView.setVisibility(View.GONE);
                }
            }).build().show();
        }
    }

    public void removeFinish() {
        try {
            // Only an added fragment is removed. Nulling it makes the next showFinish build a new
            // one with fresh arguments.
            if (finishFragment != null && finishFragment.isAdded()) {
                FragmentTransaction ft = RoomController.getInstance().getBaseRoomHelper().getLiveRoomFragment()
                        .getChildFragmentManager().beginTransaction();
                ft.remove(finishFragment);
                ft.commitAllowingStateLoss();
                finishFragment = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RoomStateInfo getRoomStateInfo() {
        // Read from the RoomManager on every call rather than kept in this helper.
        return RoomController.getInstance().getRoomManager().getRoomStateInfo();
    }

    /**
     * This drops heart messages that are already queued on the handler and shuts down the
     * executor. refreshThumbUp creates a new executor if it is needed again.
     */
    public void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
            mExecutorService = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * A non-static inner class, so each message can reach this helper's heart layout. Only
     * MESSAGE_WHAT_SHOW_HEART does work: it sizes the heart layout for the gift picker and then
     * adds one heart. Every other code ends without action.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_WHAT_SAVE_ROOM_COVER:
                    break;
                case MESSAGE_DELAY_CLOSE_EFFECT:
                    break;
                case MESSAGE_WHAT_SET_VIDEO_EFFECT:
                    break;
                case MESSAGE_WHAT_SHOW_HEART:
                    setHeartLayoutHeight();
                    getHeartLayout().addFavor();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Like the getters above, these return views found in initViews and are null before
     * setRootView has run.
     */
    public View getChosenLayout() {
        return chosenLayout;
    }

    public TextView getChosenCountView() {
        return chosenCountView;
    }

    public TextView getChosenCountHintView() {
        return chosenCountHintView;
    }

    public ChosenListView getChosenListView() {
        return chosenListView;
    }

    public DragonBallBoomAnimationView getDragonBallBoomAnimationView() {
        return dragonBallBoomAnimationView;
    }

    public TextView getFansGroupNameView() {
        return fansGroupNameView;
    }

    public TextView getFansGroupMemberCountView() {
        return fansGroupMemberCountView;
    }

    public View getFansGroupLayout() {
        return fansGroupLayout;
    }

    public void setFansGroupJoinAnimationViewVisibility(int visibility) {
        // Each VISIBLE call builds a new autoplaying controller for the join animation, so the
        // animation starts over. Any other value clears the controller and the image.
        fansGroupJoinAnimatonView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(new Uri.Builder().scheme("res")
                            .path(String.valueOf(R.drawable.jr_animation))
                            .build())
                    .setAutoPlayAnimations(true)
                    .setOldController(fansGroupJoinAnimatonView.getController())
                    .build();
            fansGroupJoinAnimatonView.setController(controller);
        } else {
            fansGroupJoinAnimatonView.setController(null);
            fansGroupJoinAnimatonView.setImageBitmap(null);
        }
    }
}
