/*
 * Runs one chat room screen, either a live video room or a voice room. It enters and leaves the
 * room through Volley requests, passes the server's room state to the live or voice presenter and
 * fragment, and drives the microphone, speaker, seats and video publishing through the RoomManager
 * held by RoomController. Entry goes roomIn → startEnterRoom → roomInSuc, which picks the anchor
 * or audience path and the live or voice layout; leaving goes through onClose, which sends the
 * room-out request before the room manager logs out. Mic lists are stored by setMicList and later
 * decide which streams play at full volume and which remote audio is muted. A Handler runs delayed
 * work, and a small PK state machine keyed on pkStageEnum moves the live room between normal and
 * PK mode.
 */
package com.pelvonor.chat.modules.room.Helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.room.RoomAnimationFragment;
import com.torvalia.qingshu.mqtt.MqttConnector;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;
import com.benqu.demo.wutasdk.WTBeautyController;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopInfoView;
import com.pelvonor.chat.customview.PopMenuView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.LiveList2Model;
import com.pelvonor.chat.model.PKInfo;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Wish;
import com.pelvonor.chat.modules.chatroom.fragment.ConnectDialogFragment;
import com.pelvonor.chat.modules.chatroom.fragment.PKRoomFragment;
import com.pelvonor.chat.modules.chatroom.helper.ResourceHelper;
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.GiftEffectMusicManager;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.MusicManager;
import com.pelvonor.chat.modules.chatroom.model.GiftModel;
import com.pelvonor.chat.modules.chatroom.model.RoomStateType;
import com.pelvonor.chat.modules.chatroom.module.RoomMicList;
import com.pelvonor.chat.modules.chatroom.module.VideoEffectHelper;
import com.pelvonor.chat.modules.chatroom.widget.AnswerPKDialog;
import com.pelvonor.chat.modules.chatroom.widget.ChosenListView;
import com.pelvonor.chat.modules.chatroom.widget.CountDownDialog;
import com.pelvonor.chat.modules.chatroom.widget.DragonBall;
import com.pelvonor.chat.modules.chatroom.widget.PKButton;
import com.pelvonor.chat.modules.chatroom.widget.PKDialog;
import com.pelvonor.chat.modules.chatroom.widget.RoomMessageList;
import com.pelvonor.chat.modules.chatroom.widget.RoomUserList;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomOnlineDialog;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomSeatView;
import com.pelvonor.chat.modules.chatroom.widget.VoiceRoomShareDialog;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.fragments.LiveRoomFragment;
import com.pelvonor.chat.modules.room.fragments.VoiceRoomFragment;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.model.Msg;
import com.pelvonor.chat.modules.room.presenters.ARoomPresenter;
import com.pelvonor.chat.modules.room.presenters.BaseRoomPresenter;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.modules.room.presenters.VoiceRoomPresenter;
import com.pelvonor.chat.modules.room.widgets.AuthDialog;
import com.pelvonor.chat.modules.room.widgets.FavAnchorDialog;
import com.pelvonor.chat.modules.session.gift.GiftPickerView;
import com.pelvonor.chat.modules.widgets.AlertDialog;
import com.pelvonor.chat.modules.widgets.InputDialog;
import com.pelvonor.chat.thridparty.LMQ.MqttReceiver;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.BuriedPointHelper;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Several methods write state through RoomController.getInstance().getBaseRoomHelper() instead of
 * this (seat, isVideoPlaying, mic and speaker toggles), so those writes land on whichever helper
 * the controller holds.
 */
public class BaseRoomHelper {
    private static final String TAG = BaseRoomHelper.class.getSimpleName();
    /**
     * Compared with RoomManager.getRoomType() and the room state's room_type. Any other value
     * makes getARoomPresenter return null and onBackPressed return false.
     */
    public static final String ROOM_TYPE_LIVE = "live";
    public static final String ROOM_TYPE_VOICE = "voice";

    /**
     * Replaced on every setActivity, setLiveRoomFragment and setVoiceRoomFragment call. Most
     * methods below dereference the live and voice presenters without checks, so both fragment
     * setters have to run before room entry builds the UI.
     */
    private BaseRoomPresenter baseRoomPresenter;
    private LiveRoomPresenter liveRoomPresenter;
    private VoiceRoomPresenter voiceRoomPresenter;

    private LiveRoomFragment liveRoomFragment;
    private PKRoomFragment pkRoomFragment;
    private VoiceRoomFragment voiceRoomFragment;
    private RoomAnimationFragment roomAnimationFragment;

    private MsgHelper msgHelper;
    /**
     * Posted VIDEO_EFFECT_TIME_DURATION (8000 ms) after each gift sticker change. Every new gift
     * removes and reposts it, so the sticker ends 8 s after the most recent gift of any kind.
     */
    public static final int MESSAGE_DELAY_CLOSE_EFFECT = 103;
    /**
     * beInvitedMic removes and reposts this with TIME_DELAY_CLOSE_DIALOG. When it is handled,
     * invite_dialog is closed only if that field is non-null.
     */
    public static final int MESSAGE_WHAT_DELAY_CLOSE_INVITE_DIALOG = 106;
    //延时弹窗关注主播
    private static final int MESSAGE_DELAY_SHOW_FAV_ANCHOR_DIALOG = 100;
    /**
     * Carries the gift id in arg1. setVideoEffect sends it once the gift's resource file is
     * available, so the sticker change always runs on the handler's looper.
     */
    public static final int MESSAGE_WHAT_SET_VIDEO_EFFECT = 105;
    private PopConfirmView invite_dialog;
    /**
     * 10 * 1000 = 10000 ms, the time a mic invitation prompt stays open before the handler closes
     * it.
     */
    public static final int TIME_DELAY_CLOSE_DIALOG = 10 * 1000;

    /**
     * True from switchPkMode until switchLiveMode. pkComplete acts only while it is true, so
     * repeated completions do nothing.
     */
    private boolean isPKMode;
    /**
     * Last matching status reported by PKDialog. It starts null; showPKDialog opens the dialog as
     * normal and setPKButtonStatus shows the normal button in that case.
     */
    private PKDialog.Status mStatus;
    private PKDialog pkDialog;
    private AnswerPKDialog answerPKDialog;

    /**
     * The PK invitation countdown runs as a TimerTask on the Timer's own thread. It writes
     * countDown and timer there, and posts its UI work with runOnUiThread.
     */
    private Timer timer;
    private int countDown;
    /**
     * The stage applied locally the last time. pkInfo compares each incoming stage against it to
     * choose a transition.
     */
    private PKInfo.PKStageEnum pkStageEnum = PKInfo.PKStageEnum.UNKNOWN;
    /**
     * Outcome of the last PK. pkPunish reads it when a punishment message comes with no text.
     */
    private PKRoomFragment.MatchResult matchResult;

    private Activity activity;

    /**
     * 开麦状态
     */
    private boolean bMicOn = false;
    /**
     * 麦上状态
     */
    private boolean bOnMic = false;
    /**
     * 扬声器状态
     */
    private boolean bSpeakerOn = true;
    //用户麦克风默认状态
    private boolean userMicToggle = true;
    //用户扬声器默认状态
    private boolean userSpeakerToggle = true;


    /**
     * Seat number the current user holds, 0 when none. The room-out and end-talk requests add
     * &seat= only when it is above 0.
     */
    public int seat;

    /**
     * Created by the no-argument Handler constructor during field setup. It binds to the looper of
     * the thread that constructs this helper, and that thread must have one.
     */
    private Handler handler = new MyHandler();

    /**
     * Latest mic list given to setMicList. Playback volume, remote audio muting, mic toggling and
     * the seat lookups in doUpMemberVideo all search its seat list.
     */
    private TalkUserList talkUserList;
    /**
     * The getters expose these maps for callers to fill. onClose replaces each with a new empty
     * map, so a map taken from a getter earlier is no longer the one held here.
     */
    private Map<Integer, TalkUserList.TalkUser> new_talk_map = new HashMap<>();
    private Map<Integer, TalkUserList.TalkUser> old_talk_map = new HashMap<>();
    private Map<Integer, TalkUserList.SeatData> seat_map = new HashMap<>();


    /**
     * Whether the current user's own camera video is on. startLive and doUpMicBySeat add &video=1
     * when it is set, and showLiveRoom, showVoiceRoom and pkStart read it to reset or restart that
     * video.
     */
    public boolean isVideoPlaying = false;

    /**
     * An inner class, so it reads and writes the helper's effect timestamps, invite_dialog and the
     * RoomController state directly.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each case below runs on the handler's looper. A message still queued after the room
            // closes runs against whatever state is left then.
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_WHAT_DELAY_CLOSE_INVITE_DIALOG:
                    if (invite_dialog != null) {
                        invite_dialog.close(getActivity());
                        invite_dialog = null;
                    }
                    break;
                // Turns the WTBeauty sticker off and restores the effect at
                // VideoEffectHelper.current_effect_path. It runs only when 8 s pass with no
                // further gift.
                case MESSAGE_DELAY_CLOSE_EFFECT:
                    WTBeautyApiManager.setStickerEnable(false);
                    VideoEffectHelper.getInstance().setSticker(VideoEffectHelper.current_effect_path);
                    break;
                case MESSAGE_WHAT_SET_VIDEO_EFFECT:
                    // bTempChange forces the sticker to be applied. It is false when the gift
                    // repeats the sticker already shown, or when a gift other than 75 comes within
                    // 8000 ms of the last 75. Example: 75 at t=0 and 75 again at t=3000 give
                    // false, and updateVideoEffect75 sees 3000 ≤ 8000, so the sticker is not
                    // reapplied but its close is moved to t=11000.
                    int streamGiftID = msg.arg1;
                    boolean bTempChange = true;
                    if (videoEffectGiftId == streamGiftID) {
                        bTempChange = false;
                    } else if (streamGiftID != 75 && System.currentTimeMillis() - videoEffectTimeStamp75 <= VIDEO_EFFECT_TIME_DURATION) {
                        bTempChange = false;
                    }
                    // Gifts 75, 6 and 67 each keep their own timestamp; every other gift id shares
                    // videoEffectTimeStamp.
                    if (streamGiftID == 75) {
                        updateVideoEffect75(streamGiftID, bTempChange);
                    } else if (streamGiftID == 6) {
                        updateVideoEffect6(streamGiftID, bTempChange);
                    } else if (streamGiftID == 67) {
                        updateVideoEffect67(streamGiftID, bTempChange);
                    } else {
                        updateVideoEffect(streamGiftID, bTempChange);
                    }
                    break;
                case MESSAGE_DELAY_SHOW_FAV_ANCHOR_DIALOG:
                    // The return below leaves handleMessage when this room id already had its
                    // prompt, so the follow check runs at most once per room id. After
                    // checkUserFav the room id is recorded as shown.
                    if (RoomController.getInstance().getRoomManager() != null && getActivity() != null) {
                        if (RoomController.getInstance().getRoomManager().getRoomId().equals(RoomController.getInstance().getShowFavRoomId())) {
                            return;
                        }
                        checkUserFav();
                        RoomController.getInstance().setShowFavRoomId(RoomController.getInstance().getRoomManager().getRoomId());
                    }
                    break;
            }
        }
    }

    public MsgHelper getMsgHelper() {
        return msgHelper;
    }

    /**
     * msgHelper is always null at this point, so each helper builds its own MsgHelper.
     */
    public BaseRoomHelper() {
        if (msgHelper == null) {
            msgHelper = new MsgHelper();
        }
    }

    public void setActivity(Activity activity) {
        // A null activity only clears the reference and returns. A real one also clears the
        // controller's closed flag and builds a fresh BaseRoomPresenter bound to it. Call this
        // before the fragment setters, because their presenters copy getActivity() when they are
        // made.
        this.activity = activity;
        if (activity == null) return;
        RoomController.getInstance().setClose(false);
        baseRoomPresenter = new BaseRoomPresenter();
        baseRoomPresenter.setActivity(getActivity());
    }

    public Activity getActivity() {
        return activity;
    }

    public void setPkRoomFragment(PKRoomFragment fragment) {
        this.pkRoomFragment = fragment;
    }

    public PKRoomFragment getPkRoomFragment() {
        return pkRoomFragment;
    }

    public void setLiveRoomFragment(LiveRoomFragment liveRoomFragment) {
        // Each call builds a new LiveRoomPresenter bound to the current activity and drops the
        // earlier one together with its widgets helper.
        this.liveRoomFragment = liveRoomFragment;
        this.liveRoomPresenter = new LiveRoomPresenter();
        this.liveRoomPresenter.setActivity(getActivity());
    }

    public LiveRoomFragment getLiveRoomFragment() {
        return liveRoomFragment;
    }

    public void setVoiceRoomFragment(VoiceRoomFragment voiceRoomFragment) {
        // Same as the live setter: each call replaces the VoiceRoomPresenter, bound to the
        // activity held at that moment.
        this.voiceRoomFragment = voiceRoomFragment;
        this.voiceRoomPresenter = new VoiceRoomPresenter();
        this.voiceRoomPresenter.setActivity(getActivity());
    }

    public VoiceRoomFragment getVoiceRoomFragment() {
        return voiceRoomFragment;
    }

    public RoomAnimationFragment getRoomAnimationFragment() {
        return roomAnimationFragment;
    }

    public void setRoomAnimationFragment(RoomAnimationFragment roomAnimationFragment) {
        this.roomAnimationFragment = roomAnimationFragment;
    }

