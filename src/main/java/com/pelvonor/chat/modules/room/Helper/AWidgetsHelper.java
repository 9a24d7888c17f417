/*
 * Builds and drives the overlay widgets of a chat room screen: the message list, the input, gift
 * and emoji dialogs, the gift-effect views, the horn banner, the luxury "paodao" banner, danmaku,
 * the user-in strip and the announcement popup. A subclass first calls setRootView and sets
 * aRoomPresenter, then initViews, which looks up every view under the root, wires click and layout
 * listeners and builds the send-gift dialog. The public show and init methods then feed room state
 * and chat entities into those views. Several paths reach back through the RoomController
 * singleton to the active voice or live presenter instead of using this instance's own fields.
 * User taps go through a user-info request that decides between opening the gift dialog directly
 * and a bottom sheet of moderation actions.
 */
package com.pelvonor.chat.modules.room.Helper;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.room.sendgiftdialog.ActiveGiftListView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.BackpackGiftListView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.LuckyBagGiftListView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.RoomDefaultGiftListView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog;
import com.torvalia.qingshu.util.GuestChecker;
import com.torvalia.qingshu.util.SendGiftHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.model.PetData;
import com.pelvonor.chat.model.RoomDriveCar;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.chatroom.fragment.GiftPickerDialogFragment;
import com.pelvonor.chat.modules.chatroom.fragment.MotionDialogFragment;
import com.pelvonor.chat.modules.chatroom.helper.DanmuControl;
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager;
import com.pelvonor.chat.modules.chatroom.model.Danmu;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomBulletEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomHornEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomInEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomRoadEntity;
import com.pelvonor.chat.modules.chatroom.widget.InputTextMsgDialog;
import com.pelvonor.chat.modules.chatroom.widget.RoomAllMicGiftView;
import com.pelvonor.chat.modules.chatroom.widget.RoomContinueGiftContainerView;
import com.pelvonor.chat.modules.chatroom.widget.RoomHaliluyaView;
import com.pelvonor.chat.modules.chatroom.widget.RoomLaBaView;
import com.pelvonor.chat.modules.chatroom.widget.RoomLuxuryGiftView;
import com.pelvonor.chat.modules.chatroom.widget.RoomLuxuryPaodaoView;
import com.pelvonor.chat.modules.chatroom.widget.RoomMessageList;
import com.pelvonor.chat.modules.chatroom.widget.RoomUserInContainerView;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Holds references to the room's overlay views. All of them stay null until initViews runs, so
 * every getter and show method here depends on that call having happened.
 */
public abstract class AWidgetsHelper {
    private View rootView;

    private ImageView animEffectView;
    private RoomLaBaView mRoomLaba;
    protected ARoomPresenter aRoomPresenter;
    private RoomMessageList roomMessageList;
    private View msgView;
    private InputTextMsgDialog inputTextMsgDialog;
    private GiftPickerDialogFragment giftPickerDialogFragment;
    private RoomUserInContainerView roomUserInContainerView;
    private RoomContinueGiftContainerView roomContinueGiftContainerView;
    private RoomHaliluyaView roomHaliluyaView_small;
    private RoomHaliluyaView roomHaliluyaView_big;
    private RoomLuxuryGiftView roomLuxuryGiftView;
    private RoomAllMicGiftView roomAllMicGiftView;
    private MotionDialogFragment motionDialogFragment;
    private RoomLuxuryPaodaoView roomLuxuryPaodaoView;
    private DanmuControl danmuControl;
    private SendGiftDialog sendGiftDialog;
    /**
     * Created when the helper is constructed, so it posts to the looper of the constructing
     * thread; it schedules and cancels the horn auto-hide.
     */
    private Handler handler = new Handler();

    public void setRootView(View view) {
        this.rootView = view;
    }

    public View getRootView() {
        return this.rootView;
    }

