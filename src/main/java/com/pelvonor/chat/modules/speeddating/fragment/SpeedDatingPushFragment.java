/*
 * Drives the broadcasting side of a speed-dating session. It shows the user's own earnings and a
 * ranking list, reloaded every 10 seconds. It starts publishing a stream when the helper's publish
 * callback fires and tears everything down when the view is destroyed. The shared value
 * MyApplication.SpeedDatingState gates the flow: startDating proceeds only at 2 and moves it to 3,
 * and endDating proceeds only at 3 and moves it back to 2. While a session runs, a local heartbeat
 * runs every 3 seconds in place of the application-wide one. An MQTT DATING_SUCCESS message with a
 * room id ends the session and opens a voice room.
 */
package com.pelvonor.chat.modules.speeddating.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.FemaleIncome;
import com.torvalia.qingshu.mqtt.MqttConnector;
import com.torvalia.wtbeautylibrary.camera.WTCameraController;
import com.torvalia.wtbeautylibrary.widgets.ViewLive;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.speeddating.Helper.SpeedDatingPushHelper;
import com.pelvonor.chat.modules.speeddating.adapter.ProfitRankAdapter;
import com.pelvonor.chat.modules.speeddating.model.StartDating;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public class SpeedDatingPushFragment extends BaseFragment {
    private Context mContext;
    private Activity mActivity;
    private View mRootView;

    private SpeedDatingPushHelper speedDatingPushHelper;

    /**
     * Message 200 reloads the ranking and schedules itself again 10000 ms later. Pending 200
     * messages are removed first, so only one refresh stays queued even though onCreateView sends
     * another each time the view is created.
     */
    private Handler mHandler = new Handler(message -> {
        if (message.what == 200) {
            inindata();
            message.getTarget().removeMessages(200);
            message.getTarget().sendEmptyMessageDelayed(200, 10000);
        }
        return true;
    });

    private RecyclerView recyclerView;
    private ProfitRankAdapter profitRankAdapter;
    private TextView reward;
    private TextView profit;
    /**
     * Holds the last today-money value from the ranking response and stays 0 until a response
     * carries the "my" block.
     */
    public int todayMoney = 0;
    private TextView time;
    /**
     * Given in seconds and multiplied by 1000 for postDelayed, so 3 schedules each heartbeat 3000
     * ms apart.
     */
    private int HearBeatInterval = 3;
    /**
     * Cleared only when a heartbeat error reports chat_stop for gender value 2, which stops the
     * publish callback from restarting a session. A successful startDating sets it back to true.
     */
    private boolean autoStartDating = true;

    private List<FemaleIncome.RankItem> mlist = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and set up only once and reused on later calls. The order
        // matters: the helper must exist before initView passes it the live view, and initView
        // must run before inindata writes into the TextViews and the adapter.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_speed_dating_push, container, false);
            speedDatingPushHelper = new SpeedDatingPushHelper(mActivity);
            speedDatingPushHelper.setPublishCallBack(() -> {
                autoStartDating();
            });
            initView();
            inindata();
            MyApplication.SpeedDatingState = 0;
            speedDatingPushHelper.initData();
        }
        // A reused view may still be attached to its previous container; adding a view that
        // already has a parent throws IllegalStateException, so it is detached first.
        ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(mRootView);
        }
        // Registered on every view creation and unregistered in onDestroyView, so each view
        // lifetime holds one registration.
        MqttConnector.Companion.getInstance().registerMsgReceiver(receiver, MsgTypeEnum.DATING_SUCCESS.getKey());
        mHandler.sendEmptyMessageDelayed(200, 10000);
        return mRootView;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // endDating only stops the push when the state is 3, so stopPush is also called directly
        // to cover any other state.
        endDating();
        stopPush();
        MqttConnector.Companion.getInstance().unRegisterMsgReceiver(receiver);
        mHandler.removeMessages(200);
    }

    private void inindata() {
        // On success the list is cleared and refilled in place before being handed to the adapter.
        // On a failed request the shown data stays unchanged.
        RequestUtil.Companion.getInstance().get("rank/list").addParam("type", "female-income").addParam("name", "ri").start((s, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                mlist.clear();
                FemaleIncome femaleIncome = JSONUtil.fromJSON(s, FemaleIncome.class);
                // Own figures are updated only when the response has a "my" block; otherwise the
                // previous texts remain.
                if (femaleIncome.getMy() != null) {
                    todayMoney = femaleIncome.getMy().getTodayMoney();
                    reward.setText(String.valueOf(femaleIncome.getMy().getTodayMoney()));
                    time.setText(String.valueOf(femaleIncome.getMy().getTalkLength()));
                    profit.setText(femaleIncome.getMy().getText());
                }

                if (femaleIncome.getList() != null){
                    mlist.addAll(femaleIncome.getList());
                }
                profitRankAdapter.setData(mlist);
            }
            return null;
        });

        // Runs on every call, so the fonts are set again on each 10-second refresh, independent of
        // the request result.
        reward.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        profit.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        time.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
    }

    private void initView() {
        ViewLive liveView = mRootView.findViewById(R.id.vl_speed_dating_push_view);
        speedDatingPushHelper.initView(liveView);
        reward = mRootView.findViewById(R.id.reward);
        profit = mRootView.findViewById(R.id.profit);
        time = mRootView.findViewById(R.id.time);

        recyclerView = mRootView.findViewById(R.id.recycler_view);
        profitRankAdapter = new ProfitRankAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(profitRankAdapter);
    }


    public void autoStartDating() {
        // Called by the helper's publish callback; a false flag leaves the session stopped.
        if (autoStartDating) {
            startDating();
        }
    }

    public void startDating() {
        // Only state 2 may start a session; any other state returns without a request.
        if (MyApplication.SpeedDatingState != 2) {
            return;
        }
        String url = ApiUtils.getApiRoomStartDating();
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                if (MySingleton.showErrorCode(mContext, response)) {
                    return;
                }
                // If the view was destroyed while the request was in flight, nothing is published
                // or changed.
                if (getView() == null) {
                    return;
                }
                StartDating data = JSON.parseObject(response.toString(), StartDating.class);
                speedDatingPushHelper.setDating_server_topic(data.getDating_server_topic());
                initHeartBeat();
                // Only the exact string "1" turns the microphone on; null or any other value gives
                // false without an exception.
                boolean isMic = "1".equals(data.getMic());
                startPush(data.getStream_id(), isMic);
                autoStartDating = true;
                MyApplication.SpeedDatingState = 3;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);

        // Uses a 5000 ms timeout and 0 retries, so a failed start is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    public void endDating() {
        // Local work is stopped and the state set to 2 before the server call, so the session
        // counts as ended even if the request fails.
        if (MyApplication.SpeedDatingState != 3) {
            return;
        }
        removeHeartBeat();
        stopPush();
        MyApplication.SpeedDatingState = 2;
        String url = ApiUtils.getApiRoomEndDating();
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                MySingleton.showErrorCode(mContext, response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void startPush(String streamId, boolean isMic) {
        // Subscribe and both publish calls share the same stream id; stopPush undoes the same
        // three steps.
        speedDatingPushHelper.subscribe();
        speedDatingPushHelper.startPublishing(streamId, isMic);
        speedDatingPushHelper.trtcStartPublish(streamId);
    }

    private void stopPush() {
        speedDatingPushHelper.unSubscribe();
        speedDatingPushHelper.stopPublishing();
        speedDatingPushHelper.trtcStopPublish();
    }

    private void initHeartBeat() {
        // Stops the application-wide heartbeat if one is running, so only this local runnable
        // reports while a session is active.
        if (MyApplication.hasHeartBeat) {
            MyApplication.getInstance().removeHeartBeat();
        }
        mHandler.postDelayed(mHeartBeatRun, HearBeatInterval * 1000);
    }

    private void removeHeartBeat() {
        // Restores the application-wide heartbeat if none runs, then cancels the local one.
        if (!MyApplication.hasHeartBeat) {
            MyApplication.getInstance().postHeartBeat();
        }
        mHandler.removeCallbacks(mHeartBeatRun);
    }

    /**
     * For gender value 2 at state 0 the loop stops itself. Otherwise each tick sends a heartbeat,
     * removes any application-wide heartbeat that is running again, and schedules the next tick
     * 3000 ms later.
     */
    Runnable mHeartBeatRun = new Runnable() {

        @Override
        public void run() {
            if (PreferenceManager.getInstance().getUserGender() == 2 && MyApplication.SpeedDatingState == 0) {
                removeHeartBeat();
                return;
            }
            heartBeat(speedDatingPushHelper.getRoomId());
            if (MyApplication.hasHeartBeat) {
                MyApplication.getInstance().removeHeartBeat();
            }
            mHandler.postDelayed(this, HearBeatInterval * 1000);
        }

    };

    private void heartBeat(String roomId) {
        // A detached fragment stops its own heartbeat loop instead of sending.
        if (isDetached()) {
            removeHeartBeat();
            return;
        }
        // The query carries the room id from the helper and the face count from the camera
        // controller.
        String url = ApiUtils.getApiUserInfo("heart_beat" +
                "&created_in=room" +
                "&created_in_action=dating" +
                "&created_in_id=" + roomId +
                "&face=" + WTCameraController.getInstance().getFaceCount());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                if (MySingleton.showErrorCode(mContext, response)) {
                    // the server stopped the chat: stop dating and no longer restart it automatically
                    if (response.getString("err_code").equalsIgnoreCase("chat_stop") && PreferenceManager.getInstance().getUserGender() == 2) {
                        autoStartDating = false;
                        endDating();
                        removeHeartBeat();
                    }
                    return;
                }
                if (response.has("action") && "room/join-dating".equals(response.getString("action"))) {
                    if (PreferenceManager.getInstance().getUserGender() == 2) {
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns false on every path. A body that is not JSON, or one with no data object, leaves
     * roomId at 0 and does nothing.
     */
    private Function3 receiver = (Function3<String, String, String, Boolean>) (topic, key, body) -> {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(body);
        } catch (Exception e) {
        }
        if (jsonObject == null) {
            return false;
        }
        int roomId = 0;
        try {
            roomId = jsonObject.optJSONObject("data").optInt("room_id", 0);
        } catch (Exception e) {
        }
        // A nonzero room id ends dating, starts the voice room with automatic mic enabled, and
        // finishes the hosting activity.
        if (roomId != 0) {
            endDating();
            stopPush();
            String newRoomId = String.valueOf(roomId);
            RoomController.getInstance().setAutoMic(true);
            RoomController.getInstance().startVoiceRoom(getContext(), newRoomId);
            getActivity().finish();
        }
        return false;
    };
}