    public ARoomPresenter getARoomPresenter() {
        // Picks the presenter from RoomManager's current room type. It returns null when there is
        // no room manager or the type is neither live nor voice.
        if (RoomController.getInstance().getRoomManager() != null) {
            if (ROOM_TYPE_LIVE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                return getLiveRoomPresenter();
            } else if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                return getVoiceRoomPresenter();
            }
        }
        return null;
    }

    public BaseRoomPresenter getBaseRoomPresenter() {
        return baseRoomPresenter;
    }

    public LiveRoomPresenter getLiveRoomPresenter() {
        return liveRoomPresenter;
    }

    public VoiceRoomPresenter getVoiceRoomPresenter() {
        return voiceRoomPresenter;
    }

    public void roomIn(String key, RoomInCallback roomInCallback) {
        // Only anchors send a room_type: "live" for an anchor in a live room and "voice_live" for
        // an anchor anywhere else. Audiences send none, so the server decides.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();

        String type = null;

        if (ROOM_TYPE_LIVE.equals(roomManager.getRoomType()) && "anchor".equals(roomManager.getRoomRole())) {
            type = ROOM_TYPE_LIVE;
        } else if ("anchor".equals(roomManager.getRoomRole())) {
            type = "voice_live";
        }

        startEnterRoom(getActivity(), Long.valueOf(roomManager.getRoomId()), key, type, new RoomInCallback() {
            @Override
            public void onSuccess(RoomStateInfo roomStateInfo) {
                // seat and isVideoPlaying are reset before roomInSuc because the layout methods it
                // calls read them. The RoomManager then gets the new state before the UI is built
                // from it.
                seat = 0;
                isVideoPlaying = false;
                GiftPickerView.clear();
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                if (roomManager != null) {
                    roomManager.roomIn(roomStateInfo);
                }
                roomInSuc();
                if (roomInCallback != null) {
                    roomInCallback.onSuccess(roomStateInfo);
                }
            }

            @Override
            public void onFail(JSONObject errorObject) {
                // Password errors are handled here; startEnterRoom's branch for them is empty. A
                // numeric dialog of at most 16 digits asks for the key. Confirming retries roomIn
                // with that key and the same callback; cancelling finishes the activity. A missing
                // err_code or err_msg throws, and the catch still forwards the failure.
                try {
                    String err_code = errorObject.getString("err_code");
                    String err_msg = errorObject.getString("err_msg");
                    if (err_code.equalsIgnoreCase("need_password") || err_code.equalsIgnoreCase("password_error")) {
                        InputDialog.Builder(getActivity())
                                .setTitle(err_msg)
                                .setInputHint(R.string.room_speek_dialog_set_room_key_hint)
                                .setInputType(InputType.TYPE_CLASS_NUMBER)
                                .setMaxLines(1)
                                .setMaxLength(16)
                                .setCancelable(false)
                                .setOnSelectedListener((selected, object) -> {
                                    // selected 1 is the confirm button; object carries the entered
                                    // text, used as the new room key.
                                    if (selected == 1) {
                                        roomIn(object, roomInCallback);
                                    } else {
                                        getActivity().finish();
                                    }
                                })
                                .build()
                                .show();
                    } else if (roomInCallback != null) {
                        // Any other failure reaches the caller, after startEnterRoom may already
                        // have closed the room and finished the activity.
                        roomInCallback.onFail(errorObject);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (roomInCallback != null) {
                        roomInCallback.onFail(errorObject);
                    }
                }
            }
        });
    }

    private void startEnterRoom(Context context, long roomId, String roomKey, String roomType, RoomInCallback roomInCallback) {
        // Builds the query part that ApiUtils.getApiRoomIn turns into the room-in URL. Example:
        // roomId 123, key "0042", type "live" give "&id=123&password=0042&room_type=live". A null
        // or empty key or type leaves that parameter out.
        String apiUrl = "&id=" + roomId;
        if (roomKey != null && !roomKey.isEmpty()) {
            apiUrl += "&password=" + roomKey;
        }
        if (roomType != null && !roomType.isEmpty()) {
            apiUrl += "&room_type=" + roomType;
        }
        apiUrl = ApiUtils.getApiRoomIn(apiUrl);
        JsonObjectRequest roomInRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    String err_code;
                    String err_msg;
                    if (status.equalsIgnoreCase("ok")) {
                        // On ok the user info is refreshed, and the two stream ids and two uids
                        // are copied into RoomManager before the callback. initOnMicList later
                        // compares the next mic list against these stored values.
                        UserHelper.getInstance().refreshUserInfo();//刷新用户信息
                        RoomStateInfo roomStateInfo = JSON.parseObject(response.toString(), RoomStateInfo.class);
                        RoomController.getInstance().getRoomManager().setMaleStreamId(roomStateInfo.getMale_stream_id());
                        RoomController.getInstance().getRoomManager().setFemaleStreamId(roomStateInfo.getFemale_stream_id());
                        RoomController.getInstance().getRoomManager().setMaleUid(roomStateInfo.getMale_uid());
                        RoomController.getInstance().getRoomManager().setFemaleUid(roomStateInfo.getFemale_uid());
                        if (roomInCallback != null) {
                            roomInCallback.onSuccess(roomStateInfo);
                        }
                    } else {
                        err_code = response.getString("err_code");
                        err_msg = response.getString("err_msg");
                        // kicked, room_404 and in_blacklist each show the server's message, run
                        // the full onClose teardown and finish the activity. The callback's onFail
                        // still runs afterwards with the same response.
                        if (err_code.equalsIgnoreCase("kicked")) {
                            ToastUtils.getInstance().showToast(context, err_msg, Toast.LENGTH_SHORT).show();
                            onClose();
                            getActivity().finish();
                            setActivity(null);
                        } else if (err_code.equalsIgnoreCase("room_404")) {
                            ToastUtils.getInstance().showToast(context, err_msg, Toast.LENGTH_SHORT).show();
                            onClose();
                            getActivity().finish();
                            setActivity(null);
                        } else if (err_code.equalsIgnoreCase("in_blacklist")) {
                            ToastUtils.getInstance().showToast(context, err_msg, Toast.LENGTH_SHORT).show();
                            onClose();
                            getActivity().finish();
                            setActivity(null);
                        } else if ("room_closed".equals(err_code)) {
                            // room_closed closes without a toast and sends a local broadcast. Its
                            // roomId extra is the long id cast to int.
                            onClose();
                            getActivity().finish();
                            setActivity(null);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.yixin.qingshu.action.roomClosed").putExtra("roomId", (int) roomId));
                        } else if (err_code.equalsIgnoreCase("need_password") || err_code.equalsIgnoreCase("password_error")) {

                        } else {
                            // Any other code opens a non-cancelable alert. Its only button closes
                            // the room and finishes the activity.
                            AlertDialog.Builder(getActivity())
                                    .setTitle("温馨提示")
                                    .setMessage(err_msg)
                                    .setCancelable(false)
                                    .setButtonText(R.string.iknow)
                                    .setOnSelectedListener(object -> {
                                        onClose();
                                        getActivity().finish();
                                        setActivity(null);
                                    })
                                    .build()
                                    .show();
                        }
                        // Runs for every non-ok status, including those that already closed the
                        // room. That lets roomIn show the password dialog for the two password
                        // codes.
                        if (roomInCallback != null) {
                            roomInCallback.onFail(response);
                        }
                    }
                } catch (Exception e) {
                    // A parse failure or missing field is reported through the analytics error
                    // call and treated as a fatal entry failure. The room is closed and the
                    // activity finished, and the callback is not called.
                    e.printStackTrace();
                    MobclickAgent.reportError(context, e);
                    onClose();
                    getActivity().finish();
                    setActivity(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors, after Volley's retries, also close the room and finish without
                // calling the callback.
                MySingleton.showVolleyError(context, error);
                onClose();
                getActivity().finish();
                setActivity(null);
            }
        });
        // DefaultRetryPolicy(5000, 3, 1): a 5 s first timeout and up to 3 retries. A multiplier of
        // 1 doubles the timeout on each retry, so the attempts time out at 5, 10, 20 and 40 s.
        roomInRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(roomInRequest);
    }

    public void roomInSuc() {
        // Passing null means room topics are always unsubscribed first.
        roomInSuc(null);
    }

    public void roomInSuc(String type) {
        // Marks the controller as in a room, then branches on role and the room state's room_type.
        // Any type other than "1" unsubscribes all room topics first; "1" keeps them. The same
        // type is passed on to the presenters' initData. With no RoomManager, or a role other than
        // anchor or audience, only the flag and topic steps happen.
        RoomController.getInstance().setRoomIn(true);
        if (type == null || !"1".equalsIgnoreCase(type)) {
            MqttConnector.Companion.getInstance().unSubscribeAllRoomTopics();
        }

        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            if ("anchor".equals(roomManager.getRoomRole())) {
                // Anchor in a live room: the speaker is forced on, the live layout is built, and
                // PK state is rebuilt from pk_info. When there is no pk_info, any PK mode still
                // active is ended.
                if (ROOM_TYPE_LIVE.equals(roomManager.getRoomStateInfo().getRoom_type())) {
                    toggleSpeaker(true);
                    roomManager.setRoomType(ROOM_TYPE_LIVE);
                    getLiveRoomPresenter().initData(type);
                    getARoomPresenter().getWidgetsHelper().initHornView(roomManager.getRoomStateInfo());
                    showLiveRoom();
                    PKInfo pkInfo = roomManager.getRoomStateInfo().getPk_info();
                    if (pkInfo != null) {
                        initPKInfo(pkInfo);
                    } else {
                        pkComplete();
                    }
                } else {
                    // Anchor in a voice room: the speaker follows the user's own toggle.
                    // anchorEnterVoice marks the anchor on mic before the voice presenter
                    // initialises and the fragment is set up.
                    toggleSpeaker(isUserSpeakerToggle());
                    roomManager.setRoomType(ROOM_TYPE_VOICE);
                    roomManager.setRoomStateType(RoomStateType.ROOM_VOICE);
                    anchorEnterVoice();
                    getVoiceRoomPresenter().initData(type);
                    getARoomPresenter().getWidgetsHelper().initHornView(roomManager.getRoomStateInfo());
                    showVoiceRoom();
                    getVoiceRoomFragment().init();
                }
            } else if ("audience".equals(roomManager.getRoomRole())) {
                // An audience entry without room state stops here, after the roomIn flag and topic
                // steps above.
                if (roomManager.getRoomStateInfo() == null) {
                    return;
                }
                if (ROOM_TYPE_LIVE.equals(roomManager.getRoomStateInfo().getRoom_type())) {
                    toggleSpeaker(true);
                    roomManager.setRoomType(ROOM_TYPE_LIVE);
                    if (!RoomController.getInstance().isExistZegoRoom()) {//不存在房间时,重置状态
                        // reMicState clears only the local mic flags; the room manager's own mic
                        // is not touched.
                        reMicState();
                    }
                    getLiveRoomPresenter().getWidgetsHelper().setRoomBackground();
                    getLiveRoomPresenter().getWidgetsHelper().showLoading();
                    getLiveRoomPresenter().initData(type);
                    getARoomPresenter().getWidgetsHelper().initHornView(roomManager.getRoomStateInfo());
                    showLiveRoom();
                    PKInfo pkInfo = roomManager.getRoomStateInfo().getPk_info();
                    if (pkInfo != null) {
                        initPKInfo(pkInfo);
                    } else {
                        pkComplete();
                    }
                    // A pending auto-mic flag or a private room (is_private 1) takes the user
                    // straight to doUpMic. The flag is cleared first, so a later entry does not
                    // repeat it.
                    if (RoomController.getInstance().isAutoMic() || RoomController.getInstance().getRoomManager().getRoomStateInfo().getIs_private() == 1) {
                        RoomController.getInstance().setAutoMic(false);

                        RoomController.getInstance().getBaseRoomHelper().doUpMic(PreferenceManager.getInstance().getUserId());
                    }
                } else {
                    toggleSpeaker(isUserSpeakerToggle());
                    roomManager.setRoomType(ROOM_TYPE_VOICE);
                    if (!RoomController.getInstance().isExistZegoRoom()) {//不存在房间时,重置状态
                        reMicState();
                    }
                    getVoiceRoomPresenter().initData(type);
                    getARoomPresenter().getWidgetsHelper().initHornView(roomManager.getRoomStateInfo());
                    showVoiceRoom();
                    getVoiceRoomFragment().init();

                    // The voice audience reports stream load success right away; the live path
                    // does not call it here.
                    if (getActivity() != null && getActivity() instanceof BaseRoomActivity) {
                        ((BaseRoomActivity) getActivity()).onViewStreamLoadSuccess();
                    }

                    // Any earlier prompt message is removed before the 60 * 1000 = 60000 ms one is
                    // posted, so re-entering restarts the wait. Guests get none.
                    handler.removeMessages(MESSAGE_DELAY_SHOW_FAV_ANCHOR_DIALOG);
                    //观众60s后弹窗未关注房间的主播
                    if (!PreferenceManager.getInstance().isGuest()) {
                        handler.sendEmptyMessageDelayed(MESSAGE_DELAY_SHOW_FAV_ANCHOR_DIALOG, 60 * 1000);
                    }
                }
            }
        }
    }

    public void showBeautyPanel() {
        getBaseRoomPresenter().getWidgetsHelper().showBeautyPanel();
    }

    public void showLiveRoom() {
        // All steps run in one try. If any step throws, the catch still sets RoomManager to live
        // with the window view, so the stream side follows the layout. The inner try blocks around
        // the two dragon balls and the fans club let one missing widget fail without skipping the
        // others.
        try {
            getLiveRoomPresenter().getWidgetsHelper().getRoomUserList().onRoomIn();
            updateChosenLayoutStatus();
            toggleSpeaker(true);
            // A user who is already talking (ROOM_TALK) loses the connect button. The mic is
            // reopened only when the user's own toggle is on; the checkbox then mirrors bMicOn, or
            // shows off when the toggle is off.
            if (RoomStateType.ROOM_TALK == RoomController.getInstance().getRoomManager().getRoomStateType()) {
                getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().hideConnect();
                if (isUserMicToggle()) {
                    toggleMic(true);
                    onMicChecked(isMicOn());
                } else {
                    onMicChecked(false);
                }
            } else {
                // An audience member who is not talking sees the connect button, and the more
                // layout stays hidden until startVideo shows it.
                if (!RoomController.getInstance().isAnchor()) {
                    getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().showConnect();
                    getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMoreLayout(View.GONE);
                }
            }
            if (getActivity() instanceof BaseRoomActivity) {
                // Panels that belong to the voice layout are closed first, so none stays over the
                // live layout.
                getBaseRoomPresenter().getWidgetsHelper().hideBeautyPanel();
                getVoiceRoomPresenter().getWidgetsHelper().dismissGiftPickerView();
                getVoiceRoomPresenter().getWidgetsHelper().hideMotionView();
                getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().resetMotionView();
            }

            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                roomManager.setRoomType(ROOM_TYPE_LIVE);
                roomManager.changeViewToWindow();
                roomManager.voiceToLiveConfirm();
                // If an anchor's seat video was on, the voice seat icon is reset with seat -1 and
                // isVideoPlaying is cleared. startLive reads that flag to choose between &video=1
                // and &type=.
                if ("anchor".equals(roomManager.getRoomRole()) && isVideoPlaying) {
                    getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().changeMyVideoIcon(-1, false);
                    isVideoPlaying = false;
                }
            }

            if (getActivity() instanceof BaseRoomActivity) {
                getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().onBackPressed();
                getVoiceRoomPresenter().getWidgetsHelper().setMessageListBottomMargin(OtherUtils.dpToPx(0));
                PopMenuView.getInstance().close(getActivity());
                VoiceRoomShareDialog.getInstance().close(getActivity());
                VoiceRoomOnlineDialog.getInstance().close(getActivity());
                ((BaseRoomActivity) getActivity()).hideRoomMessageView();
                ((BaseRoomActivity) getActivity()).showLiveRoom();
            }
            // Read after RoomManager was switched. A null state throws inside the inner blocks,
            // and they ignore it.
            RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
            try {
                DragonBall dragonBall = getLiveRoomPresenter().getWidgetsHelper().getRoomActivityList().getDragonBall();
                // The ball is shown only when ball_type is 1. New images are set only when both
                // URLs are non-null; otherwise the ball keeps its previous images.
                if (roomStateInfo.getBall_type() == 1) {
                    if (roomStateInfo.getBall_dragon_img() != null && roomStateInfo.getBall_wave_img() != null) {
                        dragonBall.setImage(roomStateInfo.getBall_dragon_img(), roomStateInfo.getBall_wave_img());
                    }
                    dragonBall.setProgress(roomStateInfo.getBall_percent());
                    dragonBall.setVisibility(View.VISIBLE);
                } else {
                    dragonBall.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
            try {
                // The same ball state is copied onto the PK fragment's ball. A null fragment
                // throws here and the empty catch ignores it.
                DragonBall dragonBall = getPkRoomFragment().getDragonBall();
                if (roomStateInfo.getBall_type() == 1) {
                    if (roomStateInfo.getBall_dragon_img() != null && roomStateInfo.getBall_wave_img() != null) {
                        dragonBall.setImage(roomStateInfo.getBall_dragon_img(), roomStateInfo.getBall_wave_img());
                    }
                    dragonBall.setProgress(roomStateInfo.getBall_percent());
                    dragonBall.setVisibility(View.VISIBLE);
                } else {
                    dragonBall.setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
            try {
                // show_club 1 shows the group name and member count. The join animation is shown
                // while fans_club_isJoin is anything other than 1.
                if (roomStateInfo.getShow_club() == 1) {
                    getLiveRoomPresenter().getWidgetsHelper().getFansGroupNameView().setText(roomStateInfo.getFans_club_name());
                    getLiveRoomPresenter().getWidgetsHelper().getFansGroupMemberCountView().setText(String.valueOf(roomStateInfo.getFans_club_count()));
                    getLiveRoomPresenter().getWidgetsHelper().getFansGroupLayout().setVisibility(View.VISIBLE);
                    getLiveRoomPresenter().getWidgetsHelper().setFansGroupJoinAnimationViewVisibility(roomStateInfo.getFans_club_isJoin() != 1 ? View.VISIBLE : View.GONE);
                } else {
                    getLiveRoomPresenter().getWidgetsHelper().getFansGroupLayout().setVisibility(View.GONE);
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // Even when the layout switch fails part way, the room manager is moved to live so
            // stream handling follows the room type.
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                roomManager.setRoomType(ROOM_TYPE_LIVE);
                roomManager.changeViewToWindow();
                roomManager.voiceToLiveConfirm();
            }
            e.printStackTrace();
        }
    }

    public void showVoiceRoom() {
        // Mirror of showLiveRoom for the voice layout. The catch still sets the voice type and
        // full-screen view.
        try {
            if (getActivity() instanceof BaseRoomActivity) {
                getBaseRoomPresenter().getWidgetsHelper().hideBeautyPanel();
                getLiveRoomPresenter().getWidgetsHelper().dismissGiftPickerView();
            }

            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                roomManager.setRoomType(ROOM_TYPE_VOICE);
                roomManager.changeViewToFullScreen();
                // If an anchor's video was on in the live layout, the server is asked to start
                // video again through startVideo with seat -1, and the seat icon updates once that
                // succeeds.
                if ("anchor".equals(roomManager.getRoomRole()) && isVideoPlaying) {
                    RoomController.getInstance().getBaseRoomHelper().startVideo(-1);
                }
            }

            if (getActivity() instanceof BaseRoomActivity) {
                getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().onBackPressed();
                getLiveRoomPresenter().getWidgetsHelper().setMessageListBottomMargin(OtherUtils.dpToPx(0));
                getLiveRoomPresenter().getWidgetsHelper().hideUserInfoPopWindow();
                PopMenuView.getInstance().close(getActivity());
                ((BaseRoomActivity) getActivity()).hideRoomMessageView();
                ((BaseRoomActivity) getActivity()).showVoiceRoom();
            }

            // The seat view is fetched in its own try. When it is missing, dragonBall stays null
            // and the block is skipped.
            DragonBall dragonBall = null;
            try {
                dragonBall = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().getDragonBall();
            } catch (Exception e) {
            }
            if (dragonBall != null) {
                RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
                // Voice rooms show the ball only when room_lock is "0" and ball_type is 1.
                if ("0".equals(roomStateInfo.getRoom_lock()) && roomStateInfo.getBall_type() == 1) {
                    if (roomStateInfo.getBall_dragon_img() != null && roomStateInfo.getBall_wave_img() != null) {
                        dragonBall.setImage(roomStateInfo.getBall_dragon_img(), roomStateInfo.getBall_wave_img());
                    }
                    dragonBall.setProgress(roomStateInfo.getBall_percent());
                    dragonBall.setVisibility(View.VISIBLE);
                } else {
                    dragonBall.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            RoomManager roomManager = RoomController.getInstance().getRoomManager();
            if (roomManager != null) {
                roomManager.setRoomType(ROOM_TYPE_VOICE);
                roomManager.changeViewToFullScreen();
            }
            e.printStackTrace();
        }
    }

    public void beEndedVideo() {
        RoomController.getInstance().getRoomManager().beEndedVideo();
    }

    public void changeToLiveAudience(Msg msg) {
        // Order: layout first, then the live presenter applies the message, then RoomManager
        // switches its audience mode.
        showLiveRoom();
        fromVoice(msg);
        RoomController.getInstance().getRoomManager().changeToLiveAudience();
    }

    public void changeToVoiceAudience(Msg msg) {
        // Same order as the live switch: voice layout, then the voice presenter applies the
        // message, then RoomManager.
        showVoiceRoom();
        fromLive(msg);
        RoomController.getInstance().getRoomManager().changeToVoiceAudience();
    }

    private void cancelMatching() {
        // Tells the server to stop PK matching. A successful reply is ignored; errors are shown
        // using the application context, not the room activity.
        String apiUrl = ApiUtils.getApiLivePKCancel();

        JsonObjectRequest objectRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(MyApplication.getInstance(), error);
            }
        });
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(objectRequest);
    }

    public void changeToVoice() {
        // mStatus starts null, which also differs from STATUS_NORMAL, so the cancel request is
        // sent in that case too. After matching and PK mode are cleared, endLive(false) switches
        // the room to voice instead of closing it.
        if (mStatus != PKDialog.Status.STATUS_NORMAL) {
            cancelMatching();
            mStatus = PKDialog.Status.STATUS_NORMAL;
            setPKButtonStatus();
        }
        if (isPKMode()) {
            pkComplete();
        }
        endLive(false);
    }

    public void changeToLive() {
        // The container is hidden with INVISIBLE, which keeps its layout space, while RoomManager
        // prepares the live. startLiveSuccess shows it again, and closeFromVoice restores it if
        // the switch is dropped.
        getBaseRoomPresenter().getWidgetsHelper().getContainer().setVisibility(View.INVISIBLE);
        RoomController.getInstance().getRoomManager().changToLive();
    }

    public void closeFromVoice() {
        getBaseRoomPresenter().getWidgetsHelper().getContainer().setVisibility(View.VISIBLE);
        RoomController.getInstance().getRoomManager().cancelToLive();
    }

    public void fromLive(Msg msg) {
        getVoiceRoomPresenter().fromLive(msg);
    }

    public void fromVoice(Msg msg) {
        getLiveRoomPresenter().fromVoice(msg);
    }

    public void unsubscribe() {
        MqttConnector.Companion.getInstance().unSubscribeAllRoomTopics();
    }

    public void startLive(boolean isResume, String type) {
        // Sends &video=1 when the user's own video is already on, otherwise &type=<type>. Only a
        // "live" response is handled; for any other type the response is ignored. On ok the
        // message is parsed and startLiveSuccess runs.
        String apiUrl = "";
        if (isVideoPlaying) {
            apiUrl += "&video=1";
        } else {
            apiUrl += "&type=" + type;
        }
        apiUrl = ApiUtils.getApiRoomStartLive(apiUrl);
        JsonObjectRequest objectRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (!ROOM_TYPE_LIVE.equals(type)) return;
                try {
                    String status = response.getString("status");
                    String err_code;
                    String err_msg;
                    if (status.equalsIgnoreCase("ok")) {
                        Msg msg = JSON.parseObject(response.getString("msg"), Msg.class);
                        startLiveSuccess(isResume, type, msg);
                        BuriedPointHelper.doBuriedPoint("190");
                    } else {
                        err_code = response.getString("err_code");
                        err_msg = response.getString("err_msg");
                        // Error codes lead to: re-login for an expired token; for kicked, a toast
                        // and a popup that finishes the activity when dismissed; the auth dialog
                        // for no_auth; otherwise a blocking alert that finishes on its button.
                        if (err_code.equalsIgnoreCase("uid_or_token_err")) {
                            UserHelper.getInstance().handleLoginExpired();
                        } else if (err_code.equalsIgnoreCase("kicked")) {
                            ToastUtils.getInstance().showToast(getActivity(), err_msg, Toast.LENGTH_LONG).show();
                            PopInfoView.getInstance()
                                    .setText(err_msg)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            getActivity().finish();
                                        }
                                    })
                                    .show(getActivity());
                        } else {
                            switch (err_code) {
                                case "no_auth":
                                    // show_phone defaults to 0 when it is missing; only 1 is
                                    // passed as true.
                                    new AuthDialog(getActivity()).show(response.optInt("show_phone", 0) == 1);
                                    break;
                                default:
                                    if (err_msg != null) {
                                        AlertDialog.Builder(getActivity())
                                                .setTitle("温馨提示")
                                                .setMessage(err_msg)
                                                .setCancelable(false)
                                                .setButtonText(R.string.iknow)
                                                .setOnSelectedListener(object -> getActivity().finish())
                                                .build()
                                                .show();
                                    }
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
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(objectRequest);
    }

    private void startLiveSuccess(boolean isResume, String type, Msg msg) {
        // Sets ROOM_LIVE and opens the mic before publishing. For "live" both publishing calls run
        // and local video is unmuted. For "voice" the camera is enabled and the live layout
        // applied with msg, and the container is shown only after a 50 ms post.
        RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.ROOM_LIVE);
        toggleMic(true);

        if (ROOM_TYPE_LIVE.equals(type)) {
            RoomController.getInstance().getRoomManager().startPublishing();
            RoomController.getInstance().getRoomManager().trtcStartPublish();
            RoomController.getInstance().getRoomManager().trtcMuteLocalVideo(false);
            if (getBaseRoomPresenter().getWidgetsHelper().getContainer().getVisibility() != View.VISIBLE) {
                getBaseRoomPresenter().getWidgetsHelper().getContainer().setVisibility(View.VISIBLE);
            }
        } else if (ROOM_TYPE_VOICE.equals(type)) {
            RoomController.getInstance().getRoomManager().enableCamera(true);
            RoomController.getInstance().getRoomManager().trtcMuteLocalVideo(false);
            showLiveRoom();
            fromVoice(msg);
            // Posted 50 ms later on the handler, so it runs after showLiveRoom and fromVoice have
            // returned, not inside the layout switch.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getBaseRoomPresenter().getWidgetsHelper().getContainer().getVisibility() != View.VISIBLE) {
                        getBaseRoomPresenter().getWidgetsHelper().getContainer().setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }

        // isResume chooses restartLive over startLive. The new-anchor gift view is enabled in both
        // cases.
        if (isResume) {
            getLiveRoomPresenter().getWidgetsHelper().restartLive();
        } else {
            getLiveRoomPresenter().getWidgetsHelper().startLive();
        }
        getLiveRoomPresenter().getWidgetsHelper().getRoomUserList().updateNewAnchorGiftViewStatus(true);
    }

    public void onStopRoom() {
        // Ends the live with bEndLive true. Once the server answers ok, the room is closed and the
        // activity finished.
        endLive(true);
    }

    public void endLive(boolean bEndLive) {
        // bEndLive true closes everything after an ok reply. false keeps the room: it clears the
        // connecting mic entries and switches RoomManager to voice, and when the reply has a msg
        // it shows the voice layout and applies it. A network error closes and finishes in both
        // modes.
        String apiUrl = ApiUtils.getApiRoomEndLive("&id=" + RoomController.getInstance().getRoomManager().getRoomId());
        JsonObjectRequest objectRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    String err_code;
                    String err_msg;
                    if (status.equalsIgnoreCase("ok")) {
                        if (bEndLive) {
                            onClose();
                            if (getActivity() != null) {
                                getActivity().finish();
                                setActivity(null);
                            }
                        } else {
                            // The live message list can be gone by the time the reply arrives, so
                            // each step is null-checked before the connecting entries are cleared.
                            if (getLiveRoomPresenter() != null && getLiveRoomPresenter().getWidgetsHelper() != null) {
                                RoomMessageList roomMessageList = getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList();
                                if (roomMessageList != null) {
                                    roomMessageList.clearMicLinkConnecting();
                                }
                            }
                            RoomController.getInstance().getRoomManager().changeToVoice();
                            if (response.has("msg")) {
                                showVoiceRoom();
                                Msg msg = JSON.parseObject(response.getString("msg"), Msg.class);
                                fromLive(msg);
                            }
                        }
                    } else {
                        err_code = response.getString("err_code");
                        err_msg = response.getString("err_msg");
                        // Same error handling as startLive, except that unknown codes only show a
                        // short toast and the room stays.
                        if (err_code.equalsIgnoreCase("uid_or_token_err")) {
                            UserHelper.getInstance().handleLoginExpired();
                        } else if (err_code.equalsIgnoreCase("kicked")) {
                            ToastUtils.getInstance().showToast(getActivity(), err_msg, Toast.LENGTH_SHORT).show();
                            PopInfoView.getInstance()
                                    .setText(err_msg)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            getActivity().finish();
                                        }
                                    })
                                    .show(getActivity());
                        } else {
                            ToastUtils.getInstance().showToast(getActivity(), err_msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
                onClose();
                getActivity().finish();
                setActivity(null);
            }
        });
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(objectRequest);
    }

    public void roomOut() {
        // Candy rain state and the roomIn flag are cleared locally before the server is told. The
        // reply body is ignored.
        RoomController.getInstance().getRoomManager().setCandyRainTTL(0);
        RoomController.getInstance().getRoomManager().setCandyRainAsset(null);
        RoomController.getInstance().getRoomManager().setCandyRainStartTime(0L);
        RoomController.getInstance().setRoomIn(false);
        try {
            // The live user list may not exist. Its failure is ignored so the room-out request is
            // still sent.
            getLiveRoomPresenter().getWidgetsHelper().getRoomUserList().onRoomOut();
        } catch (Exception e) {
        }

        String apiUrl = "";
        apiUrl += "&id=" + RoomController.getInstance().getRoomManager().getRoomId();
        // created_in_action is the current room state type's value, so this must run before the
        // state is reset; onClose calls it before setting STATE_UNKNOWN. Example: room 123 on seat
        // 2 gives "&id=123&created_in_action=<value>&seat=2", and seat 0 leaves the seat part out.
        apiUrl += "&created_in_action=" + RoomController.getInstance().getRoomManager().getRoomStateType().getValue();
        if (seat > 0) {
            apiUrl += "&seat=" + seat;
        }
        apiUrl = ApiUtils.getApiRoomOut(apiUrl);

        JsonObjectRequest objectRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(objectRequest);
    }

    public int getSeat() {
        return seat;
    }

    public boolean isUserMicToggle() {
        return userMicToggle;
    }

    public void setUserMicToggle(boolean userMicToggle) {
        this.userMicToggle = userMicToggle;
    }

    public boolean isUserSpeakerToggle() {
        return userSpeakerToggle;
    }

    public void setUserSpeakerToggle(boolean userSpeakerToggle) {
        this.userSpeakerToggle = userSpeakerToggle;
    }

    public Map<Integer, TalkUserList.TalkUser> getNewTalkMap() {
        return new_talk_map;
    }

    public Map<Integer, TalkUserList.TalkUser> getOldTalkMap() {
        return old_talk_map;
    }

    public Map<Integer, TalkUserList.SeatData> getSeatMap() {
        return seat_map;
    }

    public boolean isVideoPlaying() {
        return isVideoPlaying;
    }

    public void initTalkUserList() {
        // Replaces the stored list with a new empty one. The seat-list loops null-check
        // getSeat_list_data before using it.
        talkUserList = new TalkUserList();
    }

    public void refreshMicList(TalkUserList talkUserList) {
        // A null list is ignored, and any exception inside is swallowed after the steps before it
        // have run.
        if (talkUserList != null) {
            try {
                setMicList(talkUserList);
                // The anchor's connect dialog is refreshed only in a live room and only while it
                // is resumed, so a dialog in the background is not redrawn.
                if (RoomController.getInstance().isAnchor()
                        && ROOM_TYPE_LIVE.equals(RoomController.getInstance().getRoomManager().getRoomType())
                        && getLiveRoomPresenter().getWidgetsHelper().getConnectDialogFragment() != null
                        && getLiveRoomPresenter().getWidgetsHelper().getConnectDialogFragment().isResumed()) {
                    getLiveRoomPresenter().getWidgetsHelper().getConnectDialogFragment().updateMicList();
                }

                // For a live audience member, the motion control is shown while their own uid is
                // in talk_user and hidden otherwise. The loop returns at the first match.
                if (!RoomController.getInstance().isVoice() && !RoomController.getInstance().isAnchor()) {
                    for (TalkUserList.TalkUser talkUser : talkUserList.getTalk_user()) {
                        if (PreferenceManager.getInstance().getUserId() == talkUser.getUid()) {
                            getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMotionVisibility(View.VISIBLE);
                            return;
                        }
                    }
                    getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMotionVisibility(View.GONE);
                }
            } catch (Exception e) {

            }
        }
    }

    public void refreshMicList(String message) {
        try {
            // Only voice rooms parse this message; in live rooms the string is ignored.
            if (RoomController.getInstance().isVoice()) {
                refreshMicList(JSON.parseObject(message, TalkUserList.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void inviteMic(long to_uid) {
        // Seat 0 sends no seat parameter, so the server picks the seat.
        inviteMicBySeat(to_uid, 0);
    }

    public void inviteMicBySeat(long to_uid, int seat) {
        try {
            // Invites to_uid onto the mic, on a given seat when seat is above 0. Only an error
            // code in the reply is shown; the mic list change arrives elsewhere.
            String apiUrl = "&id=" + RoomController.getInstance().getRoomManager().getRoomId() + "&uid=" + to_uid;
            if (seat > 0) {
                apiUrl += "&seat=" + seat;
            }
            apiUrl = ApiUtils.getApiRoomInviteTalk(apiUrl);

            JsonObjectRequest roomInviteTalkRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        MySingleton.showErrorCode(getActivity(), response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    MySingleton.showVolleyError(getActivity(), error);
                }
            });
            // Retry count 0: the invitation is sent once and not resent after a 5 s timeout.
            roomInviteTalkRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
            MySingleton.getInstance().addToRequestQueue(roomInviteTalkRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleSpeaker(boolean bSpeakerOn) {
        // Stores the flag that isbSpeakerOn returns and switches the room manager's speaker.
        this.bSpeakerOn = bSpeakerOn;
        RoomController.getInstance().getRoomManager().toggleSpeaker(bSpeakerOn);
    }

    public boolean isbSpeakerOn() {
        return bSpeakerOn;
    }

    public void closeMicVoice() {
        // Only the voice seat view's mic control changes; bMicOn and the room manager's mic are
        // left as they are.
        if (getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView() != null) {
            getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().closeMic();
        }
    }

    public void openMicVoice() {
        if (getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView() != null) {
            getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().openMic();
        }
    }

    public boolean isMicOn() {
        return bMicOn;
    }

    public void toggleMic(boolean bMicOn) {
        // Records bMicOn and switches the room manager's mic together. reMicState,
        // anchorEnterVoice and downMemberVideo change the flag alone.
        this.bMicOn = bMicOn;
        RoomController.getInstance().getRoomManager().toggleMic(bMicOn);
    }

    public boolean isOnMic() {
        return bOnMic;
    }

    public void onMicEnabled(boolean enabled) {
        // Both message lists are updated, so whichever layout is shown next already has the right
        // mic button state.
        getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMicEnabled(enabled);
        getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().setMicEnabled(enabled);
    }

    public void onMicChecked(boolean checked) {
        getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMicChecked(checked);
        getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().setMicChecked(checked);
    }

    public void changeOnMic(boolean bOnMic) {
        // The voice motion control is shown only when the user is on mic and voice_mode is
        // "make_friends". Without room state, being on mic alone decides.
        this.bOnMic = bOnMic;
        RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
        if (roomStateInfo != null) {
            getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().setMotionVoiceVisibility(isOnMic() && "make_friends".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getVoice_mode()) ? View.VISIBLE : View.GONE);
        } else {
            getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().setMotionVoiceVisibility(bOnMic ? View.VISIBLE : View.GONE);
        }
    }

    public void setMicList(TalkUserList talkUserList) {
        // A null list is ignored. Any exception is logged and skips the steps after it, including
        // trtcUpdateUserInfoList.
        if (talkUserList != null) {
            try {
                this.talkUserList = talkUserList;
                // The server's queue flag is copied into the room state, so later reads of the
                // room state match the latest list.
                RoomController.getInstance().getRoomManager().getRoomStateInfo().setQueue(talkUserList.getQueue());
                if (ROOM_TYPE_LIVE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                    initOnMicList();
                } else if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                    VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                    if (voiceRoomSeatView != null) {
                        // master_online 1 means the host is online; master_video "1" means the
                        // host's video is on.
                        voiceRoomSeatView.updateMicList(talkUserList.getTalk_user(), talkUserList.getSeat_list_data(), talkUserList.getMaster_online() == 1, "1".equals(talkUserList.getMaster_video()));
                    }
                    // Only "single" voice mode also keeps the separate RoomMicList up to date.
                    if ("single".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getVoice_mode())) {
                        RoomMicList roomMicList = getVoiceRoomPresenter().getWidgetsHelper().getRoomMicList();
                        if (roomMicList != null) {
                            roomMicList.updateMicList(talkUserList);
                        }
                    }
                }
                // Runs for both room types after the UI update, so the room manager's per-user
                // data follows the same list.
                RoomController.getInstance().getRoomManager().trtcUpdateUserInfoList(talkUserList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public TalkUserList getMicList() {
        return talkUserList;
    }

    private void initOnMicList() {
        // Live rooms use two fixed guest seats. Index 1 of seat_list_data pairs with the stored
        // male stream and gender 1, index 2 with the female stream and gender 2. A list shorter
        // than three entries throws IndexOutOfBoundsException, which the catch logs.
        try {
            if (getLiveRoomPresenter() == null || getLiveRoomPresenter().getWidgetsHelper() == null) {
                return;
            }
            if (talkUserList != null) {
                RoomManager roomManager = RoomController.getInstance().getRoomManager();
                //男生
                String anchorStream = roomManager.getMaleStreamId();
                String maleStreamId = talkUserList.getSeat_list_data().get(1).getStream_id();
                TalkUserList.SeatData.User user = talkUserList.getSeat_list_data().get(1).getUser();

                // When the current user holds this seat: a different old stream stops playing, the
                // user goes on mic unless already talking, and seat and isVideoPlaying are set.
                if (user != null && maleStreamId != null && PreferenceManager.getInstance().getUserGender() == 1 && user.getUid() == PreferenceManager.getInstance().getUserId()) {
                    if (!maleStreamId.equals(anchorStream)) {
                        RoomController.getInstance().getRoomManager().stopPlay(anchorStream);
                    }
                    // Skipped while already talking, so repeated list updates do not re-join the
                    // mic.
                    if (roomManager.getRoomStateType() != RoomStateType.ROOM_TALK) {
                        upUserMic(talkUserList.getSeat_list_data().get(1).getSeat());
                    }
                    RoomController.getInstance().getBaseRoomHelper().seat = talkUserList.getSeat_list_data().get(1).getSeat();
                    RoomController.getInstance().getBaseRoomHelper().isVideoPlaying = true;
                } else {
                    // Someone else holds the seat or it is empty: the old stream stops if it
                    // changed. A user of this gender who was talking is moved to STATE_UNKNOWN and
                    // stops preview and publishing.
                    if (anchorStream != null && !anchorStream.equals(maleStreamId)) {
                        RoomController.getInstance().getRoomManager().stopPlay(anchorStream);
                    }
                    if (PreferenceManager.getInstance().getUserGender() == 1 && roomManager.getRoomStateType() == RoomStateType.ROOM_TALK) {
                        roomManager.setRoomStateType(RoomStateType.STATE_UNKNOWN);
                        RoomController.getInstance().getRoomManager().stopPreview();
                        RoomController.getInstance().getRoomManager().stopPublish();
                    }
                }

                //女生
                String userStream = roomManager.getFemaleStreamId();
                String femaleStreamId = talkUserList.getSeat_list_data().get(2).getStream_id();
                TalkUserList.SeatData.User user1 = talkUserList.getSeat_list_data().get(2).getUser();

                if (user1 != null && femaleStreamId != null && PreferenceManager.getInstance().getUserGender() == 2 && user1.getUid() == PreferenceManager.getInstance().getUserId()) {
                    if (!femaleStreamId.equals(userStream)) {
                        RoomController.getInstance().getRoomManager().stopPlay(userStream);
                    }
                    if (roomManager.getRoomStateType() != RoomStateType.ROOM_TALK) {
                        upUserMic(talkUserList.getSeat_list_data().get(2).getSeat());
                    }
                    RoomController.getInstance().getBaseRoomHelper().seat = talkUserList.getSeat_list_data().get(2).getSeat();
                    RoomController.getInstance().getBaseRoomHelper().isVideoPlaying = true;
                } else {
                    if (userStream != null && !userStream.equals(femaleStreamId)) {
                        RoomController.getInstance().getRoomManager().stopPlay(userStream);
                    }
                    if (PreferenceManager.getInstance().getUserGender() == 2 && roomManager.getRoomStateType() == RoomStateType.ROOM_TALK) {
                        Log.d(TAG, "停止推流");
                        roomManager.setRoomStateType(RoomStateType.STATE_UNKNOWN);
                        RoomController.getInstance().getRoomManager().stopPreview();
                        RoomController.getInstance().getRoomManager().stopPublish();
                    }
                }

                // The new ids are stored only after both seats have been compared, so the next
                // list is compared against this one. An empty seat stores a null uid.
                roomManager.setMaleStreamId(talkUserList.getSeat_list_data().get(1).getStream_id());
                roomManager.setFemaleStreamId(talkUserList.getSeat_list_data().get(2).getStream_id());
                if (talkUserList.getSeat_list_data().get(1).getUser() != null) {
                    roomManager.setMaleUid(String.valueOf(talkUserList.getSeat_list_data().get(1).getUid()));
                } else {
                    roomManager.setMaleUid(null);
                }
                if (talkUserList.getSeat_list_data().get(2).getUser() != null) {
                    roomManager.setFemaleUid(String.valueOf(talkUserList.getSeat_list_data().get(2).getUid()));
                } else {
                    roomManager.setFemaleUid(null);
                }
                // Playback is restarted from the stored ids after they are updated.
                RoomController.getInstance().getRoomManager().startPlayOnMicList();

                RoomMicList roomMicList = getLiveRoomPresenter().getWidgetsHelper().getRoomMicList();
                if (roomMicList != null) {
                    roomMicList.updateMicList(talkUserList);
                }

                RoomMessageList roomMessageList = getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList();
                if (roomMessageList != null) {
                    roomMessageList.updateMicLinkConnecting(talkUserList);
                }
            }
            // The anchor's connect dialog is refreshed even when no list is stored, as long as it
            // is resumed.
            ConnectDialogFragment connectDialogFragment = getLiveRoomPresenter().getWidgetsHelper().getConnectDialogFragment();
            if (connectDialogFragment != null) {
                if (connectDialogFragment.isResumed()) {
                    connectDialogFragment.updateMicList();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getMicList(long roomId) {
        // Fetches the mic list for roomId. In voice rooms the seat map is cleared first, before
        // the error check, so a failed reply still leaves the seats cleared.
        String apiUrl = ApiUtils.getApiRoomTalkUserList("&id=" + roomId);
        JsonObjectRequest objectRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                        VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                        if (voiceRoomSeatView != null) {
                            voiceRoomSeatView.clearSeatMap();
                        }
                    }
                    // showErrorCode returns true when the reply carries an error; nothing more
                    // happens then.
                    if (MySingleton.showErrorCode(getActivity(), response)) return;
                    // A reply without data throws JSONException here, and the catch logs it.
                    if (response.get("data") != null) {
                        TalkUserList talkUserList = JSON.parseObject(response.getString("data"), TalkUserList.class);
                        // the blind-date room seats the guests already on its seats as it seats them
                        // from the room's seat message (which also hands the list to setMicList)
                        androidx.fragment.app.Fragment blindDate = getActivity() instanceof BaseRoomActivity ? ((BaseRoomActivity) getActivity()).getSupportFragmentManager().findFragmentByTag("BlindDateRoomFragment") : null;
                        // A live room whose blind-date fragment exists and has a view gets the
                        // whole reply as a ROOM_MIC_LIST message instead of a direct setMicList
                        // call.
                        if (ROOM_TYPE_LIVE.equals(RoomController.getInstance().getRoomManager().getRoomType()) && blindDate instanceof com.torvalia.qingshu.modules.room.BlindDateRoomFragment && blindDate.getView() != null) {
                            ((com.torvalia.qingshu.modules.room.BlindDateRoomFragment) blindDate).handleMsg(com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum.ROOM_MIC_LIST.getKey(), response.toString());
                        } else if (talkUserList != null) {
                            setMicList(talkUserList);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
                if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                    VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                    if (voiceRoomSeatView != null) {
                        voiceRoomSeatView.clearSeatMap();
                    }
                }
            }
        });
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(objectRequest);
    }

    public void reMicState() {
        // Clears the local mic and on-mic flags only; the room manager's mic is not switched.
        bMicOn = false;
        changeOnMic(false);
    }

    //如果是主播默认上麦
    public void anchorEnterVoice() {
        // bMicOn follows the user's mic toggle, and the anchor is always marked on mic.
        if (isUserMicToggle()) {
            bMicOn = true;
        } else {
            bMicOn = false;
        }
        changeOnMic(true);
    }

    public void upMemberVideo() {
        // isToggle is the inverse of isVoice, so the mic opens in live rooms and stays closed in
        // voice rooms.
        upMemberVideo(!RoomController.getInstance().isVoice());
    }

    public void upMemberVideo(boolean isToggle) {
        // Joins the live stream and sets ROOM_TALK. Voice rooms update the queue button text; live
        // rooms start the guest video, set isVideoPlaying and tick the mic box.
        // toggleMic(isToggle) then sets the real mic, and the user is marked on mic.
        boolean isVoice = ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType());
        RoomController.getInstance().getRoomManager().joinLive(isVoice);

        RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.ROOM_TALK);
        if (isVoice) {
            VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
            if (voiceRoomSeatView != null) {
                voiceRoomSeatView.setTvVoiceUpMicQueueText("正在麦上");
            }
        } else {
            RoomController.getInstance().getRoomManager().startBlindDateVideo();
            isVideoPlaying = true;
            getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().hideConnect();
            onMicChecked(true);
        }
        if (isToggle) {
            toggleMic(true);
        } else {
            toggleMic(false);
        }
        changeOnMic(true);
    }

    public void downMemberVideo() {
        // Own video is ended first if it is on. When no other video stream is playing, the voice
        // room shows its background and the live room its big view.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            if (isVideoPlaying) {
                roomManager.endVideo();
                if (TextUtils.isEmpty(roomManager.getCurrentPlayingVideoStreamID())) {
                    if (roomManager.isVoiceRoom()) {
                        showVoiceRoomBG();
                    } else {
                        roomManager.showBigView();
                    }
                }
                isVideoPlaying = false;
            }

            // Publishing stops and remote streams replay before the mic is dropped and the state
            // reset to STATE_UNKNOWN.
            roomManager.stopPublish();
            roomManager.rePlay();
            roomManager.trtcDownMic();

            roomManager.setRoomStateType(RoomStateType.STATE_UNKNOWN);
            if (roomManager.isVoiceRoom()) {
                VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                if (voiceRoomSeatView != null) {
                    voiceRoomSeatView.setTvVoiceUpMicQueueText("排麦");
                }
            } else {
                getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().showConnect();
                getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMoreLayout(View.GONE);
            }
        }

        // Only the flag is cleared here. downMemberVideoVoice calls toggleMic(false) first, so the
        // room manager's mic is switched off as well on that path.
        bMicOn = false;
        changeOnMic(false);

        getVoiceRoomPresenter().getWidgetsHelper().hideMotionView();

    }

    public void beOffMic(String message, String time) {
        //控制音视频的开关
        if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
            downMemberVideoVoice();
        } else {
            downMemberVideo();
        }
    }

    public void closeUserMic(long uid) {
        // The seat is added before it is reset below, so closing one's own mic still tells the
        // server which seat to free.
        String apiUrl = "&id=" + RoomController.getInstance().getRoomManager().getRoomId() + "&uid=" + uid;
        if (seat > 0) {
            apiUrl += "&seat=" + seat;
        }

        // For the current user the local teardown runs at once, before the server answers. For
        // another uid only the request is sent, and the returned mic list updates the seats.
        if (uid == PreferenceManager.getInstance().getUserId()) {
            seat = 0;
            if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                downMemberVideoVoice();
            } else {
                downMemberVideo();
            }
        }
        apiUrl = ApiUtils.getApiRoomEndTalk(apiUrl);

        JsonObjectRequest roomEndTalkRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (MySingleton.showErrorCode(getActivity(), response))
                        return;

                    TalkUserList talkUserList = JSON.parseObject(response.toString(), TalkUserList.class);
                    if (talkUserList != null) {
                        Log.e("closeUserMic", "getMicList want_count:" + talkUserList.getWant_talk_user_count());
                        setMicList(talkUserList);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        roomEndTalkRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(roomEndTalkRequest);
    }

    public void downMemberVideoVoice() {
        // The mic is switched off on the room manager before the teardown, and both message lists
        // show the mic button disabled and unchecked.
        toggleMic(false);
        downMemberVideo();
        onMicEnabled(false);
        onMicChecked(false);
    }

    public void doUpMemberVideo() {
        // Scans the stored seat list for the current user and brings them up for each matching
        // entry.
        if (talkUserList != null) {
            for (TalkUserList.SeatData data : talkUserList.getSeat_list_data()) {
                if (data.getUid() == PreferenceManager.getInstance().getUserId()) {
                    doUpMemberVideo(data.getSeat(), data.getMute());
                }
            }
        }
    }

    public void doUpMemberVideo(int seat, int muteMic) {
        // The seat view's mute state is set for the seat every time. The mic itself starts only
        // when not already in ROOM_TALK, with userMicToggle forced on and the mic open when mute
        // is 0.
        getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().setMuteMic(seat);
        if (RoomController.getInstance().getRoomManager().getRoomStateType() != RoomStateType.ROOM_TALK) {
            userMicToggle = true;
            upMemberVideo(muteMic == 0);
        }
    }

    public void beInvitedMic(int seat) {
        // A user already queued (ROOM_WANT_TALK) goes up at once. Anyone else sees a confirm
        // prompt whose yes button ignores a second tap within 1000 ms.
        if (RoomController.getInstance().getRoomManager().getRoomStateType() == RoomStateType.ROOM_WANT_TALK) {
            doUpMic(PreferenceManager.getInstance().getUserId());
        } else {
            PopConfirmView instance = PopConfirmView.getInstance();
            String title = getActivity().getResources().getString(R.string.voice_room_mic_be_invited);
            if (RoomController.getInstance().isVoice()) {
                instance.setTitle(title).setText(getActivity().getResources().getString(R.string.room_mic_be_invited_tips));
            } else {
                instance.setTitle(title).setText(getActivity().getResources().getString(R.string.room_mic_be_invited));
            }
            instance.setYesText(getActivity().getResources().getString(R.string.room_mic_be_invited_ok))
                    .setNoText(getActivity().getResources().getString(R.string.room_mic_be_invited_cancel))
                    .setYesClickListener(new NoDoubleClickListener(1000) {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // A seat above 0 takes that exact seat; otherwise the server assigns
                            // one.
                            if (seat > 0) {
                                doUpMicBySeat(PreferenceManager.getInstance().getUserId(), seat);
                            } else {
                                doUpMic(PreferenceManager.getInstance().getUserId());
                            }
                        }
                    })
                    .show(getActivity());
            //10s倒计时,时间到自动取消

            handler.removeMessages(MESSAGE_WHAT_DELAY_CLOSE_INVITE_DIALOG);
            // Any earlier close message is removed first, so a second invitation restarts the 10 s
            // window.
            handler.sendEmptyMessageDelayed(MESSAGE_WHAT_DELAY_CLOSE_INVITE_DIALOG, TIME_DELAY_CLOSE_DIALOG);

        }
    }

    public void doUpMic(long uid) {
        // dating_uid 0 is sent when no partner is given.
        doUpMicOfSpeedDatingMode(uid, 0);
    }

    public void doUpMicOfSpeedDatingMode(long uid, long dating_uid) {
        // After the camera and mic permissions pass, sends the start-talk request with room type
        // and dating_uid. The current user's seat and mute flag are looked up in the returned
        // list. If no seat is found, doUpMemberVideo() scans the list just stored by setMicList.
        checkUpMicPermission(hasPermission -> {
            if (hasPermission) {
                String apiUrl = "&id=" + RoomController.getInstance().getRoomManager().getRoomId() + "&uid=" + uid + "&dating_uid=" + dating_uid + "&room_type=" + RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_type();
                apiUrl = ApiUtils.getApiRoomStartTalk(apiUrl);
                JsonObjectRequest roomStartTalkRequest = new JsonObjectRequest(apiUrl, null, response -> {
                    try {
                        if (MySingleton.showErrorCode(getActivity(), response))
                            return;
                        TalkUserList talkUserList = JSON.parseObject(response.toString(), TalkUserList.class);
                        RoomManager roomManager = RoomController.getInstance().getRoomManager();
                        if (roomManager != null) {
                            roomManager.setStreamId(talkUserList.getStream_id());
                        }
                        // The local seat shadows the field inside this lambda; this.seat below is
                        // the field.
                        int seat = 0;
                        int mute = 0;
                        if (talkUserList != null) {
                            Log.e("doUpMic", "getMicList want_count:" + talkUserList.getWant_talk_user_count());
                            setMicList(talkUserList);

                            List<TalkUserList.SeatData> seatList = talkUserList.getSeat_list_data();
                            if (seatList != null) {
                                for (TalkUserList.SeatData data : seatList) {
                                    if (data.getUid() == PreferenceManager.getInstance().getUserId()) {
                                        seat = data.getSeat();
                                        mute = data.getMute();
                                        break;
                                    }
                                }
                            }
                        }
                        if (seat > 0) {
                            this.seat = seat;
                            doUpMemberVideo(seat, mute);
                        } else {
                            doUpMemberVideo();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> MySingleton.showVolleyError(getActivity(), error));
                // Retry count 0: a seat-taking request is sent once, not resent after a timeout.
                roomStartTalkRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                MySingleton.getInstance().addToRequestQueue(roomStartTalkRequest);
            } else {
                showUpMicPermissionDinedDialog();
            }
        });
    }

    public void doUpMicBySeat(long uid, int seat) {
        // Like doUpMic but asks for a fixed seat, adding &video=1 when the user's video is already
        // on.
        checkUpMicPermission(hasPermission -> {
            if (hasPermission) {
                String apiUrl = "&id=" + RoomController.getInstance().getRoomManager().getRoomId() + "&uid=" + uid + "&seat=" + seat + "&room_type=" + RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_type();
                if (isVideoPlaying) {
                    apiUrl += "&video=1";
                }
                apiUrl = ApiUtils.getApiRoomStartTalk(apiUrl);
                JsonObjectRequest roomStartTalkRequest = new JsonObjectRequest(apiUrl, null, response -> {
                    try {
                        if (MySingleton.showErrorCode(getActivity(), response))
                            return;
                        TalkUserList talkUserList = JSON.parseObject(response.toString(), TalkUserList.class);
                        RoomManager roomManager = RoomController.getInstance().getRoomManager();
                        if (roomManager != null) {
                            roomManager.setStreamId(talkUserList.getStream_id());
                        }

                        // The requested seat is stored as the user's seat before the returned list
                        // is checked. mute comes from the entry with that seat, or stays 0 when
                        // none matches.
                        this.seat = seat;
                        int mute = 0;
                        if (talkUserList != null) {
                            setMicList(talkUserList);

                            List<TalkUserList.SeatData> seatList = talkUserList.getSeat_list_data();
                            if (seatList != null) {
                                for (TalkUserList.SeatData data : seatList) {
                                    if (data.getSeat() == this.seat) {
                                        mute = data.getMute();
                                        break;
                                    }
                                }
                                // Runs only when the reply has a seat list.
                                doUpMemberVideo(this.seat, mute);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> MySingleton.showVolleyError(getActivity(), error));
                roomStartTalkRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                MySingleton.getInstance().addToRequestQueue(roomStartTalkRequest);
            } else {
                showUpMicPermissionDinedDialog();
            }
        });
    }

    /**
     * 申请上麦
     */
    public void doRequestMic(long room_id, long uid) {
        // Asks to join the mic queue. On ok an info popup shows the server's msg, falling back to
        // a default string when msg is blank, and the state becomes ROOM_WANT_TALK, which
        // beInvitedMic checks later.
        String apiUrl = ApiUtils.getApiRoomWantTalk("&id=" + room_id + "&uid=" + uid);
        JsonObjectRequest roomWantTalkRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    String err_code;
                    String err_msg;
                    if (status.equalsIgnoreCase("ok")) {
                        String msg = getActivity().getResources().getString(R.string.room_mic_request_send_succ);
                        if (!response.optString("msg").trim().isEmpty()) {
                            msg = response.optString("msg");
                        }
                        String title = getActivity().getResources().getString(R.string.room_mic_request_send_succ_title);
                        PopInfoView.getInstance()
                                .setText(msg)
                                .setTitle(title)
                                .setYesText(getActivity().getResources().getString(R.string.teacher_draw_know))
                                .show(getActivity());

                        RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.ROOM_WANT_TALK);
                        if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                            VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                            if (voiceRoomSeatView != null) {
                                voiceRoomSeatView.setTvVoiceUpMicQueueText("正在排麦");
                            }
                        }
                    } else {
                        // optString turns missing fields into empty strings, so an absent or
                        // unknown code ends in the toast branch.
                        err_code = response.optString("err_code");
                        err_msg = response.optString("err_msg");
                        if (err_code.equalsIgnoreCase("no_talk")) {
                            //房间内不允许连麦
                            PopInfoView.getInstance()
                                    .setText(err_msg)
                                    .show(getActivity());
                        } else if (err_code.equalsIgnoreCase("wait")) {
                            //正在排麦,您可以继续排麦,也可以选择取消排麦
                            PopConfirmView.getInstance()
                                    .setTitle(getActivity().getResources().getString(R.string.room_mic_in_request_title))
                                    .setText(err_msg)
                                    .setYesText(getActivity().getResources().getString(R.string.room_mic_in_request_continue))
                                    .setNoText(getActivity().getResources().getString(R.string.room_mic_in_request_cancel))
                                    .setYesClickListener(new View.OnClickListener() {
                                        // Continuing needs no request; the user stays in the
                                        // queue.
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    })
                                    .setOnNoClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Declining leaves the queue through cancelRequestMic.
                                            cancelRequestMic(room_id, uid);
                                        }
                                    })
                                    .show(getActivity());

                        } else if (err_code.equalsIgnoreCase("need_vip")) {
                            //排麦功能只有VIP,升级VIP以后可选择排麦
                            PopConfirmView.getInstance()
                                    .setTitle(getActivity().getResources().getString(R.string.room_mic_in_request_title))
                                    .setText(err_msg)
                                    .setYesText(getActivity().getResources().getString(R.string.room_mic_request_full_ok))
                                    .setYesClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(getActivity(), RechargeActivity.class);
                                            // pagerPosition 1 selects which recharge page opens.
                                            intent.putExtra("pagerPosition", 1);
                                            getActivity().startActivity(intent);
                                        }
                                    })
                                    .show(getActivity());

                        } else if (err_code.equalsIgnoreCase("in_talk")) {
                            //在麦上\是否关闭麦克风
                            PopConfirmView.getInstance()
                                    .setTitle(getActivity().getResources().getString(R.string.room_mic_query_down_title))
                                    .setText(getActivity().getResources().getString(R.string.room_mic_query_down))
                                    .setYesText(getActivity().getResources().getString(R.string.room_mic_down))
                                    .setYesClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The offer in this branch is to leave the mic,
                                            // through closeUserMic for the same uid.
                                            RoomController.getInstance().getBaseRoomHelper().closeUserMic(uid);
                                        }
                                    })
                                    .show(getActivity());
                        } else {
                            ToastUtils.getInstance().showToast(getActivity(), err_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        roomWantTalkRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(roomWantTalkRequest);
    }

    /**
     * 取消申请上麦
     */
    private void cancelRequestMic(long room_id, long uid) {
        // Leaves the mic queue. After an ok reply the returned list is applied, the state goes
        // back to STATE_UNKNOWN and the voice queue button resets.
        String apiUrl = "&id=" + room_id + "&uid=" + uid;
        apiUrl = ApiUtils.getApiRoomEndWantTalk(apiUrl);
        JsonObjectRequest roomEndWantTalkRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (MySingleton.showErrorCode(getActivity(), response))
                        return;
                    TalkUserList talkUserList = JSON.parseObject(response.toString(), TalkUserList.class);

                    if (talkUserList != null) {
                        Log.e("cancelRequestMic", "getMicList want_count:" + talkUserList.getWant_talk_user_count());
                        RoomController.getInstance().getBaseRoomHelper().setMicList(talkUserList);
                    }
                    RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.STATE_UNKNOWN);
                    if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                        VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                        if (voiceRoomSeatView != null) {
                            voiceRoomSeatView.setTvVoiceUpMicQueueText("排麦");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        roomEndWantTalkRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(roomEndWantTalkRequest);
    }

    private void checkUpMicPermission(CheckUpMicPermissionResult callback) {
        // Runtime permissions exist only from API 23; below that the result is true at once.
        if (Build.VERSION.SDK_INT >= 23) {
            Activity activity = getActivity();
            // 0 is PackageManager.PERMISSION_GRANTED. If either camera or record-audio is missing,
            // both are requested again.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != 0 || ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") != 0) {
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The receiver removes itself on the first broadcast it gets. Only a
                        // requestCode of 10001 leads to a callback.
                        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
                        boolean hasPermission = false;
                        if (intent.getIntExtra("requestCode", 0) == 10001) {
                            // An empty or absent grantResults array counts as denied, and so does
                            // any non-zero entry. Example: [0, -1] gives false.
                            int[] results = intent.getIntArrayExtra("grantResults");
                            // A null or empty grantResults array (an interrupted request) counts
                            // as denied. Any non-zero entry means denied.
                            if (results != null && results.length > 0) {
                                hasPermission = true;
                                for (int i : results) {
                                    if (i != 0) {
                                        hasPermission = false;
                                        break;
                                    }
                                }
                            } else {
                                hasPermission = false;
                            }
                            callback.onResult(hasPermission);
                        }
                    }
                };
                // Registered before the request is made, so a result broadcast sent quickly is not
                // missed.
                LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter("com.yixin.qingshu.action.roomRequestPermissionResult"));
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"}, 10001);
                return;
            }
            // Both permissions already granted: the callback runs synchronously with true.
            callback.onResult(true);
        } else {
            callback.onResult(true);
        }
    }

    private void showUpMicPermissionDinedDialog() {
        // Shown when the permissions are refused; the button only closes it.
        AlertDialog.Builder(getActivity())
                .setTitle("权限不足")
                .setMessage("开始相亲必须使用相机和麦克风，请开启相关权限！")
                .setButtonText(R.string.iknow)
                .build()
                .show();
    }

    private interface CheckUpMicPermissionResult {
        /**
         * Receives whether both permissions ended up granted.
         */
        void onResult(boolean result);
    }

    public void agreeUserMic(long uid) {
        // The anchor approves uid's request with created_from=agree after the same permission
        // check. In voice rooms the online dialog's waiting list is then replaced from the reply.
        checkUpMicPermission(hasPermission -> {
            if (hasPermission) {
                String apiUrl = ApiUtils.getApiRoomStartTalk("&id=" + RoomController.getInstance().getRoomManager().getRoomId() + "&uid=" + uid + "&created_from=agree&room_type=" + RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_type());
                JsonObjectRequest roomStartTalkRequest = new JsonObjectRequest(apiUrl, null, response -> {
                    try {
                        if (MySingleton.showErrorCode(getActivity(), response))
                            return;
                        TalkUserList talkUserList = JSON.parseObject(response.toString(), TalkUserList.class);
                        if (talkUserList != null) {
                            Log.e("agreeUserMic", "getMicList want_count:" + talkUserList.getWant_talk_user_count());
                            setMicList(talkUserList);
                            if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                                VoiceRoomOnlineDialog.getInstance().updateWantTalkUser(talkUserList.getWant_talk_user());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> MySingleton.showVolleyError(getActivity(), error));
                roomStartTalkRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1));
                MySingleton.getInstance().addToRequestQueue(roomStartTalkRequest);
            } else {
                showUpMicPermissionDinedDialog();
            }
        });
    }

    public void openQueue() {
        // Opens the mic queue for the current room. After an ok reply the room state's queue is
        // set to 1 and the voice seat view is updated. With no room manager nothing is sent.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null) return;
        String apiUrl = ApiUtils.getApiRoomOpenQueue("&id=" + roomManager.getRoomId());
        JsonObjectRequest roomOpenQueueRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (MySingleton.showErrorCode(getActivity(), response))
                        return;
                    RoomManager roomManager = RoomController.getInstance().getRoomManager();
                    if (roomManager != null) {
                        RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
                        if (roomStateInfo != null) {
                            roomStateInfo.setQueue(1);
                        }
                    }
                    if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                        VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                        if (voiceRoomSeatView != null) {
                            voiceRoomSeatView.openQueue();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        roomOpenQueueRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(roomOpenQueueRequest);
    }

    public void closeQueue() {
        // Mirror of openQueue: after an ok reply the queue is set to 0 in the room state and the
        // voice seat view closes it.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null) return;
        String apiUrl = ApiUtils.getApiRoomCloseQueue("&id=" + roomManager.getRoomId());
        JsonObjectRequest roomCloseQueueRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (MySingleton.showErrorCode(getActivity(), response))
                        return;
                    RoomManager roomManager = RoomController.getInstance().getRoomManager();
                    if (roomManager != null) {
                        RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
                        if (roomStateInfo != null) {
                            roomStateInfo.setQueue(0);
                        }
                    }
                    if (ROOM_TYPE_VOICE.equals(RoomController.getInstance().getRoomManager().getRoomType())) {
                        VoiceRoomSeatView voiceRoomSeatView = getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView();
                        if (voiceRoomSeatView != null) {
                            voiceRoomSeatView.closeQueue();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        roomCloseQueueRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(roomCloseQueueRequest);
    }

    public void upUserMic(int seat) {
        // Stores the seat, shows the big video view if the activity is still alive, then goes on
        // mic through upMemberVideo().
        this.seat = seat;
        if (getActivity() != null && !getActivity().isFinishing()) {
            RoomController.getInstance().getBaseRoomHelper().getBaseRoomPresenter().getWidgetsHelper().getVlBigView().setVisibility(View.VISIBLE);
        }
        RoomController.getInstance().getBaseRoomHelper().upMemberVideo();
    }

    public void startVideo(int seat) {

        // Without a room manager the user sees a failure toast and no request is sent.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null) {
            ToastUtils.getInstance().showToast(getActivity(), "开启视频失败");
            return;
        }

        // The local video starts only after the server accepts. The voice room then swaps the seat
        // icon and hides its background; the live room shows the more layout and the mic-list
        // icon. isVideoPlaying is set only on that success path.
        String apiUrl = ApiUtils.getApiRoomStartVideo("&id=" + roomManager.getRoomId() + "&uid=" + PreferenceManager.getInstance().getUserId() + "&seat=" + seat);

        JsonObjectRequest roomStartVideoRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (MySingleton.showErrorCode(getActivity(), response))
                        return;
                    RoomManager roomManager = RoomController.getInstance().getRoomManager();
                    if (roomManager != null) {
                        roomManager.startVideo();
                        if (roomManager.isVoiceRoom()) {
                            getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().changeMyVideoIcon(seat, true);
                            hideVoiceRoomBG();
                        } else {
                            getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMoreLayout(View.VISIBLE);
                            getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().changeMyVideoIcon(seat, true);
                        }
                        isVideoPlaying = true;
                    } else {
                        ToastUtils.getInstance().showToast(getActivity(), "开启视频失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        roomStartVideoRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(roomStartVideoRequest);
    }

    public void endVideo(int seat) {

        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager == null) {
            ToastUtils.getInstance().showToast(getActivity(), "关闭视频失败");
            return;
        }

        // Unlike startVideo, the local video ends before the request is sent, and the server's
        // reply only reports errors. When no video stream is playing, the voice background is
        // shown in either room type.
        if (TextUtils.isEmpty(roomManager.getCurrentPlayingVideoStreamID())) {
            showVoiceRoomBG();
        }

        roomManager.endVideo();
        if (roomManager.isVoiceRoom()) {
            getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().changeMyVideoIcon(seat, false);
        } else {
            getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().setMoreLayout(View.GONE);
            getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().changeMyVideoIcon(seat, false);
        }
        isVideoPlaying = false;

        String apiUrl = ApiUtils.getApiRoomEndVideo("&id=" + roomManager.getRoomId() + "&uid=" + PreferenceManager.getInstance().getUserId() + "&seat=" + seat);

        JsonObjectRequest roomEndVideoRequest = new JsonObjectRequest(apiUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    MySingleton.showErrorCode(getActivity(), response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        roomEndVideoRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(roomEndVideoRequest);

    }

    public void showVoiceRoomBG() {
        VoiceRoomPresenter voiceRoomPresenter = getVoiceRoomPresenter();
        if (voiceRoomPresenter != null) {
            // Does nothing when the voice presenter has not been created.
            voiceRoomPresenter.showBG();
        }
    }

    public void hideVoiceRoomBG() {
        if (getVoiceRoomPresenter() != null) {
            getVoiceRoomPresenter().hideBG();
        }
    }

    //送礼物播放美颜特效
    public void startVideoEffect(Context context, GiftModel giftModel) {
        // Only a gift addressed to the current user starts a sticker, and only when
        // MyApplication.wtEnabled is set.
        if (MyApplication.wtEnabled && giftModel.getTo_uid() == PreferenceManager.getInstance().getUserId()) {
            setVideoEffect(giftModel.getGift_id());
        }
    }

    public void setVideoEffect(final int steamGiftID) {
        // Makes sure the gift's resource file is present, then sends the gift id to the handler. A
        // download error drops the effect.
        ResourceHelper.getInstance().checkOneResourceFile("" + steamGiftID, new ResourceHelper.IDownloadRes() {
            @Override
            public void DownloadFinish() {
                Message message = Message.obtain();
                message.what = MESSAGE_WHAT_SET_VIDEO_EFFECT;
                message.arg1 = steamGiftID;
                handler.sendMessage(message);
            }

            @Override
            public void DownloadError() {

            }
        });
    }

    /**
     * 8000 ms: how long a gift sticker lasts after the last gift, and the window the repeat checks
     * use.
     */
    public static final int VIDEO_EFFECT_TIME_DURATION = 8000;

    /**
     * Timestamps start at 0, so the first gift of each kind always passes the "more than 8000 ms
     * ago" test.
     */
    private long videoEffectTimeStamp75 = 0;
    private long videoEffectTimeStamp6 = 0;
    private long videoEffectTimeStamp67 = 0;

    private long videoEffectTimeStamp = 0;
    /**
     * Gift id of the sticker applied last; a repeat of this id is not forced.
     */
    private int videoEffectGiftId = 0;

    private void updateVideoEffect75(int steamGiftID, boolean bTemp) {
        // The sticker is applied when forced or when more than 8000 ms have passed since the last
        // gift 75. In both cases the close message is reposted and the timestamp refreshed. The
        // methods for 6, 67 and other gifts repeat these steps with their own timestamp.
        if (bTemp || System.currentTimeMillis() - videoEffectTimeStamp75 > VIDEO_EFFECT_TIME_DURATION) {
            videoEffectGiftId = steamGiftID;
            String stickerName = ResourceHelper.getInstance().getEffectName(steamGiftID);
            WTBeautyController beautyController = getBaseRoomPresenter().getWidgetsHelper().getWtBeautyController();
            if (beautyController != null) {
                beautyController.onStickerChanged(steamGiftID, stickerName);
            }
        }


        //remove message
        handler.removeMessages(MESSAGE_DELAY_CLOSE_EFFECT);
        // All four methods share MESSAGE_DELAY_CLOSE_EFFECT, so the latest gift of any kind
        // decides when the sticker closes.
        handler.sendEmptyMessageDelayed(MESSAGE_DELAY_CLOSE_EFFECT, VIDEO_EFFECT_TIME_DURATION);
        videoEffectTimeStamp75 = System.currentTimeMillis();
    }

    private void updateVideoEffect6(int steamGiftID, boolean bTemp) {
        // Same steps as updateVideoEffect75, timed from the last gift 6.
        if (bTemp || System.currentTimeMillis() - videoEffectTimeStamp6 > VIDEO_EFFECT_TIME_DURATION) {
            videoEffectGiftId = steamGiftID;
            String stickerName = ResourceHelper.getInstance().getEffectName(steamGiftID);
            WTBeautyController beautyController = getBaseRoomPresenter().getWidgetsHelper().getWtBeautyController();
            if (beautyController != null) {
                beautyController.onStickerChanged(steamGiftID, stickerName);
            }
        }


        //remove message
        handler.removeMessages(MESSAGE_DELAY_CLOSE_EFFECT);
        handler.sendEmptyMessageDelayed(MESSAGE_DELAY_CLOSE_EFFECT, VIDEO_EFFECT_TIME_DURATION);
        videoEffectTimeStamp6 = System.currentTimeMillis();
    }


    private void updateVideoEffect67(int steamGiftID, boolean bTemp) {
        // Same steps as updateVideoEffect75, timed from the last gift 67.
        if (bTemp || System.currentTimeMillis() - videoEffectTimeStamp67 > VIDEO_EFFECT_TIME_DURATION) {
            videoEffectGiftId = steamGiftID;
            String stickerName = ResourceHelper.getInstance().getEffectName(steamGiftID);
            WTBeautyController beautyController = getBaseRoomPresenter().getWidgetsHelper().getWtBeautyController();
            if (beautyController != null) {
                beautyController.onStickerChanged(steamGiftID, stickerName);
            }
        }


        //remove message
        handler.removeMessages(MESSAGE_DELAY_CLOSE_EFFECT);
        handler.sendEmptyMessageDelayed(MESSAGE_DELAY_CLOSE_EFFECT, VIDEO_EFFECT_TIME_DURATION);
        videoEffectTimeStamp67 = System.currentTimeMillis();
    }


    private void updateVideoEffect(int steamGiftID, boolean bTemp) {
        // Same steps for every other gift id, sharing one timestamp. Example: gift 3 at t=0 and
        // gift 9 at t=2000 differ from videoEffectGiftId, so bTemp forces gift 9's sticker despite
        // the shared timestamp.
        if (bTemp || System.currentTimeMillis() - videoEffectTimeStamp > VIDEO_EFFECT_TIME_DURATION) {
            videoEffectGiftId = steamGiftID;
            String stickerName = ResourceHelper.getInstance().getEffectName(steamGiftID);
            WTBeautyController beautyController = getBaseRoomPresenter().getWidgetsHelper().getWtBeautyController();
            if (beautyController != null) {
                beautyController.onStickerChanged(steamGiftID, stickerName);
            }
        }


        //remove message
        handler.removeMessages(MESSAGE_DELAY_CLOSE_EFFECT);
        handler.sendEmptyMessageDelayed(MESSAGE_DELAY_CLOSE_EFFECT, VIDEO_EFFECT_TIME_DURATION);
        videoEffectTimeStamp = System.currentTimeMillis();
    }

    public void publishQualityUpdate(String streamID) {
        // Called for a stream being published. Voice rooms update the seat view first; in "single"
        // mode a stream found in the seat list is animated as the user's own, and if it is not
        // found the mic is turned off. Live rooms go to publishMicUpdateForSeat.
        if (RoomController.getInstance().isVoice()) {
            if (getVoiceRoomPresenter() != null && getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView() != null) {
                getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().publishQualityUpdate(streamID);
            }

            if (RoomController.getInstance().getRoomManager().getRoomStateInfo() == null) {
                return;
            }

            if ("single".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getVoice_mode())) {
                Log.i("updateAnimation", "publishQualityUpdate");
                TalkUserList talkUserList = getMicList();
                if (talkUserList == null) return;
                List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
                if (seatDataList == null) return;
                for (TalkUserList.SeatData seatData : seatDataList) {
                    if (streamID.equals(seatData.getStream_id())) {
                        Log.i("updateAnimation", "publishQualityUpdate isSelf");
                        getVoiceRoomPresenter().getWidgetsHelper().getRoomMicList().updateAnimation(seatData, true);
                        return;
                    }
                }
                toggleMic(false);
            }
        } else {
            publishMicUpdateForSeat(streamID);
        }
    }

    private void publishMicUpdateForSeat(String streamID) {
        // A user whose id equals the room id is the room's host here and keeps the mic on. Anyone
        // else keeps it only while their stream appears in the seat list.
        if (String.valueOf(PreferenceManager.getInstance().getUserId()).equals(RoomController.getInstance().getRoomManager().getRoomId())) {
            if (!isMicOn()) {
                toggleMic(true);
            }
            return;
        }

        TalkUserList talkUserList = getMicList();
        if (talkUserList == null) return;
        List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
        if (seatDataList == null) return;
        for (TalkUserList.SeatData seatData : seatDataList) {
            if (streamID.equals(seatData.getStream_id())) {
                getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().updateAnimation(seatData, true);
                return;
            }
        }
        toggleMic(false);
    }


    public void playQualityUpdate(String streamID) {
        // Called for a stream being played. In "single" voice mode the host stream is left alone;
        // a stream found in the seat list is animated and played at volume 100, and any other
        // stream is set to volume 0. Live rooms go to playVolumeUpdateForSeat.
        if (RoomController.getInstance().isVoice()) {
            if (getVoiceRoomPresenter() != null && getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView() != null) {
                getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().playQualityUpdate(streamID);
            }
            if (RoomController.getInstance().getRoomManager().getRoomStateInfo() == null) {
                return;
            }

            if ("single".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getVoice_mode())) {
                if (streamID.equals(RoomController.getInstance().getRoomManager().getHostStreamId())) {
                    return;
                }
                TalkUserList talkUserList = getMicList();
                if (talkUserList == null) return;
                List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
                if (seatDataList == null) return;
                for (TalkUserList.SeatData seatData : seatDataList) {
                    if (TextUtils.equals(streamID, seatData.getStream_id())) {
                        getVoiceRoomPresenter().getWidgetsHelper().getRoomMicList().updateAnimation(seatData, false);
                        RoomController.getInstance().getRoomManager().setPlayVolume(100, streamID);
                        return;
                    }
                }
                MqttReceiver.getInstance().showLogMsg("BaseRoomHelper setVolume:'0'\nstreamID:" + streamID);
                RoomController.getInstance().getRoomManager().setPlayVolume(0, streamID);
            }
        } else {
            playVolumeUpdateForSeat(streamID);
        }
    }

    private void playVolumeUpdateForSeat(String streamID) {
        // The host stream and the PK opponent's stream always play at volume 100. Seat streams
        // play at 100 with their animation updated, and every other stream is silenced.
        if (TextUtils.equals(streamID, RoomController.getInstance().getRoomManager().getHostStreamId())) {
            RoomController.getInstance().getRoomManager().setPlayVolume(100, streamID);
            return;
        }
        if (TextUtils.equals(streamID, RoomController.getInstance().getRoomManager().getPkHostStreamId())) {
            RoomController.getInstance().getRoomManager().setPlayVolume(100, streamID);
            return;
        }
        TalkUserList talkUserList = getMicList();
        if (talkUserList == null) return;
        List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
        if (seatDataList == null) return;
        for (TalkUserList.SeatData seatData : seatDataList) {
            if (TextUtils.equals(streamID, seatData.getStream_id())) {
                getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().updateAnimation(seatData, false);
                RoomController.getInstance().getRoomManager().setPlayVolume(100, streamID);
                return;
            }
        }
        MqttReceiver.getInstance().showLogMsg("BaseRoomHelper setVolume:'0'\nstreamID:" + streamID);
        RoomController.getInstance().getRoomManager().setPlayVolume(0, streamID);
    }

    public void updateAudioVolumeIndication(String uid, int level) {
        // Receives a speaker volume level per uid. Voice rooms in "single" mode unmute and animate
        // uids on a seat and mute everyone else, except the host, who is left alone. Live rooms
        // treat the current user, the host and the PK opponent separately, as below.
        if (RoomController.getInstance().isVoice()) {
            if (getVoiceRoomPresenter() != null && getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView() != null) {
                getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().updateAudioVolumeIndication(uid, level);
            }
            if (RoomController.getInstance().getRoomManager().getRoomStateInfo() == null) {
                return;
            }
            if ("single".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getVoice_mode())) {
                if (uid.equals(RoomController.getInstance().getRoomManager().getHostUid())) {
                    return;
                }
                //麦序
                TalkUserList talkUserList = getMicList();
                if (talkUserList == null) return;
                List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
                if (seatDataList == null) return;
                for (TalkUserList.SeatData seatData : seatDataList) {
                    if (TextUtils.equals(uid, String.valueOf(seatData.getUid()))) {
                        //监听远端人数声音的大小;
                        getVoiceRoomPresenter().getWidgetsHelper().getRoomMicList().updateAudioVolumeIndication(seatData, level, false);
                        //只有在麦上的人,才去拉流
                        RoomController.getInstance().getRoomManager().muteRemoteAudioStream(uid, false);
                        return;
                    }
                }
                //不在麦上的人,不去拉麦上人的音频流
                MqttReceiver.getInstance().showLogMsg("BaseRoomHelper setVolume:'0'\nuid:" + uid);
                RoomController.getInstance().getRoomManager().muteRemoteAudioStream(uid, true);
            }
        } else {
            //自己
            if (TextUtils.equals(uid, String.valueOf(PreferenceManager.getInstance().getUserId()))) {
                // The current user is also the host: the mic is turned on if it is off, and no
                // seat animation is shown.
                if (TextUtils.equals(uid, RoomController.getInstance().getRoomManager().getHostUid())) {
                    if (!isMicOn()) {
                        //默认开启麦克风
                        toggleMic(true);
                    }
                    return;
                }
                TalkUserList talkUserList = getMicList();
                if (talkUserList == null) return;
                List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
                if (seatDataList == null) return;
                for (TalkUserList.SeatData seatData : seatDataList) {
                    // The current user's own seat animates with isSelf true. Their own remote
                    // audio is never muted here.
                    if (PreferenceManager.getInstance().getUserId() == seatData.getUid()) {
                        getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().updateAudioVolumeIndication(seatData, level, true);
                        return;
                    }
                }
            } else {
                //主播
                if (TextUtils.equals(String.valueOf(uid), RoomController.getInstance().getRoomManager().getHostUid())) {
                    RoomController.getInstance().getRoomManager().muteRemoteAudioStream(uid, false);
                    return;
                }
                //PK对方主播
                if (TextUtils.equals(String.valueOf(uid), RoomController.getInstance().getRoomManager().getPkHostUid())) {
                    RoomController.getInstance().getRoomManager().muteRemoteAudioStream(uid, false);
                    return;
                }
                //麦序
                TalkUserList talkUserList = getMicList();
                if (talkUserList == null) return;
                List<TalkUserList.SeatData> seatDataList = talkUserList.getSeat_list_data();
                if (seatDataList == null) return;
                for (TalkUserList.SeatData seatData : seatDataList) {
                    if (TextUtils.equals(uid, String.valueOf(seatData.getUid()))) {
                        //监听远端人数声音的大小;
                        getLiveRoomPresenter().getWidgetsHelper().getRoomMicList().updateAudioVolumeIndication(seatData, level, false);
                        //只有在麦上的人,才去拉流
                        RoomController.getInstance().getRoomManager().muteRemoteAudioStream(uid, false);
                        return;
                    }
                }
                //不在麦上的人,不去拉麦上人的音频流
                MqttReceiver.getInstance().showLogMsg("BaseRoomHelper setVolume:'0'\nuid:" + uid);
                RoomController.getInstance().getRoomManager().muteRemoteAudioStream(uid, true);
            }
        }
    }

    public boolean onBackPressed() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        // Hands the back press to the presenter of the current room type. false means nothing here
        // handled it.
        if (ROOM_TYPE_LIVE.equalsIgnoreCase(roomManager.getRoomType())) {
            LiveRoomPresenter liveRoomPresenter = getLiveRoomPresenter();
            if (liveRoomPresenter != null) {
                return liveRoomPresenter.onBackPressed();
            }
        } else if (ROOM_TYPE_VOICE.equalsIgnoreCase(roomManager.getRoomType())) {
            VoiceRoomPresenter voiceRoomPresenter = getVoiceRoomPresenter();
            if (voiceRoomPresenter != null) {
                return voiceRoomPresenter.onBackPressed();
            }
        }
        return false;
    }

    /**
     * 结束房间的Activity,保留房间以便悬浮窗显示
     */
    public boolean finishActivity() {
        // needFloat is set before onClose(false). That call skips the room-out, logout and state
        // reset and only stops music, gift queues and widgets, so the room connection stays for
        // the floating window.
        RoomController.getInstance().setNeedFloat(true);
        onClose(false);
        if (getActivity() != null) {
            getActivity().finish();
        }
        setActivity(null);
        return true;
    }

    public void onClose() {
        // A full close: leaves the room on the server and resets all room state.
        onClose(true);
    }

    public void onClose(boolean setClose) {
        // setClose true runs the full teardown. The follow prompt and auto-mic are cancelled, PK
        // status, dialogs and timer reset, the talk maps replaced, the toggles restored and the
        // topics dropped. roomOut runs before logoutRoom and the STATE_UNKNOWN reset because it
        // reads the room id and state.
        if (setClose) {
            //关闭的时候 取消自动连线
            RoomController.getInstance().setAutoMic(false);
            removeShowFavAnchorDialogMsg();
            mStatus = PKDialog.Status.STATUS_NORMAL;
            PKButton pkButton = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getPKButton();
            if (pkButton != null) {
                pkButton.setStatus(PKButton.Status.STATUS_NORMAL);
            }
            if (pkDialog != null) {
                pkDialog = null;
            }
            if (answerPKDialog != null) {
                answerPKDialog = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            new_talk_map = new HashMap<>();
            old_talk_map = new HashMap<>();
            seat_map = new HashMap<>();
            isVideoPlaying = false;
            // The toggles are reset on the controller's helper, which can be this instance.
            BaseRoomHelper roomHelper = RoomController.getInstance().getBaseRoomHelper();
            if (roomHelper != null) {
                roomHelper.setUserMicToggle(true);
                roomHelper.setUserSpeakerToggle(true);
            }

            unsubscribe();
            roomOut();
            RoomController.getInstance().getRoomManager().logoutRoom();
            RoomController.getInstance().getRoomManager().releaseViewLive();
            RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.STATE_UNKNOWN);
            if (getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList() != null) {
                getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().onDestroy();
            }
            if (getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList() != null) {
                getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList().onDestroy();
            }
        }

        // These steps run for both close kinds: music, gift queues and the room widgets are always
        // released, even when the room stays open for the floating window.
        MusicManager.getInstance().stopAll();
        GiftEffectMusicManager.getInstance().stopAll();
        RoomGiftsManager.getInstance().clear();

        if (getLiveRoomPresenter().getWidgetsHelper().getRoomUserList() != null) {
            getLiveRoomPresenter().getWidgetsHelper().getRoomUserList().clearData();
        }
        if (getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView() != null) {
            getVoiceRoomPresenter().getWidgetsHelper().getVoiceRoomSeatView().resetMotionView();
        }
        // The three checks go through getARoomPresenter, which follows the current room type, but
        // the paodao and laba views are destroyed through the live presenter.
        if (getARoomPresenter().getWidgetsHelper().getDanmuControl() != null) {
            getARoomPresenter().getWidgetsHelper().getDanmuControl().destroy();
        }
        if (getARoomPresenter().getWidgetsHelper().getRoomLuxuryPaodaoView() != null) {
            getLiveRoomPresenter().getWidgetsHelper().getRoomLuxuryPaodaoView().destroy();
        }
        if (getARoomPresenter().getWidgetsHelper().getmRoomLaba() != null) {
            getLiveRoomPresenter().getWidgetsHelper().getmRoomLaba().destroy();
        }
        // shutdownNow interrupts running tasks and drops queued ones on the live widgets'
        // executor.
        if (getLiveRoomPresenter().getWidgetsHelper().getmExecutorService() != null) {
            getLiveRoomPresenter().getWidgetsHelper().getmExecutorService().shutdownNow();
        }
        if (getLiveRoomPresenter().getWidgetsHelper().getRoomActivityList() != null) {
            getLiveRoomPresenter().getWidgetsHelper().setRoomActivityList(null);
        }
        if (getLiveRoomPresenter().getWidgetsHelper() != null) {
            getLiveRoomPresenter().getWidgetsHelper().onDestroy();
        }
        if (setClose) {
            // The closed flag is set last, after all teardown; setActivity clears it again on the
            // next entry.
            RoomController.getInstance().setClose(true);
        }
    }

    public void removeShowFavAnchorDialogMsg() {
        // Cancels a pending follow-anchor prompt, for example when the room closes before the 60 s
        // wait ends.
        handler.removeMessages(MESSAGE_DELAY_SHOW_FAV_ANCHOR_DIALOG);
    }

    private void queryUserFav() {
        // Asks whether the current user follows the room's anchor, using the room id as uid. When
        // not following and this room has not had its prompt, a follow dialog shows the anchor's
        // avatar and nickname. The room is marked as prompted whatever the outcome.
        RequestUtil.Companion.getInstance().post(Apis.INSTANCE.getApiUserInfo("is_fav"))
                .addParam("uid", RoomController.getInstance().getRoomManager().getRoomId())
                .start((json, error) -> {
                    if (error == Request.ErrorCode.NO_ERROR) {
                        User user = JSON.parseObject(json, User.class);
                        if (user.getIs_fav() == 0 && getActivity() != null) {
                            if (!RoomController.getInstance().getRoomManager().getRoomId().equals(RoomController.getInstance().getShowFavRoomId())) {
                                RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
                                if (roomStateInfo != null) {
                                    new FavAnchorDialog(getActivity()).show(roomStateInfo.getAvatar(), roomStateInfo.getNickname());
                                }
                            }
                        }
                    }
                    RoomController.getInstance().setShowFavRoomId(RoomController.getInstance().getRoomManager().getRoomId());
                    return null;
                });
    }

    private void checkUserFav() {
        // Posts the room id to room/check-fav; the reply is ignored.
        RequestUtil.Companion.getInstance().post("room/check-fav")
                .addParam("room_id", RoomController.getInstance().getRoomManager().getRoomId())
                .start((json, error) -> null);
    }

    public void setPKButtonStatus() {
        // Random and advanced matching show the matching state; every other status, null included,
        // shows normal.
        PKButton pkButton = getLiveRoomPresenter().getWidgetsHelper().getPKButton();
        if (pkButton != null) {
            if (mStatus != null && (mStatus == PKDialog.Status.STATUS_RANDOM_MATCHING || mStatus == PKDialog.Status.STATUS_ADVANCED_MATCHING)) {
                pkButton.setStatus(PKButton.Status.STATUS_MATCHING);
            } else {
                pkButton.setStatus(PKButton.Status.STATUS_NORMAL);
            }
        }
    }


    public void showPKDialog() {
        // Builds a new dialog on each call, anchored to the PK button and shown over the window's
        // decor view. It opens at the stored status so an ongoing match is shown, or at normal
        // when none is stored.
        pkDialog = new PKDialog(getActivity());
        pkDialog.setEndView(liveRoomPresenter.getWidgetsHelper().getPKButton());
        pkDialog.setRootView((ViewGroup) getActivity().getWindow().getDecorView());
        // Each reported status replaces mStatus. Friend and history matching with a non-zero time
        // start the reply countdown. The button shows matching for random and advanced matching,
        // and normal only for the normal status.
        pkDialog.setOnResultListener((status, time) -> {
            mStatus = status;
            if (status == PKDialog.Status.STATUS_FRIEND_MATCHING || status == PKDialog.Status.STATUS_HISTORY_MATCHING) {
                if (time != 0) {
                    pkApplyCountDown(time);
                }
            }
            PKButton pkButton = getLiveRoomPresenter().getWidgetsHelper().getPKButton();
            if (pkButton != null) {
                if (status == PKDialog.Status.STATUS_RANDOM_MATCHING || status == PKDialog.Status.STATUS_ADVANCED_MATCHING) {
                    pkButton.setStatus(PKButton.Status.STATUS_MATCHING);
                } else if (status == PKDialog.Status.STATUS_NORMAL) {
                    pkButton.setStatus(PKButton.Status.STATUS_NORMAL);
                }
            }
        });
        if (mStatus == null) {
            pkDialog.show(PKDialog.Status.STATUS_NORMAL);
        } else {
            pkDialog.show(mStatus);
        }
    }

    private void pkApplyCountDown(final int duration) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Two seconds of slack are added, and the task ticks every 1000 ms from 1 s. Example:
        // duration 10 sets countDown 12; the 13th tick makes it -1, about 13 s after the start,
        // and the timeout runs.
        countDown = duration + 2;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                countDown -= 1;
                if (countDown < 0) {
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = null;
                    if (getActivity() != null) {
                        // UI changes run on the UI thread because this code is on the Timer's
                        // thread. Matching resets to normal and an open dialog is refreshed.
                        getActivity().runOnUiThread(() -> {
                            ToastUtils.getInstance().showToast(getActivity(), "对方无应答");
                            mStatus = PKDialog.Status.STATUS_NORMAL;
                            if (pkDialog != null && pkDialog.isShowing()) {
                                pkDialog.refresh();
                            }
                        });
                    }
                }
            }
        }, 1000, 1000);
    }

    //关闭pk邀请对话框
    private void dismissPKDialog() {
        // Dismisses only a dialog that is showing; the reference is kept.
        if (pkDialog != null && pkDialog.isShowing()) {
            pkDialog.dismiss();
        }
    }

    //主播申请pk,弹出的pk对话框
    public void showAnswerPKDialog(final String uid, final String nickName, final String avatar, boolean hasHistory, int time) {
        // PK invitations are ignored in voice rooms and when uid is not the current user.
        if (RoomController.getInstance().isVoice()) {
            return;
        }
        if (!TextUtils.equals(uid, String.valueOf(PreferenceManager.getInstance().getUserId()))) {
            return;
        }
        // The dialog attaches to the application's top activity, not the room activity.
        answerPKDialog = new AnswerPKDialog(MyApplication.getInstance().getTopActivityStance());
        answerPKDialog.setOnSelectedListener((selected, object) -> {
            if (selected == 1) {
                // Accepting (selected 1) while the room is shrunk to a floating window reopens the
                // live room from the top activity. Without needFloat, accepting does nothing more
                // here.
                if (object != null && RoomController.getInstance().isNeedFloat()) {
                    //跳转到直播间
                    RoomController.getInstance().startLiveRoom(MyApplication.getInstance().getTopActivityStance());
                }
            }
        });
        answerPKDialog.show(nickName, avatar, hasHistory, time);
    }

    //关闭pk对话框
    private void dismissAnswerPKDialog() {
        // Dismisses only a dialog that is showing; the reference is kept until onClose clears it.
        if (answerPKDialog != null && answerPKDialog.isShowing()) {
            answerPKDialog.dismiss();
        }
    }

    //拒绝pk
    public void pkRefuse(final String uid) {
        // Handled only when the refusal names the current user. It resets the PK button, status
        // and dialog and stops the reply countdown.
        if (TextUtils.equals(String.valueOf(PreferenceManager.getInstance().getUserId()), uid)) {
            ToastUtils.getInstance().showToast(getActivity(), "对方正忙");
            PKButton pkButton = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getPKButton();
            pkButton.setStatus(PKButton.Status.STATUS_NORMAL);
            mStatus = PKDialog.Status.STATUS_NORMAL;
            if (pkDialog != null && pkDialog.isShowing()) {
                pkDialog.refresh();
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    private PKInfo.PKStageEnum getPkStageEnum() {
        return pkStageEnum;
    }

    private void setPkStageEnum(PKInfo.PKStageEnum pkStageEnum) {
        this.pkStageEnum = pkStageEnum;
    }

    //初始化主播的PK信息
    private void initPKInfo(PKInfo pkInfo) {
        // Rebuilds PK from a room state. An UNKNOWN stage ends any PK running locally. For an
        // active PK the opponent is whichever of info1 or info2 is not this room: room "100" with
        // info1 user id "100" picks info2's live code and id. A PUNISH stage also shows the result
        // and the punishment text.
        if (pkInfo.getPkStageEnum() == PKInfo.PKStageEnum.UNKNOWN) {
            if (getPkStageEnum() != PKInfo.PKStageEnum.UNKNOWN) {
                pkComplete();
            }
        } else if (pkInfo.getInfo1() != null && pkInfo.getInfo1().getUser() != null) {
            String streamId;
            String hostUid;
            if (TextUtils.equals(String.valueOf(RoomController.getInstance().getRoomManager().getRoomId()), pkInfo.getInfo1().getUser().getId())) {
                streamId = pkInfo.getInfo2().getUser().getLive_code();
                hostUid = pkInfo.getInfo2().getUser().getId();
            } else {
                streamId = pkInfo.getInfo1().getUser().getLive_code();
                hostUid = pkInfo.getInfo1().getUser().getId();
            }
            RoomController.getInstance().getRoomManager().setPkHostStreamId(streamId);
            RoomController.getInstance().getRoomManager().setPkHostUid(hostUid);
            // isFirstPlay true here; pkStart passes false after its countdown dialog.
            switchPkMode(pkInfo, true);
            updatePKInfo(pkInfo);
            if (pkInfo.getPkStageEnum() == PKInfo.PKStageEnum.PUNISH) {
                pkResult(pkInfo.getResult());
                updatePunishInfo(pkInfo);
            }
        }
        // Stored whichever branch ran, including when info1 or its user is null.
        setPkStageEnum(pkInfo.getPkStageEnum());
    }

    private void pkResult(String result) {
        // "1" gives victory, "-1" failure, anything else draw. Only victory and failure play an
        // animation here, with the flag set to true.
        matchResult = "1".equals(result) ? PKRoomFragment.MatchResult.VICTORY : "-1".equals(result) ? PKRoomFragment.MatchResult.FAILURE : PKRoomFragment.MatchResult.DRAW;
        PKRoomFragment fragment = getPkRoomFragment();
        if (fragment != null) {
            switch (result) {
                case "1":
                    //胜利
                    fragment.showMatchResultAnimation(PKRoomFragment.MatchResult.VICTORY, true);
                    break;
                case "-1":
                    //失败
                    fragment.showMatchResultAnimation(PKRoomFragment.MatchResult.FAILURE, true);
                    break;
            }
        }
    }

    public void pkInfo(PKInfo pkInfo) {
        // Moves from the stored stage to the incoming one, then stores it and writes pk_info into
        // the room state. Example: stored PK and incoming PUNISH go to pkToPunish, which plays the
        // result. Incoming PK after PUNISH completes the old PK and starts a new one. Any other
        // incoming stage ends PK mode.
        if (pkInfo.getPkStageEnum() == PKInfo.PKStageEnum.PK) {
            pkInfoSetPK(pkInfo);
        } else if (pkInfo.getPkStageEnum() == PKInfo.PKStageEnum.PUNISH) {
            pkInfoSetPunish(pkInfo);
        } else {
            pkInfoSetIdle();
        }
        setPkStageEnum(pkInfo.getPkStageEnum());
        RoomController.getInstance().getRoomManager().getRoomStateInfo().setPk_info(pkInfo);
    }

    private void pkInfoSetPK(PKInfo pkInfo) {
        // Incoming PK: update the same PK, end punishment and restart, or start from idle.
        if (getPkStageEnum() == PKInfo.PKStageEnum.PK) {
            updatePK(pkInfo);
        } else if (getPkStageEnum() == PKInfo.PKStageEnum.PUNISH) {
            punishToPK(pkInfo);
        } else {
            idleToPK(pkInfo);
        }
    }

    private void updatePK(PKInfo pkInfo) {
        updatePKInfo(pkInfo);
        updatePKTime(pkInfo);
    }

    private void punishToPK(PKInfo pkInfo) {
        pkComplete();
        pkStart(pkInfo);
    }

    private void idleToPK(PKInfo pkInfo) {
        pkStart(pkInfo);
    }

    private void pkInfoSetPunish(PKInfo pkInfo) {
        // Incoming PUNISH: show the result after a PK, refresh during punishment, or rebuild
        // everything through initPKInfo when joining in the middle.
        if (getPkStageEnum() == PKInfo.PKStageEnum.PK) {
            pkToPunish(pkInfo);
        } else if (getPkStageEnum() == PKInfo.PKStageEnum.PUNISH) {
            updatePunish(pkInfo);
        } else {
            idleToPunish(pkInfo);
        }
    }

    private void pkToPunish(PKInfo pkInfo) {
        pkResult(pkInfo);
    }

    private void updatePunish(PKInfo pkInfo) {
        updatePunishInfo(pkInfo);
        updatePunishTime(pkInfo);
    }

    private void idleToPunish(PKInfo pkInfo) {
        // initPKInfo also stores the stage; pkInfo then stores it again with the same value.
        if (pkInfo != null) {
            initPKInfo(pkInfo);
        }
    }

    private void pkInfoSetIdle() {
        // Every path ends in pkComplete, which does nothing unless PK mode is on.
        if (getPkStageEnum() == PKInfo.PKStageEnum.PK) {
            pkToIdle();
        } else if (getPkStageEnum() == PKInfo.PKStageEnum.PUNISH) {
            punishToIdle();
        } else {
            updateIdle();
        }
    }

    private void pkToIdle() {
        pkComplete();
    }

    private void punishToIdle() {
        pkComplete();
    }

    private void updateIdle() {
        pkComplete();
    }

    //开始PK,倒计时弹框关闭后切换到PK模式
    private void pkStart(PKInfo pkInfo) {
        // Stops the reply countdown and closes both PK dialogs before the PK begins. The
        // opponent's stream and uid are recorded, and the PK button and status reset.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        dismissPKDialog();
        dismissAnswerPKDialog();

        PKInfo.InfoBean infoBean1 = pkInfo.getInfo1();
        PKInfo.InfoBean infoBean2 = pkInfo.getInfo2();
        String streamId;
        String hostUid;
        if (TextUtils.equals(String.valueOf(RoomController.getInstance().getRoomManager().getRoomId()), infoBean1.getUser().getId())) {
            streamId = infoBean2.getUser().getLive_code();
            hostUid = infoBean2.getUser().getId();
        } else {
            streamId = infoBean1.getUser().getLive_code();
            hostUid = infoBean1.getUser().getId();
        }
        RoomController.getInstance().getRoomManager().setPkHostStreamId(streamId);
        RoomController.getInstance().getRoomManager().setPkHostUid(hostUid);
        PKButton pkButton = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getPKButton();
        pkButton.setStatus(PKButton.Status.STATUS_NORMAL);
        mStatus = PKDialog.Status.STATUS_NORMAL;
        int seat = getSeat();
        // The user's own seat video is ended before PK mode starts.
        if (seat > 0 && isVideoPlaying()) {
            endVideo(seat);
        }
        //关闭弹框后再切换模式
        CountDownDialog dialog = new CountDownDialog(getActivity());
        // PK mode switches only when the countdown dialog is dismissed, with isFirstPlay false.
        dialog.setOnDismissListener(dialog1 -> {
            switchPkMode(pkInfo, false);
        });
        dialog.show();
    }

    //更新pk信息
    private void updatePKInfo(PKInfo pkInfo) {
        // Both scores are shown, but the MVP list is built only from info1's avatars.
        long score1 = pkInfo.getInfo1().getScore();
        long score2 = pkInfo.getInfo2().getScore();
        PKRoomFragment fragment = getPkRoomFragment();
        if (fragment != null) {
            fragment.setVoteNumber(score1, score2);
            ArrayList<PKRoomFragment.MVPUser> mvpUser1List = new ArrayList<>();
            for (String avatar : pkInfo.getInfo1().getAvatars()) {
                mvpUser1List.add(new PKRoomFragment.MVPUser(avatar));
            }
            fragment.setMvpListDatas(mvpUser1List);
        }
    }

    private void updatePKTime(PKInfo pkInfo) {
        PKRoomFragment fragment = getPkRoomFragment();
        if (fragment != null) {
            // Restarts the PK countdown from the server's remaining pk_time.
            int time = pkInfo.getPk_time();
            fragment.startCountDown(PKRoomFragment.CountDownType.COMPETING_TIME, time);
        }
    }

    private void pkResult(PKInfo pkInfo) {
        // Plays the result animation without the flag pkResult(String) passes. A draw calls
        // pkComplete 3000 ms after its animation ends, while victory and failure stay in
        // punishment. The result is stored for pkPunish.
        String result = pkInfo.getResult();
        PKRoomFragment.MatchResult res = PKRoomFragment.MatchResult.DRAW;
        switch (result) {
            case "1":
                //胜利
                res = PKRoomFragment.MatchResult.VICTORY;
                PKRoomFragment fragment = getPkRoomFragment();
                if (fragment != null) {
                    fragment.showMatchResultAnimation(res, false);
                }
                break;
            case "-1":
                //失败
                res = PKRoomFragment.MatchResult.FAILURE;
                PKRoomFragment pkRoomFragment = getPkRoomFragment();
                if (pkRoomFragment != null) {
                    pkRoomFragment.showMatchResultAnimation(res, false);
                }
                break;
            default:
                //平局
                res = PKRoomFragment.MatchResult.DRAW;
                PKRoomFragment pkRoomFragment1 = getPkRoomFragment();
                if (pkRoomFragment1 != null) {
                    pkRoomFragment1.showMatchResultAnimation(res, false, () -> {
                        handler.postDelayed(this::pkComplete, 3000);
                    });
                }
                break;
        }
        this.matchResult = res;
    }

    public void pkPunish(String punish) {
        // Acts only during punishment. Empty text shows a toast based on matchResult: the winning
        // side's anchor or audience hears that punishment was given up, and the losing side hears
        // the other side gave it up. A draw shows nothing. Non-empty text is shown on the PK
        // fragment.
        if (getPkStageEnum() == PKInfo.PKStageEnum.PUNISH) {
            if (TextUtils.isEmpty(punish)) {
                //未更新的情况
                switch (matchResult) {
                    case VICTORY:
                        if (RoomController.getInstance().isAnchor()) {
                            ToastUtils.getInstance().showToast(getActivity(), "你放弃了惩罚");
                        } else {
                            ToastUtils.getInstance().showToast(getActivity(), "主播放弃了惩罚");
                        }
                        break;
                    case FAILURE:
                        ToastUtils.getInstance().showToast(getActivity(), "对方放弃惩罚了哦");
                        break;
                    default:
                        break;
                }
            } else {
                PKRoomFragment fragment = getPkRoomFragment();
                if (fragment != null) {
                    fragment.updatePunishContent(punish);
                }
            }
        }
    }

    private void updatePunishInfo(PKInfo pkInfo) {
        // Empty or missing punishment text leaves the fragment's content unchanged.
        String punish = pkInfo.getPunish();
        PKRoomFragment fragment = getPkRoomFragment();
        if (fragment != null && !TextUtils.isEmpty(punish)) {
            fragment.updatePunishContent(punish);
        }
    }

    private void updatePunishTime(PKInfo pkInfo) {
        PKRoomFragment fragment = getPkRoomFragment();
        if (fragment != null) {
            // Restarts the punishment countdown from the server's punish_time.
            int time = pkInfo.getPunish_time();
            fragment.startCountDown(PKRoomFragment.CountDownType.PUNISH_TIME, time);
        }
    }

    //切换到直播间
    private void pkComplete() {
        // Ends PK only when PK mode is on, so the many callers can call it freely.
        if (isPKMode()) {
            switchLiveMode();
        }
    }

    public boolean isPKMode() {
        return isPKMode;
    }

    private void setPKMode(boolean PKMode) {
        isPKMode = PKMode;
    }

    //切换到PK
    private void switchPkMode(PKInfo pkInfo, boolean isFirstPlay) {
        // The mode flag is set first, and the PK button and status reset. The PK fragment is shown
        // with the intro animation and the countdown of the current stage. The PK streams start
        // from the stored mic list before the live presenter switches its layout.
        setPKMode(true);
        PKButton pkButton = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getPKButton();
        pkButton.setStatus(PKButton.Status.STATUS_NORMAL);
        mStatus = PKDialog.Status.STATUS_NORMAL;
        ((BaseRoomActivity) getActivity()).showPKRoomFragment();
        PKRoomFragment fragment = getPkRoomFragment();
        if (fragment != null) {
            PKInfo.InfoBean infoBean1 = pkInfo.getInfo1();
            PKInfo.InfoBean infoBean2 = pkInfo.getInfo2();
            fragment.showStartPKAnimation(infoBean1.getUser().getNickname(), infoBean1.getUser().getAvatar(), infoBean2.getUser().getNickname(), infoBean2.getUser().getAvatar(), isFirstPlay);
            if (pkInfo.getPkStageEnum() == PKInfo.PKStageEnum.PK) {
                int time = pkInfo.getPk_time();
                fragment.startCountDown(PKRoomFragment.CountDownType.COMPETING_TIME, time);
            } else if (pkInfo.getPkStageEnum() == PKInfo.PKStageEnum.PUNISH) {
                int time = pkInfo.getPunish_time();
                fragment.startCountDown(PKRoomFragment.CountDownType.PUNISH_TIME, time);
            }
        }
        RoomController.getInstance().getRoomManager().startPlayPKStream(getMicList());
        getLiveRoomPresenter().switchPkMode();
    }

    //切换到直播模式
    private void switchLiveMode() {
        // Reverses switchPkMode: the flag clears, the fragment ends and hides, the PK streams stop
        // and the presenter returns to the live layout.
        setPKMode(false);
        PKRoomFragment fragment = getPkRoomFragment();
        if (fragment != null) {
            fragment.pkEnd();
        }
        if (getActivity() != null) {
            ((BaseRoomActivity) getActivity()).hidePKRoomFragment();
        }
        RoomController.getInstance().getRoomManager().stopPlayPKStream(getMicList());
        getLiveRoomPresenter().switchLiveMode();
    }

    public void pkQuit(String message) {
        // An empty message skips the toast, but PK still ends.
        if (!TextUtils.isEmpty(message)) {
            ToastUtils.getInstance().showToast(getActivity(), message);
        }
        pkComplete();
    }

    public void setTaskStatus(int status) {
        // Non-anchors always get status 3, whatever was passed. Each widget step returns quietly
        // when missing.
        if (!RoomController.getInstance().isAnchor()) {
            status = 3;
        }

        LiveRoomPresenter liveRoomPresenter = getLiveRoomPresenter();
        if (liveRoomPresenter == null) {
            return;
        }
        WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
        if (widgetsHelper == null) {
            return;
        }
        RoomUserList roomUserList = widgetsHelper.getRoomUserList();
        if (roomUserList == null) {
            return;
        }
        roomUserList.updateJifenTaskLayoutStatus(status);
    }

    public void onWishChanged(Wish wish) {
        // Passes the wish to the live user list; does nothing while any part of that chain is
        // missing.
        LiveRoomPresenter liveRoomPresenter = getLiveRoomPresenter();
        if (liveRoomPresenter == null) {
            return;
        }
        WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
        if (widgetsHelper == null) {
            return;
        }
        RoomUserList roomUserList = widgetsHelper.getRoomUserList();
        if (roomUserList == null) {
            return;
        }
        roomUserList.onWishChanged(wish);
    }

    public void onWishProgressChanged(Wish wish) {
        // Same null-checked chain as onWishChanged, for progress updates.
        LiveRoomPresenter liveRoomPresenter = getLiveRoomPresenter();
        if (liveRoomPresenter == null) {
            return;
        }
        WidgetsHelper widgetsHelper = liveRoomPresenter.getWidgetsHelper();
        if (widgetsHelper == null) {
            return;
        }
        RoomUserList roomUserList = widgetsHelper.getRoomUserList();
        if (roomUserList == null) {
            return;
        }
        roomUserList.onWishProgressChanged(wish);
    }

    public void handleFansClubMessage(String name, int count) {
        // An empty name keeps the old name, and a negative count keeps the old count. A null name
        // or missing view throws, and the empty catch ignores it.
        try {
            WidgetsHelper widgetsHelper = getLiveRoomPresenter().getWidgetsHelper();
            if (!name.isEmpty()) {
                widgetsHelper.getFansGroupNameView().setText(name);
            }
            if (count >= 0) {
                widgetsHelper.getFansGroupMemberCountView().setText(String.valueOf(count));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stored by setChosenAndLiveCount and read by updateChosenLayoutStatus; chosen 1 and other
     * non-zero values pick different list types.
     */
    private int chosen;
    private int liveCount;

    public void setChosenAndLiveCount(int chosen, int liveCount) {
        this.chosen = chosen;
        this.liveCount = liveCount;
    }

    public int getChosen() {
        return chosen;
    }

    public int getLiveCount() {
        return liveCount;
    }

    public void updateChosenLayoutStatus() {
        // chosen 1 picks one background and any other value the other, and the count shows
        // liveCount. For an audience with chosen non-zero, the list is fetched and the layout
        // becomes visible only after a successful reply. Anchors and chosen 0 hide the layout and
        // the list.
        WidgetsHelper widgetsHelper = getLiveRoomPresenter().getWidgetsHelper();
        if (widgetsHelper == null) {
            return;
        }
        View chosenLayout = widgetsHelper.getChosenLayout();
        if (chosenLayout == null) {
            return;
        }
        if (chosen == 1) {
            chosenLayout.setBackgroundResource(R.drawable.icon_zbj_jxzb);
        } else {
            chosenLayout.setBackgroundResource(R.drawable.icon_zbj_jxyz);
        }
        widgetsHelper.getChosenCountView().setText(String.valueOf(liveCount));
        if (!RoomController.getInstance().isAnchor() && chosen != 0) {
            getChosenListFromServer(list -> {
                chosenList.clear();
                if (list != null) {
                    chosenList.addAll(list);
                }
                if (chosen == 1) {
                    widgetsHelper.getChosenCountHintView().setText("位精选萌新主播");
                } else {
                    widgetsHelper.getChosenCountHintView().setText("位精选颜值主播");
                }
                // The count can only grow: a returned list longer than liveCount raises it to the
                // list size.
                if (chosenList.size() > liveCount) {
                    liveCount = chosenList.size();
                    widgetsHelper.getChosenCountView().setText(String.valueOf(liveCount));
                }
                chosenLayout.setVisibility(View.VISIBLE);
            });
            widgetsHelper.getChosenListView().setEnabled(true);
        } else {
            chosenLayout.setVisibility(View.GONE);
            hideChosenList();
        }
    }

    /**
     * Cached list for showChosenList. It is cleared and refilled on each successful fetch.
     */
    private List<LiveList2Model.LiveList2Bean> chosenList = new ArrayList<>();

    private void getChosenListFromServer(GetChosenListCallback callback) {
        // chosen 1 asks for type "fresh4", anything else "beauty4". The callback runs only after a
        // reply without an error code, so a failed fetch leaves the cached list and the layout's
        // visibility unchanged.
        String apiUrl = ApiUtils.getApiUserInfo("live_list2&type=" + (chosen == 1 ? "fresh4" : "beauty4"));
        JsonObjectRequest request = new JsonObjectRequest(apiUrl, null, response -> {
            if (MySingleton.showErrorCode(getActivity(), response))
                return;
            List<LiveList2Model.LiveList2Bean> list = JSONUtil.fromJSON(response, LiveList2Model.class).live_list2;
            callback.onCallback(list);
        }, error -> MySingleton.showVolleyError(getActivity(), error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private interface GetChosenListCallback {
        void onCallback(List<LiveList2Model.LiveList2Bean> list);
    }

    public void showChosenList() {
        // Shows the cached list as fetched last; it is empty until the first successful fetch.
        WidgetsHelper widgetsHelper = getLiveRoomPresenter().getWidgetsHelper();
        if (widgetsHelper == null) {
            return;
        }
        ChosenListView chosenListView = widgetsHelper.getChosenListView();
        if (chosenListView == null) {
            return;
        }
        chosenListView.show(chosenList, chosen, RoomController.getInstance().getRoomManager().getRoomId());
    }

    public void hideChosenList() {
        WidgetsHelper widgetsHelper = getLiveRoomPresenter().getWidgetsHelper();
        if (widgetsHelper == null) {
            return;
        }
        ChosenListView chosenListView = widgetsHelper.getChosenListView();
        if (chosenListView == null) {
            return;
        }
        chosenListView.dismiss();
    }

    public boolean chosenListIsShowing() {
        WidgetsHelper widgetsHelper = getLiveRoomPresenter().getWidgetsHelper();
        if (widgetsHelper == null) {
            return false;
        }
        ChosenListView chosenListView = widgetsHelper.getChosenListView();
        if (chosenListView == null) {
            return false;
        }
        return chosenListView.isShowing();
    }


    public void showLoading() {
    }

    /**
     * 房间结果回调
     */
    public interface RoomInCallback {
        /**
         * Receives the room state parsed from a successful room-in reply.
         */
        void onSuccess(RoomStateInfo roomStateInfo);

        /**
         * Receives the server's reply or error object. Fatal entry failures in startEnterRoom
         * close the room without calling this.
         */
        void onFail(JSONObject errorObject);
    }

}
