/*
 * Drives the bottom action bar under a chat room's message list and forwards message display work
 * to a ChatRoomMsgListPanel. Every button goes through one debounced click listener that
 * dispatches on view id. Button visibility is recomputed from the room role, voice mode, mic state
 * and a first-pay status request. The panel is not held here: it is stored in and read from
 * RoomController's message helper, so init creates or updates it and onDestroy destroys and clears
 * it. Most handlers dereference roomPresenter, so setRoomPresenter has to run before the user can
 * tap anything.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.room.RoomInputActivity;
import com.torvalia.qingshu.modules.room.widgets.RoomAdminListDialog;
import com.torvalia.qingshu.modules.room.widgets.ShareRoomHintView;
import com.torvalia.qingshu.util.GuestChecker;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.common.BroadCastAction;
import com.pelvonor.chat.customview.CustomBaseViewLinear;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.db.models.LKChatMessage;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomMsgHistory;
import com.pelvonor.chat.model.ShareInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomBulletEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomHornEntity;
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomInEntity;
import com.pelvonor.chat.modules.chatroom.module.ChatRoomMsgListPanel;
import com.pelvonor.chat.modules.chatroom.module.TContainer;
import com.pelvonor.chat.modules.firstrecharge.FirstRechargeGiftDialog;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.room.presenters.VoiceRoomPresenter;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.thridparty.ShareHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.qcloud.timchat.ui.ChatBackgroundActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads all shared room state on demand through the RoomController singleton instead of caching
 * it, so each click sees the current room manager and helper.
 */
public class RoomMessageList extends CustomBaseViewLinear {
    private View rlConnect;
    private View action_bar;
    private ImageView motionButton, voiceMotionButton;
    private ImageView vioceMoreButton;
    private ImageView moreButton;
    private View lockCoupleButton;
    private View voiceLockCoupleButton;
    private ToggleButton speakerToggleBtn;
    private ToggleButton micToggleBtn;
    private ToggleButton micToggleBtnVoice;
    ImageView firstRechargeButton;
    ImageView voiceFirstRechargeButton;
    private SimpleDraweeView voiceGiftButton;
    /**
     * Prices cached from the server; 0 means not loaded yet, which is why initBulletPrice
     * refetches while any of the three is 0.
     */
    private int bullet_price, broadcast_bullet_price, speaker_price;
    /**
     * Built lazily by showSharePopWindow and set back to null by hideSharePopWindow and share, so
     * the next show builds a new window.
     */
    private PopupWindow mShare_window;
    /**
     * Want-talk users seen on the last update; null until updateMicLinkConnecting first runs for
     * an anchor. It is compared against each new list to decide whether the mic-link dot needs
     * showing.
     */
    private List<TalkUserList.TalkUser> mWantTalkList;
    /**
     * Shared by every button in the bar and by the rows of the share popup, so all taps, including
     * share targets, pass through the same id switch.
     */
    private NoDoubleClickListener noDoubleClickListener;
    private TextView unReadNumTip;
    private TextView unReadNumTipVoice;
    private ImageView unReadNumTipMic;
    /**
     * Only the most recent popup is kept, because the more button creates a new one on each tap;
     * dimissMoreDialog can only dismiss this one.
     */
    private RoomBottomPopupWindow mRoomBottomPopupWindow;
    /**
     * The receiver and the activity it was registered on are kept as a pair, so unregistering
     * always uses the same activity that registered it.
     */
    private BroadcastReceiver firstPayReceiver;
    private Activity firstPayReceiverActivity;
    ARoomPresenter roomPresenter;

    public RoomMessageList(Context context) {
        super(context);
    }

    public RoomMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Also picks which action bar to show, so the presenter type, voice or not, decides the layout
     * variant from this point on.
     */
    public void setRoomPresenter(ARoomPresenter roomPresenter) {
        this.roomPresenter = roomPresenter;
        selectActionBar();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chat_room_message_fragment;
    }

