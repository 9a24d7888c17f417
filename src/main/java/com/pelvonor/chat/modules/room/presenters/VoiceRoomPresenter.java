/*
 * Drives the voice-room screen: it copies room state from the RoomManager held by the
 * RoomController singleton into the widgets owned by VoiceWidgetsHelper, keeps the MQTT chat-topic
 * subscriptions in step with that state, and sends Volley HTTP requests for mic requests, mic
 * on/off and the dragon-ball progress. A room is set up through one of two paths. initData covers
 * a normal entry or a refresh, and fromLive covers switching over from live mode. Both end by
 * re-initialising the seat view, top view, message list, input dialog, gift picker and gift
 * manager. setActivity must be called before any request completes, because every response
 * callback reads the activity field for resources and dialogs.
 */
package com.pelvonor.chat.modules.room.presenters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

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
import com.pelvonor.chat.modules.chatroom.widget.DragonBall;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.Helper.VoiceWidgetsHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.manager.RoomManager;
import com.pelvonor.chat.modules.room.model.Msg;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VoiceRoomPresenter extends ARoomPresenter {
    /**
     * Supplied by setActivity and null until then. The request callbacks below use it without a
     * null check, while logout uses the activity held by BaseRoomHelper instead.
     */
    private Activity activity;
    /**
     * Created together with the presenter and never reassigned, so getWidgetsHelper never returns
     * null, although the views it hands out may be null.
     */
    private final VoiceWidgetsHelper voiceWidgetsHelper = new VoiceWidgetsHelper(this);

    @Override
    public VoiceWidgetsHelper getWidgetsHelper() {
        return voiceWidgetsHelper;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public void init() {

    }

    /**
     * Releases the seat view only if one was created. The other widgets are left to their own
     * lifecycle.
     */
    public void unInit() {
        if (getWidgetsHelper().getVoiceRoomSeatView() != null) {
            getWidgetsHelper().getVoiceRoomSeatView().release();
        }
    }

    //从直播跳转过来的类型
    public void fromLive(Msg msg) {
        //停止礼物特效音乐并清空礼物
        GiftEffectMusicManager.getInstance().stop();
        // Clears gift effects left over from the live mode so they do not play on in the voice
        // layout.
        RoomGiftsManager.getInstance().clear();

        //切换类型
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        // Only a user whose role is "anchor" changes the state type to ROOM_VOICE and has their
        // mic switched on and entered into voice. Other roles keep their current state type.
        if (roomManager != null) {
            if ("anchor".equals(roomManager.getRoomRole())) {
                roomManager.setRoomStateType(RoomStateType.ROOM_VOICE);
                BaseRoomHelper baseRoomHelper = RoomController.getInstance().getBaseRoomHelper();
                if (baseRoomHelper != null) {
                    baseRoomHelper.setUserMicToggle(true);
                    baseRoomHelper.anchorEnterVoice();
                }
            }

        }

        // Without a RoomManager there is no state to fill in, so the widget setup below is
        // skipped.
        if (roomManager == null) {
            return;
        }
        // Overwrites the room identity with the user data carried in the message. Setting
        // room_lock to "0" makes the room count as unlocked, which lets updateDragonBall at the
        // end send its request.
        RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
        roomStateInfo.setRoom_type(msg.getData().getUser().getRoom_type());
        roomStateInfo.setRoom_lock("0");
        roomStateInfo.setId(Long.valueOf(msg.getData().getUser().getId()));
        roomStateInfo.setNickname(msg.getData().getUser().getNickname());
        // Must run before setRoom_chat_topic, because it needs the old topic list to work out
        // which subscriptions to drop and which to add.
        reSubscribe(roomStateInfo.getRoom_chat_topic(), msg.getData().getUser().getRoom_chat_topic());
        roomStateInfo.setRoom_chat_topic(msg.getData().getUser().getRoom_chat_topic());
        //设置背景S
        if (getWidgetsHelper().getIvVoiceRoomBg() != null) {
            // The background comes from the existing room state, not from the message, with black
            // as the placeholder colour.
            OtherUtils.displayImage(getActivity(), roomStateInfo.getRoom_background(), getWidgetsHelper().getIvVoiceRoomBg(), R.color.black);
        }
        if (getWidgetsHelper().getVoiceRoomSeatView() != null) {
            getWidgetsHelper().getVoiceRoomSeatView().init();
        }
        if (getWidgetsHelper().getVoiceRoomTopView() != null) {
            getWidgetsHelper().getVoiceRoomTopView().init();
        }
        getWidgetsHelper().getRoomMessageList().init();
        getWidgetsHelper().getRoomMessageList().getHistoryMsg();

        getWidgetsHelper().initInputTextMsgDialog(this);

        getWidgetsHelper().getGiftPickerDialogFragment().init();
        //数据回来更新数据
        getWidgetsHelper().showLocalRoomIn(roomStateInfo);

        getWidgetsHelper().initRoomGiftsManager();

        // Runs last so that the room_lock value set above is in place when the ball is checked.
        updateDragonBall();

    }

    /**
     * Shows or hides the seat view's DragonBall. Nothing happens when there is no ball, a locked
     * room hides it without a request, and an unlocked room asks the server for the ball fields.
     */
    public void updateDragonBall() {
        DragonBall ball = null;
        // The catch also covers a null seat view, which would throw on getDragonBall, so in that
        // case the ball is treated as absent.
        try {
            ball = getWidgetsHelper().getVoiceRoomSeatView().getDragonBall();
        } catch (Exception e) {
            ball = null;
        }
        if (ball != null) {
            if ("0".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_lock())) {
                // Requests the four ball fields for the current room id, passed as the uid
                // parameter.
                String url = ApiUtils.getApiUserInfo("ball_percent|ball_type|ball_dragon_img|ball_wave_img&uid=" + RoomController.getInstance().getRoomManager().getRoomId());
                // Effectively-final copy so the lambdas can capture the ball.
                DragonBall ball1 = ball;
                JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
                    if (response != null) {
                        // Missing fields fall back to 0, or to null for the images, so a response
                        // without ball_type hides the ball.
                        int percent = response.optInt("ball_percent", 0);
                        int type = response.optInt("ball_type", 0);
                        String dragonImg = response.optString("ball_dragon_img", null);
                        String waveImg = response.optString("ball_wave_img", null);
                        // The lock is checked again because it may have changed while the request
                        // was in flight. Example: ball_percent 40 and ball_type 1 in an unlocked
                        // room set the progress to 40 and show the ball, while ball_type 0 hides
                        // it.
                        if ("0".equals(RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_lock()) && type == 1) {
                            ball1.setProgress(percent);
                            // The images are replaced only when both URLs are present. Otherwise
                            // the ball keeps its previous images.
                            if (dragonImg != null && waveImg != null) {
                                ball1.setImage(dragonImg, waveImg);
                            }

                            ball1.setVisibility(View.VISIBLE);
                        } else {
                            ball1.setVisibility(View.GONE);
                        }
                    }
                }, error -> {
                    // Any network or parse failure hides the ball instead of leaving stale
                    // progress on screen.
                    ball1.setVisibility(View.GONE);
                });
                // Volley timeout of 5000 ms with up to 3 retries. A multiplier of 1.0 doubles the
                // timeout on each retry, giving 5000, 10000, 20000 and 40000 ms.
                DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 3, 1.0f);
                request.setRetryPolicy(retryPolicy);
                MySingleton.getInstance().getRequestQueue()
                        .add(request);
            } else {
                ball.setVisibility(View.GONE);
            }
        }
    }

    //初始化数据
    public void initData(String type) {
        // Type "1" means a refresh: only the views are updated. Any other value, including null,
        // runs the full business setup and subscribes to the chat topics.
        if (type != null && "1".equalsIgnoreCase(type)) {
            RoomController.getInstance().getRoomManager().updateView();
        } else {
            RoomController.getInstance().getRoomManager().doBusiness();
            //订阅mqtt会话
            subscribe();
        }

        //设置背景S
        if (getWidgetsHelper().getIvVoiceRoomBg() != null) {
            // An empty background clears the image (resource 0), so a previous room's background
            // does not stay on screen.
            if (RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_background().isEmpty()) {
                getWidgetsHelper().getIvVoiceRoomBg().setImageResource(0);
            } else {
                OtherUtils.displayImage(getActivity(), RoomController.getInstance().getRoomManager().getRoomStateInfo().getRoom_background(), getWidgetsHelper().getIvVoiceRoomBg(), R.color.black);
            }
        }
        if (getWidgetsHelper().getVoiceRoomSeatView() != null) {
            getWidgetsHelper().getVoiceRoomSeatView().init();
        }
        if (getWidgetsHelper().getVoiceRoomTopView() != null) {
            getWidgetsHelper().getVoiceRoomTopView().init();
        }
        getWidgetsHelper().getRoomMessageList().init();
        //仅在非刷新时取历史消息
        if (type == null || !"1".equalsIgnoreCase(type)) {
            getWidgetsHelper().getRoomMessageList().getHistoryMsg();

            //主动调一次信息
            getWidgetsHelper().showLocalRoomIn(RoomController.getInstance().getRoomManager().getRoomStateInfo());
        }

        // These three run on both paths, so every entry rebuilds the input dialog, gift picker and
        // gift manager.
        getWidgetsHelper().initInputTextMsgDialog(this);
        getWidgetsHelper().getGiftPickerDialogFragment().init();
        getWidgetsHelper().initRoomGiftsManager();
    }

    /**
     * 订阅会话主题
     */
    public void subscribe() {
        // Subscribes to every chat topic of the current room in one call. Nothing is subscribed if
        // the manager, state or topic list is null.
        RoomManager roomManager = RoomController.getInstance().getRoomManager();
        if (roomManager != null) {
            RoomStateInfo roomStateInfo = roomManager.getRoomStateInfo();
            if (roomStateInfo != null) {
                List<String> sessions = roomStateInfo.getRoom_chat_topic();
                if (sessions != null) {
                    String[] sessionArray = new String[sessions.size()];
                    MqttConnector.Companion.getInstance().subscribe(sessions.toArray(sessionArray));
                }
            }
        }
    }

    /**
     * Changes subscriptions only by the difference between the two lists. Example: old [a, b] and
     * new [b, c] unsubscribe [a] and subscribe [c], leaving b untouched. A null old list
     * subscribes all new topics, a null new list unsubscribes all old ones, and both null does
     * nothing.
     */
    private void reSubscribe(List<String> oldTopics, List<String> newTopics) {
        if (oldTopics == null) {
            if (newTopics != null) {
                String[] sessionArray = new String[newTopics.size()];
                MqttConnector.Companion.getInstance().subscribe(newTopics.toArray(sessionArray));
            }
        } else {
            if (newTopics == null) {
                String[] sessionArray = new String[oldTopics.size()];
                MqttConnector.Companion.getInstance().unSubscribe(oldTopics.toArray(sessionArray));
            } else {
                List<String> topics = new ArrayList<>();
                for (String topic : oldTopics) {
                    if (!newTopics.contains(topic)) {
                        topics.add(topic);
                    }
                }
                // When every old topic is still wanted, this passes an empty array to unSubscribe.
                String[] sessionArray = new String[topics.size()];
                MqttConnector.Companion.getInstance().unSubscribe(topics.toArray(sessionArray));

                // The same list is reused to collect the topics that are new.
                topics.clear();
                for (String topic : newTopics) {
                    if (!oldTopics.contains(topic)) {
                        topics.add(topic);
                    }
                }
                sessionArray = new String[topics.size()];
                MqttConnector.Companion.getInstance().subscribe(topics.toArray(sessionArray));
            }
        }
    }

    @Override
    public void onClickMic() {
        // The anchor opens the connect dialog instead of requesting the mic. Other users need
        // audio permission first, and getActivity must be a BaseActivity for the cast.
        if (RoomController.getInstance().isAnchor()) {
            getWidgetsHelper().toggleConnectDialogFragment();
        } else {
            if (!RoomController.checkAudioPermissions((BaseActivity) getActivity())) {
                return;
            }
            doRequestMic(Long.valueOf(RoomController.getInstance().getRoomManager().getRoomId()),  PreferenceManager.getInstance().getUserId());
        }
    }

    /**
     * Asks the server to put uid on the mic queue of room_id. On "ok" the user is marked
     * ROOM_WANT_TALK. Otherwise the reply's err_code chooses which dialog is shown.
     */
    public void doRequestMic(final long room_id, final long uid) {
        String urlRoomMC = ApiUtils.getApiRoomWantTalk("&id=" + room_id
                + "&uid=" + uid);

        JsonObjectRequest objRequestRoomMic = new JsonObjectRequest(urlRoomMC, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getString throws if "status" is missing. The catch below then swallows the
                    // error, so no UI is shown for such a reply.
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        String title = activity.getResources().getString(R.string.room_mic_request_send_succ);
                        String text = title;
                        // A non-blank server message replaces the default success text.
                        if (!response.optString("msg").trim().isEmpty())
                            text = response.optString("msg");
                        String title1 = activity.getResources().getString(R.string.room_mic_request_send_succ_title);
                        PopInfoView.getInstance().setText(text).setTitle(title1).show(activity);

                        // Marks the pending request locally and shows the user's own avatar on the
                        // up-mic button until the request is cancelled.
                        RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.ROOM_WANT_TALK);
                        getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_pm);
                        getWidgetsHelper().getUpMicAvatar().setVisibility(View.VISIBLE);
                        getWidgetsHelper().getUpMicAvatar().setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));
                    } else {
                        String err_code = response.getString("err_code");
                        String err_msg = response.getString("err_msg");

                        // Error codes are compared without regard to case. Unknown codes fall
                        // through to a long toast showing err_msg.
                        if (err_code.equalsIgnoreCase("no_talk")) {
                            PopInfoView.getInstance().setText(err_msg).show(activity);
                        } else if (err_code.equalsIgnoreCase("wait")) {
                            PopConfirmView.getInstance()
                                    .setTitle(activity.getResources().getString(R.string.room_mic_in_request_title))
                                    .setText(err_msg)
                                    .setYesText(activity.getResources().getString(R.string.room_mic_in_request_continue))
                                    .setNoText(activity.getResources().getString(R.string.room_mic_in_request_cancel))
                                    .setYesClickListener(new View.OnClickListener() {
                                        // Continuing to wait needs no call. The request stays
                                        // queued on the server.
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    })
                                    .setOnNoClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Declining sends the cancel request, which also
                                            // resets the local mic state on success.
                                            cancelRequestMic(room_id, uid);
                                        }
                                    })
                                    .show(activity);
                        } else if (err_code.equalsIgnoreCase("need_vip")) {
                            PopConfirmView.getInstance()
                                    .setTitle(activity.getResources().getString(R.string.room_mic_in_request_title))
                                    .setText(err_msg)
                                    .setYesText(activity.getResources().getString(R.string.room_mic_request_full_ok))
                                    .setYesClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(activity, RechargeActivity.class);
                                            // Opens the recharge screen on its second page (index
                                            // 1).
                                            intent.putExtra("pagerPosition", 1);
                                            activity.startActivity(intent);
                                        }
                                    })
                                    .show(activity);
                        } else if (err_code.equalsIgnoreCase("in_talk")) {
                            PopConfirmView.getInstance()
                                    .setTitle(activity.getResources().getString(R.string.room_mic_query_down_title))
                                    .setText(activity.getResources().getString(R.string.room_mic_query_down))
                                    .setYesText(activity.getResources().getString(R.string.room_mic_down))
                                    .setYesClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The user already has the mic, so confirming takes
                                            // that user off it instead of queuing again.
                                            RoomController.getInstance().getBaseRoomHelper().closeUserMic(uid);
                                        }
                                    })
                                    .show(activity);
                        } else {
                            ToastUtils.getInstance().showToast(activity, err_msg, Toast.LENGTH_LONG).show();
                        }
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
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 3, 1.0f);
        objRequestRoomMic.setRetryPolicy(retryPolicy);
        MySingleton.getInstance().addToRequestQueue(objRequestRoomMic);
    }

    /**
     * Withdraws uid's mic request for room_id. The local state is reset only when showErrorCode
     * returns false for the response.
     */
    private void cancelRequestMic(final long room_id, final long uid) {
        String url = ApiUtils.getApiRoomEndWantTalk("&id=" + room_id + "&uid=" + uid);
        JsonObjectRequest objRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(activity, response)) {
                        // The response is parsed with fastjson into a TalkUserList and passed to
                        // BaseRoomHelper so the mic list shows the new queue.
                        TalkUserList itemType = JSON.parseObject(response.toString(), TalkUserList.class);
                        if (itemType != null) {
                            Log.e("cancelRequestMic", "getMicList want_count:" + itemType.getWant_talk_user_count());
                            RoomController.getInstance().getBaseRoomHelper().setMicList(itemType);
                        }

                        // Returns to STATE_UNKNOWN and restores the up-mic icon, undoing what a
                        // successful doRequestMic set.
                        RoomController.getInstance().getRoomManager().setRoomStateType(RoomStateType.STATE_UNKNOWN);
                        getWidgetsHelper().getIvVoiceUpMic().setImageResource(R.drawable.icon_voice_upmic);
                        getWidgetsHelper().getUpMicAvatar().setVisibility(View.GONE);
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

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 3, 1.0f);
        objRequest.setRetryPolicy(retryPolicy);
        MySingleton.getInstance().addToRequestQueue(objRequest);
    }

    @Override
    public void setMicState(boolean micState) {
        // true calls the on-talk endpoint and false the off-talk endpoint for the current room. No
        // local state changes here. The response is only checked for an error to show.
        String roomId = "&id=" + RoomController.getInstance().getRoomManager().getRoomId();
        String url = micState ? ApiUtils.getApiRoomOnTalk(roomId) : ApiUtils.getApiRoomOffTalk(roomId);
        JsonObjectRequest objRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    MySingleton.showErrorCode(activity, response);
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

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 3, 1.0f);
        objRequest.setRetryPolicy(retryPolicy);
        MySingleton.getInstance().addToRequestQueue(objRequest);
    }

    @Override
    public void onKick() {
        // Being kicked uses the same teardown as leaving.
        logout();
    }

    /**
     * Closes the room through BaseRoomHelper, finishes the activity that helper holds, and then
     * clears its reference so the finished activity is not kept.
     */
    public void logout() {
        RoomController.getInstance().getBaseRoomHelper().onClose();
        Activity activity = RoomController.getInstance().getBaseRoomHelper().getActivity();
        if (activity != null) {
            activity.finish();
        }
        RoomController.getInstance().getBaseRoomHelper().setActivity(null);
    }

    public boolean onBackPressed() {
        // Open widgets get the first chance to consume the back press. Otherwise the result of
        // BaseRoomHelper's finishActivity is returned.
        if (getWidgetsHelper().onBackPressed()) {
            return true;
        }
        return RoomController.getInstance().getBaseRoomHelper().finishActivity();
    }

    public void showBG() {
        View voiceRoomBg = getWidgetsHelper().getVoiceRoomBgLayout();
        if (voiceRoomBg != null) {
            // Visibility is set only when it differs, so repeated calls do no extra view work.
            if (voiceRoomBg.getVisibility() != View.VISIBLE) {
                voiceRoomBg.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideBG() {
        View voiceRoomBg = getWidgetsHelper().getVoiceRoomBgLayout();
        if (voiceRoomBg != null) {
            // INVISIBLE rather than GONE keeps the background's space in the layout while hidden.
            if (voiceRoomBg.getVisibility() != View.INVISIBLE) {
                voiceRoomBg.setVisibility(View.INVISIBLE);
            }
        }
    }
}
