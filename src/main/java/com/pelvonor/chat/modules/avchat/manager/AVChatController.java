package com.pelvonor.chat.modules.avchat.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.avchat.AVChatSoundPlayer;
import com.pelvonor.chat.modules.avchat.activity.AVChatActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.torvalia.qingshu.base.ActivityList;
import com.torvalia.qingshu.mqtt.MqttConnector;

import org.json.JSONObject;

import kotlin.jvm.functions.Function3;

/**
 * Runs the one-to-one audio/video calls: at most one call at a time, whose facts are in
 * {@link #getAvChatHelper()} and whose audio/video session is {@link #getAvChatManager()}; the
 * call screen ({@link AVChatActivity}) shows it.
 * <p>
 * <b>Calling.</b> {@link #startVideoChat} asks the server to ring the other user; once the server
 * has accepted, the call screen opens on the calling side. The called side learns of the call from
 * an MQTT message on its user topic, gets its own call screen and answers with
 * {@link #acceptCall} or refuses with {@link #chatRefuse}; the caller may withdraw with
 * {@link #chatCancel}. Once answered the call is established ({@link #mAvChatStatus} is
 * {@link AVChatStatus#eAVChatEstablish}) until either side hangs up ({@link #chatEnd} by the caller,
 * {@link #chatEndAnswer} by the called user). A call that is not answered within
 * {@link #RING_TIMEOUT_MS} is given up.
 * <p>
 * Each step is a request to the server (routes {@code av-chat/call}, {@code accept},
 * {@code refuse}, {@code cancel} and {@code end}, each with {@code host_uid} = the caller,
 * {@code to_uid} = the other party and {@code av_chat_type}), which tells the other party with an
 * MQTT message on its user topic: {@code {"type": "av_chat_invite" | "av_chat_accept" |
 * "av_chat_refuse" | "av_chat_cancel" | "av_chat_end", "data": {"uid": sender, "host_uid": caller,
 * "av_chat_type": 0|1, "created_in": origin, "action": refuse action}}}. Messages about another
 * call than the current one are ignored.
 * <p>
 * During an established call, gifts the other party sends (user-topic message of data_type
 * "gift") go to the {@link AVChatCallBack}.
 * <p>
 * Incoming calls are heard once this controller exists: MyApplication makes it at the start.
 */
public class AVChatController {

    private static final String TAG = "AVChatController";

    /** Permissions the call screen asks for. */
    public static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /** How long a call may ring before it is given up. */
    private static final long RING_TIMEOUT_MS = 60 * 1000;

    private static final String ROUTE_CALL = "av-chat/call";
    private static final String ROUTE_ACCEPT = "av-chat/accept";
    private static final String ROUTE_REFUSE = "av-chat/refuse";
    private static final String ROUTE_CANCEL = "av-chat/cancel";
    private static final String ROUTE_END = "av-chat/end";

    private static final String MSG_INVITE = "av_chat_invite";
    private static final String MSG_ACCEPT = "av_chat_accept";
    private static final String MSG_REFUSE = "av_chat_refuse";
    private static final String MSG_CANCEL = "av_chat_cancel";
    private static final String MSG_END = "av_chat_end";
    /** Private chat messages; the gifts among them have data_type "gift". */
    private static final String MSG_TEXT = "text";

    public enum AVChatStatus {
        /** no call */
        eAVChatIdle,
        /** this user calls and waits for the answer */
        eAVChatCalling,
        /** this user is being called */
        eAVChatIncoming,
        /** both sides are connected */
        eAVChatEstablish
    }

    /**
     * Why the called user refuses; {@link #getValue()} is sent as the refuse action.
     */
    public enum RefuseAction {
        /** the user declined */
        DEFAULT(0),
        /** the user has not enough coins for the call */
        NO_COIN(1),
        /** the user is in another call or a room that allows no call */
        BUSY(2);

        private final int value;

        RefuseAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        static RefuseAction of(int value) {
            for (RefuseAction action : values()) {
                if (action.value == value) {
                    return action;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * The server's answer to a request of the controller.
     */
    public interface ApiCallBack {
        void onResponse(JSONObject response);

        void onErrorResponse(VolleyError error);
    }

    /**
     * Told what arrives during an established call.
     */
    public interface AVChatCallBack {
        /**
         * A gift from the other party: the gift message's data (the gift's fields, and
         * "coin_log" keyed by uid).
         */
        void onNewMessageByGift(JSONObject message);
    }

    private static volatile AVChatController instance;

    /** State of the current call. */
    public AVChatStatus mAvChatStatus = AVChatStatus.eAVChatIdle;

    private AVChatHelper avChatHelper;
    private AVChatManager avChatManager;
    private AVChatCallBack avChatCallBack;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable ringTimeout = this::onRingTimeout;

    private final Function3<String, String, String, Boolean> msgReceiver = (type, topic, message) -> {
        if (topic != null && topic.contains("user")) {
            runOnMain(() -> handleMessage(type, message));
        }
        return false;
    };

    private AVChatController() {
        MqttConnector.Companion.getInstance().registerMsgReceiver(msgReceiver,
                MSG_INVITE, MSG_ACCEPT, MSG_REFUSE, MSG_CANCEL, MSG_END, MSG_TEXT);
    }

    public static AVChatController getInstance() {
        if (instance == null) {
            synchronized (AVChatController.class) {
                if (instance == null) {
                    instance = new AVChatController();
                }
            }
        }
        return instance;
    }

    /**
     * The facts of the current (or last) call; null before the first call.
     */
    public AVChatHelper getAvChatHelper() {
        return avChatHelper;
    }

    /**
     * The audio/video session of the current (or last) call; null before the first call.
     */
    public AVChatManager getAvChatManager() {
        return avChatManager;
    }

    public void setAVChatCallBack(AVChatCallBack avChatCallBack) {
        this.avChatCallBack = avChatCallBack;
    }

    // ------------------------------------------------------------------------------------------
    // Steps of a call
    // ------------------------------------------------------------------------------------------

    /**
     * Video-calls the user identify; createdFrom is where the call was started (a CreateInType
     * value). The callback gets the server's answer: a reply with status other than "ok" and an
     * err_code means the call was not placed (the error is shown); otherwise the call screen opens.
     * While another call runs, or the current room allows no call, nothing is asked and the
     * callback gets an error.
     */
    public void startVideoChat(final Activity activity, final String identify, final String createdFrom, final ApiCallBack callBack) {
        startChat(activity, identify, createdFrom, AVChatHelper.CHAT_TYPE_VIDEO, callBack);
    }

    /**
     * Calls the user identify as {@link #startVideoChat} does, by video or by voice (chatType
     * {@link AVChatHelper#CHAT_TYPE_VIDEO} or {@link AVChatHelper#CHAT_TYPE_AUDIO}).
     */
    public void startChat(final Activity activity, final String identify, final String createdFrom, final int chatType, final ApiCallBack callBack) {
        if (mAvChatStatus != AVChatStatus.eAVChatIdle || !RoomController.getInstance().enableAVChat()) {
            ToastUtils.getInstance().showToast(activity, "当前无法发起通话");
            if (callBack != null) {
                callBack.onErrorResponse(new VolleyError("busy"));
            }
            return;
        }
        final String myId = getMyId();
        String url = ApiUtils.getApiMiddle(ROUTE_CALL, params(myId, identify, chatType)
                + "&created_in=" + nullToEmpty(createdFrom));
        // Placed before the answer arrives, so a second tap does not call twice.
        mAvChatStatus = AVChatStatus.eAVChatCalling;
        request(url, new ApiCallBack() {
            @Override
            public void onResponse(JSONObject response) {
                if (MySingleton.showErrorCode(activity, response)) {
                    mAvChatStatus = AVChatStatus.eAVChatIdle;
                } else {
                    AVChatHelper helper = new AVChatHelper();
                    helper.setHost(true);
                    helper.setHostId(myId);
                    helper.setIdentifier(identify);
                    helper.setChatType(chatType);
                    helper.setCreated_from(createdFrom);
                    newCall(helper, AVChatStatus.eAVChatCalling);
                    openCallScreen(activity);
                }
                if (callBack != null) {
                    callBack.onResponse(response);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mAvChatStatus = AVChatStatus.eAVChatIdle;
                if (callBack != null) {
                    callBack.onErrorResponse(error);
                }
            }
        });
    }

    /**
     * The called user answers the call of hostId. Once the server agrees the call is established;
     * if it refuses (the error is shown) or cannot be reached, the call ends here.
     */
    public void acceptCall(int chatType, String hostId) {
        if (mAvChatStatus != AVChatStatus.eAVChatIncoming) {
            Log.w(TAG, "acceptCall: no incoming call, status " + mAvChatStatus);
            return;
        }
        final AVChatHelper helper = avChatHelper;
        String url = ApiUtils.getApiMiddle(ROUTE_ACCEPT, params(hostId, hostId, chatType));
        request(url, new ApiCallBack() {
            @Override
            public void onResponse(JSONObject response) {
                if (helper != avChatHelper || mAvChatStatus != AVChatStatus.eAVChatIncoming) {
                    return;
                }
                if (MySingleton.showErrorCode(helper.getActivity(), response)) {
                    finishCall(null);
                } else {
                    establish();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (helper != avChatHelper || mAvChatStatus != AVChatStatus.eAVChatIncoming) {
                    return;
                }
                finishCall("网络连接异常，请检查您的网络");
            }
        });
    }

    /**
     * The called user refuses the call of otherId for the reason action (a
     * {@link RefuseAction} value); the call ends here at once.
     */
    public void chatRefuse(int chatType, String otherId, int action) {
        String url = ApiUtils.getApiMiddle(ROUTE_REFUSE, params(otherId, otherId, chatType) + "&action=" + action);
        request(url, null);
        finishCall(null);
    }

    /**
     * The caller withdraws the call to otherId before it is answered; the call ends here at once.
     */
    public void chatCancel(int chatType, String otherId) {
        String url = ApiUtils.getApiMiddle(ROUTE_CANCEL, params(getMyId(), otherId, chatType));
        request(url, null);
        finishCall(null);
    }

    /**
     * The caller hangs up the established call with otherId; the call ends here at once, the
     * callback (may be null) gets the server's answer.
     */
    public void chatEnd(int chatType, String otherId, ApiCallBack callBack) {
        String url = ApiUtils.getApiMiddle(ROUTE_END, params(getMyId(), otherId, chatType));
        request(url, callBack);
        finishCall(null);
    }

    /**
     * The called user hangs up the established call of otherId (the caller); the call ends here at
     * once, the callback (may be null) gets the server's answer.
     */
    public void chatEndAnswer(int chatType, String otherId, ApiCallBack callBack) {
        String url = ApiUtils.getApiMiddle(ROUTE_END, params(otherId, otherId, chatType));
        request(url, callBack);
        finishCall(null);
    }

    /**
     * Stops the ring timeout of the current call.
     */
    public void stopTimer() {
        handler.removeCallbacks(ringTimeout);
    }

    // ------------------------------------------------------------------------------------------

    private void newCall(AVChatHelper helper, AVChatStatus status) {
        if (avChatManager != null) {
            avChatManager.leaveRoom();
        }
        avChatHelper = helper;
        avChatManager = new AVChatManager(helper);
        mAvChatStatus = status;
        stopTimer();
        handler.postDelayed(ringTimeout, RING_TIMEOUT_MS);
    }

    private void openCallScreen(Context context) {
        if (context == null) {
            Log.w(TAG, "openCallScreen: no context");
            return;
        }
        Intent intent = new Intent(context, AVChatActivity.class)
                .putExtra("from", avChatHelper.getCreated_from());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void establish() {
        stopTimer();
        mAvChatStatus = AVChatStatus.eAVChatEstablish;
        AVChatSoundPlayer.instance().stop();
        Activity activity = avChatHelper.getActivity();
        if (activity instanceof AVChatActivity && !activity.isFinishing()) {
            ((AVChatActivity) activity).onCallEstablish();
        }
    }

    /**
     * Ends the current call on this side: the session is left and the call screen closed; toast
     * (may be null) tells the user why.
     */
    private void finishCall(String toast) {
        stopTimer();
        AVChatSoundPlayer.instance().stop();
        mAvChatStatus = AVChatStatus.eAVChatIdle;
        if (avChatManager != null) {
            avChatManager.leaveRoom();
        }
        Activity activity = avChatHelper == null ? null : avChatHelper.getActivity();
        if (toast != null) {
            ToastUtils.getInstance().showToast(activity, toast);
        }
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    private void onRingTimeout() {
        if (avChatHelper == null) {
            return;
        }
        if (mAvChatStatus == AVChatStatus.eAVChatCalling) {
            ToastUtils.getInstance().showToast(avChatHelper.getActivity(), "对方无应答");
            chatCancel(avChatHelper.getChatType(), avChatHelper.getIdentifier());
        } else if (mAvChatStatus == AVChatStatus.eAVChatIncoming) {
            chatRefuse(avChatHelper.getChatType(), avChatHelper.getHostId(), RefuseAction.DEFAULT.getValue());
        }
    }

    // ------------------------------------------------------------------------------------------
    // Messages from the other party
    // ------------------------------------------------------------------------------------------

    private void handleMessage(String type, String message) {
        JSONObject res;
        try {
            res = new JSONObject(message);
        } catch (Exception e) {
            Log.w(TAG, "handleMessage: not JSON: " + message);
            return;
        }
        JSONObject data = res.optJSONObject("data");
        if (data == null) {
            return;
        }
        if (MSG_TEXT.equalsIgnoreCase(type)) {
            onGiftMessage(res, data);
        } else if (MSG_INVITE.equalsIgnoreCase(type)) {
            onInvite(data);
        } else if (isCurrentCall(data)) {
            if (MSG_ACCEPT.equalsIgnoreCase(type)) {
                if (mAvChatStatus == AVChatStatus.eAVChatCalling && avChatHelper.isHost()) {
                    establish();
                }
            } else if (MSG_REFUSE.equalsIgnoreCase(type)) {
                if (mAvChatStatus == AVChatStatus.eAVChatCalling) {
                    RefuseAction action = RefuseAction.of(data.optInt("action", RefuseAction.DEFAULT.getValue()));
                    finishCall(action == RefuseAction.NO_COIN ? "对方余额不足" : action == RefuseAction.BUSY ? "对方正忙" : "对方已拒绝");
                }
            } else if (MSG_CANCEL.equalsIgnoreCase(type)) {
                if (mAvChatStatus == AVChatStatus.eAVChatIncoming) {
                    finishCall("对方已取消");
                }
            } else if (MSG_END.equalsIgnoreCase(type)) {
                if (mAvChatStatus != AVChatStatus.eAVChatIdle) {
                    finishCall("通话已结束");
                }
            }
        }
    }

    /**
     * A call from data.uid: taken when this user is free, refused as busy otherwise.
     */
    private void onInvite(JSONObject data) {
        String callerId = data.optString("uid", "");
        if (callerId.isEmpty() || callerId.equals(getMyId())) {
            return;
        }
        int chatType = data.optInt("av_chat_type", AVChatHelper.CHAT_TYPE_VIDEO);
        if (mAvChatStatus != AVChatStatus.eAVChatIdle || !RoomController.getInstance().enableAVChat()) {
            // Refuses only the new call; the current one goes on.
            request(ApiUtils.getApiMiddle(ROUTE_REFUSE, params(callerId, callerId, chatType)
                    + "&action=" + RefuseAction.BUSY.getValue()), null);
            return;
        }
        AVChatHelper helper = new AVChatHelper();
        helper.setHost(false);
        helper.setHostId(callerId);
        helper.setIdentifier(getMyId());
        helper.setChatType(chatType);
        helper.setCreated_from(data.optString("created_in", ""));
        newCall(helper, AVChatStatus.eAVChatIncoming);
        openCallScreen(ActivityList.INSTANCE.top());
    }

    private void onGiftMessage(JSONObject res, JSONObject data) {
        if (mAvChatStatus != AVChatStatus.eAVChatEstablish || avChatCallBack == null) {
            return;
        }
        if (!"gift".equalsIgnoreCase(data.optString("data_type"))) {
            return;
        }
        if (!res.optString("uid", "").equals(avChatHelper.getOtherId())) {
            return;
        }
        avChatCallBack.onNewMessageByGift(data);
    }

    /**
     * Whether a message is about the current call: sent by its other party.
     */
    private boolean isCurrentCall(JSONObject data) {
        return avChatHelper != null && data.optString("uid", "").equals(avChatHelper.getOtherId());
    }

    // ------------------------------------------------------------------------------------------

    private static String params(String hostId, String otherId, int chatType) {
        return "&host_uid=" + nullToEmpty(hostId) + "&to_uid=" + nullToEmpty(otherId) + "&av_chat_type=" + chatType;
    }

    private void request(String url, final ApiCallBack callBack) {
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                response -> {
                    if (callBack != null) {
                        callBack.onResponse(response);
                    }
                },
                error -> {
                    Log.w(TAG, "request failed: " + url + " " + error);
                    if (callBack != null) {
                        callBack.onErrorResponse(error);
                    }
                });
        request.setTag(TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private static String getMyId() {
        return String.valueOf(PreferenceManager.getInstance().getUserId());
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