    /**
     * Looks up ids only under the view given to setRootView, so calling it before setRootView
     * throws a NullPointerException.
     */
    protected <T extends View> T findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * Requires rootView and aRoomPresenter to be set, because both are dereferenced throughout; it
     * ends by building the send-gift dialog, which the showSendGiftDialog methods need.
     */
    protected void initViews() {
        msgView = findViewById(R.id.msg_view);
        // Children added to the message container slide in through a TranslationY animator ending
        // at 0; the null target is filled in by LayoutTransition for each appearing child.
        LayoutTransition mTransitioner = new LayoutTransition();
        ObjectAnimator animWeek = ObjectAnimator.ofFloat(null, "TranslationY", 0);
        mTransitioner.setAnimator(LayoutTransition.APPEARING, animWeek);
        ((LinearLayout) msgView).setLayoutTransition(mTransitioner);

        roomMessageList = findViewById(R.id.chat_container);
        //设置message列表高度，screen/2.4
        ViewGroup.LayoutParams lp = roomMessageList.getLayoutParams();
        // For example, a 1920 px tall screen gives 1920 / 2.4 = 800 px for the list.
        lp.height = (int) (OtherUtils.getScreenHeight(MyApplication.applicationContext) / 2.4);
        roomMessageList.setLayoutParams(lp);
        // The layout listener and broadcast receiver are added on attach and removed on detach, so
        // they are only live while the list is in a window and are not left registered after the
        // room view goes away.
        roomMessageList.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private int top = 0;
            // 列表底部超出广播给出的位置时，缩短列表高度
            private BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing extra reads as 0, which the check below treats as "no limit" and
                    // ignores.
                    int top = intent.getIntExtra("top", 0);
                    if (top > 0) {
                        final int[] location = new int[2];
                        roomMessageList.getLocationOnScreen(location);
                        int bottom = location[1] + roomMessageList.getHeight();
                        if (bottom > top) {
                            ViewGroup.LayoutParams lp = roomMessageList.getLayoutParams();
                            // Worked example: list top on screen at 600 px with height 800 gives
                            // bottom 1400; a broadcast top of 1200 makes the new height 1400 -
                            // 1200 = 200 px minus 8 dp converted to pixels.
                            lp.height = bottom - top - OtherUtils.dpToPx(8);
                            roomMessageList.setLayoutParams(lp);
                        }
                    }
                }
            };

            private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs only in voice rooms and only when the horn view exists; it pins the
                    // horn view's and the danmaku view's top margins to the list's on-screen y
                    // whenever that differs from the list's layout top.
                    if (RoomController.getInstance().isVoice() && getmRoomLaba() != null) {
                        final int[] location = new int[2];
                        roomMessageList.getLocationOnScreen(location);
                        if (top != location[1]) {
                            int y = location[1];
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getmRoomLaba().getLayoutParams();
                            params.topMargin = y;
                            getmRoomLaba().setLayoutParams(params);
                            // The danmaku view is cast to View and null-checked, so a room layout
                            // without it still gets the horn repositioned.
                            View danmakuView = (View) getDanmuControl().getDanmakuView();
                            if (danmakuView != null) {
                                RelativeLayout.LayoutParams paramsDanmu = (RelativeLayout.LayoutParams) danmakuView.getLayoutParams();
                                paramsDanmu.topMargin = y;
                                danmakuView.setLayoutParams(paramsDanmu);
                            }
                        }
                    }
                }
            };

            @Override
            public void onViewAttachedToWindow(View v) {
                roomMessageList.addOnLayoutChangeListener(onLayoutChangeListener);
                LocalBroadcastManager.getInstance(v.getContext()).registerReceiver(receiver,
                        new IntentFilter("com.yixin.qingshu.action.roomChatMsgListSizeChanged"));
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                roomMessageList.removeOnLayoutChangeListener(onLayoutChangeListener);
                LocalBroadcastManager.getInstance(v.getContext()).unregisterReceiver(receiver);
            }
        });

        // The presenter must already be set here; this and the dialog constructions below call
        // aRoomPresenter.getActivity().
        this.roomMessageList.setRoomPresenter(aRoomPresenter);

        inputTextMsgDialog = new InputTextMsgDialog(aRoomPresenter.getActivity(), R.style.InputDialog);
        inputTextMsgDialog.setLiveRoomPresenter(aRoomPresenter);

        giftPickerDialogFragment = new GiftPickerDialogFragment();
        giftPickerDialogFragment.setRoomPresenter(aRoomPresenter);

        roomUserInContainerView = findViewById(R.id.room_in_container);

        roomContinueGiftContainerView = findViewById(R.id.continue_gift_container);
        roomContinueGiftContainerView.setRoomPresenter(aRoomPresenter);

        animEffectView = findViewById(R.id.animation_view);

        roomHaliluyaView_small = findViewById(R.id.haliluya_small_view);
        roomHaliluyaView_big = findViewById(R.id.haliluya_big_view);

        roomLuxuryGiftView = findViewById(R.id.luxury_gift_view);

        roomAllMicGiftView = findViewById(R.id.allmic_gift_view);

        motionDialogFragment = new MotionDialogFragment();

        roomLuxuryPaodaoView = findViewById(R.id.luxury_paodao);
        // NoDoubleClickListener with 1000 is given to suppress repeated taps, so a fast double tap
        // does not jump twice.
        roomLuxuryPaodaoView.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                roomLuxuryPaodaoView.doJump(aRoomPresenter.getActivity());
            }
        });

        mRoomLaba = findViewById(R.id.ll_room_horn);
        mRoomLaba.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                mRoomLaba.doJump(aRoomPresenter.getActivity());
            }
        });

        //弹幕
        danmuControl = new DanmuControl(aRoomPresenter.getActivity());
        DanmakuView danmakuView = findViewById(R.id.sv_danmaku);
        danmuControl.setDanmakuView(danmakuView);

        // Must run after danmuControl and the other views exist since it is the last step; it only
        // needs rootView's context.
        initSendGiftDialog();
    }

    private void initSendGiftDialog() {
        // The four gift list views are added as the dialog's tabs in this order: default room
        // gifts, lucky bag, backpack, active gifts.
        sendGiftDialog = new SendGiftDialog.Builder(rootView.getContext())
                .addGiftListView(new RoomDefaultGiftListView(rootView.getContext()))
                .addGiftListView(new LuckyBagGiftListView(rootView.getContext()))
                .addGiftListView(new BackpackGiftListView(rootView.getContext()))
                .addGiftListView(new ActiveGiftListView(rootView.getContext()))
                .setOnSendGiftListener((gift, giftExtraData, count) -> {
                    // Only "gift" (exact case) and "backpack" (any case) gift types are sent from
                    // here; any other type falls through and the listener does nothing.
                    if ("gift".equals(gift.getGiftType()) || "backpack".equalsIgnoreCase(gift.getGiftType())) {
                        // The room id is cast down to int before being passed on and before being
                        // turned into the entity's string room id.
                        int roomId = (int) RoomController.getInstance().getRoomManager().getRoomStateInfo().getId();
                        SendGiftHelper.INSTANCE.sendGift(sendGiftDialog, gift, giftExtraData, count, roomId, giftModel -> {
                            GiftChatEntity chatEntity;
                            // More than one entry in giftExtraData means several recipients, so
                            // the all-mic effect is shown instead of the single local effect.
                            boolean isMultiple = giftExtraData.size() > 1;
                            if (!isMultiple) {
                                chatEntity = new GiftChatEntity(CommonChatEntity.UIType.AUDIO, roomId + "", giftModel);
                            } else {
                                chatEntity = new GiftChatEntity(CommonChatEntity.UIType.AUDIO, roomId + "", giftModel, true);
                            }
                            if (chatEntity.getGiftModel() != null) {
                                GiftModel gift1 = chatEntity.getGiftModel();
                                // The effect is routed through RoomController to the current voice
                                // or live presenter's helper, not through this instance; voice
                                // rooms also update seat rank and integral from the sent gift.
                                if (RoomController.getInstance().isVoice()) {
                                    if (!isMultiple) {
                                        RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().showLocalGiftEffect(chatEntity);
                                    } else {
                                        RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().showAllMicGiftEffect(chatEntity);
                                    }
                                    RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().updateRankAndIntegral(gift1);
                                } else {
                                    RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().showLocalGiftEffect(chatEntity);
                                }
                            }
                            // These callbacks are Kotlin-style function types, so the Java lambdas
                            // return null as their required value.
                            return null;
                        });
                    }
                    return null;
                }).build();
    }

    public View getMsgView() {
        return msgView;
    }

    public RoomMessageList getRoomMessageList() {
        return roomMessageList;
    }

    public InputTextMsgDialog getInputTextMsgDialog() {
        return inputTextMsgDialog;
    }

    public GiftPickerDialogFragment getGiftPickerDialogFragment() {
        return giftPickerDialogFragment;
    }

    public RoomUserInContainerView getRoomUserInContainerView() {
        return roomUserInContainerView;
    }

    public RoomContinueGiftContainerView getRoomContinueGiftContainerView() {
        return roomContinueGiftContainerView;
    }

    public ImageView getAnimEffectView() {
        return animEffectView;
    }

    public RoomHaliluyaView getRoomHaliluyaViewBig() {
        return roomHaliluyaView_big;
    }

    public RoomHaliluyaView getRoomHaliluyaViewSmall() {
        return roomHaliluyaView_small;
    }

    public RoomLuxuryGiftView getRoomLuxuryGiftView() {
        return roomLuxuryGiftView;
    }

    public RoomAllMicGiftView getRoomAllMicGiftView() {
        return roomAllMicGiftView;
    }

    public RoomLuxuryPaodaoView getRoomLuxuryPaodaoView() {
        return roomLuxuryPaodaoView;
    }

    public RoomLaBaView getmRoomLaba() {
        return mRoomLaba;
    }

    /**
     * Ignores a null entity and a layout without the banner view.
     */
    public void showRoad(RoomRoadEntity roomRoadEntity) {
        if (roomRoadEntity == null) return;
        if (getRoomLuxuryPaodaoView() == null) return;
        getRoomLuxuryPaodaoView().setChatEntity(aRoomPresenter.getActivity(), roomRoadEntity);
    }

    /**
     * Reads the room's stored banner as a JSON string; a blank string, unparsable content or a
     * missing "data" key leaves the banner untouched. Any exception, including a null
     * roomStateInfo, is caught and only printed.
     */
    public void initRoadView(RoomStateInfo roomStateInfo) {
        if (getRoomLuxuryPaodaoView() == null) return;
        try {
            String str = roomStateInfo.getRoom_road();
            if (str == null || str.trim().isEmpty()) {
                return;
            }
            JSONObject jsonObject = JSON.parseObject(str);
            if (jsonObject == null) return;
            if (jsonObject.get("data") == null) return;

            // The UI type is AUDIO for voice rooms and VIDEO otherwise, and the room id is
            // stringified from roomStateInfo rather than read from RoomController.
            RoomRoadEntity chatEntity = new RoomRoadEntity(RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, String.valueOf(roomStateInfo.getId()), jsonObject.getString("data"));
            getRoomLuxuryPaodaoView().setChatEntity(aRoomPresenter.getActivity(), chatEntity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the horn banner from room state. It follows the same JSON rules as initRoadView,
     * plus a remaining-seconds value that must parse as an integer.
     */
    public void initHornView(RoomStateInfo roomStateInfo) {
        if (getmRoomLaba() == null) return;
        try {
            String str = roomStateInfo.getRoom_speaker();
            String end_in = roomStateInfo.getRoom_speaker_end_in();
            if (str == null || str.trim().isEmpty()) {
                return;
            }
            JSONObject jsonObject = JSON.parseObject(str);
            if (jsonObject == null) return;
            if (jsonObject.get("data") == null) return;
            final RoomHornEntity chatEntity = new RoomHornEntity(RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, String.valueOf(roomStateInfo.getId()), jsonObject.getString("data"));
            // Integer.valueOf throws on a null or non-numeric end_in; the catch below then
            // swallows it and no horn is shown.
            chatEntity.setEnd_in(Integer.valueOf(end_in));
            // Showing is delayed 500 ms on a new Handler tied to the calling thread's looper;
            // nothing cancels this post if the room closes first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHorn(chatEntity);
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not null-check the horn view, so it must only be called after initViews on a layout
     * that contains it.
     */
    public void showHorn(RoomHornEntity roomHornEntity) {
        // getEnd_in is in seconds; for example 15 becomes 15000 ms, used both for the view and for
        // the auto-hide delay.
        int end_in = (roomHornEntity.getEnd_in() * 1000);
        getmRoomLaba().setVisibility(View.VISIBLE);
        getmRoomLaba().showHorn(roomHornEntity, end_in);
        // Any pending hide is cancelled first, so a newer horn restarts the timer instead of being
        // hidden by the previous horn's deadline.
        handler.removeCallbacks(hintHornRunnable);
        handler.postDelayed(hintHornRunnable, end_in);
    }

    /**
     * Destroys the horn view's content and hides it once the display time from showHorn has
     * elapsed.
     */
    Runnable hintHornRunnable = new Runnable() {
        @Override
        public void run() {
            getmRoomLaba().destroy();
            getmRoomLaba().setVisibility(View.GONE);
        }
    };

    public DanmuControl getDanmuControl() {
        return danmuControl;
    }

    /**
     * Wraps a single bullet entity into a one-element list because DanmuControl accepts lists
     * only.
     */
    public void showFlyScrren(RoomBulletEntity roomBulletEntity) {
        List<Danmu> mDanmuList = new ArrayList<>();
        mDanmuList.add(new Danmu(roomBulletEntity.getUid(), roomBulletEntity.getGender(), roomBulletEntity.getLive_level(), roomBulletEntity.getWealth_level(), roomBulletEntity.getSenderName(), roomBulletEntity.getContent(), roomBulletEntity.getAvatar(), roomBulletEntity.getVip_data()));
        getDanmuControl().addDanmuList(mDanmuList);
    }

    public MotionDialogFragment getMotionDialogFragment() {
        return motionDialogFragment;
    }


    /**
     * Replaces the dialog built in initViews with a new one; callers that still hold the old
     * dialog will not see the container.
     */
    public void initInputTextMsgDialog(ARoomPresenter ARoomPresenter) {
        inputTextMsgDialog = new InputTextMsgDialog(ARoomPresenter.getActivity(), R.style.InputDialog);
        inputTextMsgDialog.setLiveRoomPresenter(ARoomPresenter);
        // the fans group panel reads the room's screen from the container
        inputTextMsgDialog.setContainer(new com.pelvonor.chat.modules.chatroom.module.TContainer(ARoomPresenter.getActivity(), RoomController.getInstance().getRoomManager().getRoomId()));
    }

    /**
     * Reconfigures the shared RoomGiftsManager singleton for the current room, so it must run
     * after initViews, or the getters pass nulls.
     */
    public void initRoomGiftsManager() {
        Log.e("initRoomGiftsManager", "initRoomGiftsManager");
        RoomGiftsManager roomGiftsManager = RoomGiftsManager.getInstance();
        // Clearing first drops state left over from a previous room before the new views are
        // attached.
        roomGiftsManager.clear();
        // The room id string is parsed with Long.valueOf, which throws NumberFormatException if it
        // is not numeric.
        roomGiftsManager.setRoomId(Long.valueOf(RoomController.getInstance().getRoomManager().getRoomId()));
        roomGiftsManager.setRoomContinueGiftsManager(getRoomContinueGiftContainerView().getRoomGiftsManager());
        roomGiftsManager.setAnimationView(getAnimEffectView());
        roomGiftsManager.setRoomHaliluyaView(getRoomHaliluyaViewSmall(), getRoomHaliluyaViewBig());
        roomGiftsManager.setRoomLuxuryGiftView(getRoomLuxuryGiftView());
        roomGiftsManager.setRoomAllMicGiftView(getRoomAllMicGiftView());
    }

    /**
     * Builds a local "user entered" message for the current user in the same JSON shape as a
     * room-in payload. It posts that message into the list and may trigger the car and user-in
     * animations. Any exception, such as a null current user, is caught and printed, so nothing is
     * shown.
     */
    public void showLocalRoomIn(RoomStateInfo roomStateInfo) {
        try {
            int live_level = UserHelper.getInstance().getUser().getLive_level();
            int wealth_level = UserHelper.getInstance().getUser().getWealth_level();
            String avatar = UserHelper.getInstance().getUser().getAvatar();
            Vip_data vip_data = UserHelper.getInstance().getUser().getVip_data();

            JSONObject user = new JSONObject();
            user.put("gender", PreferenceManager.getInstance().getUserGender());
            user.put("live_level", live_level);
            user.put("wealth_level", wealth_level);
            user.put("nickname", PreferenceManager.getInstance().getUserNickName());
            user.put("id", PreferenceManager.getInstance().getUserId());
            user.put("avatar", avatar);
            user.put("room_show_in", roomStateInfo.getRoom_show_in());
            // Optional fields are added only when present, so the parsed entity sees them as
            // absent rather than null.
            if (vip_data != null) {
                user.put("vip_data", vip_data);
            }
            Ward_data ward_data = roomStateInfo.getWard_data();
            if (ward_data != null) {
                user.put("ward_data", ward_data);
            }
            //是否显示用户等级徽章
            user.put("show_angel_rank_badge", roomStateInfo.getShow_angel_rank_badge());
            User userTemp = roomStateInfo.getUser();
            if (userTemp != null) {
                user.put("matchmaker_level", roomStateInfo.getUser().getMatchmaker_level());
                if (roomStateInfo.getUser().getCouple_info() != null) {
                    user.put("couple_info", roomStateInfo.getUser().getCouple_info());
                }
                user.put("is_angel", roomStateInfo.getUser().getIs_angel());
                if (roomStateInfo.getUser().getGuard_info() != null) {
                    user.put("guard_info", roomStateInfo.getUser().getGuard_info());
                }

                List<String> roleList = userTemp.getRole();
                if (roleList != null && !roleList.isEmpty()) {
                    user.put("role", roleList);
                }
                String squadName = userTemp.getSquad_name();
                if (!TextUtils.isEmpty(squadName)) {
                    user.put("squad_name", squadName);
                }
                PetData petData = userTemp.getPet_data();
                if (petData != null) {
                    user.put("pet_data", petData);
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", user);
            jsonObject.put("like_count", roomStateInfo.getLike_count());
            jsonObject.put("view_count", roomStateInfo.getView_count());
            // The entity is parsed back from the JSON string so its getters below read the same
            // vip, room_show_in and badge values that other users' room-in messages carry.
            final RoomInEntity chatEntity = new RoomInEntity(RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, String.valueOf(roomStateInfo.getId()), jsonObject.toString());
            if (getRoomMessageList() != null) {
                //延时生成用户进入聊天消息
                new Handler().postDelayed(() -> getRoomMessageList().refreshMessage(chatEntity.getType(), chatEntity.getRoom_id(), jsonObject.toJSONString()), 500);
                // The car step runs only when roomStateInfo's id differs from the current user id
                // and a limo is present; the limo object is filled with the current user's display
                // data before being passed on.
                if (roomStateInfo.getId() != PreferenceManager.getInstance().getUserId() && roomStateInfo.getLimo() != null) {
                    RoomDriveCar localDriveCar = roomStateInfo.getLimo();
                    localDriveCar.setAvatar(avatar);
                    localDriveCar.setNickname(PreferenceManager.getInstance().getUserNickName());
                    localDriveCar.setWealth_level(wealth_level);
                    if (vip_data != null) {
                        localDriveCar.setVip_data(vip_data);
                    }
                    if (ward_data != null) {
                        localDriveCar.setWard_data(ward_data);
                    }
                    if (userTemp != null) {
                        PetData petData = userTemp.getPet_data();
                        if (petData != null) {
                            localDriveCar.setEffect_pic(petData.getEffect_pic());
                        }
                    }
                    // The base showUserCarIn body is empty, so this has a visible effect only when
                    // a subclass overrides it.
                    showUserCarIn(localDriveCar);
                }

                // VIP counts only when a level string exists, is not "0" and is not empty; for
                // example level "3" gives true and "0" gives false.
                boolean showVip = chatEntity.getVip_data() != null && chatEntity.getVip_data().getLevel() != null && !"0".equals(chatEntity.getVip_data().getLevel()) && !chatEntity.getVip_data().getLevel().isEmpty();
                boolean showBadge = chatEntity.getShow_angel_rank_badge() != 0;
                // The user-in strip is always shown in voice rooms; in other rooms it needs
                // room_show_in == 1, VIP or the badge flag.
                if (RoomController.getInstance().isVoice() || chatEntity.getRoom_show_in() == 1 || showVip || showBadge) {
                    Log.w("showLocalRoomIn", "showLocalRoomIn: showUserIn");
                    showUserIn(avatar, PreferenceManager.getInstance().getUserNickName(), showVip, showBadge);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always resets the message view's padding to zero; the argument matters only in that 0 also
     * hides the list's input window.
     */
    public void setMessageListBottomMargin(int bottomMargin) {
        getMsgView().setPadding(0, 0, 0, 0);
        if (bottomMargin == 0) {
            getRoomMessageList().hideInputWindow();
        }
    }

    public void showUserIn(String id, String name, boolean is_room_owner, boolean is_admin) {
        Log.w("showUserIn", "showUserIn: addUserInfo");
        if (getRoomUserInContainerView() != null) {
            getRoomUserInContainerView().addUserInfo(id, name, is_room_owner, is_admin);
        }
    }

    /**
     * Integer.parseInt is not guarded here, so a non-numeric id throws to the caller.
     */
    public void onUserClicked(String userId, String name, String avatar) {
        onUserClicked(Integer.parseInt(userId), name, avatar);
    }


    /**
     * Tapping yourself does nothing beyond closing the input dialog. For others, the user-info
     * request decides the UI, and a failed request or an exception leaves the screen unchanged.
     */
    public void onUserClicked(int mUserId, String nickname, String avarta) {
        this.hideInputWindow();
        if (mUserId == PreferenceManager.getInstance().getUserId()) return;
        final String room_id = RoomController.getInstance().getRoomManager().getRoomId();
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("shut_up_state", "can_shut_up", "can_kick", "is_admin", "self_is_admin", "is_guest")).addParam("uid", mUserId).addParam("created_in", CreateInType.ROOM.getValue()).addParam("created_in_id", room_id).start((response, code) -> {
            if (code == Request.ErrorCode.NO_ERROR) {
                try {
                    org.json.JSONObject data = new org.json.JSONObject(response);
                    // Guests get no UI at all; every flag below defaults to 0 when the response
                    // omits it.
                    if (data.optInt("is_guest") != 0) return null;
                    final int shutUpState = data.optInt("shut_up_state", 0);
                    final int canShutUp = data.optInt("can_shut_up", 0);
                    final int canKick = data.optInt("can_kick", 0);
                    final int isAdmin = data.optInt("is_admin", 0);
                    final int selfIsAdmin = data.optInt("self_is_admin", 0);

                    // A non-anchor who can neither mute nor kick skips the sheet and goes straight
                    // to the gift dialog.
                    if (!RoomController.getInstance().isAnchor() && canShutUp == 0 && canKick == 0) {
                        showSendGiftDialog(mUserId, nickname, avarta, false, false);
                    } else {
                        // The sheet items use fixed numeric ids that the switch below maps to
                        // actions; items 1, 5 and 6 are always present and the rest depend on the
                        // flags.
                        BSheetDialog dialog = BSheetDialog.Builder(rootView.getContext())
                                .setHint(nickname)
                                .addItem(1, "送礼物")
                                .build();

                        if (RoomController.getInstance().isAnchor()) {
                            dialog.addItem(2, isAdmin == 0 ? "设为管理员" : "取消管理员");
                        }

                        if (canShutUp != 0) {
                            dialog.addItem(3, shutUpState == 0 ? "禁言" : "取消禁言");
                        }

                        if (canKick != 0) {
                            dialog.addItem(4, "踢出房间");
                        }

                        dialog.addItem(5, "私聊");

                        if (selfIsAdmin != 0) {
                            dialog.addItem(8, "@TA");
                        }

                        dialog.addItem(6, "个人主页");

                        // Invite to mic is offered only when room state exists and its voice mode
                        // is "single".
                        if (RoomController.getInstance().getRoomManager().getRoomStateInfo() != null && "single".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getVoice_mode())) {
                            dialog.addItem(7, "邀请上麦");
                        }

                        dialog.setOnItemClickListener((item) -> {
                            switch (item) {
                                case 1://送礼物
                                    showSendGiftDialog(mUserId, nickname, avarta, false, false);
                                    break;
                                case 2: //设置为管理员
                                    // The same endpoint is called whether the user is already an
                                    // admin or not; only the toast wording depends on isAdmin as
                                    // read when the sheet was built.
                                    RequestUtil.Companion.getInstance().get("room/set-admin").addParam("uid", mUserId).addParam("id", room_id).start((response1, code1) -> {
                                        if (code1 == Request.ErrorCode.NO_ERROR) {
                                            ToastUtils.getInstance().showToast(rootView.getContext(), isAdmin == 0 ? "设置管理员成功！" : "取消管理员成功！");
                                        }
                                        return null;
                                    });
                                    break;
                                case 3: //禁言
                                    // As with admin, the mute toast text comes from shutUpState
                                    // captured at sheet build time, not from this response.
                                    RequestUtil.Companion.getInstance().get("room/shut-up").addParam("uid", mUserId).addParam("id", room_id).start((response1, code1) -> {
                                        if (code1 == Request.ErrorCode.NO_ERROR) {
                                            ToastUtils.getInstance().showToast(rootView.getContext(), shutUpState == 0 ? "禁言成功！" : "取消禁言成功！");
                                        }
                                        return null;
                                    });
                                    break;
                                case 4:
                                    doKickOut(mUserId, nickname, room_id);
                                    break;
                                case 5:
                                    ChatActivity.navToChat(rootView.getContext(), String.valueOf(mUserId));
                                    break;
                                case 6:
                                    rootView.getContext().startActivity(new Intent(rootView.getContext(), HomepageActivity.class).putExtra("uid", mUserId));
                                    break;
                                case 7:
                                    RoomController.getInstance().getBaseRoomHelper().inviteMic(mUserId);
                                    break;
                                case 8:
                                    atUser(String.valueOf(mUserId), nickname, avarta);
                                    break;
                            }
                        });
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        });
    }

    /**
     * Goes through the voice presenter's message list, so it assumes a voice room; when chat is
     * not "open" it shows a toast instead.
     */
    private void atUser(String mUserId, String nickname, String avarta) {
        if ("open".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getChat_switch())) {
            RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().showInputWindow(mUserId, nickname, avarta);
        } else {
            ToastUtils.getInstance().showToast("当前房间已禁止发言");
        }
    }

    /**
     * Opens only when GuestChecker.checkGuest() returns false; it relies on sendGiftDialog having
     * been built by initViews.
     */
    public void showSendGiftDialog(int to_uid, String to_nickname, String to_avatar, boolean isMultipleSeat, boolean showLuckyBret) {
        if (!GuestChecker.INSTANCE.checkGuest()) {
            sendGiftDialog.show(to_uid, to_nickname, to_avatar, isMultipleSeat, showLuckyBret);
        }
    }


    public void showSendGiftDialog(int to_uid, String to_nickname, String to_avatar, boolean isMultipleSeat, boolean showLuckyBret, int initialGiftId) {
        if (!GuestChecker.INSTANCE.checkGuest()) {
            sendGiftDialog.show(to_uid, to_nickname, to_avatar, isMultipleSeat, showLuckyBret, initialGiftId);
        }
    }


    /**
     * Asks for confirmation first; only which == 1 sends the kick request, and only a successful
     * response shows the success toast.
     */
    private void doKickOut(int mUserId, String nickname, String room_id) {
        SelectDialog
                .Builder(rootView.getContext())
                .setTitle("踢出房间")
                .setMessage("确定将" + nickname + "踢出房间？")
                .setOnSelectedListener((which, checked) -> {
                    if (which == 1) { //确定
                        RequestUtil.Companion.getInstance().get("room/kick").addParam("id", room_id).addParam("uid", mUserId).start((response, code) -> {
                            if (code == Request.ErrorCode.NO_ERROR) {
                                ToastUtils.getInstance().showToast(rootView.getContext(), "踢出成功！");
                            }
                            return null;
                        });
                    }
                })
                .build()
                .show();
    }

    /**
     * Closes the send-gift dialog if it has been built.
     */
    public void hideUserInfoPopWindow() {
        if (sendGiftDialog != null) {
            sendGiftDialog.dismiss();
        }
    }

    public void showUserCarIn(RoomDriveCar roomDriveCar) {
    }
    //公告

    private PopupWindow roomAlertPop;
    private TextView tv_content;

    /**
     * Closes the input dialog first. Tapping the popup's root or its OK button dismisses it,
     * unless the activity is finishing.
     */
    public void showAlert(String content) {
        this.hideInputWindow();
        if (roomAlertPop == null) {
            View view = LayoutInflater.from(aRoomPresenter.getActivity()).inflate(R.layout.room_alert_pop_layout, null);
            roomAlertPop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
            roomAlertPop.setFocusable(true);
            roomAlertPop.setBackgroundDrawable(new BitmapDrawable());

            tv_content = view.findViewById(R.id.tv_content);
            View.OnClickListener closeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (roomAlertPop != null && roomAlertPop.isShowing() && !aRoomPresenter.getActivity().isFinishing()) {
                        roomAlertPop.dismiss();
                    }
                }
            };
            view.findViewById(R.id.root).setOnClickListener(closeClickListener);
            view.findViewById(R.id.tv_ok).setOnClickListener(closeClickListener);
        }
        tv_content.setText(content);
        // Showing is skipped while the activity is finishing, and the content text is still
        // updated for the next show.
        if (!aRoomPresenter.getActivity().isFinishing()) {
            roomAlertPop.showAtLocation(aRoomPresenter.getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    //表情
    public void toggleMotionView() {
        if (getMotionDialogFragment() != null) {
            if (getMotionDialogFragment().isVisible()) {
                getMotionDialogFragment().dismiss();
            } else {
                // Casts the activity to AppCompatActivity for the support fragment manager, so it
                // throws ClassCastException on any other activity type.
                getMotionDialogFragment().show(((AppCompatActivity) aRoomPresenter.getActivity()).getSupportFragmentManager(), "MotionDialogFragment");
            }
        }
    }

    public void hideMotionView() {
        if (getMotionDialogFragment() != null && getMotionDialogFragment().isAdded()) {
            getMotionDialogFragment().dismiss();
        }
    }

    //礼物
    public void toggleGiftView() {
        // When the picker is hidden it opens with user id 0 and empty icon and name, meaning no
        // preselected recipient.
        if (getGiftPickerDialogFragment().isVisible()) {
            hideGiftPickerView();
        } else {
            showGiftView(0, "", "");
        }
    }

    public void showGiftView(long userID, String userIcon, String nickName) {
        // Uses the platform fragment manager, unlike the emoji dialog, which uses the support one.
        getGiftPickerDialogFragment().show(aRoomPresenter.getActivity().getFragmentManager(), "", userID, userIcon, nickName);
    }

    //消息区域下移
    public void giftViewSlideShow() {
        // With 260 dp this only resets padding; the animation moves the message view from 260 dp
        // below its place back up to it over 500 ms after a 100 ms delay, and fillAfter keeps the
        // end state.
        setMessageListBottomMargin(OtherUtils.dpToPx(260));
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, OtherUtils.dpToPx(260),
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setStartOffset(100);
        getMsgView().startAnimation(animation);
    }

    //消息区域上移
    public void giftViewSlideHide() {
        // Passing 0 also hides the list's input window; the message view then slides from 260 dp
        // above its place back down to it over 200 ms.
        setMessageListBottomMargin(OtherUtils.dpToPx(0));
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, -OtherUtils.dpToPx(260),
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        getMsgView().startAnimation(animation);
    }

    /**
     * hideGiftDialog is used here while dismissGiftPickerView fully dismisses; both act only when
     * the fragment is added.
     */
    public void hideGiftPickerView() {
        if (getGiftPickerDialogFragment().isAdded()) {
            getGiftPickerDialogFragment().hideGiftDialog();
        }
    }

    public void dismissGiftPickerView() {
        if (getGiftPickerDialogFragment().isAdded()) {
            getGiftPickerDialogFragment().dismiss();
        }
    }


    /**
     * Returns true only when a visible input dialog was closed, so callers can tell whether
     * anything was dismissed.
     */
    public boolean hideInputWindow() {
        if (getInputTextMsgDialog() != null && getInputTextMsgDialog().isShowing()) {
            getInputTextMsgDialog().dismiss();
            return true;
        }
        return false;
    }
}
