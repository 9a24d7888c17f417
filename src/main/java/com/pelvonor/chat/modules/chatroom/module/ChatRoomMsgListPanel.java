package com.pelvonor.chat.modules.chatroom.module;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.FadingRecyclerView;
import com.pelvonor.chat.model.Group;
import com.pelvonor.chat.model.RoomDriveCar;
import com.pelvonor.chat.model.RoomMsgHistory;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.modules.chatroom.adapter.ChatMsgListAdapter;
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.chatroom.model.RoomStateType;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.AwardChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.ChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.ChatEntityFactory;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.DelayEndLiveEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.OpenEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomAlertEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomAnnEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomBulletEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomEndTalkEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomHornEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomInEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomMotionEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomNoticeEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomRoadEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomTextEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomUserAtEntity;
import com.pelvonor.chat.modules.chatroom.widget.DragonBall;
import com.pelvonor.chat.modules.chatroom.widget.DragonBallBoomAnimationView;
import com.pelvonor.chat.modules.room.Helper.VoiceWidgetsHelper;
import com.pelvonor.chat.modules.room.Helper.WidgetsHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.model.Msg;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.room.presenters.VoiceRoomPresenter;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChatRoomMsgListPanel {

    private static final int WHAT_PUSH_ONE_HISTORY = 0x06;
    private static final int WHAT_REFRESH_LIST_VIEW = 0x05;
    private static final int MESSAGE_CAPACITY = 200; // 消息展示列表的容量
    private static final int PUSH_HISTORY_INTERVAL = 1000; // 历史消息逐条推送的时间间隔

    private static final int MIN_FRESH_INTERVAL = 500; // 刷新间隔
    private static final int WHAT_VOICE_UI_HIDE = 0x07;
    private static final int VOICE_UI_HIDE_DELAY = 2000;


    private TContainer container;
    private View rootView;

    private ChatMsgListAdapter adapter;
    private FadingRecyclerView messageListView;

    private TimerTask mRefreshTimerTask = null;
    private TimerTask mVoiceUiHideTimerTask = null;

    private ArrayList<ChatEntity> mArrayListChatEntity = new ArrayList<>();
    private ArrayList<ChatEntity> mArrayListChatEntitySys = new ArrayList<>();
    private ArrayList<ChatEntity> mArrayListChatEntityTxt = new ArrayList<>();
    private boolean isBottom = true;
    private int unread_count;
    private View linear_unread;
    private View iv_tip_at;
    private TextView textView_unread;
    private String msgTypeSelect = "all";
    private Timer mTimer;

    private boolean mBoolRefreshLock = false;
    private boolean mBoolNeedRefresh = false;
    private boolean isCancel = false;
    private Handler uiHandler;
    private Typeface typeface;
    private ARoomPresenter roomPresenter;

    private RadioGroup mVoiceRg;

    public ChatRoomMsgListPanel(TContainer container, View rootView, ARoomPresenter roomPresenter) {
        this.container = container;
        this.rootView = rootView;
        this.roomPresenter = roomPresenter;
        typeface = Typeface.createFromAsset(rootView.getContext().getAssets(), "DINCondensedBold.woff.ttf");
        mTimer = new Timer();
        init();
    }

    public void updateMsgList(TContainer container, View rootView, ARoomPresenter roomPresenter) {
        this.container = container;
        this.rootView = rootView;
        this.roomPresenter = roomPresenter;
        init();
    }

    public void onPause() {

    }

    public void onResume() {

    }

    public boolean onBackPressed() {
        return false;
    }

    public void onDestroy() {
        isCancel = true;
        uiHandler.removeCallbacksAndMessages(null);
        if (mRefreshTimerTask != null) mRefreshTimerTask.cancel();
        if (mVoiceUiHideTimerTask != null) mVoiceUiHideTimerTask.cancel();
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
    }

    private void init() {
        isCancel = false;
        uiHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_REFRESH_LIST_VIEW:
                        doRefreshListView();
                        break;
                    case WHAT_VOICE_UI_HIDE:
                        if (mVoiceRg != null) mVoiceRg.setVisibility(View.GONE);
                        break;
                    case WHAT_PUSH_ONE_HISTORY:
                        if (getRoomStateInfo() != null) {
                            ArrayList<RoomMsgHistory> roomMsgHistories = getRoomStateInfo().getRoom_msg_history();
                            if (roomMsgHistories == null || roomMsgHistories.size() == 0) {
                                return false;
                            } else {
                                notifyRefreshListView(roomMsgHistories.get(0), true);
                                roomMsgHistories.remove(0);
                                Message.obtain().what = WHAT_PUSH_ONE_HISTORY;
                                uiHandler.sendEmptyMessageDelayed(WHAT_PUSH_ONE_HISTORY, PUSH_HISTORY_INTERVAL);
                            }
                        }
                        break;
                }
                return false;
            }
        });
        initListView();
    }

    private void initListView() {
        messageListView = rootView.findViewById(R.id.messageListView);
        iv_tip_at = rootView.findViewById(R.id.iv_tip_at);
        if (!(roomPresenter instanceof VoiceRoomPresenter)) {
            rootView.findViewById(R.id.rg_msg).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.linear_red_dot).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rb_msg_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgSelect("all");
                }
            });
            rootView.findViewById(R.id.rb_msg_sys).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgSelect("sys");
                }
            });
            rootView.findViewById(R.id.rb_msg_txt).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgSelect("txt");
                    iv_tip_at.setVisibility(View.GONE);
                }
            });
        } else {
            mVoiceRg = rootView.findViewById(R.id.rg_voice_msg);
            rootView.findViewById(R.id.rb_voice_msg_room).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTimer();
                    msgSelect("all");
                }
            });
            rootView.findViewById(R.id.rb_voice_msg_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTimer();
                    msgSelect("txt");
                }
            });
            messageListView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
                float x = 0, y = 0;
                float x1 = 0, y1 = 0;

                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x = e.getX();
                            y = e.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            setTimer();
                            x1 = e.getX();
                            y1 = e.getY();
                            if (Math.abs(x - x1) > 10 || Math.abs(y - y1) > 10) {
                                if (mVoiceRg.getVisibility() != View.VISIBLE)
                                    mVoiceRg.setVisibility(View.VISIBLE);
                            }
                            x = x1;
                            y = y1;
                            break;
                    }
                    return false;
                }
            });
        }

        messageListView.setLayoutManager(new LinearLayoutManager(container.activity));
        messageListView.requestDisallowInterceptTouchEvent(true);
        messageListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isBottom = false;
                if (!messageListView.canScrollVertically(1)) {
                    isBottom = true;
                    unread_count = 0;
                    linear_unread.setVisibility(View.GONE);
                    notifyRefreshListView(null, true);
                }
            }
        });
        textView_unread = rootView.findViewById(R.id.textView_unread);
        linear_unread = rootView.findViewById(R.id.linear_unread);
        linear_unread.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
                notifyRefreshListView(null, true);
            }
        });
        messageListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new ChatMsgListAdapter(container.activity);
        messageListView.setAdapter(adapter);
        scrollToBottom();
        msgSelect("all");
        ((RadioButton) rootView.findViewById(R.id.rb_msg_all)).setChecked(true);
        ((RadioButton) rootView.findViewById(R.id.rb_voice_msg_room)).setChecked(true);
    }

    private void setTimer() {
        if (mVoiceUiHideTimerTask != null) {
            mVoiceUiHideTimerTask.cancel();
        }
        mVoiceUiHideTimerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(WHAT_VOICE_UI_HIDE);
            }
        };
        mTimer.schedule(mVoiceUiHideTimerTask, VOICE_UI_HIDE_DELAY);
    }

    public void initData() {
        mArrayListChatEntity.clear();
        mArrayListChatEntitySys.clear();
        mArrayListChatEntityTxt.clear();

        notifyRefreshListView(null, true);

        if (getRoomStateInfo().getRoom_ann() != null) {
            RoomAnnEntity announcementEntity = new RoomAnnEntity(
                    RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO,
                    getRoomStateInfo().getRoom_ann()
            );
            notifyRefreshListView(announcementEntity, true);
        }

        if (getRoomStateInfo().getRoom_notice_content() != null && !getRoomStateInfo().getRoom_notice_content().isEmpty()) {
            RoomNoticeEntity noticeEntity = new RoomNoticeEntity(RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO,
                    getRoomStateInfo().getRoom_notice_content(), getRoomStateInfo().getRoom_notice().trim());
            notifyRefreshListView(noticeEntity, true);
        }

        ArrayList<RoomMsgHistory> roomMsgHistories = getRoomStateInfo().getRoom_msg_history();
        if (roomMsgHistories != null) {
            for (RoomMsgHistory msg : roomMsgHistories) {
                msg.setUi_type(RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO);
            }
        }
        if (roomMsgHistories != null && roomMsgHistories.size() > 0) {
            if (RoomController.getInstance().isAnchor()) {
                if (roomMsgHistories.size() > 0) {
                    for (RoomMsgHistory item : roomMsgHistories) {
                        notifyRefreshListView(item, true);
                        scrollToBottom();
                    }
                }
            } else {
                uiHandler.sendEmptyMessageDelayed(WHAT_PUSH_ONE_HISTORY, PUSH_HISTORY_INTERVAL);
            }
        }
    }

    public void scrollToBottom() {
        linear_unread.setVisibility(View.GONE);
        unread_count = 0;
        isBottom = true;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int index = messageListView.getAdapter().getItemCount() - 1 > 0 ? messageListView.getAdapter().getItemCount() - 1 : 0;
                messageListView.smoothScrollToPosition(index);
            }
        }, 200);
    }

    public void refreshTextListView(String key, String message, String msg) {
        ChatEntity chatEntity = getChatEntity(key, message, msg);
        if (chatEntity == null) {
            return;
        }
        if (chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey()) && "hide".equalsIgnoreCase(((GiftChatEntity) chatEntity).getGiftModel().getMsg_show())) { //公屏不显示礼物消息
            return;
        }
        if (chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_BULLET.getKey()) && !((CommonChatEntity) chatEntity).getIn_room().equalsIgnoreCase(String.valueOf(getRoomID()))) {
            return;
        }
        if (chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_SPEAKER.getKey()) && !((CommonChatEntity) chatEntity).getIn_room().equalsIgnoreCase(String.valueOf(getRoomID()))) {
            return;
        }
        if (chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_AWARD.getKey()) && !((CommonChatEntity) chatEntity).getIn_room().equalsIgnoreCase(String.valueOf(getRoomID()))) {
            return;
        }
        if ((chatEntity instanceof AwardChatEntity) && ((AwardChatEntity) chatEntity).getAwardModel().getMsg_text() != null) {
            return;
        }
        notifyRefreshListView(chatEntity, isBottom);

        if (!isBottom) {
            switch (msgTypeSelect) {
                case "all":
                    unread_count++;
                    break;
                case "sys":
                    if (!chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.TEXT_TYPE.getKey()) && !chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_BULLET.getKey()) && !chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_SPEAKER.getKey())) {
                        unread_count++;
                    }
                    break;
                case "txt":
                    if (chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.TEXT_TYPE.getKey()) || chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_BULLET.getKey()) || chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_SPEAKER.getKey())) {
                        unread_count++;
                    }
                    break;
                default:
                    unread_count++;
                    break;
            }
        }

        if (unread_count > 0) {
            linear_unread.setVisibility(View.VISIBLE);
            textView_unread.setText(new StringBuilder().append(unread_count > 99 ? "99+" : unread_count).append(container.activity.getResources().getString(R.string.unread_tip)).toString());
        }
    }

    private void boomDragonBall(GiftModel giftModel, boolean isMyGift) {
        if (!isMyGift) {
            return;
        }
        if (giftModel.getTo_uid() != giftModel.getRoomid()) {
            return;
        }
        if (giftModel.getBall_type() < 0) {
            return;
        }

        DragonBallBoomAnimationView animationView = null;

        {

            DragonBall dragonBall = null;
            try {
                if (RoomController.getInstance().isVoice()) {
                    dragonBall = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().getDragonBall();
                } else {
                    dragonBall = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomActivityList().getDragonBall();
                }
            } catch (Exception e) {

            }
            if (dragonBall != null) {
                dragonBall.setVisibility(View.GONE);
                dragonBall.setProgress(0);
            }
        }

        if (!RoomController.getInstance().isVoice()) {
            DragonBall dragonBall = null;
            try {
                dragonBall = RoomController.getInstance().getBaseRoomHelper().getPkRoomFragment().getDragonBall();
            } catch (Exception e) {

            }
            if (dragonBall != null && isMyGift) {
                dragonBall.setVisibility(View.GONE);
                dragonBall.setProgress(0);
            }
        }

        String msg = giftModel.getMsg_text();
        if (msg != null) {
            SpannableString spannableString = new SpannableString(msg);

            {
                String userName = giftModel.getUser_nickname();
                if (userName != null) {
                    int temp = msg.indexOf(userName);
                    if (temp != -1) {
                        spannableString.setSpan(new ForegroundColorSpan(0xfffff800), temp, temp + userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            {
                String previousCoins = giftModel.getCoin();
                if (previousCoins != null) {
                    int temp = msg.indexOf(previousCoins);
                    if (temp == -1) {
                        previousCoins = OtherUtils.format3Num(previousCoins);
                        temp = msg.indexOf(previousCoins);
                    }
                    if (temp != -1) {
                        spannableString.setSpan(new ForegroundColorSpan(0xfffff800) {
                            @Override
                            public void updateDrawState(TextPaint tp) {
                                super.updateDrawState(tp);
                                tp.setTypeface(typeface);
                                tp.setTextSize(OtherUtils.dpToPx(16));
                            }
                        }, temp, temp + previousCoins.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            {
                try {
                    if (RoomController.getInstance().isVoice()) {
                        animationView = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getDragonBallBoomAnimationView();
                    } else {
                        animationView = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getDragonBallBoomAnimationView();
                    }
                } catch (Exception e) {

                }
            }

            if (animationView != null) {
                animationView.addMessage(spannableString);
            }
        }


    }

    private void updateVoiceRoomDragonBall(GiftModel giftModel) {
        if (!RoomController.getInstance().isVoice()) {
            return;
        }
        if (giftModel.getTo_uid() != giftModel.getRoomid()) {
            return;
        }
        DragonBall dragonBall = null;
        try {
            dragonBall = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().getDragonBall();
        } catch (Exception e) {

        }
        if (dragonBall == null) {
            return;
        }
        boolean lock = true;
        try {
            String roomLockString = RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_lock();
            lock = !"0".equals(roomLockString);
        } catch (Exception e) {

        }
        if (lock) {
            dragonBall.setVisibility(View.GONE);
        } else {
            if (giftModel.getBall_type() == 1) {
                if (giftModel.getBall_dragon_img() != null && giftModel.getBall_wave_img() != null) {
                    dragonBall.setImage(giftModel.getBall_dragon_img(), giftModel.getBall_wave_img());
                }
                dragonBall.setProgress(giftModel.getBall_percent());
                dragonBall.setVisibility(View.VISIBLE);

            } else {
                dragonBall.setVisibility(View.GONE);
            }
        }
    }

    private void updateDragonBall(GiftModel giftModel) {
        if (RoomController.getInstance().isVoice()) {
            return;
        }
        if (giftModel.getTo_uid() != giftModel.getRoomid()) {
            return;
        }
        {

            DragonBall dragonBall = null;
            try {
                dragonBall = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomActivityList().getDragonBall();
            } catch (Exception e) {

            }
            if (dragonBall != null) {
                if (giftModel.getBall_type() == 1) {
                    if (giftModel.getBall_dragon_img() != null && giftModel.getBall_wave_img() != null) {
                        dragonBall.setImage(giftModel.getBall_dragon_img(), giftModel.getBall_wave_img());
                    }
                    dragonBall.setProgress(giftModel.getBall_percent());
                    dragonBall.setVisibility(View.VISIBLE);

                } else {
                    dragonBall.setVisibility(View.GONE);
                }
            }
        }

        {

            DragonBall dragonBall = null;
            try {
                dragonBall = RoomController.getInstance().getBaseRoomHelper().getPkRoomFragment().getDragonBall();
            } catch (Exception e) {

            }
            if (dragonBall == null) {
                return;
            }
            if (giftModel.getBall_type() == 1) {
                if (giftModel.getBall_dragon_img() != null && giftModel.getBall_wave_img() != null) {
                    dragonBall.setImage(giftModel.getBall_dragon_img(), giftModel.getBall_wave_img());
                }
                dragonBall.setProgress(giftModel.getBall_percent());
                dragonBall.setVisibility(View.VISIBLE);

            } else {
                dragonBall.setVisibility(View.GONE);
            }
        }
    }

    private ChatEntity getChatEntity(String key, String message, String msg) {
        try {
            ChatEntity chatEntity = ChatEntityFactory.createChatEntity(RoomController.getInstance().isVoice() ? CommonChatEntity.UIType.AUDIO : CommonChatEntity.UIType.VIDEO, key, message, msg);
            if (chatEntity == null) {
                return null;
            }
            // 礼物类消息
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey()) && ((GiftChatEntity) chatEntity).getGiftModel() != null) {
                if (((GiftChatEntity) chatEntity).getGiftModel().getVideo_effect() == 1) {
                    RoomController.getInstance().getBaseRoomHelper().startVideoEffect(container.activity, ((GiftChatEntity) chatEntity).getGiftModel());
                }
                if (!"1".equalsIgnoreCase(((GiftChatEntity) chatEntity).getGiftModel().getPack())) {
                    if (RoomController.getInstance() == null || !RoomController.getInstance().isNeedFloat()) {
                        RoomGiftsManager.getInstance().addGiftInfo(((GiftChatEntity) chatEntity).getGiftModel());
                    }
                }
                if (((GiftChatEntity) chatEntity).getGiftModel().getRoom_money() != 0 && ((GiftChatEntity) chatEntity).getGiftModel().getTo_uid() == getRoomID()) {
                    updateRoomMoney(((GiftChatEntity) chatEntity).getGiftModel().getRoom_money());
                } else if (((GiftChatEntity) chatEntity).getTo_uid_has_coins() != -1 && ((GiftChatEntity) chatEntity).getGiftModel().getTo_uid() == PreferenceManager.getInstance().getUserId()) {
                    UserHelper.getInstance().sendRefreshCoinsMsgReceive(PreferenceManager.getInstance().getUserId(), ((GiftChatEntity) chatEntity).getTo_uid_has_coins());
                    updateMyCoins(((GiftChatEntity) chatEntity).getTo_uid_has_coins(), ((GiftChatEntity) chatEntity).getUpdated_at());
                }
                updateRoomRankAndIntegral(((GiftChatEntity) chatEntity).getGiftModel());
                updateDragonBall(((GiftChatEntity) chatEntity).getGiftModel());
                updateVoiceRoomDragonBall(((GiftChatEntity) chatEntity).getGiftModel());

                if (((GiftChatEntity) chatEntity).getGiftModel().getEffect() != null && ((GiftChatEntity) chatEntity).getGiftModel().getEffect().equals("firework")) { // 烟花特效礼物不在列表中显示
                    return null;
                }
            }
            // 全服礼物
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey())) {
                RoomGiftsManager.getInstance().startAllMicGift(((GiftChatEntity) chatEntity).getGiftModel());
                updateRoomRankAndIntegral(((GiftChatEntity) chatEntity).getGiftModel());
            }
            // 礼物中奖
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_AWARD.getKey())) {
                if (RoomController.getInstance() == null || !RoomController.getInstance().isNeedFloat()) {
                    RoomGiftsManager.getInstance().addAwardInfo(((AwardChatEntity) chatEntity).getAwardModel());
                }
                if (chatEntity.getUid() == PreferenceManager.getInstance().getUserId()) {
                    long coins = UserHelper.getInstance().getUser().getCoins() + ((AwardChatEntity) chatEntity).getAwardModel().getWin_coin();
                    UserHelper.getInstance().sendRefreshCoinsMsgReceive(PreferenceManager.getInstance().getUserId(), coins);
                    updateMyCoins(coins, ((AwardChatEntity) chatEntity).getUpdated_at());
                }
                boomDragonBall(((AwardChatEntity) chatEntity).getAwardModel(), chatEntity.getRoom_id().equals(RoomController.getInstance().getRoomManager().getRoomId()));
            }
            // 下播了
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_END_LIVE.getKey())) {
                if (chatEntity.getUid() == getRoomID()) {
                    if (!"anchor".equals(RoomController.getInstance().getRoomManager().getRoomRole())) {
                        Msg msgBean = new Msg();
                        msgBean.setData(JSON.parseObject(msg, Msg.DataBean.class));
                        RoomController.getInstance().getBaseRoomHelper().changeToVoiceAudience(msgBean);
                    }
                    return chatEntity;
                } else {
                    return null;
                }
            }
            // 飞屏
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_BULLET.getKey())) {
                if (chatEntity.getUid() == PreferenceManager.getInstance().getUserId()) {
                    return null;
                }
                if ((chatEntity instanceof RoomBulletEntity)) {
                    if (RoomController.getInstance() == null || !RoomController.getInstance().isNeedFloat()) {
                        showFlyScreen((RoomBulletEntity) chatEntity);
                    }
                }
            }
            // 喇叭
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_SPEAKER.getKey())) {
                if (chatEntity.getUid() == PreferenceManager.getInstance().getUserId()) {
                    return null;
                }
                if ((chatEntity instanceof RoomHornEntity)) {
                    ((RoomHornEntity) chatEntity).setEnd_in(60);
                    showHorn((RoomHornEntity) chatEntity);
                }
            }
            // 进入房间
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey())) {
                if ((chatEntity instanceof RoomInEntity)) {
                    if (PreferenceManager.getInstance().getUserId() != chatEntity.getUid()) {
                        RoomDriveCar driveCar = ((RoomInEntity) chatEntity).getmRoomDriveCar();
                        if (driveCar != null && !TextUtils.isEmpty(driveCar.getAnimation_android())) {
                            showUserCarIn(((RoomInEntity) chatEntity).getmRoomDriveCar()); // 显示座驾进场
                        }
                        // the entry banner, on the terms AWidgetsHelper.showLocalRoomIn shows one's own
                        RoomInEntity roomIn = (RoomInEntity) chatEntity;
                        boolean showVip = roomIn.getVip_data() != null && !TextUtils.isEmpty(roomIn.getVip_data().getLevel()) && !"0".equals(roomIn.getVip_data().getLevel());
                        if (RoomController.getInstance().isVoice() || roomIn.getRoom_show_in() == 1 || showVip || roomIn.getShow_angel_rank_badge() != 0) {
                            showUserIn(roomIn.getAvatar(), roomIn.getSenderName(), showVip, roomIn.getShow_angel_rank_badge() != 0);
                        }
                    }
                }
                if ("voice".equals(RoomController.getInstance().getRoomManager().getRoomType())
                        && roomPresenter.getWidgetsHelper() instanceof VoiceWidgetsHelper
                ) {
                    ((VoiceWidgetsHelper) roomPresenter.getWidgetsHelper()).getVoiceRoomTopView().updateAllOnline(((RoomInEntity) chatEntity).getView_count());
                }
            }
            // 开播了
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_START_LIVE.getKey())) {
                if (chatEntity.getUid() != PreferenceManager.getInstance().getUserId()) {
                    rePullStream();
                }
            }
            // 房间升级
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_LEVEL_UP.getKey())) {
                if (getRoomStateInfo().getLive_level() < chatEntity.getLive_level()) {
                    getRoomStateInfo().setLive_level(chatEntity.getLive_level());
                    if (chatEntity.getUid() == PreferenceManager.getInstance().getUserId()) {
                        UserHelper.getInstance().getUser().setLive_level(chatEntity.getLive_level());
                    }
                } else {
                    return null;
                }
            }
            // 主播延迟
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_DELAY_END_LIVE.getKey())) {
                delayEndLive(((DelayEndLiveEntity) chatEntity).getDelay());
                return null;
            }
            // 显示本地道具消息
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_ROAD.getKey())) {
                showRoad((RoomRoadEntity) chatEntity);
                return null;
            }
            // 显示本地弹窗消息
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_ALERT.getKey())) {
                if (getRoomID() == PreferenceManager.getInstance().getUserId()) {
                    showAlert(((RoomAlertEntity) chatEntity).getMsgContent());
                }
                return null;
            }

            // @ 消息
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_USER_AT.getKey())) {
                if (((RoomUserAtEntity) chatEntity).getTo_uid().equalsIgnoreCase(String.valueOf(PreferenceManager.getInstance().getUserId()))) {
                    if (!msgTypeSelect.equalsIgnoreCase("txt")) {
                        iv_tip_at.setVisibility(View.VISIBLE);
                    }
                }
                return null;
            }

            // 被禁麦
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_MIC_FORCE_OFF.getKey())) {
                RoomEndTalkEntity endTalkEntity = (RoomEndTalkEntity) chatEntity;
                if (endTalkEntity.getTo_id() == PreferenceManager.getInstance().getUserId()) {
                    String userMsg = endTalkEntity.getTo_user_msg();
                    String toastMsg = endTalkEntity.getTitle();
                    if (userMsg != null && !userMsg.trim().isEmpty()) {
                        if (container.activity instanceof BaseRoomActivity) {
                            RoomController.getInstance().getBaseRoomHelper().beOffMic(userMsg, toastMsg);
                        }
                    }

                }
            }

            // 被踢出
            try {
                if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_KICK.getKey())) {
                    if (chatEntity.getUid() == PreferenceManager.getInstance().getUserId()) {
                        ToastUtils.getInstance().showToast(container.activity, chatEntity.getContent());
                        if (RoomController.getInstance().getRoomManager().getRoomStateType() == RoomStateType.ROOM_TALK) {
                            RoomController.getInstance().getBaseRoomHelper().closeUserMic(PreferenceManager.getInstance().getUserId());
                        }
                        onKick();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            {
                if (chatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_START_LIVE.getKey())) {
                    if ("anchor".equals(RoomController.getInstance().getRoomManager().getRoomRole())) {
                    }
                }
            }

            {
                if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_MOTION.getKey())) {
                    if (((RoomMotionEntity) chatEntity).getText().isEmpty()) {
                        return null;
                    }
                }
            }
            // 展示自定义弹窗消息
            if (key.equalsIgnoreCase(MsgTypeEnum.ROOM_OPEN.getKey())) {
                ((OpenEntity) chatEntity).open(container.activity);
                return null;
            }
            return chatEntity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void notifyRefreshListView(ChatEntity entity, boolean bool) {
        if (entity != null) {
            if (RoomController.getInstance().getRoomManager().getRoomStateInfo() != null) {
                String chatSwitch = RoomController.getInstance().getRoomManager().getRoomStateInfo().getChat_switch();
                if ("close".equals(chatSwitch)) {
                    if (entity.getType().equalsIgnoreCase(MsgTypeEnum.TEXT_TYPE.getKey())) {
                        return;
                    }
                }
            }
            mBoolNeedRefresh = true;
            if (mArrayListChatEntity.size() == 0) {
                mArrayListChatEntity.add(entity);
                addMsgTxt(entity);
            } else {
                ChatEntity last = null;
                ChatEntity lastFirst = null;
                ChatEntity lastSecond = null;
                ChatEntity lastThird = null;
                last = mArrayListChatEntity.get(mArrayListChatEntity.size() - 1);
                if (mArrayListChatEntity.size() >= 2) {
                    lastFirst = mArrayListChatEntity.get(mArrayListChatEntity.size() - 2);
                }
                if (mArrayListChatEntity.size() >= 3) {
                    lastSecond = mArrayListChatEntity.get(mArrayListChatEntity.size() - 3);
                }
                if (mArrayListChatEntity.size() >= 4) {
                    lastThird = mArrayListChatEntity.get(mArrayListChatEntity.size() - 4);
                }
                if (entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey())) {
                    if (last.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey()) && ((RoomInEntity) last).getRoom_show_in() == 0) {
                        mArrayListChatEntity.remove(mArrayListChatEntity.size() - 1);
                    }
                    mArrayListChatEntity.add(entity);
                    addMsgTxt(entity);
                    if (entity instanceof RoomInEntity) {
                        String like = ((RoomInEntity) entity).getLike_Count() != null ? ((RoomInEntity) entity).getLike_Count() : "0";
                        refreshThumbUp(Integer.parseInt(like));
                        if (roomPresenter.getWidgetsHelper() instanceof WidgetsHelper) {
                            ((WidgetsHelper) roomPresenter.getWidgetsHelper()).getRoomUserList().updateAllOnline(((RoomInEntity) entity).getView_count());
                        }
                    }
                } else if (entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey())) {
                    if (entity instanceof GiftChatEntity) {
                        if ("0".equals(((GiftChatEntity) entity).getGiftModel().getIs_group())) {
                            if (isSameUserGiftMsg(last, entity)) {
                                mArrayListChatEntity.set(mArrayListChatEntity.size() - 1, entity);
                            } else if (isSameUserGiftMsg(lastFirst, entity)) {
                                mArrayListChatEntity.set(mArrayListChatEntity.size() - 2, entity);
                            } else if (isSameUserGiftMsg(lastSecond, entity)) {
                                mArrayListChatEntity.set(mArrayListChatEntity.size() - 3, entity);
                            } else if (isSameUserGiftMsg(lastThird, entity)) {
                                mArrayListChatEntity.set(mArrayListChatEntity.size() - 4, entity);
                            } else {
                                mArrayListChatEntity.add(entity);
                            }
                            String like = ((GiftChatEntity) entity).getGiftModel().getLike_Count() != null ? ((GiftChatEntity) entity).getGiftModel().getLike_Count() : "0";
                            refreshThumbUp(Integer.parseInt(like));
                        }
                    }
                } else if (entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey())) {
                    if (isSameAllUserGiftMsg(last, entity)) {
                        mArrayListChatEntity.set(mArrayListChatEntity.size() - 1, entity);
                    } else if (isSameAllUserGiftMsg(lastFirst, entity)) {
                        mArrayListChatEntity.set(mArrayListChatEntity.size() - 2, entity);
                    } else if (isSameAllUserGiftMsg(lastSecond, entity)) {
                        mArrayListChatEntity.set(mArrayListChatEntity.size() - 3, entity);
                    } else if (isSameAllUserGiftMsg(lastThird, entity)) {
                        mArrayListChatEntity.set(mArrayListChatEntity.size() - 4, entity);
                    } else {
                        mArrayListChatEntity.add(entity);
                    }
                    if (entity instanceof GiftChatEntity) {
                        String like = ((GiftChatEntity) entity).getGiftModel().getLike_Count() != null ? ((GiftChatEntity) entity).getGiftModel().getLike_Count() : "0";
                        refreshThumbUp(Integer.parseInt(like));
                    }
                } else {
                    if (entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_FAV.getKey())) {
                        if (entity.getUid() == PreferenceManager.getInstance().getUserId()) {
                            RoomController.getInstance().getRoomManager().getRoomStateInfo().setIs_fav(true);
                            RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().getVoiceHostFav().setVisibility(View.GONE);
                        }
                    }
                    if (last.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey())) {
                        mArrayListChatEntity.add(mArrayListChatEntity.size() - 1, entity);
                        addMsgTxt(entity);
                    } else {
                        mArrayListChatEntity.add(entity);
                        addMsgTxt(entity);
                    }
                    if (entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_AWARD.getKey())) {
                        if (entity instanceof AwardChatEntity) {
                            if (((AwardChatEntity) entity).getAwardModel().getRoomid() == getRoomStateInfo().getId()) {
                                String like = ((AwardChatEntity) entity).getAwardModel().getLike_Count() == null ? "0" : ((AwardChatEntity) entity).getAwardModel().getLike_Count();
                                refreshThumbUp(Integer.parseInt(like));
                            }
                        }
                    }
                    if (entity.getType().equalsIgnoreCase(MsgTypeEnum.TEXT_TYPE.getKey())) {
                        if (entity instanceof RoomTextEntity) {
                            String like = ((RoomTextEntity) entity).getLike_Count() != null ? ((RoomTextEntity) entity).getLike_Count() : "0";
                            refreshThumbUp(Integer.parseInt(like));
                        }
                    }

                }

                if (mArrayListChatEntity.size() > MESSAGE_CAPACITY) {
                    while (mArrayListChatEntity.size() > 100) {
                        mArrayListChatEntity.remove(0);
                    }
                }
                if (mArrayListChatEntityTxt.size() > MESSAGE_CAPACITY) {
                    while (mArrayListChatEntityTxt.size() > 100) {
                        mArrayListChatEntityTxt.remove(0);
                    }
                }
            }
            mArrayListChatEntitySys.clear();
            for (ChatEntity item : mArrayListChatEntity) {
                if (String.valueOf(getRoomID()).equals(item.getRoom_id()) || "broadcast".equals(item.getRoom_id())) {
                    mArrayListChatEntitySys.add(item);
                }
            }
        }
        if (!mBoolRefreshLock) {
            if (!bool) {
                return;
            }
            doRefreshListView();
        }
    }

    private ChatEntity getChatGiftMsg(ChatEntity entity, ChatEntity otherEntity) {
        ChatEntity chatEntity = null;
        GiftChatEntity giftChatEntity = (GiftChatEntity) entity;
        GiftChatEntity otherGiftChatEntity = (GiftChatEntity) otherEntity;
        if (Math.abs(giftChatEntity.getGiftModel().getCreated_at() - otherGiftChatEntity.getGiftModel().getCreated_at()) < 5 && giftChatEntity.getGiftModel().getSeq() > otherGiftChatEntity.getGiftModel().getSeq()) {
            chatEntity = entity;
        } else {
            chatEntity = otherEntity;
        }
        return chatEntity;
    }

    private void addMsgTxt(ChatEntity entity) {
        // 文本信息专栏
        if (entity.getType().equalsIgnoreCase(MsgTypeEnum.TEXT_TYPE.getKey()) ||
                entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_BULLET.getKey()) ||
                entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_SPEAKER.getKey()) ||
                entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey()) ||
                entity.getType().equalsIgnoreCase(MsgTypeEnum.FAVORITE.getKey())) {
            if (mArrayListChatEntityTxt.size() == 0) {
                mArrayListChatEntityTxt.add(entity);
            } else {
                ChatEntity last;
                last = mArrayListChatEntityTxt.get(mArrayListChatEntityTxt.size() - 1);
                if (entity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey())) {
                    if (last.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey()) && ((RoomInEntity) last).getRoom_show_in() == 0) {
                        mArrayListChatEntityTxt.remove(mArrayListChatEntityTxt.size() - 1);
                    }
                    mArrayListChatEntityTxt.add(entity);
                } else if (last.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_IN.getKey())) {
                    mArrayListChatEntityTxt.add(mArrayListChatEntityTxt.size() - 1, entity);
                } else {
                    mArrayListChatEntityTxt.add(entity);
                }
            }
        }
    }


    private void msgSelect(String s) {
        msgTypeSelect = s;
        unread_count = 0;
        linear_unread.setVisibility(View.GONE);
        isBottom = true;
        mBoolNeedRefresh = true;
        doRefreshListView();
    }

    private void doRefreshListView() {
        mBoolRefreshLock = false;
        if (mBoolNeedRefresh) {
            mBoolRefreshLock = true;
            mBoolNeedRefresh = false;
            switch (msgTypeSelect) {
                case "all":
                    adapter.setData(mArrayListChatEntity);
                    break;
                case "sys":
                    adapter.setData(mArrayListChatEntitySys);
                    break;
                case "txt":
                    adapter.setData(mArrayListChatEntityTxt);
                    break;
                default:
                    adapter.setData(mArrayListChatEntity);
                    break;
            }
            adapter.notifyDataSetChanged();
            if (isBottom) {
                messageListView.getLayoutManager().scrollToPosition(messageListView.getAdapter().getItemCount() - 1);
            }
            if (!isCancel) {
                if (mRefreshTimerTask != null) {
                    mRefreshTimerTask.cancel();
                }
                mRefreshTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        uiHandler.sendEmptyMessage(WHAT_REFRESH_LIST_VIEW);
                    }
                };
                mTimer.schedule(mRefreshTimerTask, MIN_FRESH_INTERVAL);
            }
        }
    }

    private boolean isSameUserGiftMsg(ChatEntity previous, ChatEntity current) {
        if (previous == null || current == null) {
            return false;
        }
        if (previous.getUid() != current.getUid()) {
            return false;
        }
        if (!previous.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey())) {
            return false;
        }
        if (!current.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey())) {
            return false;
        }
        if (!((GiftChatEntity) current).getGiftModel().getCombo_new().equals("0")) {
            return false;
        }
        if (((GiftChatEntity) current).getGiftModel().getCombo() != 1) {
            return false;
        }
        if (((GiftChatEntity) current).getGiftModel().getTo_uid() != ((GiftChatEntity) previous).getGiftModel().getTo_uid()) {
            return false;
        }
        return ((GiftChatEntity) current).getGiftModel().getGift_id() == ((GiftChatEntity) previous).getGiftModel().getGift_id();
    }

    private boolean isSameAllUserGiftMsg(ChatEntity previous, ChatEntity current) {
        if (previous == null || current == null) {
            return false;
        }
        if (previous.getUid() != current.getUid()) {
            return false;
        }
        if (!previous.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey())) {
            return false;
        }
        if (!current.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey())) {
            return false;
        }
        if (!((GiftChatEntity) current).getGiftModel().getCombo_new().equals("0")) {
            return false;
        }
        if (((GiftChatEntity) current).getGiftModel().getCombo() != 1) {
            return false;
        }
        if (!isGroupSame(((GiftChatEntity) current).getGiftModel().getGroup(), ((GiftChatEntity) previous).getGiftModel().getGroup())) {
            return false;
        }
        return ((GiftChatEntity) current).getGiftModel().getGift_id() == ((GiftChatEntity) previous).getGiftModel().getGift_id();
    }

    private boolean isGroupSame(List<Group> list1, List<Group> list2) {
        if (list2 == null || list1.size() != list2.size()) {
            return false;
        }
        for (Group group : list2) {
            if (!list1.contains(group)) {
                return false;
            }
        }
        return true;
    }

    public void showLocalGiftEffect(GiftChatEntity giftChatEntity) {
        if (giftChatEntity == null) {
            return;
        }
        if (!"1".equalsIgnoreCase(giftChatEntity.getGiftModel().getPack())) {
            RoomGiftsManager.getInstance().startMyGiftInfo(giftChatEntity.getGiftModel());
        }
        updateDragonBall(giftChatEntity.getGiftModel());
        updateVoiceRoomDragonBall(giftChatEntity.getGiftModel());
        if (giftChatEntity.getGiftModel().getEffect() != null && giftChatEntity.getGiftModel().getEffect().equals("firework")) { // 烟花特效礼物不在列表中显示
            return;
        }
        if (!(giftChatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GIFT_MSG.getKey()) && "hide".equalsIgnoreCase(giftChatEntity.getGiftModel().getMsg_show()))) {
            notifyRefreshListView(giftChatEntity, true);
        }
    }

    public void showAllMicGiftEffect(GiftChatEntity giftChatEntity) {
        if (giftChatEntity == null) {
            return;
        }
        RoomGiftsManager.getInstance().startAllMicGift(giftChatEntity.getGiftModel());
        if (!(giftChatEntity.getType().equalsIgnoreCase(MsgTypeEnum.ROOM_GROUP_GIFT_MSG.getKey()) && "hide".equalsIgnoreCase(giftChatEntity.getGiftModel().getMsg_show()))) {
            notifyRefreshListView(giftChatEntity, true);
        }
    }

    public void showLocalRoomInEffect(RoomInEntity roomInEntity) {
        if (roomInEntity == null) {
            return;
        }
        notifyRefreshListView(roomInEntity, true);
    }

    public void showLocalBullet(RoomBulletEntity roomBulletEntity) {
        if (roomBulletEntity == null) {
            return;
        }
        notifyRefreshListView(roomBulletEntity, true);
    }

    public void showLocalHorn(RoomHornEntity roomHornEntity) {
        if (roomHornEntity == null) {
            return;
        }
        notifyRefreshListView(roomHornEntity, true);
    }

    private long getRoomID() {
        return Long.valueOf(RoomController.getInstance().getRoomManager().getRoomId());
    }

    private RoomStateInfo getRoomStateInfo() {
        return RoomController.getInstance().getRoomManager().getRoomStateInfo();
    }

    private void updateRoomMoney(long roomMoney) {
        if (roomPresenter.getWidgetsHelper() instanceof WidgetsHelper) {
            ((WidgetsHelper) roomPresenter.getWidgetsHelper()).getRoomUserList().updateRoomMoney(roomMoney);
        }
    }

    private void updateRoomRankAndIntegral(GiftModel giftModel) {
        if (roomPresenter.getWidgetsHelper() instanceof VoiceWidgetsHelper) {
            ((VoiceWidgetsHelper) roomPresenter.getWidgetsHelper()).getVoiceRoomSeatView().updateRankAndIntegral(giftModel);
        }
    }

    private void updateMyCoins(long my_coins, long created_at) {
        roomPresenter.getWidgetsHelper().getGiftPickerDialogFragment().updateMycoins(my_coins, created_at);
    }

    private void showFlyScreen(RoomBulletEntity chatEntity) {
        roomPresenter.getWidgetsHelper().showFlyScrren(chatEntity);
    }

    private void showHorn(RoomHornEntity chatEntity) {
        roomPresenter.getWidgetsHelper().showHorn(chatEntity);
    }

    private void showUserIn(String text, String car_url, boolean is_vip, boolean is_svip) {
        roomPresenter.getWidgetsHelper().showUserIn(text, car_url, is_vip, is_svip);
    }

    private void showUserCarIn(RoomDriveCar roomDriveCar) {
        roomPresenter.getWidgetsHelper().showUserCarIn(roomDriveCar);
    }


    private void onKick() {
        roomPresenter.onKick();
    }

    private void showRoad(RoomRoadEntity roomRoadEntity) {
        roomPresenter.getWidgetsHelper().showRoad(roomRoadEntity);
    }

    private void showAlert(String content) {
        roomPresenter.getWidgetsHelper().showAlert(content);
    }

    private void refreshThumbUp(int like) {
        if (RoomController.getInstance() == null || !RoomController.getInstance().isNeedFloat()) {
            if (roomPresenter.getWidgetsHelper() instanceof WidgetsHelper) {
                ((WidgetsHelper) roomPresenter.getWidgetsHelper()).refreshThumbUp(like);
            }
        }
    }

    private void rePullStream() {
        if (roomPresenter.getWidgetsHelper() instanceof WidgetsHelper) {
            ((WidgetsHelper) roomPresenter.getWidgetsHelper()).rePullStream();
        }
    }

    private void delayEndLive(int delay) {
    }
}