    /**
     * Builds the shared click handler; it must exist before initView attaches it, otherwise null
     * would be passed as the listener to every button.
     */
    private void initNoDoubleClickListener() {
        noDoubleClickListener = new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View view) {
                switch (view.getId()) {
                    case R.id.privateMsgButton:
                    case R.id.voicePrivateMsgButton: {
                        // Guest users are stopped here before the gift picker is hidden or the
                        // message view is toggled.
                        if (GuestChecker.INSTANCE.checkGuest()) {
                            return;
                        }
                        hideGiftView();
                        // Only a BaseRoomActivity can toggle the room message view; any other host
                        // activity ignores the tap.
                        if (roomPresenter.getActivity() instanceof BaseRoomActivity) {
                            ((BaseRoomActivity) roomPresenter.getActivity()).toggleRoomMessageView();
                        }
                        break;
                    }
                    case R.id.sendMessage:
                    case R.id.voiceSendMessage: {
                        // Input is allowed only while chat_switch is exactly "open"; any other
                        // value, null included, shows the "speaking disabled" toast. Prices are
                        // requested first so an existing input dialog gets them.
                        if ("open".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getChat_switch())) {
                            initBulletPrice();
                            showInputWindow("", "", "");
                        } else {
                            ToastUtils.getInstance().showToast("当前房间已禁止发言");
                        }
                        break;
                    }
                    case R.id.motionButton:
                    case R.id.voiceMotionButton: {
                        toggleMotionView();
                        break;
                    }
                    case R.id.giftButton: {
                        toggleGiftView();
                        break;
                    }
                    // The voice gift button opens the gift view through the voice seat view,
                    // unlike giftButton, which toggles it through the presenter's widgets helper.
                    case R.id.voiceGiftButton: {
                        RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper()
                                .getVoiceRoomSeatView().showGiftView();
                        break;
                    }
                    case R.id.imageButton_connect: {
                        onClickMic();
                        // The mic-link dot is cleared after opening the mic panel, except in PK
                        // mode, where it is left as it is.
                        if (!RoomController.getInstance().getBaseRoomHelper().isPKMode()) {
                            setMicLinkConnectUnread(false);
                        }
                        break;
                    }
                    case R.id.shareButton:
                    case R.id.voiceShareButton: {
                        if (GuestChecker.INSTANCE.checkGuest()) {
                            return;
                        }
                        showSharePopWindow();
                        break;
                    }
                    case R.id.ll_share_wechat:
                    case R.id.ll_share_qq:
                    case R.id.ll_share_qqzone:
                    case R.id.ll_share_moments: {
                        share(view.getId());
                        break;
                    }
                    case R.id.moreButton: {
                        // A fresh popup is created on each tap; its share entry reopens the same
                        // share popup used by the share buttons.
                        mRoomBottomPopupWindow = new RoomBottomPopupWindow();
                        mRoomBottomPopupWindow.showPopUp(roomPresenter.getActivity(), moreButton, new RoomBottomPopupWindow.onShareClickListener() {
                            @Override
                            public void onClick() {
                                showSharePopWindow();
                            }
                        });
                        break;
                    }
                    case R.id.firstRechargeButton:
                    case R.id.voiceFirstRechargeButton: {
                        new FirstRechargeGiftDialog(roomPresenter.getActivity()).show();
                        break;
                    }
                    case R.id.voiceMoreButton: {
                        // Menu items are identified by the ints 1 to 5 that the listener below
                        // switches on. Items 3 and 4 are added only while voiceLockCoupleButton is
                        // visible, and their labels show the opposite of the current speaker and
                        // mic state.
                        BSheetDialog.Builder builder = BSheetDialog.Builder(context)
                                .addItem(1, "设置管理员")
                                .addItem(2, "更换背景");
                        if (voiceLockCoupleButton.getVisibility() == View.VISIBLE) {
                            builder.addItem(3, RoomController.getInstance().getBaseRoomHelper().isbSpeakerOn() ? "关闭声效" : "开启声效")
                                    .addItem(4, RoomController.getInstance().getBaseRoomHelper().isMicOn() ? "关闭麦声" : "开启麦声");
                        }
                        // The label for item 5 depends on chat_switch being "close"; setChatSwitch
                        // uses the same test to decide what to send.
                        builder.addItem(5, "close".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getChat_switch()) ? "开屏" : "关屏")
                                .setOnItemClickListener(item -> {
                                    switch (item) {
                                        case 1: {
                                            // The long room id is narrowed to int for the admin
                                            // dialog, as showInputWindow does for its extra.
                                            new RoomAdminListDialog(context).show((int) getRoomId());
                                            break;
                                        }
                                        case 2: {
                                            Intent intent = new Intent(context, ChatBackgroundActivity.class);
                                            intent.putExtra("type", "speek");
                                            context.startActivity(intent);
                                            break;
                                        }
                                        case 3: {
                                            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                                            if (baseRoomHelper != null) {
                                                // The speaker is toggled first, and then the state
                                                // read back from the helper is stored as the user's
                                                // choice, so the stored value reflects what the
                                                // helper ended up with.
                                                baseRoomHelper.toggleSpeaker(!baseRoomHelper.isbSpeakerOn());
                                                baseRoomHelper.setUserSpeakerToggle(baseRoomHelper.isbSpeakerOn());
                                            }
                                            break;
                                        }
                                        case 4: {
                                            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                                            if (baseRoomHelper != null) {
                                                // Same order as the speaker item, plus opening or
                                                // closing the mic voice according to the state read
                                                // back after the toggle.
                                                baseRoomHelper.toggleMic(!baseRoomHelper.isMicOn());
                                                if (baseRoomHelper.isMicOn()) {
                                                    baseRoomHelper.openMicVoice();
                                                } else {
                                                    baseRoomHelper.closeMicVoice();
                                                }
                                                baseRoomHelper.setUserMicToggle(baseRoomHelper.isMicOn());
                                            }
                                            break;
                                        }
                                        case 5: {
                                            setChatSwitch();
                                            break;
                                        }
                                    }
                                })
                                .build()
                                .show();
                        break;
                    }
                }
            }
        };
    }

    /**
     * VoiceRoomPresenter selects the voice action bar; any other presenter, null included, gets
     * the default one.
     */
    private void selectActionBar() {
        if (roomPresenter instanceof VoiceRoomPresenter) {
            action_bar = findViewById(R.id.action_bar_voice);
        } else {
            action_bar = findViewById(R.id.action_bar);
        }
        action_bar.setVisibility(VISIBLE);
    }

    @Override
    protected void initView() {
        rlConnect = findViewById(R.id.rl_connect);
        motionButton = findViewById(R.id.motionButton);
        voiceMotionButton = findViewById(R.id.voiceMotionButton);
        View sendMessageButton = findViewById(R.id.sendMessage);
        unReadNumTip = findViewById(R.id.unread_number_tip);
        unReadNumTipVoice = findViewById(R.id.unread_number_tip_voice);
        unReadNumTipMic = findViewById(R.id.unread_number_connect);
        ImageView giftButton = findViewById(R.id.giftButton);
        ImageView shareButton = findViewById(R.id.shareButton);
        ImageButton imageButtonConnect = findViewById(R.id.imageButton_connect);
        speakerToggleBtn = findViewById(R.id.toggleBtn_speaker);
        micToggleBtnVoice = findViewById(R.id.toggleBtn_mic_voice);
        micToggleBtn = findViewById(R.id.toggleBtn_mic);
        vioceMoreButton = findViewById(R.id.voiceMoreButton);
        moreButton = findViewById(R.id.moreButton);
        firstRechargeButton = findViewById(R.id.firstRechargeButton);
        voiceFirstRechargeButton = findViewById(R.id.voiceFirstRechargeButton);
        lockCoupleButton = findViewById(R.id.lockCoupleButton);
        voiceLockCoupleButton = findViewById(R.id.voiceLockCoupleButton);
        // The lock-couple button of the non-voice bar is shown only to the anchor; the voice
        // variant is driven separately by showVoiceLockCoupleButton.
        if (RoomController.getInstance().isAnchor()) {
            lockCoupleButton.setVisibility(View.VISIBLE);
        } else {
            lockCoupleButton.setVisibility(View.GONE);
        }
        // Must run before the setOnClickListener calls below, which pass this field.
        initNoDoubleClickListener();

        findViewById(R.id.voiceSendMessage).setOnClickListener(noDoubleClickListener);
        voiceGiftButton = findViewById(R.id.voiceGiftButton);
        voiceGiftButton.setOnClickListener(noDoubleClickListener);
        // A "res" URI whose path is the drawable id lets Fresco load the local animated resource;
        // auto-play starts the animation, and passing the old controller lets Fresco reuse it.
        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(R.drawable.lw_6s))
                .build();
        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(voiceGiftButton.getController())
                .build();
        voiceGiftButton.setController(draweeController);

        findViewById(R.id.voicePrivateMsgButton).setOnClickListener(noDoubleClickListener);
        findViewById(R.id.privateMsgButton).setOnClickListener(noDoubleClickListener);
        View voiceShareButton = findViewById(R.id.voiceShareButton);
        voiceShareButton.setOnClickListener(noDoubleClickListener);
        // The hint is attached to the share button until the preferences record that the room
        // share button was clicked.
        if (!PreferenceManager.getInstance().isClickedRoomShareButton()) {
            new ShareRoomHintView(context).attachShareRoomView(voiceShareButton);
        }

        motionButton.setOnClickListener(noDoubleClickListener);
        voiceMotionButton.setOnClickListener(noDoubleClickListener);
        vioceMoreButton.setOnClickListener(noDoubleClickListener);
        moreButton.setOnClickListener(noDoubleClickListener);
        sendMessageButton.setOnClickListener(noDoubleClickListener);
        giftButton.setOnClickListener(noDoubleClickListener);
        shareButton.setOnClickListener(noDoubleClickListener);
        imageButtonConnect.setOnClickListener(noDoubleClickListener);
        firstRechargeButton.setOnClickListener(noDoubleClickListener);
        voiceFirstRechargeButton.setOnClickListener(noDoubleClickListener);

        // Visibility and unread state are computed once at setup; resetButtonVisibility and
        // setUnReadNum are public so callers can rerun them when state changes.
        resetButtonVisibility();

        setUnReadNum(hasUnReadMessage());

        // The three toggle listeners are set separately from the debounced listener, because they
        // read the toggle's own checked state.
        setSpeakerClickListener();
        setVoiceMicClickListener();
        setLiveMicClickListener();
    }

    /**
     * Calls back with the server's first_pay_status, 0 when the field is missing, or -1 when the
     * response carries an error code or the request fails. resetButtonVisibility only acts on 1.
     */
    private void getFirstPayStatus(GetFirstPayStatusCallback callback) {
        String url = ApiUtils.getApiUserInfo("first_pay_status");
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    if (!MySingleton.showErrorCode(getContext(), response)) {
                        int first_pay_status = response.optInt("first_pay_status", 0);
                        callback.onCallback(first_pay_status);
                    } else {
                        callback.onCallback(-1);
                    }
                }, error -> callback.onCallback(-1));
        // A 5000 ms timeout, 3 retries and a backoff multiplier of 1.0; the other requests in this
        // view use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private interface GetFirstPayStatusCallback {
        void onCallback(int first_pay_status);
    }

    /**
     * The speaker is toggled only when the button's new checked state differs from the helper's
     * actual state, but the user preference is recorded on every tap, even when nothing changed.
     */
    public void setSpeakerClickListener() {
        speakerToggleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                if (baseRoomHelper != null) {
                    if (speakerToggleBtn.isChecked() != baseRoomHelper.isbSpeakerOn()) {
                        baseRoomHelper.toggleSpeaker(speakerToggleBtn.isChecked());
                    }
                    baseRoomHelper.setUserSpeakerToggle(speakerToggleBtn.isChecked());
                }
            }
        });
    }

    /**
     * Like the speaker toggle, and on a real change it also opens or closes the mic voice
     * according to the state read back from the helper after toggling.
     */
    public void setVoiceMicClickListener() {
        micToggleBtnVoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                if (baseRoomHelper != null) {
                    if (micToggleBtnVoice.isChecked() != baseRoomHelper.isMicOn()) {
                        baseRoomHelper.toggleMic(micToggleBtnVoice.isChecked());
                        if (baseRoomHelper.isMicOn()) {
                            baseRoomHelper.openMicVoice();
                        } else {
                            baseRoomHelper.closeMicVoice();
                        }
                    }
                    baseRoomHelper.setUserMicToggle(micToggleBtnVoice.isChecked());
                }
            }
        });
    }

    /**
     * The live-room mic toggle changes the mic state and records the preference, but, unlike the
     * voice variant, never calls openMicVoice or closeMicVoice.
     */
    public void setLiveMicClickListener() {
        micToggleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                if (baseRoomHelper != null) {
                    if (micToggleBtn.isChecked() != baseRoomHelper.isMicOn()) {
                        baseRoomHelper.toggleMic(micToggleBtn.isChecked());
                    }
                    baseRoomHelper.setUserMicToggle(micToggleBtn.isChecked());
                }
            }
        });
    }

    /**
     * rlConnect is hidden here as in hideConnect; the two differ only in hiding the live mic
     * toggle, and neither acts when rlConnect was not found.
     */
    public void showConnect() {
        if (rlConnect != null) {
            rlConnect.setVisibility(GONE);
            if (micToggleBtn != null) {
                micToggleBtn.setVisibility(GONE);
            }
        }
    }

    /**
     * Makes the live mic toggle visible while keeping rlConnect hidden.
     */
    public void hideConnect() {
        if (rlConnect != null) {
            rlConnect.setVisibility(GONE);
            if (micToggleBtn != null) {
                micToggleBtn.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Recomputes bar visibility from the current role. The anchor gets the voice more menu and no
     * first-recharge buttons; other users get the more menu hidden and the first-recharge buttons
     * only after an asynchronous status check. It then syncs the mic and speaker toggles with the
     * helper.
     */
    public void resetButtonVisibility() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            if ("anchor".equals(roomManager.getRoomRole())) {
                moreButton.setVisibility(View.GONE);
                motionButton.setVisibility(View.GONE);
                setMotionVisibility(View.VISIBLE);
                firstRechargeButton.setVisibility(View.GONE);
                voiceFirstRechargeButton.setVisibility(View.GONE);
                vioceMoreButton.setVisibility(View.VISIBLE);
                // In voice rooms, passing GONE makes setMoreLVoiceLayout show the speaker toggle.
                if (RoomController.getInstance().isVoice()) {
                    setMoreLVoiceLayout(View.GONE);
                }
            } else {
                moreButton.setVisibility(View.GONE);
                motionButton.setVisibility(View.GONE);
                vioceMoreButton.setVisibility(View.GONE);
                if (RoomController.getInstance().isVoice()) {
                    setMoreLVoiceLayout(View.GONE);
                } else {
                    // Non-voice rooms pass a visibility based on whether video is being published.
                    setMoreLayout(roomManager.isPublishingVideo() ? View.VISIBLE : View.GONE);
                }
                // The buttons start hidden and only the asynchronous callback can show them, so a
                // failed request (-1) or status 0 leaves them hidden.
                firstRechargeButton.setVisibility(View.GONE);
                voiceFirstRechargeButton.setVisibility(View.GONE);
                // The first-pay request is made only when the stored user gender is 1.
                if (PreferenceManager.getInstance().getUserGender() == 1) {
                    getFirstPayStatus(first_pay_status -> {
                        if (first_pay_status == 1) {
                            // 首次充值
                            firstRechargeButton.setVisibility(View.VISIBLE);
                            voiceFirstRechargeButton.setVisibility(View.VISIBLE);
                            // Any receiver left from an earlier call is unregistered first,
                            // because resetButtonVisibility can run several times and each run
                            // could otherwise register another receiver.
                            unregisterFirstPayReceiver();
                            // The activity is read when the response arrives, so roomPresenter
                            // must be set by then.
                            firstPayReceiverActivity = roomPresenter.getActivity();
                            firstPayReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // 隐藏
                                    firstRechargeButton.setVisibility(View.GONE);
                                    voiceFirstRechargeButton.setVisibility(View.GONE);
                                    unregisterFirstPayReceiver();
                                }
                            };
                            // A "first_pay" broadcast hides both buttons, and the receiver then
                            // unregisters itself, so it fires at most once.
                            firstPayReceiverActivity.registerReceiver(firstPayReceiver, new IntentFilter("first_pay"));
                        }
                    });
                }
            }
            // The voice motion button shows only while the user is on the mic and voice_mode is
            // exactly "make_friends"; a null voice_mode hides it.
            if (roomManager.getRoomStateInfo() != null) {
                setMotionVoiceVisibility((!isOnMic() ||
                        !"make_friends".equals(roomManager.getRoomStateInfo().getVoice_mode())) ?
                        GONE : View.VISIBLE);
            }
        }
        // Assumes getBaseRoomHelper() is non-null at this point, unlike the toggle listeners,
        // which check for null.
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        setMicEnabled(isOnMic());
        setMicChecked(baseRoomHelper.isMicOn());
        setSpeakerChecked(baseRoomHelper.isbSpeakerOn());
    }

    private boolean isOnMic() {
        return RoomController.getInstance().getBaseRoomHelper().isOnMic();
    }

    /**
     * Clearing both fields after unregistering turns repeated calls, such as from onDestroy after
     * the receiver fired, into no-ops.
     */
    private void unregisterFirstPayReceiver() {
        if (firstPayReceiver != null) {
            firstPayReceiverActivity.unregisterReceiver(firstPayReceiver);
            firstPayReceiver = null;
            firstPayReceiverActivity = null;
        }
    }

    /**
     * Being off the mic both disables and removes the voice mic toggle, so it never shows in a
     * disabled state.
     */
    public void setMicEnabled(boolean enabled) {
        if (micToggleBtnVoice != null) {
            micToggleBtnVoice.setEnabled(enabled);
            micToggleBtnVoice.setVisibility(enabled ? VISIBLE : GONE);
        }
    }

    public void setSpeakerChecked(boolean value) {
        if (speakerToggleBtn != null) {
            speakerToggleBtn.setChecked(value);
        }
    }

    /**
     * Both mic toggles mirror the same helper state, since only one of the two action bars is
     * visible at a time.
     */
    public void setMicChecked(boolean value) {
        if (micToggleBtnVoice != null) {
            micToggleBtnVoice.setChecked(value);
        }
        if (micToggleBtn != null) {
            micToggleBtn.setChecked(value);
        }
    }

    public void setMotionVisibility(int visibility) {
        if (motionButton != null) {
            motionButton.setVisibility(GONE);
        }
    }

    /**
     * Accepts any View visibility constant and applies it directly to the voice motion button.
     */
    public void setMotionVoiceVisibility(int visibility) {
        if (voiceMotionButton != null) {
            voiceMotionButton.setVisibility(visibility);
        }
    }

    public void setMoreLayout(int visibility) {
        if (moreButton != null) {
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * The mapping is inverted: VISIBLE hides the speaker toggle, and any other value shows it. The
     * checked state is also resynced from the helper, so a toggle that reappears shows the real
     * speaker state.
     */
    public void setMoreLVoiceLayout(int visibility) {
        if (speakerToggleBtn != null) {
            speakerToggleBtn.setVisibility(visibility == View.VISIBLE ? GONE : VISIBLE);
            BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
            if (baseRoomHelper != null) {
                speakerToggleBtn.setChecked(baseRoomHelper.isbSpeakerOn());
            }
        }
    }

    /**
     * Touch listeners go to the inner message list view instead of this container, so the bar's
     * own buttons never receive them.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        findViewById(R.id.messageListView).setOnTouchListener(listener);
    }

    /**
     * The input dialog is dismissed before pausing so it does not stay open over a paused room.
     */
    public void onPause() {
        hideInputDialog();
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().onPause();
        }
    }

    public void onResume() {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().onResume();
        }
    }

    /**
     * The share and more popups are always closed. Back is consumed if an input dialog or window
     * was hidden; otherwise the panel decides, and false is returned when there is no panel.
     */
    public boolean onBackPressed() {
        hideSharePopWindow();
        dimissMoreDialog();
        if (hideInputDialog()) {
            return true;
        }
        return (getChatRoomMsgListPanel() != null && getChatRoomMsgListPanel().onBackPressed());
    }

    /**
     * The panel is destroyed and its reference in the message helper cleared, so a later init
     * creates a fresh panel instead of updating a destroyed one.
     */
    public void onDestroy() {
        unregisterFirstPayReceiver();
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().onDestroy();
            setChatRoomMsgListPanel(null);
        }
    }

    /**
     * The panel is created or updated only when hosted directly by an Activity; button visibility
     * and the unread dot are refreshed either way.
     */
    public void init() {
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            TContainer container = new TContainer(activity, getRoomId() + "");
            if (getChatRoomMsgListPanel() == null) {
                // An existing panel is updated in place with the new container, view and presenter
                // instead of being replaced.
                setChatRoomMsgListPanel(new ChatRoomMsgListPanel(container, this, roomPresenter));
            } else {
                getChatRoomMsgListPanel().updateMsgList(container, this, roomPresenter);
            }
        }
        resetButtonVisibility();

        setUnReadNum(hasUnreadMessage());
    }

    /**
     * Counts only the repository's unread non-system messages. hasUnReadMessage, used by initView,
     * instead scans all messages for nonzero unreads with a nonzero uid.
     */
    private boolean hasUnreadMessage() {
        List<LKChatMessage> unreadList = ChatRepository.getInstance().getListByUnreadNoSystem();
        if (unreadList != null && unreadList.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing until init has created a panel.
     */
    public void initData() {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().initData();
        }
    }

    /**
     * Sends the opposite of the current state: "close" sends "open", and any other value,
     * including null, sends "close". The params value is a JSON object string built by hand with
     * chat_switch as its only key.
     */
    private void setChatSwitch() {
        RequestUtil.Companion.getInstance()
                .get("room/set")
                .addParam("id", RoomController.getInstance().getRoomManager().getRoomId())
                .addParam("params", "{\"chat_switch\":\"" + ("close".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getChat_switch()) ? "open" : "close") + "\"}")
                .start((data, errorCode) -> {
                    return null;
                });
    }

    /**
     * "close" clears the stored history before re-rendering; any other value, null included, loads
     * history from the server, and that request calls initData when it finishes.
     */
    public void messageListShow(String switchStatus) {
        if ("close".equals(switchStatus)) {
            RoomController.getInstance().getRoomManager().getRoomStateInfo().setRoom_msg_history(null);
            initData();
        } else {
            getHistoryMsg();
        }
    }

    /**
     * 获取房间历史消息
     */
    public void getHistoryMsg() {
        // The room id is passed in the uid query parameter of the room_msg_history call.
        String url = ApiUtils.getApiUserInfo("room_msg_history" + "&uid=" + RoomController.getInstance().getRoomManager().getRoomId());
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing key or a parse failure throws and is only printed, leaving
                            // the stored history and the list unchanged. The cast assumes the
                            // parsed list is an ArrayList.
                            List<RoomMsgHistory> mList = JSON.parseArray(response.getString("room_msg_history"), RoomMsgHistory.class);
                            RoomController.getInstance().getRoomManager().getRoomStateInfo().setRoom_msg_history((ArrayList<RoomMsgHistory>) mList);
                            initData();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(null, error);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * 获取弹幕,横幅价格
     */
    public void initBulletPrice() {
        // A price of 0 counts as not loaded, so all three are requested again while any one of
        // them is 0; otherwise the cached values are pushed straight to the dialog.
        if (bullet_price == 0 || broadcast_bullet_price == 0 || speaker_price == 0) {
            // The key string joins three field names with "|" so that one request returns all
            // three prices.
            String url = ApiUtils.getApiUserInfo("bullet_price|broadcast_bullet_price|speaker_price");
            JsonObjectRequest request = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // 先判断返回是否正常
                                if (response.has("status") && !response.getString("status")
                                        .equalsIgnoreCase("ok")) {
                                    String errCode = response.getString("err_code");
                                    String errMsg = response.getString("err_msg");

                                    // A token error goes to the login-expired handler; any other
                                    // error shows the server's err_msg as a toast.
                                    if (errCode.equalsIgnoreCase("uid_or_token_err")) { //登录过期
                                        UserHelper.getInstance().handleLoginExpired();
                                    } else {
                                        ToastUtils.getInstance().showToast(context, errMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } else { // 返回正常，展示
                                    // getInt throws on a missing field and the catch below
                                    // swallows it, so a partial response can leave some prices
                                    // updated and others not.
                                    bullet_price = response.getInt("bullet_price");
                                    broadcast_bullet_price = response.getInt("broadcast_bullet_price");
                                    speaker_price = response.getInt("speaker_price");
                                    // The dialog may not exist yet; the prices are still cached
                                    // and are pushed on the next call through the else branch.
                                    if (getInputTextMsgDialog() != null) {
                                        getInputTextMsgDialog().setBulletPrice(bullet_price, broadcast_bullet_price, speaker_price);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MySingleton.showVolleyError(context, error);
                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
            MySingleton.getInstance().getRequestQueue().add(request);
        } else {
            if (getInputTextMsgDialog() != null) {
                getInputTextMsgDialog().setBulletPrice(bullet_price, broadcast_bullet_price, speaker_price);
            }
        }
    }

    /**
     * Closes the share window and fetches share data for the room before sharing; a null response
     * body or a missing share_info sends nothing. Errors from the request are not reported to the
     * user.
     */
    private void share(final int id) {
        if (context instanceof Activity) {
            // Dismiss is skipped while the activity is finishing, but the reference is cleared in
            // both cases.
            if (!((Activity) context).isFinishing()) {
                mShare_window.dismiss();
            }
            mShare_window = null;
            final long uid = getRoomId();
            context.getResources().getString(R.string.app_name);
            String url= ApiUtils.getApiUserInfo("share_xpp" + "&room_id="+getRoomId());
            JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(final JSONObject response) {
                    try {
                        final ShareInfo shareInfo = JSONUtil.fromJSON(response, ShareInfo.class);
                        if (shareInfo != null && shareInfo.getShare_info() != null) {
                            final ShareInfo.ShareInfoBean info = shareInfo.getShare_info();
                            // The two share rows handled first call the same helper and differ
                            // only in the third argument, 0 or 1.
                            switch (id) {
                                case R.id.ll_share_wechat:
                                    ShareHelper.shareToWechat(getContext(), uid, 0, shareInfo);
                                    break;
                                case R.id.ll_share_moments:
                                    ShareHelper.shareToWechat(getContext(), uid, 1, shareInfo);
                                    break;
                                case R.id.ll_share_qq:
                                case R.id.ll_share_qqzone: {
                                    // Both QQ rows build the same share object and differ only in
                                    // the channel chosen below.
                                    com.torvalia.qingshu.modules.share.ShareHelper.ShareInfo qqShareInfo = new com.torvalia.qingshu.modules.share.ShareHelper.ShareInfo(7, info.getTitle(), info.getImage(), info.getIntro(), info.getLink(), info.getAppid(), info.getMini_program_path(), 3);
                                    com.torvalia.qingshu.modules.share.ShareHelper.QQShareChannel channel = id == R.id.ll_share_qq
                                            ? com.torvalia.qingshu.modules.share.ShareHelper.QQShareChannel.CHANNEL_QQ
                                            : com.torvalia.qingshu.modules.share.ShareHelper.QQShareChannel.CHANNEL_QQ_ZONE;
                                    // Each share result is reported with a toast; returning null
                                    // completes the Kotlin-style callback.
                                    com.torvalia.qingshu.modules.share.ShareHelper.INSTANCE.shareToQQ(channel, qqShareInfo, (p) -> {
                                        switch (p) {
                                            case RESULT_OK:
                                                ToastUtils.getInstance().showToast(context, "分享成功");
                                                break;
                                            case RESULT_ERROR:
                                                ToastUtils.getInstance().showToast(context, "分享失败");
                                                break;
                                            case RESULT_CANCEL:
                                                ToastUtils.getInstance().showToast(context, "你取消了分享");
                                                break;
                                        }
                                        return null;
                                    });
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
            MySingleton.getInstance().addToRequestQueue(request);
        }
    }

    /**
     * The gift picker is hidden first; the window is built only once and reused until something
     * sets mShare_window to null.
     */
    public void showSharePopWindow() {
        hideGiftView();
        if (mShare_window == null) {
            View view;
            view = View.inflate(getContext(), R.layout.room_share_popwindow_layout, null);
            LinearLayout ll_share_wechat = view.findViewById(R.id.ll_share_wechat);
            LinearLayout ll_share_qq = view.findViewById(R.id.ll_share_qq);
            LinearLayout ll_share_qqzone = view.findViewById(R.id.ll_share_qqzone);
            LinearLayout ll_share_moments = view.findViewById(R.id.ll_share_moments);

            ll_share_wechat.setOnClickListener(noDoubleClickListener);
            ll_share_qq.setOnClickListener(noDoubleClickListener);
            ll_share_qqzone.setOnClickListener(noDoubleClickListener);
            ll_share_moments.setOnClickListener(noDoubleClickListener);

            mShare_window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mShare_window.setAnimationStyle(R.anim.bottom_in);
            // A background drawable is set, with a null bitmap, so that together with
            // outside-touchable and focusable settings a tap outside or back can dismiss the
            // window.
            mShare_window.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            mShare_window.setOutsideTouchable(true);
            mShare_window.setFocusable(true);
            mShare_window.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // On dismissal the bar itself is made visible again.
                    setVisibility(View.VISIBLE);
                }
            });
        }
        // Assumes the context is an Activity; the window is anchored at the bottom of the
        // activity's decor view and not shown while the activity is finishing.
        if (!((Activity) context).isFinishing())
            mShare_window.showAtLocation(((Activity) getContext()).getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * While the activity is finishing neither dismiss nor reset happens, so the old window stays
     * referenced; exceptions are only printed.
     */
    public void hideSharePopWindow() {
        try {
            if (context instanceof Activity) {
                if (!((Activity) context).isFinishing() && mShare_window!=null) {
                    mShare_window.dismiss();
                    mShare_window = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This and the following show and refresh methods forward to the panel and drop the call when
     * no panel exists, before init or after onDestroy.
     */
    public void showLocalGiftEffect(GiftChatEntity giftChatEntity) {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().showLocalGiftEffect(giftChatEntity);
        }
    }

    public void showAllMicGiftEffect(GiftChatEntity giftChatEntity) {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().showAllMicGiftEffect(giftChatEntity);
        }
    }

    public void showLocalRoomIn(RoomInEntity roomInEntity) {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().showLocalRoomInEffect(roomInEntity);
        }
    }

    public void showLocalBullet(RoomBulletEntity bulletEntity) {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().showLocalBullet(bulletEntity);
        }

    }

    public void showLocalHorn(RoomHornEntity hornEntity) {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().showLocalHorn(hornEntity);
        }

    }

    public void refreshMessage(String msg_type, String msg_ext, String msg_data) {
        if (getChatRoomMsgListPanel() != null) {
            getChatRoomMsgListPanel().refreshTextListView(msg_type, msg_ext, msg_data);
        }
    }

    /**
     * atUserId is parsed as an int; an empty or non-numeric value throws and leaves 0, so "" gives
     * 0 and "123" gives 123. The input activity receives the room id, the parsed id and the
     * nickname.
     */
    public void showInputWindow(String atUserId, String atUserNickname, String content) {
        if (GuestChecker.INSTANCE.checkGuest()) {
            return;
        }
        hideGiftView();
        int userId = 0;
        try {
            userId = Integer.parseInt(atUserId);
        } catch (Exception e) {
        }
        getContext().startActivity(new Intent(getContext(), RoomInputActivity.class)
                .putExtra("roomId", (int) getRoomId())
                .putExtra("atUserId", userId)
                .putExtra("atUserNickname", atUserNickname)
        );
    }

    /**
     * Only restores the action bar and always reports that something was hidden.
     */
    public boolean hideInputWindow() {
        action_bar.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Clearing the unread state also sends a local ACTION_READ_ALL_MESSAGE broadcast, so other
     * screens are told all messages are read; the true branch sends nothing.
     */
    public void setUnReadNum(boolean hasUnRead) {
        if (!hasUnRead) {
            unReadNumTip.setVisibility(View.INVISIBLE);
            unReadNumTipVoice.setVisibility(View.INVISIBLE);
            Intent intent = new Intent();
            intent.setAction(BroadCastAction.ACTION_READ_ALL_MESSAGE);
            LocalBroadcastManager.getInstance(MyApplication.applicationContext).sendBroadcast(intent);
        } else {
            unReadNumTip.setVisibility(View.VISIBLE);
            unReadNumTipVoice.setVisibility(View.VISIBLE);
            unReadNumTip.setBackgroundResource(R.drawable.point1);
            unReadNumTipVoice.setBackgroundResource(R.drawable.point1);
        }
    }

    /**
     * INVISIBLE is used instead of GONE, so the dot keeps its layout space.
     */
    public void setMicLinkConnectUnread(boolean visible) {
        unReadNumTipMic.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * The id from RoomManager goes through Long.valueOf; callers narrow it to int for dialogs and
     * extras.
     */
    private long getRoomId() {
        return Long.valueOf(RoomController.getInstance().getRoomManager().getRoomId());
    }

    /**
     * The panel is stored in the RoomController's message helper, so this getter and setter share
     * it with any other code using that helper.
     */
    public ChatRoomMsgListPanel getChatRoomMsgListPanel() {
        return RoomController.getInstance().getBaseRoomHelper().getMsgHelper().getMessageListPanel();
    }

    public void setChatRoomMsgListPanel(ChatRoomMsgListPanel chatRoomMsgListPanel) {
        RoomController.getInstance().getBaseRoomHelper().getMsgHelper().setMessageListPanel(chatRoomMsgListPanel);
    }

    private void hideGiftView() {
        roomPresenter.getWidgetsHelper().hideGiftPickerView();
    }

    /**
     * Reports true only when something was actually closed: the input dialog if it was showing,
     * otherwise whatever the widgets helper's hideInputWindow reports.
     */
    private boolean hideInputDialog() {
        if (getInputTextMsgDialog() != null && getInputTextMsgDialog().isShowing()) {
            getInputTextMsgDialog().dismiss();
            return true;
        }
        return roomPresenter.getWidgetsHelper().hideInputWindow();
    }

    private void toggleGiftView() {
        roomPresenter.getWidgetsHelper().toggleGiftView();
    }

    private void toggleMotionView() {
        roomPresenter.getWidgetsHelper().toggleMotionView();
    }

    /**
     * Returns false when the host is not a BaseRoomActivity.
     */
    public boolean hideRoomMessageView() {
        if (roomPresenter.getActivity() instanceof BaseRoomActivity) {
            return ((BaseRoomActivity) roomPresenter.getActivity()).hideRoomMessageView();
        }
        return false;
    }

    private InputTextMsgDialog getInputTextMsgDialog() {
        return roomPresenter.getWidgetsHelper().getInputTextMsgDialog();
    }

    private void onClickMic() {
        roomPresenter.onClickMic();
    }

    /**
     * True as soon as one message has nonzero unreads and a nonzero uid; an empty list returns
     * false.
     */
    private boolean hasUnReadMessage() {
        for (LKChatMessage m : ChatRepository.getInstance().getChatMesageList()) {
            if (m.getUnreads() != 0 && m.getUid() != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored for null input and for non-anchors. The first call stores the list and shows the dot
     * if the count is nonzero; a zero count clears the stored list and hides the dot. Otherwise
     * the dot is shown when any incoming user is missing from the stored list, and the new list
     * replaces it.
     */
    public void updateMicLinkConnecting(TalkUserList talkUserList) {
        if (talkUserList == null) {
            return;
        }
        if (!RoomController.getInstance().isAnchor()) {
            return;
        }
        if (mWantTalkList == null) {
            setMicLinkConnectUnread(talkUserList.getWant_talk_user_count() != 0);
            mWantTalkList = talkUserList.getWant_talk_user();
        } else if (talkUserList.getWant_talk_user_count() == 0) {
            mWantTalkList.clear();
            setMicLinkConnectUnread(false);
        } else if (talkUserList.getWant_talk_user() != null) {
            for (TalkUserList.TalkUser u : talkUserList.getWant_talk_user()) {
                // Membership uses contains, so it depends on TalkUser equality. With [A,B] stored
                // and [B,C] arriving, C is new and the dot shows; with [A] arriving, nothing is
                // new and the dot is left unchanged rather than hidden.
                if (!mWantTalkList.contains(u)) {
                    setMicLinkConnectUnread(true);
                    break;
                }
            }
            mWantTalkList = talkUserList.getWant_talk_user();
        }
    }

    /**
     * Empties the stored list instead of nulling it, so the next update takes the comparison
     * branches, not the first-call branch.
     */
    public void clearMicLinkConnecting() {
        if (mWantTalkList != null) {
            mWantTalkList.clear();
        }
        setMicLinkConnectUnread(false);
    }

    private void dimissMoreDialog() {
        if (mRoomBottomPopupWindow != null) {
            mRoomBottomPopupWindow.dismiss();
        }
    }

    public View getLockCoupleButton() {
        return lockCoupleButton;
    }

    public View getVoiceLockCoupleButton() {
        return voiceLockCoupleButton;
    }

    /**
     * Showing the lock button hides both voice toggles; hiding it leaves them as they are, and
     * setMicEnabled or setMoreLVoiceLayout bring them back.
     */
    public void showVoiceLockCoupleButton(boolean show) {
        if (voiceLockCoupleButton != null) {
            voiceLockCoupleButton.setVisibility(show ? VISIBLE : GONE);
            if (show) {
                micToggleBtnVoice.setVisibility(GONE);
                speakerToggleBtn.setVisibility(GONE);
            }
        }
    }
}
