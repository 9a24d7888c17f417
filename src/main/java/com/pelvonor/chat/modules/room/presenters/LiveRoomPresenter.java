/*
 * Drives a live room screen on top of shared room state held by the RoomController singleton (its
 * RoomManager and BaseRoomHelper). Entering a room (initData) or switching rooms in place
 * (fromVoice) copies state, rebuilds every room widget through the presenter's own WidgetsHelper,
 * and keeps the MQTT chat-topic subscriptions in step with the room's topic list. Mic request,
 * cancel and on/off actions are Volley JSON requests whose callbacks show dialogs on the activity
 * and record the mic state on RoomManager, so setActivity must be called before any of them
 * completes. Close, back and kick handling and the PK/live layout switch work on the same widgets.
 */
package com.pelvonor.chat.modules.room.presenters;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.mqtt.MqttConnector;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopInfoView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.TalkUserList;
import com.pelvonor.chat.modules.chatroom.helper.RoomGiftsManager;
import com.pelvonor.chat.modules.chatroom.helper.giftEffect.GiftEffectMusicManager;
import com.pelvonor.chat.modules.chatroom.model.RoomStateType;
import com.pelvonor.chat.modules.chatroom.module.RoomActivityList;
import com.pelvonor.chat.modules.chatroom.module.RoomMicList;
import com.pelvonor.chat.modules.chatroom.widget.DragonBall;
import com.pelvonor.chat.modules.chatroom.widget.RoomLaBaView;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.Helper.BaseWidgetsHelper;
import com.pelvonor.chat.modules.room.Helper.WidgetsHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.model.Msg;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LiveRoomPresenter extends ARoomPresenter {

    /**
     * Set only through setActivity. The request callbacks below read it directly to load strings,
     * show popups and start activities.
     */
    private Activity activity;

    /**
     * Starts as STATE_UNKNOWN. The mic flows in this class record their state on RoomManager
     * through setRoomStateType, not in this field.
     */
    protected RoomStateType state=RoomStateType.STATE_UNKNOWN;


    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Created once with this presenter and final, so each presenter keeps one helper for its whole
     * life. getWidgetsHelper returns it as the narrower WidgetsHelper type.
     */
    private final WidgetsHelper widgetsHelper = new WidgetsHelper(this);

    @Override
    public WidgetsHelper getWidgetsHelper() {
        return widgetsHelper;
    }

    /**
     * Switches the current room in place to the one described by msg. Unlike the full path in
     * initData, it does not call doBusiness or getMicList, and it always loads history and shows
     * the local room-in entry.
     */
    public void fromVoice(Msg msg) {
        // Stops gift music and empties the gift queue first, so effects from the previous room do
        // not play over the new one.
        GiftEffectMusicManager.getInstance().stop();
        RoomGiftsManager.getInstance().clear();
        RoomStateInfo roomStateInfo=RoomController.getInstance().getRoomManager().getRoomStateInfo();
        roomStateInfo.setRoom_type(msg.getData().getUser().getRoom_type());
        roomStateInfo.setId(Long.valueOf(msg.getData().getUser().getId()));//切换房间
        roomStateInfo.setNickname(msg.getData().getUser().getNickname());
        roomStateInfo.setView_count(msg.getData().getView_count());
        // Must run before setRoom_chat_topic below, because the old topic list is read from
        // roomStateInfo here. If the order were swapped, the new list would be diffed against
        // itself and the old room's topics would stay subscribed.
        reSubscribe(roomStateInfo.getRoom_chat_topic(),msg.getData().getUser().getRoom_chat_topic());
        roomStateInfo.setRoom_chat_topic(msg.getData().getUser().getRoom_chat_topic());

        // Each link is null-checked, so the switch still goes on when no base room helper,
        // presenter or widgets helper exists. It only skips making the big view visible.
        BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
        if(baseRoomHelper!=null){
            BaseRoomPresenter baseRoomPresenter=baseRoomHelper.getBaseRoomPresenter();
            if(baseRoomPresenter!=null){
                BaseWidgetsHelper baseWidgetsHelper = baseRoomPresenter.getWidgetsHelper();
                if(baseWidgetsHelper!=null){
                    baseWidgetsHelper.getVlBigView().setVisibility(View.VISIBLE);
                }
            }
        }

        // Cleared before initData so that users from the previous room do not stay in the list.
        getWidgetsHelper().getRoomUserList().clearData();
        getWidgetsHelper().getRoomUserList().initData();

        getWidgetsHelper().getRoomMessageList().init();
        getWidgetsHelper().getRoomMessageList().getHistoryMsg();
        getWidgetsHelper().ivRoomKeeperVisibility();
        getWidgetsHelper().initInputTextMsgDialog(this);
        getWidgetsHelper().getGiftPickerDialogFragment().init();
        getWidgetsHelper().initRoadView(roomStateInfo);
        RoomActivityList roomActivityList = getWidgetsHelper().getRoomActivityList();
        if (roomActivityList != null){
            roomActivityList.init();
        }
        getWidgetsHelper().showLocalRoomIn(roomStateInfo);
        getWidgetsHelper().initRoomGiftsManager();

        // Only empties the seat list and stops its animations. The new room's seats are not
        // fetched on this path.
        RoomMicList roomMicList = getWidgetsHelper().getRoomMicList();
        roomMicList.clearTalkUserList();
        roomMicList.clearAnimation();

        // The PK button shows only for the anchor and only when show_pk is "1". TextUtils.equals
        // treats a null show_pk as unequal, so null hides it.
        if (RoomController.getInstance().isAnchor()) {
            getWidgetsHelper().mPKButtonVisibility(TextUtils.equals("1", roomStateInfo.getShow_pk()) ? View.VISIBLE : View.GONE);
        } else {

            getWidgetsHelper().mPKButtonVisibility(View.GONE);
        }

        // Runs last, after the activity list has been initialised, because it looks up the dragon
        // ball view inside that list.
        updateDragonBall();
    }

    /**
     * Fetches the dragon-ball progress for the current room and applies it to up to two views, one
     * in the activity list and one in the PK fragment. Each lookup is wrapped in try, so any null
     * or failing link leaves that view null. The request is sent only if at least one view was
     * found.
     */
    private void updateDragonBall() {
        DragonBall dragonBall = null;
        try {
            dragonBall = getWidgetsHelper().getRoomActivityList().getDragonBall();
        } catch (Exception e) {

        }

        DragonBall pkballDragonBall = null;
        try {
            pkballDragonBall = RoomController.getInstance().getBaseRoomHelper().getPkRoomFragment().getDragonBall();
        } catch (Exception e) {
        }

        if (dragonBall != null || pkballDragonBall != null) {
            // Asks the user-info endpoint for the four pipe-separated ball fields, passing the
            // room id as uid.
            String url = ApiUtils.getApiUserInfo("ball_percent|ball_type|ball_dragon_img|ball_wave_img&uid=" + RoomController.getInstance().getRoomManager().getRoomId());
            DragonBall finalDragonBall = dragonBall;
            DragonBall finalPkballDragonBall = pkballDragonBall;
            // Network errors are ignored here, so both balls keep whatever they showed before.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                    response -> {
                        if (response != null) {
                            // A missing ball_percent or ball_type reads as 0. Both images are
                            // applied only when both are present, otherwise the current images
                            // stay.
                            final int progress = response.optInt("ball_percent", 0);
                            int type = response.optInt("ball_type", 0);
                            String dragonBallImg = response.optString("ball_dragon_img", null);
                            String waveImg = response.optString("ball_wave_img", null);
                            if (finalDragonBall != null) {
                                // A ball_type of 0 hides the ball, and any other type shows it.
                                // For example, ball_type 2 with ball_percent 40 sets progress 40
                                // and makes the ball visible.
                                if (type == 0) {
                                    finalDragonBall.setVisibility(View.GONE);
                                } else {
                                    finalDragonBall.setProgress(progress);
                                    if (dragonBallImg != null && waveImg != null) {
                                        finalDragonBall.setImage(dragonBallImg, waveImg);
                                    }
                                    finalDragonBall.setVisibility(View.VISIBLE);
                                }
                            }
                            if (finalPkballDragonBall != null) {
                                if (type == 0) {
                                    finalPkballDragonBall.setVisibility(View.GONE);
                                } else {
                                    finalPkballDragonBall.setProgress(progress);
                                    if (dragonBallImg != null && waveImg != null) {
                                        finalPkballDragonBall.setImage(dragonBallImg, waveImg);
                                    }
                                    finalPkballDragonBall.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    },
                    error -> {
                    });
            // Volley's DefaultRetryPolicy with multiplier 1.0 doubles the timeout on each retry.
            // That gives attempts of 5, 10, 20 and 40 seconds, four attempts in all.
            jsonObjectRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                            5000,
                            3,
                            1.0f));
            MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
        }
    }

    /**
     * Applies only the difference between two topic lists, so topics both rooms share stay
     * subscribed without a gap. A null old list subscribes the whole new list, and a null new list
     * unsubscribes the whole old list. For example, old [a,b] and new [b,c] unsubscribe [a] and
     * subscribe [c]. When the lists match, empty arrays are still passed to both calls.
     */
    private void reSubscribe(List<String> oldTopic, List<String> newTopic) {
        if (oldTopic == null) {
            if (newTopic != null) {
                MqttConnector.Companion.getInstance().subscribe(newTopic.toArray(new String[0]));
            }
        } else {
            if (newTopic == null) {
                MqttConnector.Companion.getInstance().unSubscribe(oldTopic.toArray(new String[0]));
            } else {
                List<String> waitForUnSubscribe = new ArrayList<>();
                for (String topic : oldTopic) {
                    if (!newTopic.contains(topic)) {
                        waitForUnSubscribe.add(topic);
                    }
                }
                MqttConnector.Companion.getInstance().unSubscribe(waitForUnSubscribe.toArray(new String[0]));

                List<String> waitForSubscribe = new ArrayList<>();
                for (String topic : newTopic) {
                    if (!oldTopic.contains(topic)) {
                        waitForSubscribe.add(topic);
                    }
                }
                MqttConnector.Companion.getInstance().subscribe(waitForSubscribe.toArray(new String[0]));
            }
        }

    }

    /**
     * A mode of "1", in any case, only refreshes the view through updateView. It skips doBusiness,
     * topic subscription and talk-list setup, and later also skips history and the room-in entry.
     * Any other mode, null included, does the full entry. In both modes, when room state exists,
     * the widgets are rebuilt much as in fromVoice.
     */
    public void initData(String mode) {
        if (mode != null && "1".equalsIgnoreCase(mode)) {
            RoomController.getInstance().getRoomManager().updateView();
        } else {
            RoomController.getInstance().getRoomManager().doBusiness();
            // Subscribes every topic in the current RoomStateInfo without unsubscribing anything,
            // unlike the diff in reSubscribe.
            subscribe();
            BaseRoomHelper baseRoomHelper= RoomController.getInstance().getBaseRoomHelper();
            if(baseRoomHelper!=null){
                baseRoomHelper.initTalkUserList();
            }
        }

        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
            if (roomStateInfo != null) {
                BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                if (baseRoomHelper != null) {
                    BaseRoomPresenter baseRoomPresenter = baseRoomHelper.getBaseRoomPresenter();
                    if (baseRoomPresenter != null) {
                        BaseWidgetsHelper baseWidgetsHelper = baseRoomPresenter.getWidgetsHelper();
                        if (baseWidgetsHelper != null) {
                            baseWidgetsHelper.getVlBigView().setVisibility(View.VISIBLE);
                        }
                    }
                    // Called whenever a base room helper exists, even if its presenter or widgets
                    // helper is missing. It requests the mic seats for the room id in the shared
                    // state.
                    baseRoomHelper.getMicList(roomStateInfo.getId());
                }
                getWidgetsHelper().getRoomUserList().clearData();//切换房间先清除上一次的
                getWidgetsHelper().getRoomUserList().initData();
                getWidgetsHelper().getRoomMessageList().init();
                // History and the local room-in entry are skipped in refresh mode "1", so a
                // refresh does not repeat them.
                if (mode == null || !"1".equalsIgnoreCase(mode)) {
                    getWidgetsHelper().getRoomMessageList().getHistoryMsg();
                }
                getWidgetsHelper().ivRoomKeeperVisibility();
                getWidgetsHelper().initInputTextMsgDialog(this);
                getWidgetsHelper().getGiftPickerDialogFragment().init();
                getWidgetsHelper().initRoadView(roomStateInfo);

                if (mode == null || !"1".equalsIgnoreCase(mode)) {
                    getWidgetsHelper().showLocalRoomIn(roomStateInfo);
                }
                RoomActivityList roomActivityList = getWidgetsHelper().getRoomActivityList();
                if (roomActivityList != null) {
                    roomActivityList.init();
                }

                getWidgetsHelper().initRoomGiftsManager();

                RoomMicList roomMicList = getWidgetsHelper().getRoomMicList();
                roomMicList.clearTalkUserList();
                roomMicList.clearAnimation();

                if (RoomController.getInstance().isAnchor()) {
                    getWidgetsHelper().mPKButtonVisibility(TextUtils.equals("1", roomStateInfo.getShow_pk()) ? View.VISIBLE : View.GONE);
                } else {

                    getWidgetsHelper().mPKButtonVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Does nothing if the room manager, its state info or the topic list is null.
     */
    public void subscribe() {
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
            if (roomStateInfo != null) {
                List<String> topics = roomStateInfo.getRoom_chat_topic();
                if (topics != null) {
                    MqttConnector.Companion.getInstance().subscribe(topics.toArray(new String[0]));
                }
            }
        }
    }

    /**
     * Starts publishing, then hides the base presenter's container and every loading indicator.
     * None of the links in the RoomController chain is null-checked here.
     */
    public void showSetCover() {
        RoomController.getInstance().getRoomManager().startPublish();

        RoomController.getInstance().getBaseRoomHelper().getBaseRoomPresenter().getWidgetsHelper().getContainer().setVisibility(View.INVISIBLE);
        getWidgetsHelper().hideAllLoading();
    }

    public void init() {
    }

    /**
     * For the anchor, the mic button toggles the connect dialog. Anyone else must pass the audio
     * permission check before a seat is requested for the current room with their own user id. The
     * cast requires the activity to be a BaseActivity.
     */
    @Override
    public void onClickMic() {
        if (RoomController.getInstance().isAnchor()) {
            getWidgetsHelper().toggleConnectDialogFragment();
        } else {
            if (RoomController.checkAudioPermissions(((BaseActivity) getActivity()))) {
                doRequestMic(Long.valueOf(RoomController.getInstance().getRoomManager().getRoomId()), PreferenceManager.getInstance().getUserId());
            }
        }
    }

    /**
     * Asks the server for a mic seat. On "ok" the state becomes ROOM_WANT_TALK. Each known
     * err_code gets its own dialog, and any other code is shown as a toast. A missing err_code or
     * err_msg is read as an empty string.
     */
    public void doRequestMic(long room_id, long uid) {
        String url = ApiUtils.getApiRoomWantTalk("&id=" + room_id + "&uid=" + uid);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A response without "status" throws a JSONException. The catch below
                            // only logs it, so the user sees no dialog.
                            if (response.getString("status").equalsIgnoreCase("ok")) {
                                String str = activity.getResources().getString(R.string.room_mic_request_send_succ);
                                // "msg" is optional. When it is absent or blank, the default
                                // text is kept.
                                if (!response.optString("msg").trim().isEmpty())
                                    str = response.optString("msg");

                                String title = activity.getResources().getString(R.string.room_mic_request_send_succ_title);
                                PopInfoView.getInstance().setText(str).setTitle(title).show(activity);

                                // ROOM_WANT_TALK is stored on the shared RoomManager, where
                                // onClose and other code read the mic state.
                                RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.ROOM_WANT_TALK);
                            } else {
                                String err_code = response.optString("err_code");
                                String err_msg = response.optString("err_msg");
                                // err_code is compared ignoring case. "no_talk" shows the server's
                                // err_msg in an info popup.
                                if (err_code.equalsIgnoreCase("no_talk")) {
                                    PopInfoView.getInstance().setText(err_msg).show(activity);
                                } else if (err_code.equalsIgnoreCase("wait")) {
                                    // "wait" means a request is already pending. The yes button
                                    // leaves it pending, and the no button withdraws it through
                                    // cancelRequestMic with the same room and user ids.
                                    PopConfirmView.getInstance().setTitle(activity.getResources().getString(R.string.room_mic_in_request_title)).setText(err_msg)
                                            .setYesText(activity.getResources().getString(R.string.room_mic_in_request_continue))
                                            .setNoText(activity.getResources().getString(R.string.room_mic_in_request_cancel))
                                            .setYesClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                }
                                            }).setOnNoClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            cancelRequestMic(room_id, uid);
                                        }
                                    }).show(activity);
                                } else if (err_code.equalsIgnoreCase("need_vip")) {
                                    // "need_vip" offers a single button that opens
                                    // RechargeActivity on pager position 1.
                                    PopConfirmView.getInstance().setTitle(activity.getResources().getString(R.string.room_mic_in_request_title)).setText(err_msg)
                                            .setYesText(activity.getResources().getString(R.string.room_mic_request_full_ok))
                                            .setYesClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent payIntent = new Intent(activity, RechargeActivity.class);
                                                    payIntent.putExtra("pagerPosition", 1);
                                                    activity.startActivity(payIntent);
                                                }
                                            }).show(activity);
                                } else if (err_code.equalsIgnoreCase("in_talk")) {
                                    // "in_talk" means the user already holds a seat. The yes
                                    // button frees the seat through closeUserMic for this uid.
                                    PopConfirmView.getInstance().setTitle(activity.getResources().getString(R.string.room_mic_query_down_title))
                                            .setText(activity.getResources().getString(R.string.room_mic_query_down))
                                            .setYesText(activity.getResources().getString(R.string.room_mic_down))
                                            .setYesClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    RoomController.getInstance().getBaseRoomHelper().closeUserMic(uid);

                                                }
                                            }).show(activity);
                                } else {
                                    // Passes 1 as the duration argument to ToastUtils.
                                    ToastUtils.getInstance().showToast(activity, err_msg, 1).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport and HTTP failures go to MySingleton.showVolleyError instead of the
                // branches above.
                MySingleton.showVolleyError(activity, error);
            }
        });
        // Same policy as the dragon-ball request: four attempts with the timeout doubling from 5
        // seconds.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Withdraws a pending mic request. It stops early when MySingleton.showErrorCode reports an
     * error response. Otherwise it parses the whole response with fastjson as a TalkUserList and
     * pushes it into BaseRoomHelper.setMicList.
     */
    private void cancelRequestMic(long room_id, long uid) {
        String url = ApiUtils.getApiRoomEndWantTalk("&id=" + room_id + "&uid=" + uid);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (MySingleton.showErrorCode(activity, response)) {
                                return;
                            }
                            TalkUserList talkUserList = JSON.parseObject(response.toString(), TalkUserList.class);
                            if (talkUserList != null) {
                                Log.e("cancelRequestMic", "getMicList want_count:" + talkUserList.getWant_talk_user_count());
                                RoomController.getInstance().getBaseRoomHelper().setMicList(talkUserList);
                            }
                            // Resets the state to STATE_UNKNOWN on every response that is not an
                            // error, even when the parsed list is null.
                            RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.STATE_UNKNOWN);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(activity, error);
            }
        });
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Chooses the on-talk or off-talk endpoint from isOn, using the current room id. A successful
     * response changes no local state. Only error codes and network failures are shown to the
     * user.
     */
    @Override
    public void setMicState(boolean isOn) {
        String params = "&id=" + RoomController.getInstance().getRoomManager().getRoomId();
        String url = isOn ? ApiUtils.getApiRoomOnTalk(params) : ApiUtils.getApiRoomOffTalk(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The early return is the last statement in the try, so an error response and
                    // a success both end here.
                    if (MySingleton.showErrorCode(activity, response)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(activity, error);
            }
        });
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onKick() {
        // Kick reuses logout. Unlike a non-anchor close, it does not release the user's mic first.
        logout();
    }

    /**
     * The order matters: the helper closes first, then the helper's own activity is finished, then
     * its reference is cleared. It finishes the activity held by BaseRoomHelper, not this
     * presenter's activity field, and it clears the reference even when that activity was null.
     */
    public void logout() {
        RoomController.getInstance().getBaseRoomHelper().onClose();

        Activity activity = RoomController.getInstance().getBaseRoomHelper().getActivity();
        if (activity != null) {
            activity.finish();
        }
        RoomController.getInstance().getBaseRoomHelper().setActivity(null);
    }

    /**
     * Open widgets such as dialogs get the back press first. Only when they do not consume it is
     * the decision, and its return value, handed to BaseRoomHelper.finishActivity.
     */
    public boolean onBackPressed() {
        if (getWidgetsHelper().onBackPressed()) {
            return true;
        } else {
            return RoomController.getInstance().getBaseRoomHelper().finishActivity();
        }
    }

    /**
     * Returns true on every path. The anchor check uses the role string "anchor" instead of
     * isAnchor().
     */
    public boolean onClose() {
        if (getWidgetsHelper().onBackPressed()) {
            return true;
        }

        if ("anchor".equals(RoomController.getInstance().getRoomManager().getRoomRole())) {
            if (getActivity() != null) {
                // The live ends only when the dialog reports which == 1. If there is no activity,
                // no dialog appears, but the close is still reported as handled.
                SelectDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.room_close_title))
                        .setMessage(getActivity().getString(R.string.room_close_confirm))
                        .setOnSelectedListener((which, isChecked) -> {
                            if (which == 1) {
                                RoomController.getInstance().getBaseRoomHelper().endLive(true);
                            }
                        })
                        .build()
                        .show();
            }
            return true;
        } else {
            // A listener who holds a seat (ROOM_TALK) releases their own mic before leaving the
            // room.
            if (RoomController.getInstance().getRoomManager().getRoomStateType() == RoomStateType.ROOM_TALK) {
                RoomController.getInstance().getBaseRoomHelper().closeUserMic(PreferenceManager.getInstance().getUserId());
            }
            logout();
            return true;
        }
    }

    /**
     * Rearranges the room for PK. switchLiveMode below undoes each step, so a change to one method
     * must be mirrored in the other.
     */
    public void switchPkMode() {
        getWidgetsHelper().getRoomUserList().switchPkMode();
        if (RoomController.getInstance().isAnchor()) {
            getWidgetsHelper().getPKButton().setVisibility(View.GONE);
        }
        getWidgetsHelper().getActivityList().setVisibility(View.GONE);
        RoomLaBaView laba = getWidgetsHelper().getmRoomLaba();
        if (laba != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) laba.getLayoutParams();
            // setMargins also resets the left, top and right margins to 0. The -18dp bottom margin
            // pulls the horn view down by that much.
            layoutParams.setMargins(0, 0, 0, OtherUtils.dpToPx(-18));
            laba.setLayoutParams(layoutParams);
        }
        // The cast assumes the chosen layout sits in a RelativeLayout. A different parent would
        // throw ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getWidgetsHelper().getChosenLayout().getLayoutParams();
        layoutParams.topMargin = OtherUtils.dpToPx(30);
        getWidgetsHelper().getChosenLayout().setLayoutParams(layoutParams);
        getWidgetsHelper().getFansGroupLayout().setVisibility(View.GONE);
    }

    public void switchLiveMode() {
        getWidgetsHelper().getRoomUserList().switchLiveMode();
        if (RoomController.getInstance().isAnchor()) {
            getWidgetsHelper().getPKButton().setVisibility(View.VISIBLE);
        }
        getWidgetsHelper().getActivityList().setVisibility(View.VISIBLE);
        RoomLaBaView laba = getWidgetsHelper().getmRoomLaba();
        if (laba != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) laba.getLayoutParams();
            // Restores the 4dp bottom margin that switchPkMode replaced with -18dp.
            layoutParams.setMargins(0, 0, 0, OtherUtils.dpToPx(4));
            laba.setLayoutParams(layoutParams);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getWidgetsHelper().getChosenLayout().getLayoutParams();
        // Restores the 0dp top margin that switchPkMode set to 30dp.
        layoutParams.topMargin = OtherUtils.dpToPx(0);
        getWidgetsHelper().getChosenLayout().setLayoutParams(layoutParams);
        try {
            // The fans group comes back only when show_club is 1. Otherwise, or when any link in
            // the chain is null and the exception is swallowed, it stays hidden from PK mode.
            if (RoomController.getInstance().getRoomManager().getRoomStateInfo().getShow_club() == 1) {
                getWidgetsHelper().getFansGroupLayout().setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }
}
