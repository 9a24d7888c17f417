/*
 * Runs a speed-dating screen that asks the server for a partner, previews that partner's live
 * stream, and lets the user skip, follow the partner or start a video call. setViewBgAnimation
 * starts every new round. It resets state, shows the loading animation and calls joinDating. The
 * join response either fills the partner view and starts playback, the MQTT subscription and a
 * 3-second heartbeat, or shows a no-partner panel listing up to two live rooms. MyHandler runs a
 * 1-second wait and then a 4-second wait that decide when the stream is revealed. A timeout, the
 * end of the countdown, a heartbeat reply or an end-of-dating message each start a new round. The
 * isDating and mIsLoadingAnimation flags keep rounds from overlapping, and they stop join requests
 * while a call runs or the fragment is stopped.
 */
package com.pelvonor.chat.modules.speeddating.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.PreferenceManager2;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.CircleTextProgressbar;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.flowlayout.FlowLayout;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Tag;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.avchat.manager.AVChatController;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.firstrecharge.FirstRechargeHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.speeddating.Helper.SpeedDatingMsgHelper;
import com.pelvonor.chat.modules.speeddating.Helper.SpeedDatingPullHelper;
import com.pelvonor.chat.modules.speeddating.activity.SpeedDatingActivity;
import com.pelvonor.chat.modules.speeddating.model.JoinDating;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.thridparty.LMQ.MqttReceiver;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeedDatingPullFragment extends BaseFragment implements Observer {
    /**
     * Message codes handled by MyHandler: a heartbeat tick that reposts itself every 3 seconds,
     * hiding the robbed banner, and the two stages of the connection wait.
     */
    private static final int WHAT_HEARTBEAT = 101;
    private static final int WHAT_HIDE_ROBBED = 103;
    private static final int WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME = 104;
    private static final int WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME = 105;
    /**
     * Connection wait. After CONNECTION_TIME_MIN (1 s) the stream is revealed if rendering has
     * already started. Otherwise up to CONNECTION_TIME_MAX (4 s) more is allowed before a new
     * round begins, so a partner whose stream never renders is dropped after about 5 s.
     */
    private static final long CONNECTION_TIME_MIN = 1000L;
    private static final long CONNECTION_TIME_MAX = 4000L;
    private NoDoubleClickListener noDoubleClickListener;
    private Context mContext;
    private Activity mActivity;
    private Typeface typeface;
    private View mRootView;
    private View layout_man;
    private View mHeadInfo;
    private CircleTextProgressbar tv_count_down;
    private TextView onLineCount_girl1;
    private TextView onLineCount_girl2;
    private TextView nickname_girl1;
    private TextView nickname_girl2;
    private TextView tv_no_data_title;
    private TextView tv_name;
    private TextView tv_fav;
    private TextView tv_id;
    private TextView mCity;
    private TextView mAge;
    private TextView mSign;
    private FlowLayout mFlowLayout;
    private SimpleDraweeView sd_avatar;
    private SimpleDraweeView mLoadingCover;
    private SimpleDraweeView mLoadingAnima;
    private FrameLayout mVideo;
    private FrameLayout mVideoLayout;
    private RelativeLayout mLoadingLayout;
    private ImageView img_girl1;
    private ImageView img_girl2;
    private ImageView btn_refresh;
    private ImageView btn_next;
    private TextView tv_next;
    private View btn_see_again;
    private View rl_girl1;
    private View rl_girl2;
    private View rl_no_data;
    /**
     * Set by the player callback when rendering starts. arriveConnectionWaitingMinTime reads it at
     * the 1-second mark and clears it.
     */
    private boolean mRenderingStart;
    /**
     * True once the minimum wait has passed. The player callback reveals the stream at once only
     * when this is set, and then clears it so the reveal happens once.
     */
    private boolean mIsConnectionTime;
    /**
     * Listens for the end of a call started from this screen. It is recreated and registered in
     * every onCreateView and unregistered in onDestroyView.
     */
    private BroadcastReceiver avChatFinishReceiver;
    private TextView tv_intro;

    private View mRobbedLayout;
    private LinearLayout mCountDownLayout;
    /**
     * Id of the partner currently shown, and empty while none is held. videoChat and refuseDating
     * need it to be non-empty. refuseDating clears it, so a given partner is refused at most once.
     */
    private String mIdentify;
    /**
     * True only while the countdown runs for a revealed partner. It gates the robbed banner so
     * that the banner appears at most once per round.
     */
    private boolean mCanShowGirlRobbed;
    /**
     * Countdown length in seconds, copied from the stored dating_next_time that the last join
     * response saved.
     */
    private int mCountDownTime;
    /**
     * Room id sent with each heartbeat. It is zeroed at the start of a join, when a call starts
     * and when the user closes the screen.
     */
    private int mRoomId = 0;
    /**
     * While true, joinDating does nothing and a join response that arrives late is dropped. It is
     * set during a successful call and while the fragment is stopped.
     */
    private boolean isDating = false;
    /**
     * Re-entry guard for setViewBgAnimation while a join request is in flight. Every join response
     * or error clears it, and so do onStart and the call-finished broadcast.
     */
    private boolean mIsLoadingAnimation;
    private SpeedDatingPullHelper speedDatingPullHelper;
    /**
     * The last partner received. setVideoView uses it when revealing the stream, and fav uses its
     * id.
     */
    private JoinDating mJoinDating;
    /**
     * MQTT topics from the last join response. subscribe and unSubscribe do nothing while this is
     * null or empty.
     */
    private ArrayList<String> dating_server_topic;
    private FirstRechargeHelper firstRechargeHelper;
    /**
     * Carries all delayed work for this screen. MyHandler holds the fragment only weakly, and
     * onStop clears every pending message.
     */
    private final Handler mHandler = new MyHandler(this);

    private TextView tv_mask;
    private ImageView iv_mask_gb;
    /**
     * Codes passed to startAnim to choose between starting a new round and starting a call.
     */
    private static final int VIEW_INDEX_CHANGE = 201;
    private static final int VIEW_INDEX_SEE = 202;
    private static final int VIEW_INDEX_ACCEPT = 203;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
        // Loaded in onAttach, which runs before onCreateView, because initView applies this font
        // to the id and online-count labels.
        typeface = Typeface.createFromAsset(context.getAssets(), "DINCondensedBold.woff.ttf");
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view survives view recreation, so initView runs only on the first inflation. A
        // kept view is detached from its old parent before it is returned, since a view cannot
        // have two parents.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_speed_dating_pull, container, false);
            initView();
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        //单聊返回
        avChatFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose from extra equals the dating origin react here. Calls
                // started elsewhere are ignored.
                if (CreateInType.DATING.getValue().equals(intent.getStringExtra("from"))) {
                    //重置，允许重新开播
                    mIsLoadingAnimation = false;
                    isDating = false;
                    setViewBgAnimation();
                }
            }
        };
        //注册视频通话结束广播监听
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(avChatFinishReceiver, new IntentFilter("onAVChatFinish"));
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(avChatFinishReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start shows the player area and begins a new round. Both flags are cleared first,
        // because onStop left isDating set and either flag would otherwise block the round.
        initListData();
        isDating = false;
        mIsLoadingAnimation = false;
        setViewBgAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        unSubscribe();
        if (speedDatingPullHelper != null) {
            speedDatingPullHelper.stopPlay();
        }
        // Setting isDating makes any join response that arrives while stopped be discarded. The
        // steps below also stop playback, the heartbeat, the waits, the banner and the layout.
        isDating = true;
        removeHeartBeat();
        removeMsgConnectionWaiting();
        removeRobbedMessage();
        showLayout(false, false);
        // Clears every remaining message, including the self-reposting heartbeat chain and the
        // hide-banner message.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver in initView, so the helper no longer calls update on a
        // destroyed fragment.
        SpeedDatingMsgHelper.getInstance().deleteObserver(this);
        unSubscribe();
        if (speedDatingPullHelper != null) {
            speedDatingPullHelper.stopPlay();
        }
        removeRobbedMessage();
        if (firstRechargeHelper != null) {
            firstRechargeHelper.onDestroy();
        }
    }

    private void initView() {
        // Registered once per inflated root. From then on update receives each message the helper
        // publishes.
        SpeedDatingMsgHelper.getInstance().addObserver(this);
        mHeadInfo = mRootView.findViewById(R.id.speed_dating_head_info);
        mFlowLayout = mRootView.findViewById(R.id.speed_dating_describe);
        mRobbedLayout = mRootView.findViewById(R.id.ll_robbed);
        rl_no_data = mRootView.findViewById(R.id.rl_no_data);
        // From KitKat on, the top line and the no-data panel are moved down by the status-bar
        // height. The robbed banner is moved down by that height plus 68 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View topLine = mRootView.findViewById(R.id.topLine);
            ConstraintLayout.LayoutParams topLineParams = (ConstraintLayout.LayoutParams) topLine.getLayoutParams();
            topLineParams.topMargin = ScreenUtil.getStatusBarHeight(mContext);
            topLine.setLayoutParams(topLineParams);
            RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) mRobbedLayout.getLayoutParams();
            marginParams.topMargin = ScreenUtil.getStatusBarHeight(mContext) + OtherUtils.dpToPx(68);
            mRobbedLayout.setLayoutParams(marginParams);
            RelativeLayout.LayoutParams noDataMarginParams = (RelativeLayout.LayoutParams) rl_no_data.getLayoutParams();
            noDataMarginParams.topMargin = ScreenUtil.getStatusBarHeight(mContext);
            rl_no_data.setLayoutParams(noDataMarginParams);
        }
        // The shared listener must exist before the click handlers below are assigned.
        initNoDoubleClickListener();
        mVideoLayout = mRootView.findViewById(R.id.speed_dating_fl);
        mVideo = mRootView.findViewById(R.id.speed_dating_vedio);
        mLoadingLayout = mRootView.findViewById(R.id.speed_dating_loading_ll);
        mLoadingCover = mRootView.findViewById(R.id.speed_dating_loading_cover);
        mLoadingAnima = mRootView.findViewById(R.id.speed_dating_loading);
        mCity = mRootView.findViewById(R.id.speed_dating_city);
        mAge = mRootView.findViewById(R.id.speed_dating_age);
        mSign = mRootView.findViewById(R.id.speed_dating_sign);
        layout_man = mRootView.findViewById(R.id.layout_man);
        tv_name = mRootView.findViewById(R.id.speed_dating_name);
        tv_fav = mRootView.findViewById(R.id.speed_dating_fav);
        tv_id = mRootView.findViewById(R.id.speed_dating_id);
        tv_id.setTypeface(typeface);
        sd_avatar = mRootView.findViewById(R.id.speed_dating_avator);
        tv_count_down = mRootView.findViewById(R.id.tv_count_down);
        mCountDownLayout = mRootView.findViewById(R.id.ll_count_down);
        btn_refresh = mRootView.findViewById(R.id.btn_refresh);
        btn_next = mRootView.findViewById(R.id.btn_next);
        tv_next = mRootView.findViewById(R.id.tv_next);
        btn_see_again = mRootView.findViewById(R.id.btn_see_again);
        rl_girl1 = mRootView.findViewById(R.id.rl_girl1);
        rl_girl2 = mRootView.findViewById(R.id.rl_girl2);
        img_girl1 = mRootView.findViewById(R.id.img_girl1);
        img_girl2 = mRootView.findViewById(R.id.img_girl2);
        nickname_girl1 = mRootView.findViewById(R.id.nickname_girl1);
        nickname_girl2 = mRootView.findViewById(R.id.nickname_girl2);
        onLineCount_girl1 = mRootView.findViewById(R.id.onLineCount_girl1);
        onLineCount_girl1.setTypeface(typeface);
        onLineCount_girl2 = mRootView.findViewById(R.id.onLineCount_girl2);
        onLineCount_girl2.setTypeface(typeface);
        tv_no_data_title = mRootView.findViewById(R.id.tv_no_data_title);
        tv_intro = mRootView.findViewById(R.id.tv_intro);
        mRootView.findViewById(R.id.speed_dating_close).setOnClickListener(noDoubleClickListener);
        mRootView.findViewById(R.id.speed_dating_nodate_close).setOnClickListener(noDoubleClickListener);
        btn_refresh.setOnClickListener(noDoubleClickListener);
        btn_next.setOnClickListener(noDoubleClickListener);
        btn_see_again.setOnClickListener(noDoubleClickListener);
        tv_fav.setOnClickListener(noDoubleClickListener);
        sd_avatar.setOnClickListener(noDoubleClickListener);
        speedDatingPullHelper = new SpeedDatingPullHelper();

        ImageView firstRechargeGift = mRootView.findViewById(R.id.firstRechargeGift);
        ImageView firstRechargeGiftClose = mRootView.findViewById(R.id.firstRechargeGiftClose);
        // Users with gender value 1 get the first-recharge gift and the mask button. For everyone
        // else both are hidden.
        int userGender = PreferenceManager.getInstance().getUserGender();
        if (userGender == 1) {
            firstRechargeHelper = new FirstRechargeHelper();
            firstRechargeHelper.setView(mActivity, firstRechargeGift, firstRechargeGiftClose);
            firstRechargeHelper.initData();
        } else {
            firstRechargeGift.setVisibility(View.GONE);
            firstRechargeGiftClose.setVisibility(View.GONE);
        }

        View btnMask = mRootView.findViewById(R.id.btn_mask);
        btnMask.setOnClickListener(noDoubleClickListener);
        btnMask.setVisibility(PreferenceManager.getInstance().getUserGender() == 1 ? View.VISIBLE : View.GONE);
        tv_mask = mRootView.findViewById(R.id.tv_mask);
        iv_mask_gb = mRootView.findViewById(R.id.iv_mask_gb);
        // The button text, its background and the iv_mask_gb overlay follow the stored mask
        // setting. switchMask keeps them in step after each successful change.
        boolean mask = PreferenceManager2.getInstance().getAvchatMask();
        tv_mask.setText(mask ? "关闭面具" : "开启面具");
        tv_mask.setBackgroundResource(
                mask ? R.drawable.shape_sp_mask_btn_bg_close : R.drawable.shape_sp_mask_btn_bg_open);
        iv_mask_gb.setVisibility(
                mask ? View.GONE : View.VISIBLE);
    }

    private void initListData() {
        // Shows the player area and hides the no-data panel before the first round loads.
        showLayout(true, false);
    }

    private void setViewBgAnimation() {
        // Returns at once while a round is already loading. A timeout, the end of the countdown or
        // a heartbeat reply arriving together therefore start only one join request.
        if (mIsLoadingAnimation) {
            return;
        }
        // Resets the per-round state: wait flags, countdown, banner eligibility, playback and
        // heartbeat. Any reply from the previous partner then has no effect on the new round.
        mIsLoadingAnimation = true;
        mIsConnectionTime = false;
        mRenderingStart = false;
        if (mCountDownLayout != null) {
            mCountDownLayout.setVisibility(View.GONE);
        }
        mCanShowGirlRobbed = false;
        if (speedDatingPullHelper != null) {
            speedDatingPullHelper.stopPlay();
        }
        removeHeartBeat();
        showLayout(true, false);
        if (mHeadInfo != null) {
            mHeadInfo.setVisibility(View.GONE);
        }
        if (mFlowLayout != null) {
            mFlowLayout.setVisibility(View.GONE);
        }
        if (mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
        // The default image covers the video area until the next partner's cover arrives.
        mLoadingCover.setImageResource(R.drawable.speed_dating_default);
        // Builds a res: URI from the drawable id so Fresco can load the animated drawable and play
        // it automatically. The old controller is passed on so Fresco can reuse it.
        Uri uri = new Uri.Builder().scheme("res")
                .path(String.valueOf(R.drawable.speed_dating_loading))
                .build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(mLoadingAnima.getController())
                .build();
        if (mLoadingAnima != null) {
            mLoadingAnima.setController(controller);
        }
        // The request always goes out last, after the loading UI is in place.
        joinDating();
    }

    private void arriveConnectionWaitingMinTime() {
        // Example: if rendering started at 0.6 s, the stream is revealed here at 1 s. If rendering
        // starts at 2.5 s, the callback removes the pending max message and reveals it then. If
        // nothing renders by 5 s, the max message starts a new round.
        mIsConnectionTime = true;
        if (mRenderingStart) {
            mRenderingStart = false;
            setVideoView(mJoinDating);
        } else {
            mHandler.sendEmptyMessageDelayed(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME, CONNECTION_TIME_MAX);
        }
    }

    private void arriveConnectionWaitingMaxTime() {
        // The partner's stream did not render within the full wait, so a new round begins.
        setViewBgAnimation();
    }

    public void joinDating() {
        // A call in progress or a stopped fragment suppresses the request entirely.
        if (isDating) {
            return;
        }
        // Drops any waits left from the previous partner, so their timers cannot reveal or end
        // this round.
        removeMsgConnectionWaiting();
        // Clears the previous partner's room and id before the request goes out. The heartbeat and
        // refuseDating then cannot target a partner that has been replaced.
        mRoomId = 0;
        mIdentify = "";
        String url = ApiUtils.getApiRoomJoinDating();
        JsonObjectRequest joinDatingRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Cleared before any branch, so an error code or a no-partner reply still lets
                    // a later trigger start a new round.
                    mIsLoadingAnimation = false;
                    if (MySingleton.showErrorCode(mContext, jsonObject)) {
                        return;
                    }
                    // An action of room/no-dating means no partner is available. The same JSON is
                    // then read as a User only to extract the list of live rooms.
                    if (jsonObject.has("action") && "room/no-dating".equalsIgnoreCase(jsonObject.getString("action"))) {
                        List<User> live_list = JSON.parseObject(jsonObject.toString(), User.class).getLive_list();
                        String msg = jsonObject.has("msg") ? jsonObject.getString("msg") : "";
                        String intro = jsonObject.has("intro") ? jsonObject.getString("intro") : "";
                        onNoJoinDatingBean(msg, intro, live_list);
                    } else {
                        // A call may have started, or the fragment may have stopped, while this
                        // request was in flight; in that case the partner is discarded.
                        if (isDating) {
                            return;
                        }
                        JoinDating joinDating = JSON.parseObject(jsonObject.toString(), JoinDating.class);
                        onJoinDatingBean(joinDating);
                        // Stores the countdown length, which initCountDown reads once the stream
                        // is revealed.
                        PreferenceManager.getInstance().setDatingNextTime(joinDating.getDating_next_time());
                        // Unsubscribes before the topic list is replaced, because unSubscribe
                        // checks the stored list and would see the new topics afterwards.
                        unSubscribe();
                        setDating_server_topic(joinDating.getDating_server_topic());
                        mRoomId = joinDating.getHome_id();
                        mIdentify = joinDating.getId();
                        subscribe();
                        // Starts only after mRoomId is set, so the first beat already carries the
                        // new room id.
                        initHeartBeat();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mIsLoadingAnimation = false;
                    setViewBgAnimation();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                mIsLoadingAnimation = false;
                setViewBgAnimation();
            }
        });
        // 5000 ms timeout, no retries and a backoff multiplier of 1, so a slow server fails after
        // one attempt.
        joinDatingRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        MySingleton.getInstance().addToRequestQueue(joinDatingRequest);
    }

    public void onJoinDatingBean(JoinDating joinDating) {
        if (joinDating == null) {
            return;
        }
        if (tv_next != null) {
            // Preference value "1" shows the partner's per-minute price on the accept button. Any
            // other value shows the plain connect label.
            if (PreferenceManager.getInstance().getShowDatingPrice().equals("1")) {
                String str = joinDating.getVideo_chat_price() + "金币/分钟";
                tv_next.setText(str);
            } else {
                tv_next.setText("接通视频");
            }
        }
        // The partner view and playback are set up before the player area is shown.
        setJoinDatingView(joinDating);
        showLayout(true, false);
    }

    public void onNoJoinDatingBean(String msg, String intro, final List<User> live_list) {
        // An empty message falls back to the default no-dating string. A null message leaves the
        // previous text unchanged.
        if (msg != null && tv_no_data_title != null) {
            tv_no_data_title.setText(msg.isEmpty() ? getString(R.string.no_dating_label) : msg);
        }
        if (intro != null && tv_intro != null) {
            tv_intro.setText(intro);
        }
        // Hides the player and shows the no-data panel, where the user can retry with see-again.
        showLayout(false, true);
        if (btn_see_again != null) {
            btn_see_again.setVisibility(View.VISIBLE);
        }
        // Both room cards are hidden first and then shown only for rooms that exist. An empty or
        // null list shows none, one room shows the first card, and two or more show the first two.
        if (rl_girl1 != null) {
            rl_girl1.setVisibility(View.GONE);
        }
        if (rl_girl2 != null) {
            rl_girl2.setVisibility(View.GONE);
        }
        if (live_list != null && !live_list.isEmpty()) {
            nickname_girl1.setText(live_list.get(0).getNickname());
            onLineCount_girl1.setText(String.valueOf(live_list.get(0).getOnline_count()));
            OtherUtils.displayImage(mContext, live_list.get(0).getRoom_cover(), img_girl1, R.drawable.image_default);
            if (rl_girl1 != null) {
                rl_girl1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The room cover and enter cover are given to RoomController before the
                        // voice room for that uid is entered.
                        RoomController.getInstance().setRoom_cover(live_list.get(0).getRoom_cover());
                        RoomController.getInstance().setRoom_enter_cover(live_list.get(0).getRoom_enter_cover());
                        RoomController.getInstance().startVoiceRoom(mContext, String.valueOf(live_list.get(0).getUid()));
                    }
                });
                rl_girl1.setVisibility(View.VISIBLE);
            }
            if (live_list.size() > 1) {
                nickname_girl2.setText(live_list.get(1).getNickname());
                onLineCount_girl2.setText(String.valueOf(live_list.get(1).getOnline_count()));
                OtherUtils.displayImage(mContext, live_list.get(1).getRoom_cover(), img_girl2, R.drawable.image_default);
                if (rl_girl2 != null) {
                    rl_girl2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RoomController.getInstance().setRoom_cover(live_list.get(1).getRoom_cover());
                            RoomController.getInstance().setRoom_enter_cover(live_list.get(1).getRoom_enter_cover());
                            RoomController.getInstance().startVoiceRoom(mContext, String.valueOf(live_list.get(1).getUid()));
                        }
                    });
                    rl_girl2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void setJoinDatingView(JoinDating joinDating) {
        if (joinDating == null) {
            return;
        }
        mJoinDating = joinDating;
        // Stops any countdown still running from the previous partner and closes the banner gate
        // until this partner is revealed.
        countDownEnd();
        if (tv_name != null) {
            tv_name.setText(joinDating.getNickname());
        }
        if (tv_id != null) {
            tv_id.setText(TextUtils.concat(
                    getString(R.string.application_name),
                    getString(R.string.id_label),
                    String.valueOf(joinDating.getId())));
        }
        if (tv_fav != null) {
            // The follow button is shown only when is_fav is 0, meaning the user does not yet
            // follow this partner.
            tv_fav.setVisibility(joinDating.getIs_fav() == 0 ? View.VISIBLE : View.GONE);
        }
        if (sd_avatar != null) {
            sd_avatar.setImageURI(OtherUtils.getFileUrl(joinDating.getAvatar()));
        }
        if (mVideo != null) {
            // Removes the previous partner's player view before linkVideo adds a new one.
            mVideo.removeAllViews();
        }
        if (mCity != null) {
            mCity.setText(joinDating.getCity());
        }
        if (mAge != null) {
            mAge.setText(String.format(mActivity.getResources().getString(R.string.speed_dating_age), joinDating.getAge()));
        }
        if (mSign != null) {
            mSign.setText(joinDating.getSign());
        }
        mFlowLayout.removeAllViews();
        if (mFlowLayout != null && joinDating.getTag_list() != null) {
            for (Tag tag :  joinDating.getTag_list()) {
                TextView mItem = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_speed_dating_describe, mFlowLayout, false);
                mItem.setText(tag.getName());
                mFlowLayout.addView(mItem);
            }
        }
        if (mLoadingCover != null) {
            // During the wait the loading layer shows this partner's room enter cover instead of
            // the default image.
            mLoadingCover.setImageURI(OtherUtils.getFileUrl(joinDating.getRoom_enter_cover()));
        }
        // Playback starts now but stays hidden under the loading layer. The 1-second wait posted
        // next decides when it is revealed.
        linkVideo(mJoinDating);
        mHandler.sendEmptyMessageDelayed(WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME, CONNECTION_TIME_MIN);
    }

    /**
     * The two flags are independent. (true, false) shows the player, (false, true) shows the
     * no-data panel, and (false, false) hides everything during a call or while stopped.
     */
    private void showLayout(boolean showPlayer, boolean showNoData) {
        if (layout_man != null) {
            layout_man.setVisibility(showPlayer ? View.VISIBLE : View.GONE);
        }
        if (mVideoLayout != null) {
            mVideoLayout.setVisibility(showPlayer ? View.VISIBLE : View.GONE);
        }
        if (rl_no_data != null) {
            rl_no_data.setVisibility(showNoData ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With a play URL, this reveals the header and starts the countdown. Without one, it only
     * removes the loading layer and no countdown runs, so no new round starts by itself.
     */
    private void setVideoView(JoinDating joinDating) {
        if (joinDating == null) {
            return;
        }
        if (joinDating.getDating_play_url() != null && !joinDating.getDating_play_url().isEmpty()) {
            if (mHeadInfo != null) {
                mHeadInfo.setVisibility(View.VISIBLE);
            }
            if (mLoadingLayout != null) {
                mLoadingLayout.setVisibility(View.GONE);
            }
            initCountDown();
        } else {
            if (mLoadingLayout != null) {
                mLoadingLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only a non-empty play URL starts playback. The callback is replaced for each partner, so it
     * always acts on the latest mJoinDating.
     */
    private void linkVideo(JoinDating joinDating) {
        if (joinDating == null) {
            return;
        }
        if (joinDating.getDating_play_url() != null && !joinDating.getDating_play_url().isEmpty()) {
            if (speedDatingPullHelper != null) {
                speedDatingPullHelper.setOnPlayCallback(new SpeedDatingPullHelper.OnPlayCallback() {
                    @Override
                    public void onPlay(int ret) {
                        // 0 means rendering has started
                        if (ret == 0) {
                            mRenderingStart = true;
                            // If the minimum wait has already passed, the stream is revealed now
                            // and the pending 4-second timeout is cancelled. Otherwise
                            // arriveConnectionWaitingMinTime reveals it at the 1-second mark.
                            if (mIsConnectionTime) {
                                mIsConnectionTime = false;
                                mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME);
                                setVideoView(mJoinDating);
                            }
                        }
                    }
                });
                // A new texture view fills the video frame for each partner. It is handed to the
                // helper before the URL and mic settings, and playVideo is called last.
                PLVideoTextureView textureView = new PLVideoTextureView(mContext);
                textureView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                if (mVideo != null) {
                    mVideo.addView(textureView);
                }
                speedDatingPullHelper.setPLVideoTextureView(textureView);
                speedDatingPullHelper.setPlayUrl(joinDating.getDating_play_url());
                speedDatingPullHelper.setMic(joinDating.getMic());
                speedDatingPullHelper.playVideo();
            }
        }
    }

    private void refuseDating() {
        // Without a held partner id there is nothing to refuse.
        if (mIdentify == null || mIdentify.isEmpty()) {
            return;
        }
        String params = "&uid=" + mIdentify;
        // Cleared before the request is sent, so a second tap cannot refuse the same partner
        // again.
        mIdentify = "";
        String url = ApiUtils.getApiRoomRefuseDating(params);
        JsonObjectRequest refuseDatingRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    MySingleton.showErrorCode(mContext, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
        // Same single-attempt 5-second policy as the join request. A failed refuse is only logged.
        refuseDatingRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        MySingleton.getInstance().addToRequestQueue(refuseDatingRequest);
    }

    /**
     * This screen takes over the heartbeat. The application-level heartbeat is stopped while this
     * one, which carries the dating room id, runs, and removeHeartBeat gives it back.
     */
    private void initHeartBeat() {
        if (MyApplication.hasHeartBeat) {
            MyApplication.getInstance().removeHeartBeat();
        }
        // The first beat is sent at once. MyHandler then reposts it every 3 seconds.
        mHandler.sendEmptyMessage(WHAT_HEARTBEAT);
    }

    public void removeHeartBeat() {
        // Restarts the application heartbeat if it is not running, then stops this screen's chain.
        if (!MyApplication.hasHeartBeat) {
            MyApplication.getInstance().postHeartBeat();
        }
        mHandler.removeMessages(WHAT_HEARTBEAT);
    }

    private void sendHeartBeat() {
        // Checked on every beat, in case the application heartbeat was restarted in the meantime.
        if (MyApplication.hasHeartBeat) {
            MyApplication.getInstance().removeHeartBeat();
        }
        heartBeat(mRoomId);
    }

    private void heartBeat(int roomId) {
        // Once the fragment is detached, the chain stops and the application heartbeat is restored
        // instead of a request being sent.
        if (isDetached()) {
            removeHeartBeat();
            return;
        }
        // Reports the dating room as the context of the heartbeat. With mRoomId 0 the id sent is
        // 0.
        String url = ApiUtils.getApiUserInfo("heart_beat&created_in=room&created_in_action=dating&created_in_id=" + roomId);
        JsonObjectRequest resultRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (MySingleton.showErrorCode(mContext, jsonObject)) {
                        return;
                    }
                    // A reply whose action is room/join-dating ends the current partner:
                    // setGirlRobbed may show the banner and always starts a new round.
                    if (jsonObject.has("action")
                            && "room/join-dating".equals(jsonObject.getString("action"))) {
                        setGirlRobbed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
            }
        });
        resultRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        MySingleton.getInstance().addToRequestQueue(resultRequest);
    }

    private void initCountDown() {
        if (mCountDownLayout != null) {
            // The countdown runs even when the display preference hides it. Only the value 1 makes
            // it visible.
            mCountDownLayout.setVisibility(PreferenceManager.getInstance().getDatingTimeDisplay() == 1 ? View.VISIBLE : View.GONE);
        }
        mCanShowGirlRobbed = true;
        // The length is read in seconds. For example, 30 becomes a 30000 ms countdown below.
        mCountDownTime = PreferenceManager.getInstance().getDatingNextTime();
        if (tv_count_down != null) {
            tv_count_down.setText(String.valueOf(mCountDownTime));
        }
        countDownUpdate();
    }

    private void countDownUpdate() {
        if (tv_count_down != null) {
            // The progress bar works in milliseconds. When the listener reports 0 ms remaining,
            // the bar is stopped and a new round starts.
            tv_count_down.setTimeMillis(mCountDownTime * 1000);
            tv_count_down.start();
            tv_count_down.setCountdownProgressListener(0, new CircleTextProgressbar.OnCountdownProgressListener() {
                @Override
                public void onProgress(int progress, int mss) {
                    if (mss == 0) {
                        if (tv_count_down != null) {
                            tv_count_down.stop();
                        }
                        setViewBgAnimation();
                    }
                }
            });
        }
    }

    private void countDownEnd() {
        if (mCountDownLayout != null) {
            mCountDownLayout.setVisibility(View.GONE);
        }
        // Closing the gate here means a heartbeat or message arriving before the next reveal
        // starts a new round without showing the banner.
        mCanShowGirlRobbed = false;
        if (tv_count_down != null) {
            tv_count_down.stop();
            tv_count_down.resetProgress();
        }
    }

    private void setGirlRobbed() {
        // The banner shows for 2 seconds only while a revealed partner's countdown is running. The
        // new round starts in every case.
        if (mCanShowGirlRobbed) {
            mCanShowGirlRobbed = false;
            if (mRobbedLayout != null) {
                mRobbedLayout.setVisibility(View.VISIBLE);
            }
            // Any earlier hide message is removed first, so the 2 seconds count from this showing.
            mHandler.removeMessages(WHAT_HIDE_ROBBED);
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_ROBBED, 2000L);
        }
        setViewBgAnimation();
    }

    private void hideGirlRobbed() {
        if (mRobbedLayout != null) {
            mRobbedLayout.setVisibility(View.GONE);
        }
    }

    private void removeRobbedMessage() {
        mHandler.removeMessages(WHAT_HIDE_ROBBED);
        hideGirlRobbed();
    }

    public void videoChat() {
        // Acts only when hosted by SpeedDatingActivity and a partner id is held.
        if (mActivity instanceof SpeedDatingActivity) {
            if (mIdentify == null || mIdentify.isEmpty()) {
                return;
            }
            if (speedDatingPullHelper != null) {
                speedDatingPullHelper.stopPlay();
            }
            // Playback, the countdown, banner eligibility and the heartbeat are all stopped before
            // the call request goes out, so nothing from the preview round interferes.
            mRoomId = 0;
            if (mCountDownLayout != null) {
                mCountDownLayout.setVisibility(View.GONE);
            }
            mCanShowGirlRobbed = false;
            removeHeartBeat();
            startVideoCall();
        }
    }

    private void startVideoCall() {
        AVChatController.getInstance().startVideoChat(mActivity, mIdentify, CreateInType.DATING.getValue(), new AVChatController.ApiCallBack() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // A reply counts as failed only when status exists, is not ok, and err_code is
                    // present. Any other shape, including one with no status, counts as success.
                    if (jsonObject.has("status") && !jsonObject.getString("status").equals("ok") && jsonObject.has("err_code")) {
                        onVideoChat(false);
                    } else {
                        onVideoChat(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network error is treated like a refused call and returns to matching.
                onVideoChat(false);
            }
        });
    }

    public void onVideoChat(boolean isSuccess) {
        if (isSuccess) {
            // On success, joins are blocked and the whole layout is hidden. The call-finished
            // broadcast later clears isDating and starts a new round.
            isDating = true;
            removeMsgConnectionWaiting();
            showLayout(false, false);
        } else {
            isDating = false;
            // On failure the user goes straight back into matching.
            setViewBgAnimation();
        }
    }

    public void startAnim(View view, int viewIndex) {
        // Change and see-again both start a new round, accept starts the call, and any other code
        // does nothing.
        switch (viewIndex) {
            case VIEW_INDEX_CHANGE:
            case VIEW_INDEX_SEE:
                setViewBgAnimation();
                break;
            case VIEW_INDEX_ACCEPT:
                videoChat();
                break;
            default:
                break;
        }
    }

    public void backPressed() {
        // Stops this screen's heartbeat, hands it back to the application, and cancels the waits.
        // The room id is zeroed so no later beat reports the dating room.
        mRoomId = 0;
        removeHeartBeat();
        removeMsgConnectionWaiting();
    }

    private void removeMsgConnectionWaiting() {
        // Cancels both stages of the connection wait, so neither can reveal or end a partner.
        mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME);
        mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME);
    }

    public ArrayList<String> getDating_server_topic() {
        return dating_server_topic;
    }

    public void setDating_server_topic(ArrayList<String> dating_server_topic) {
        this.dating_server_topic = dating_server_topic;
    }

    public void subscribe() {
        // Does nothing until a join response has supplied at least one topic.
        if (getDating_server_topic() == null || getDating_server_topic().isEmpty()) {
            return;
        }
        MqttReceiver.getInstance().subscribe(getDating_server_topic());
    }

    public void unSubscribe() {
        if (getDating_server_topic() == null || getDating_server_topic().isEmpty()) {
            return;
        }
        // Unsubscribes without passing topics. The stored list only decides whether the call is
        // made.
        MqttReceiver.getInstance().unSubscribe();
    }

    /**
     * 消息回调
     */
    @Override
    public void update(Observable o, Object arg) {
        // Any message that is not a String throws on the cast and is only logged.
        try {
            handleCustomMsg((String) arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleCustomMsg(String newMsg) {
        try {
            JSONTokener jsonTokener = new JSONTokener(newMsg);
            // Input that is not a JSON object fails the cast, and a missing type key makes get
            // throw. Both are caught below and the message is ignored.
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            if (jsonObject.get("type") == null
                    || !(jsonObject.get("type") instanceof String)) {
                return;
            }
            String messageType = jsonObject.getString("type");
            // Matched case-insensitively. An end-of-dating message is handled like a heartbeat
            // reply and moves to the next partner.
            if (messageType.equalsIgnoreCase(MsgTypeEnum.END_DATING.getKey())) {
                //约会结束
                setGirlRobbed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initNoDoubleClickListener() {
        // Taps closer together than 1000 ms on any of these views are ignored.
        noDoubleClickListener = new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                switch (v.getId()) {
                    case R.id.speed_dating_close:
                    case R.id.speed_dating_nodate_close:
                        backPressed();
                        break;
                    case R.id.btn_refresh:
                        // The refusal goes first because joinDating, started by startAnim, clears
                        // mIdentify synchronously.
                        refuseDating();
                        startAnim(btn_refresh, VIEW_INDEX_CHANGE);
                        isDating = false;
                        break;
                    case R.id.btn_next:
                        startAnim(btn_next, VIEW_INDEX_ACCEPT);
                        break;
                    case R.id.btn_see_again:
                        startAnim(btn_see_again, VIEW_INDEX_SEE);
                        isDating = false;
                        break;
                    case R.id.speed_dating_fav:
                        fav();
                        break;
                    case R.id.btn_mask:
                        // Turning the mask off takes effect at once. Turning it on first shows a
                        // confirmation dialog unless the user ticked the no-longer-show option
                        // earlier.
                        if (PreferenceManager2.getInstance().getAvchatMask()) {
                            //关闭面具
                            switchMask();
                        } else {
                            //开启面具
                            if (PreferenceManager2.getInstance().getAvchatMaskTips()) {
                                //显示提示弹窗
                                SelectDialog.Builder(mActivity).setTitle("提示").setMessage("开启面具后，对方将无法看见您，您可以在视频时随时关闭/开启该功能").setNoLongerCheckBoxStatus(true, true).setOnSelectedListener(new SelectDialog.OnSelectedListener() {
                                    @Override
                                    public void onSelected(int which, boolean noLongerCheck) {
                                        // Choice 0 cancels. Any other choice toggles the mask, and
                                        // a ticked checkbox stops the dialog from appearing again.
                                        if (which == 0) {
                                            return;
                                        }
                                        //保存
                                        switchMask();
                                        if (noLongerCheck) {
                                            PreferenceManager2.getInstance().setAvchatMaskTips(false);
                                        }
                                    }
                                }).build().show();
                            } else {
                                //不显示提示弹窗
                                switchMask();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 切换面具开关
     */
    private void switchMask() {
        // Captures the current value and requests the opposite one (open_magisk=1 when it is off).
        // The stored value and the button change only after the server reports no error.
        final boolean mask = PreferenceManager2.getInstance().getAvchatMask();
        //发请求到服务器配置
        String apiUserInfo = ApiUtils.getApiUserInfo("magisk_change&open_magisk=" + (mask ? "0" : "1"));
        JsonObjectRequest joinDatingRequest = new JsonObjectRequest(apiUserInfo, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean hasError = MySingleton.showErrorCode(mActivity, jsonObject);
                    if (!hasError) {
                        boolean newOpenMask = !mask;
                        PreferenceManager2.getInstance().setAvchatMask(newOpenMask);
                        ToastUtils.getInstance().showToast(mActivity, newOpenMask ? "开启面具成功" : "关闭面具成功");
                        //刷新按钮状态
                        tv_mask.setText(newOpenMask ? "关闭面具" : "开启面具");
                        tv_mask.setBackgroundResource(
                                newOpenMask ? R.drawable.shape_sp_mask_btn_bg_close : R.drawable.shape_sp_mask_btn_bg_open);
                        iv_mask_gb.setVisibility(!newOpenMask ? View.VISIBLE : View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        // This request allows 3 retries. A final failure is ignored and leaves the mask unchanged.
        joinDatingRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        MySingleton.getInstance().addToRequestQueue(joinDatingRequest);
    }

    public void fav() {
        // Acts only inside SpeedDatingActivity and only while a partner with an id is held.
        if (mActivity instanceof SpeedDatingActivity) {
            if (mJoinDating == null || mJoinDating.getId() == null) {
                return;
            }
            String apiUserFavCreate = ApiUtils.getApiUserFavCreate("&fuid=" + mJoinDating.getId());
            JsonObjectRequest result = new JsonObjectRequest(apiUserFavCreate, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        // On status ok the follow button is hidden. Otherwise the server's
                        // err_msg, if present, is shown as a toast.
                        if (jsonObject.has("status") && jsonObject.getString("status").equals("ok")) {
                            ToastUtils.getInstance().showToast(getActivity(), "关注成功");
                            tv_fav.setVisibility(View.GONE);
                        } else if (jsonObject.has("err_msg") && jsonObject.getString("err_msg") != null) {
                            ToastUtils.getInstance().showToast(getActivity(), jsonObject.getString("err_msg"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });
            result.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
            // The request goes directly onto the shared Volley queue, with one 5-second attempt.
            MySingleton.getInstance().getRequestQueue().add(result);
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive.
     * Messages that arrive after it is collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<SpeedDatingPullFragment> mSpeedDatingPullFragment;

        MyHandler(SpeedDatingPullFragment wrapper) {
            mSpeedDatingPullFragment = new WeakReference<>(wrapper);
        }

        @Override
        public void handleMessage(Message msg) {
            SpeedDatingPullFragment wrapper = mSpeedDatingPullFragment.get();
            if (wrapper == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_HEARTBEAT:
                    // Removes any duplicate beat before reposting, so only one 3-second chain runs
                    // even if initHeartBeat is called again.
                    removeMessages(WHAT_HEARTBEAT);
                    wrapper.sendHeartBeat();
                    sendEmptyMessageDelayed(WHAT_HEARTBEAT, 3000);
                    break;
                case WHAT_HIDE_ROBBED:
                    wrapper.hideGirlRobbed();
                    break;
                case WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME:
                    wrapper.arriveConnectionWaitingMinTime();
                    break;
                case WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME:
                    wrapper.arriveConnectionWaitingMaxTime();
                    break;
                default:
                    break;
            }
        }
    }
}
