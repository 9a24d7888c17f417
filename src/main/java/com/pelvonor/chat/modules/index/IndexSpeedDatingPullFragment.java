/*
 * Runs a speed-dating screen that fetches one candidate at a time from the server, plays that
 * candidate's stream behind a loading cover, and starts a new round on a skip, a countdown end, a
 * failed or dropped connection, or a notice that the candidate is gone. A round begins in
 * setViewBgAnimation, which calls joinDating. A successful reply flows through onJoinDatingBean,
 * setJoinDatingView and linkVideo. The video is revealed only after two events meet: the first
 * rendered frame reported by the player callback, and the CONNECTION_TIME_MIN timer posted on
 * mHandler. While a candidate is up, the fragment takes over the heartbeat from MyApplication and
 * polls every 3 seconds; the poll reply or a pushed message received through Observer.update can
 * cut the round short. The flags entered, isDating and mIsLoadingAnimation decide whether a new
 * request may start.
 */
package com.pelvonor.chat.modules.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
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

/**
 * The fragment is added as an Observer of SpeedDatingMsgHelper once, when the root view is first
 * inflated, and removed in onDestroy. Pushed messages therefore reach update even between onStop
 * and onDestroy; handleCustomMsg decides whether they matter.
 */
public class IndexSpeedDatingPullFragment extends BaseFragment implements Observer {

    /**
     * Delay in milliseconds from starting playback to the earliest moment the video may be shown,
     * even if the first frame arrives sooner.
     */
    private static final long CONNECTION_TIME_MIN = 1000;
    /**
     * Extra wait counted from the MIN mark, not from playback start. With no first frame, a round
     * restarts 1000 + 4000 = 5000 ms after setJoinDatingView.
     */
    private static final long CONNECTION_TIME_MAX = 4000;

    /**
     * Each handling of this message posts the next one 3000 ms later, so the heartbeat runs until
     * removeHeartBeat or exit removes it.
     */
    private static final int WHAT_HEARTBEAT = 101; // 保持心跳
    private static final int WHAT_HIDE_ROBBED = 103; // 隐藏女生被抢信息
    private static final int WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME = 104;//本次等待时间是否大于最小连接等待时间
    private static final int WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME = 105;//本次等待时间是否大于最大连接等待时间

    private static final int VIEW_INDEX_CHANGE = 201;//换一换
    private static final int VIEW_INDEX_SEE = 202;//再看一个
    private static final int VIEW_INDEX_ACCEPT = 203;//接通视频
    /**
     * Set by the play callback on code 0 and consumed by arriveConnectionWaitingMinTime, which
     * reveals the video if the frame came before the MIN timer.
     */
    private boolean mRenderingStart;//摄像头首帧是否加载完成
    /**
     * True once the MIN timer has fired. The play callback then reveals the video at once instead
     * of waiting.
     */
    private boolean mIsConnectionTime;//连接时间是否大于MIN值
    /**
     * True only while a candidate's video is revealed and its countdown runs. It gates the robbed
     * banner in setGirlRobbed.
     */
    private boolean mCanShowGirlRobbed;//是否可以显示女生被抢，当为女生被抢页面的时候
    private Activity mActivity;
    private boolean resumed;
    /**
     * Makes enter and exit idempotent, because several lifecycle callbacks call each of them.
     */
    private boolean entered;
    /**
     * While true, joinDating returns without a request. exit and a connected video call set it;
     * enter, the call-finish broadcast and a failed call clear it.
     */
    private boolean isDating = false;
    /**
     * Sent as created_in_id by every heartbeat. It is reset to 0 before each join, on a call and
     * on back press.
     */
    private int mRoomId = 0;//房间id
    private int mCountDownTime;//约会倒计时
    /**
     * Candidate id, used by refuseDating and the video call. An empty value makes both return
     * without doing anything.
     */
    private String mIdentify;//用户id
    /**
     * Stays true from the start of a round until the join request answers or fails. Further round
     * triggers in between are ignored.
     */
    private boolean mIsLoadingAnimation;//动画是否正在执行
    private FlowLayout mFlowLayout;
    private View mRobbedLayout;
    private View rl_no_data;


    private SimpleDraweeView mLoadingCover, mLoadingAnima;
    private RelativeLayout mLoadingLayout;
    /**
     * MQTT topics from the current join reply. Both subscribe and unSubscribe act only when this
     * list is non-empty.
     */
    private ArrayList<String> dating_server_topic;

    private FrameLayout mVideoLayout, mVideo;
    private TextView mCity, mAge, mSign, tv_name, tv_fav, tv_id;
    private SimpleDraweeView sd_avatar;
    private View mHeadInfo;
    private BroadcastReceiver avChatFinishReceiver;

    private CircleTextProgressbar tv_count_down;
    private LinearLayout mCountDownLayout;
    private ImageView btn_refresh, btn_next;
    private TextView tv_next;
    private View btn_see_again;
    private View rl_girl1, rl_girl2;
    private ImageView img_girl1, img_girl2;
    private TextView nickname_girl1, nickname_girl2, onLineCount_girl1, onLineCount_girl2, tv_no_data_title, tv_intro;

    private NoDoubleClickListener noDoubleClickListener;
    private JoinDating mJoinDating;

    private FirstRechargeHelper firstRechargeHelper;
    private SpeedDatingPullHelper speedDatingPullHelper;
    private TextView tv_mask;
    private ImageView iv_mask_gb;

    /**
     * Holds the fragment through a WeakReference, so delayed timer messages do not keep it
     * reachable. Messages that arrive after it has been collected are dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<IndexSpeedDatingPullFragment> mFragment;

        MyHandler(IndexSpeedDatingPullFragment fragment) {
            mFragment = new WeakReference<IndexSpeedDatingPullFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            IndexSpeedDatingPullFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_HEARTBEAT:
                    // 保持心跳连接
                    removeMessages(WHAT_HEARTBEAT);
                    fragment.sendHeartBeat();
                    sendEmptyMessageDelayed(WHAT_HEARTBEAT, 3000L);
                    break;
                case WHAT_HIDE_ROBBED:
                    fragment.hideGirlRobbed();
                    break;
                case WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME:
                    fragment.arriveConnectionWaitingMinTime();
                    break;
                case WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME:
                    fragment.arriveConnectionWaitingMaxTime();
                    break;
            }
        }
    }

    /**
     * One handler carries every timer in the class: heartbeat, robbed-banner hide, and MIN and MAX
     * connection waits. exit clears all of them at once.
     */
    private final Handler mHandler = new MyHandler(this);

    private View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        // The root view is inflated and wired only once per fragment instance. Later calls reuse
        // it and its state.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_speed_dating_pull, container, false);
            initView();
        }
        // A reused root view may still belong to its previous container. It has to be detached
        // before it is returned, because a view can have only one parent.
        ViewGroup viewGroup = (ViewGroup) mRootView.getParent();
        if (viewGroup != null) {
            viewGroup.removeView(mRootView);
        }
        // A new receiver is created and registered on each onCreateView and unregistered in
        // onDestroyView. A local broadcast "onAVChatFinish" from a dating call clears the flags
        // and starts a new round.
        avChatFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Calls started from elsewhere carry a different "from" value and are ignored
                // here.
                if (CreateInType.DATING.getValue().equals(intent.getStringExtra("from"))) {
                    mIsLoadingAnimation = false;
                    isDating = false;
                    setViewBgAnimation();
                }
            }
        };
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
        // isVisible comes from BaseFragment. If onResume follows, entered stops the work from
        // running twice.
        if (isVisible) {
            enter();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // exit may run from onPause, onStop and onInvisible in turn. Only the first of these does
        // anything until enter runs again.
        exit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recorded so that onVisible enters only while the fragment is resumed.
        resumed = true;
        if (isVisible) {
            enter();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        exit();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        if (resumed) {
            enter();
        }
    }

    @Override
    protected void onInvisible() {
        super.onInvisible();
        exit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addObserver in initView. The fragment stops getting pushed messages from
        // here on.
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

    /**
     * Clears isDating, which exit left true, and mIsLoadingAnimation, which an unanswered request
     * may have left true. Without this, the first round after returning would be blocked.
     */
    private void enter() {
        if (!entered) {
            initListData();
            isDating = false;
            mIsLoadingAnimation = false;
            setViewBgAnimation();
            entered = true;
        }
    }

    private void exit() {
        if (entered) {
            unSubscribe();
            if (speedDatingPullHelper != null) {
                speedDatingPullHelper.stopPlay();
            }
            // Any joinDating triggered before the next enter returns at once. A reply already in
            // flight is dropped by its own entered check.
            isDating = true;
            removeHeartBeat();
            removeMsgConnectionWaiting();
            removeRobbedMessage();
            showLayout(false, false);
            // Removes every remaining message on the handler, including any not covered by the
            // specific remove calls above.
            mHandler.removeCallbacksAndMessages(null);
            entered = false;
        }
    }


    private void initView() {

        // The font is loaded from assets once per inflation and applied to the id label and the
        // two online-count labels.
        Typeface mTypeFaceDINCondensedBold = Typeface.createFromAsset(mActivity.getAssets(), "DINCondensedBold.woff.ttf");

        SpeedDatingMsgHelper.getInstance().addObserver(this);

        mHeadInfo = mRootView.findViewById(R.id.speed_dating_head_info);
        mFlowLayout = mRootView.findViewById(R.id.speed_dating_describe);
        mRobbedLayout = mRootView.findViewById(R.id.ll_robbed);
        rl_no_data = mRootView.findViewById(R.id.rl_no_data);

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
        tv_id.setTypeface(mTypeFaceDINCondensedBold);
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
        onLineCount_girl1.setTypeface(mTypeFaceDINCondensedBold);
        onLineCount_girl2 = mRootView.findViewById(R.id.onLineCount_girl2);
        onLineCount_girl2.setTypeface(mTypeFaceDINCondensedBold);

        tv_no_data_title = mRootView.findViewById(R.id.tv_no_data_title);
        tv_intro = mRootView.findViewById(R.id.tv_intro);

        View mDateClose = mRootView.findViewById(R.id.speed_dating_close);
        mDateClose.setVisibility(View.GONE);//不显示关闭按钮
        mDateClose.setOnClickListener(noDoubleClickListener);
        View mNoDateClose = mRootView.findViewById(R.id.speed_dating_nodate_close);
        mNoDateClose.setVisibility(View.GONE);//不显示关闭按钮
        mNoDateClose.setOnClickListener(noDoubleClickListener);

        btn_refresh.setOnClickListener(noDoubleClickListener);
        btn_next.setOnClickListener(noDoubleClickListener);
        btn_see_again.setOnClickListener(noDoubleClickListener);
        tv_fav.setOnClickListener(noDoubleClickListener);
        sd_avatar.setOnClickListener(noDoubleClickListener);
        speedDatingPullHelper = new SpeedDatingPullHelper();

        ImageView ivFirstRechargeGift = mRootView.findViewById(R.id.firstRechargeGift);
        ImageView ivFirstRechargeClose = mRootView.findViewById(R.id.firstRechargeGiftClose);
        // Gender value 1 gets the first-recharge helper and the mask button; for any other value
        // both are hidden.
        if (PreferenceManager.getInstance().getUserGender() == 1) {
            firstRechargeHelper = new FirstRechargeHelper();
            firstRechargeHelper.setView(mActivity, ivFirstRechargeGift, ivFirstRechargeClose);
            firstRechargeHelper.initData();
        } else {
            ivFirstRechargeGift.setVisibility(View.GONE);
            ivFirstRechargeClose.setVisibility(View.GONE);
        }

        View btn_mask = mRootView.findViewById(R.id.btn_mask);
        btn_mask.setOnClickListener(noDoubleClickListener);
        btn_mask.setVisibility(PreferenceManager.getInstance().getUserGender() == 1 ? View.VISIBLE : View.GONE);
        tv_mask = mRootView.findViewById(R.id.tv_mask);
        iv_mask_gb = mRootView.findViewById(R.id.iv_mask_gb);

        // The mask button's label, background and overlay mirror the stored preference. switchMask
        // changes them only after the server confirms.
        boolean isMask = PreferenceManager2.getInstance().getAvchatMask();
        tv_mask.setText(isMask ? "关闭面具" : "开启面具");
        tv_mask.setBackgroundResource(isMask ? R.drawable.shape_sp_mask_btn_bg_close : R.drawable.shape_sp_mask_btn_bg_open);
        iv_mask_gb.setVisibility(isMask ? View.GONE : View.VISIBLE);
    }

    // 初始化列表数据
    private void initListData() {
        showLayout(true, false);
    }

    /**
     * Starts a new round. The flag is cleared only when the join request answers or fails, or by
     * enter or the call-finish receiver. If joinDating returns early because isDating is true,
     * rounds stay blocked until one of those clears it.
     */
    private void setViewBgAnimation() {
        if (mIsLoadingAnimation) {
            return;
        }
        mIsLoadingAnimation = true;
        // 设置初始状态
        mIsConnectionTime = false;
        mRenderingStart = false;
        // 倒计时隐藏
        if (mCountDownLayout != null) {
            mCountDownLayout.setVisibility(View.GONE);
        }
        mCanShowGirlRobbed = false;
        // 停止播放拉流
        if (speedDatingPullHelper != null) {
            speedDatingPullHelper.stopPlay();
        }
        // 防止挂断后无心跳等待，这里重新发送一个心跳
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
        mLoadingCover.setImageResource(R.drawable.speed_dating_default);

        // Builds a res: URI from the drawable id so Fresco can load and auto-play the animated
        // loading image. setOldController lets it reuse the view's previous controller.
        Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.speed_dating_loading)).build();
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(mLoadingAnima.getController())
                .build();

        if (mLoadingAnima != null) {
            mLoadingAnima.setController(controller);
        }

        // 加入约会
        joinDating();
    }

    /**
     * 连接等待时间大于min
     */
    private void arriveConnectionWaitingMinTime() {
        mIsConnectionTime = true;
        if (mRenderingStart) {
            mRenderingStart = false;
            setVideoView(mJoinDating);
        } else {
            mHandler.sendEmptyMessageDelayed(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME, CONNECTION_TIME_MAX);
        }
    }

    /**
     * 连接等待时间大于max
     */
    private void arriveConnectionWaitingMaxTime() {
        // Goes through the same mIsLoadingAnimation gate as every other round trigger.
        setViewBgAnimation();
    }

    public void joinDating() {
        if (isDating) {
            return;
        }
        // Drops MIN and MAX timers left from the previous candidate so they cannot fire against
        // the next one.
        removeMsgConnectionWaiting();

        // Cleared so that heartbeats, refuse and call do not use the previous candidate while the
        // request is pending.
        mRoomId = 0;
        mIdentify = "";
        String url = ApiUtils.getApiRoomJoinDating();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Cleared before the entered check, so even a reply that arrives after exit
                    // unblocks the next round.
                    mIsLoadingAnimation = false;
                    if (!entered) {
                        return;
                    }
                    // The body is read only when showErrorCode returns false. Otherwise the
                    // loading view stays as it is until something else starts a round.
                    if (!MySingleton.showErrorCode(mActivity, response)) {
                        // This action means no candidate is available. The reply is parsed as a
                        // User only to read its live_list for the fallback cards.
                        if (response.has("action") && "room/no-dating".equalsIgnoreCase(response.getString("action"))){
                            User mLiveUser = JSON.parseObject(response.toString(), User.class);
                            ArrayList<User> live_list = mLiveUser.getLive_list();
                            String msg = response.has("msg") ? response.getString("msg") : "";
                            String intro = response.has("intro") ? response.getString("intro") : "";
                            onNoJoinDatingBean(msg, intro, live_list);
                        } else {
                            // This local shadows the field. setJoinDatingView, called through
                            // onJoinDatingBean, is what stores the candidate in the field.
                            JoinDating mJoinDating = JSON.parseObject(response.toString(), JoinDating.class);
                            onJoinDatingBean(mJoinDating);
                            // Stored so that initCountDown can read it later as the countdown
                            // length in seconds.
                            PreferenceManager.getInstance().setDatingNextTime(mJoinDating.getDating_next_time());
                            // 取消订阅
                            unSubscribe();
                            // 重新订阅
                            setDating_server_topic(mJoinDating.getDating_server_topic());
                            mRoomId = mJoinDating.getHome_id();
                            mIdentify = mJoinDating.getId();
                            subscribe();
                            // 启动心跳
                            initHeartBeat();
                        }
                    }
                } catch (Exception e) {
                    // Any parse or view exception starts another round straight away; the flag
                    // reset above is what lets it through.
                    e.printStackTrace();
                    mIsLoadingAnimation = false;
                    setViewBgAnimation();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A network failure also starts another round straight away, so requests repeat at
                // the pace at which each one fails.
                mIsLoadingAnimation = false;
                setViewBgAnimation();
            }
        });
        // Each request waits 5000 ms and is not retried by Volley.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public void onJoinDatingBean(JoinDating beans) {
        if (beans == null) {
            return;
        }
        if (tv_next != null) {
            // When the preference is "1" the label shows the per-minute price, for example a price
            // of 60 gives "60金币/分钟". Any other value shows the fixed accept text.
            String show_dating_price = PreferenceManager.getInstance().getShowDatingPrice();
            if (show_dating_price.equals("1")) {
                tv_next.setText(beans.getVideo_chat_price() + "金币/分钟");
            } else {
                tv_next.setText("接通视频");
            }
        }
        setJoinDatingView(beans);
        showLayout(true, false);
    }

    /**
     * Shows the no-data panel with at most two live rooms from live_list; any further entries are
     * ignored. A null msg or intro leaves that text unchanged.
     */
    public void onNoJoinDatingBean(String msg, String intro, final List<User> live_list) {
        if (msg != null && tv_no_data_title != null) {
            // An empty msg falls back to the string resource.
            tv_no_data_title.setText(msg.isEmpty() ? getString(R.string.no_dating_label) : msg);
        }
        if (intro != null && tv_intro != null) {
            tv_intro.setText(intro);
        }
        showLayout(false, true);
        if (this.btn_see_again != null) {
            btn_see_again.setVisibility(View.VISIBLE);
        }
        // Both cards are hidden first, so a list with one entry or none does not leave a stale
        // card from an earlier reply visible.
        if (this.rl_girl1 != null) {
            rl_girl1.setVisibility(View.GONE);
        }
        if (this.rl_girl2 != null) {
            rl_girl2.setVisibility(View.GONE);
        }

        if (live_list != null && !live_list.isEmpty()) {
            nickname_girl1.setText(live_list.get(0).getNickname());
            onLineCount_girl1.setText(String.valueOf(live_list.get(0).getOnline_count()));
            OtherUtils.displayImage(mActivity, live_list.get(0).getRoom_cover(), img_girl1, R.drawable.image_default);
            if (this.rl_girl1 != null) {
                rl_girl1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cover URLs are set on RoomController before startVoiceRoom is called
                        // with the room owner's uid.
                        RoomController.getInstance().setRoom_cover(live_list.get(0).getRoom_cover());
                        RoomController.getInstance().setRoom_enter_cover(live_list.get(0).getRoom_enter_cover());
                        RoomController.getInstance().startVoiceRoom(mActivity,String.valueOf(live_list.get(0).getUid()));
                    }
                });
                rl_girl1.setVisibility(View.VISIBLE);
            }
            // With a single entry only the first card is filled.
            if (live_list.size() <= 1) {
                return;
            }
            nickname_girl2.setText(live_list.get(1).getNickname());
            onLineCount_girl2.setText(String.valueOf(live_list.get(1).getOnline_count()));
            OtherUtils.displayImage(mActivity, live_list.get(1).getRoom_cover(), img_girl2, R.drawable.image_default);
            if (this.rl_girl2 != null) {
                rl_girl2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RoomController.getInstance().setRoom_cover(live_list.get(1).getRoom_cover());
                        RoomController.getInstance().setRoom_enter_cover(live_list.get(1).getRoom_enter_cover());
                        RoomController.getInstance().startVoiceRoom(mActivity,String.valueOf(live_list.get(1).getUid()));
                    }
                });
                rl_girl2.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setJoinDatingView(final JoinDating mJoinDating) {
        if (mJoinDating == null) {
            return;
        }
        // The field is what fav, the play callback and the MIN timer later read.
        this.mJoinDating = mJoinDating;
        //初始化倒计时
        countDownEnd();
        if (tv_name != null) {
            tv_name.setText(mJoinDating.getNickname());
        }
        if (tv_id != null) {
            // The text is the application name, then the id label, then the candidate id.
            tv_id.setText(TextUtils.concat(getString(R.string.application_name), getString(R.string.id_label), String.valueOf(mJoinDating.getId())));
        }
        if (tv_fav != null) {
            // The follow button is shown only when is_fav is 0.
            tv_fav.setVisibility(mJoinDating.getIs_fav() == 0 ? View.VISIBLE : View.GONE);
        }
        if (sd_avatar != null) {
            sd_avatar.setImageURI(OtherUtils.getFileUrl(mJoinDating.getAvatar()));
        }
        if (mVideo != null) {
            // Removes the previous candidate's video view, so linkVideo's new texture view is the
            // only child.
            mVideo.removeAllViews();
        }

        if (mCity != null) {
            mCity.setText(mJoinDating.getCity());
        }
        if (mAge != null) {
            mAge.setText(String.format(mActivity.getResources().getString(R.string.speed_dating_age), mJoinDating.getAge()));
        }
        if (mSign != null) {
            mSign.setText(mJoinDating.getSign());
        }
        mFlowLayout.removeAllViews();
        if (mFlowLayout != null && mJoinDating.getTag_list() != null) {
            for (Tag mTag : mJoinDating.getTag_list()) {
                TextView tagView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_speed_dating_describe, mFlowLayout, false);
                tagView.setText(mTag.getName());
                mFlowLayout.addView(tagView);
            }
        }

        if (mLoadingCover != null) {
            // 动画封面
            mLoadingCover.setImageURI(OtherUtils.getFileUrl(mJoinDating.getRoom_enter_cover()));
        }

        linkVideo(this.mJoinDating);
        // The MIN timer starts after playback is requested. With an empty play URL no frame
        // callback comes, so this chain ends in a new round after 5000 ms.
        mHandler.sendEmptyMessageDelayed(WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME, CONNECTION_TIME_MIN);
    }

    private View layout_man;

    /**
     * (true, false) shows the candidate area, (false, true) shows the no-data panel, and (false,
     * false) hides both.
     */
    private void showLayout(boolean showRoomPull, boolean isShowNoDataViewFlag) {
        if (layout_man != null){
            layout_man.setVisibility(showRoomPull ? View.VISIBLE : View.GONE);
        }
        if (mVideoLayout != null) {
            mVideoLayout.setVisibility(showRoomPull ? View.VISIBLE : View.GONE);
        }
        if (rl_no_data != null) {
            rl_no_data.setVisibility(isShowNoDataViewFlag ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 显示视频用户信息
     */
    private void setVideoView(final JoinDating dating) {
        // Head info and the countdown appear only for a non-empty play URL. In either case the
        // loading layer is hidden.
        if (dating == null) {
            return;
        }
        if (dating.getDating_play_url() != null && !dating.getDating_play_url().isEmpty()) {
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
     * A new PLVideoTextureView is created for each candidate. The callback is set before playVideo
     * so the first-frame report cannot be missed.
     */
    private void linkVideo(final JoinDating dating) {
        if (dating == null) {
            return;
        }
        if (dating.getDating_play_url() != null && !dating.getDating_play_url().isEmpty()) {
            if (speedDatingPullHelper != null) {
                speedDatingPullHelper.setOnPlayCallback(new SpeedDatingPullHelper.OnPlayCallback() {
                    @Override
                    public void onPlay(int code) {
                        // Non-zero codes are ignored, which leaves the MAX timer to restart the
                        // round.
                        if (code == 0) {
                            mRenderingStart = true;
                            // If the MIN mark has not yet passed, the frame is only recorded and
                            // arriveConnectionWaitingMinTime reveals the video.
                            if (mIsConnectionTime) {
                                mIsConnectionTime = false;
                                mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME);
                                setVideoView(mJoinDating);
                            }
                        }
                    }
                });

                PLVideoTextureView mAlivcVideoView = new PLVideoTextureView(mActivity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mAlivcVideoView.setLayoutParams(layoutParams);
                if (mVideo != null) {
                    mVideo.addView(mAlivcVideoView);
                }

                speedDatingPullHelper.setPLVideoTextureView(mAlivcVideoView);
                speedDatingPullHelper.setPlayUrl(dating.getDating_play_url());
                speedDatingPullHelper.setMic(dating.getMic());
                speedDatingPullHelper.playVideo();
            }
        }
    }

    private void refuseDating() {
        // Without a candidate id there is nothing to refuse.
        if (mIdentify == null || mIdentify.isEmpty()) {
            return;
        }
        String param = "&uid=" + mIdentify;
        // Cleared before the request, so a second press or a later accept does not reuse this id.
        mIdentify = "";
        String url = ApiUtils.getApiRoomRefuseDating(param);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply is used only for showErrorCode; refusal failures are just logged.
                    MySingleton.showErrorCode(mActivity, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * 心跳包
     */
    private void initHeartBeat() {
        // Takes the heartbeat over from MyApplication. The first beat goes out at once, and the
        // handler repeats it every 3000 ms.
        if (MyApplication.hasHeartBeat) {
            MyApplication.getInstance().removeHeartBeat();
        }
        mHandler.sendEmptyMessage(WHAT_HEARTBEAT);
    }

    /**
     * 关闭心跳
     */
    public void removeHeartBeat() {
        // The reverse of initHeartBeat: it restarts the application-wide heartbeat if that is not
        // running and stops the fragment's own.
        if (!MyApplication.hasHeartBeat) {
            MyApplication.getInstance().postHeartBeat();
        }
        mHandler.removeMessages(WHAT_HEARTBEAT);
    }

    /**
     * 保持心跳连接
     */
    private void sendHeartBeat() {
        // Stops the application heartbeat again on every beat, in case something restarted it
        // while this candidate is shown.
        if (MyApplication.hasHeartBeat) {
            MyApplication.getInstance().removeHeartBeat();
        }
        heartBeat(mRoomId);
    }

    private void heartBeat(int roomId) {
        // Once the fragment is detached, the heartbeat is handed back and no request is sent.
        if (isDetached()) {
            removeHeartBeat();
            return;
        }
        // Marks the beat as coming from a dating room with the current room id, which is 0 after a
        // reset.
        String url = ApiUtils.getApiUserInfo("heart_beat&created_in=room&created_in_action=dating&created_in_id=" + roomId);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean login_on_another_device = MySingleton.showErrorCode(mActivity, response);
                    // This action in a reply without an error means the current candidate is gone,
                    // so the robbed path runs.
                    if (!login_on_another_device && response.has("action") && "room/join-dating".equals(response.getString("action"))) {
                        setGirlRobbed();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * 倒计时
     */
    private void initCountDown() {
        // A value of 1 shows the countdown. The countdown runs either way and ends the round at
        // zero.
        int showTime = PreferenceManager.getInstance().getDatingTimeDisplay();//展示时间
        if (mCountDownLayout != null) {
            mCountDownLayout.setVisibility(showTime == 1 ? View.VISIBLE : View.GONE);//展示时间
        }
        // From here until the next countDownEnd, a robbed notice may show its banner.
        mCanShowGirlRobbed = true;

        // The length in seconds comes from the dating_next_time stored at join.
        mCountDownTime = PreferenceManager.getInstance().getDatingNextTime();
        if (tv_count_down != null) {
            tv_count_down.setText(String.valueOf(mCountDownTime));
        }

        countDownUpdate();
    }

    /**
     * 按时间更新
     */
    private void countDownUpdate() {
        if (tv_count_down != null) {
            // Converts seconds to milliseconds for the progress ring, so 30 seconds becomes 30000.
            tv_count_down.setTimeMillis(mCountDownTime * 1000);//设置分段倒计时总时间,用于计算比例
            tv_count_down.start();

            //增加使用分段倒计时设置监听
            tv_count_down.setCountdownProgressListener(0, new CircleTextProgressbar.OnCountdownProgressListener() {
                @Override
                public void onProgress(int what, int progress) {
                    // At progress 0 the ring is stopped and a new round starts.
                    if (progress == 0) {
                        if (tv_count_down != null) {
                            tv_count_down.stop();
                        }
                        setViewBgAnimation();//执行动画
                    }
                }
            });
        }
    }

    /**
     * 隐藏倒计时
     */
    private void countDownEnd() {
        if (mCountDownLayout != null) {
            mCountDownLayout.setVisibility(View.GONE);
        }
        // Also disables the robbed banner, because the candidate shown is no longer live.
        mCanShowGirlRobbed = false;
        if (tv_count_down != null) {
            tv_count_down.stop();
            tv_count_down.resetProgress();
        }
    }

    private void setGirlRobbed() {
        // The banner appears only once per candidate and only while the video is revealed. It is
        // hidden 2000 ms later.
        if (mCanShowGirlRobbed) {
            mCanShowGirlRobbed = false;
            if (mRobbedLayout != null) {
                mRobbedLayout.setVisibility(View.VISIBLE);
            }
            // Removing the message first means a repeated notice restarts the 2-second timer
            // instead of queueing a second hide.
            mHandler.removeMessages(WHAT_HIDE_ROBBED);
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_ROBBED, 2000);
        }
        // 女方被抢掉，直接进入动画效果
        setViewBgAnimation();
    }

    /**
     * 隐藏女生被抢标题信息
     */
    private void hideGirlRobbed() {
        if (mRobbedLayout != null) {
            mRobbedLayout.setVisibility(View.GONE);
        }
    }

    private void removeRobbedMessage() {
        // Cancels a pending hide and hides the banner now, so it does not survive into the next
        // state.
        mHandler.removeMessages(WHAT_HIDE_ROBBED);
        hideGirlRobbed();
    }

    /**
     * 接通视频
     */
    public void videoChat() {
        // refuseDating and joinDating clear mIdentify, so accept does nothing between a skip and
        // the next successful join.
        if (mIdentify == null || mIdentify.isEmpty()) {
            return;
        }
        if (speedDatingPullHelper != null) {
            // 停止播放
            speedDatingPullHelper.stopPlay();
        }
        // The preview is stopped and the heartbeat handed back before the call request, so the
        // fragment no longer polls for this candidate.
        mRoomId = 0;
        if (mCountDownLayout != null) {
            mCountDownLayout.setVisibility(View.GONE);
        }
        mCanShowGirlRobbed = false;
        // 关闭心跳
        removeHeartBeat();
        startVideoCall();
    }

    private void startVideoCall() {
        AVChatController.getInstance().startVideoChat(mActivity, mIdentify, CreateInType.DATING.getValue(), new AVChatController.ApiCallBack() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a reply that has a status other than "ok" and also has err_code counts
                    // as failure; a reply with no status counts as success. A JSONException takes
                    // neither branch and leaves the state unchanged.
                    if (response.has("status") && !response.getString("status").equals("ok") && response.has("err_code")) {
                        onVideoChat(false);
                    } else {
                        onVideoChat(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                onVideoChat(false);
            }
        });
    }

    public void onVideoChat(boolean requestResult) {
        if (requestResult) {
            // While the call runs, joinDating stays blocked until the call-finish broadcast clears
            // isDating.
            isDating = true;//接通之后
            removeMsgConnectionWaiting();
            // 影藏布局
            showLayout(false, false);
        } else {
            //请求结束
            isDating = false;
            // 获取失败，直接进入动画效果
            setViewBgAnimation();
        }
    }

    public void startAnim(View view, int index) {
        switch (index) {
            // CHANGE falls through to SEE: both start a new round.
            case VIEW_INDEX_CHANGE:
                //换一换
            case VIEW_INDEX_SEE:
                // 再看一个
                setViewBgAnimation();
                break;
            case VIEW_INDEX_ACCEPT:
                //接通视频
                videoChat();
                break;
        }
    }

    /**
     * Clears the room id and stops the fragment heartbeat and connection timers. The candidate and
     * its playback stay as they are.
     */
    public void backPressed() {
        mRoomId = 0;
        removeHeartBeat();
        removeMsgConnectionWaiting();
    }

    private void removeMsgConnectionWaiting(){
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
        // Topics are subscribed as a list in one call.
        if (getDating_server_topic() != null && !getDating_server_topic().isEmpty()) {
            MqttReceiver.getInstance().subscribe(getDating_server_topic());
        }
    }

    public void unSubscribe() {
        if (getDating_server_topic() != null && !getDating_server_topic().isEmpty()) {
            // unSubscribe takes no topics, so this relies on the check above only to skip the call
            // when there was nothing to drop.
            MqttReceiver.getInstance().unSubscribe();
        }
    }


    @Override
    public void update(Observable o, Object arg) {
        try {
            // Arguments that are not strings throw ClassCastException here, which is caught and
            // logged.
            String msg = (String) arg;
            handleCustomMsg(msg);// 处理自定义消息
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleCustomMsg(String msg) {
        try {
            // A message that is not a JSON object fails the cast, and a message without "type"
            // throws from get; both are caught below.
            JSONObject json2 = (JSONObject) new JSONTokener(msg).nextValue();
            // The type is compared with END_DATING's key ignoring case. A match is handled exactly
            // like a heartbeat robbed notice.
            if (json2.get("type") != null && json2.get("type") instanceof String && json2.getString("type").equalsIgnoreCase(MsgTypeEnum.END_DATING.getKey())) {
                setGirlRobbed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initNoDoubleClickListener() {
        // One listener serves every clickable view, dispatching on the view id.
        noDoubleClickListener = new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                switch (v.getId()) {
                    case R.id.speed_dating_close:
                    case R.id.speed_dating_nodate_close:
                        backPressed();
                        break;
                    case R.id.btn_refresh:
                        //拒绝接通视频后不接通
                        refuseDating();
                        startAnim(btn_refresh, VIEW_INDEX_CHANGE);
                        isDating = false;
                        break;
                    case R.id.btn_next:
                        startAnim(btn_next, VIEW_INDEX_ACCEPT);
                        break;
                    case R.id.speed_dating_fav:
                        fav();
                        break;
                    case R.id.btn_see_again:
                        startAnim(btn_see_again, VIEW_INDEX_SEE);
                        isDating = false;
                        break;
                    case R.id.btn_mask:
                        // With the mask on, a press turns it off directly. With it off and tips
                        // turned off, a press turns it on directly. Otherwise the dialog asks
                        // first; choice 0 cancels, and "no longer remind" stores tips as off.
                        if (PreferenceManager2.getInstance().getAvchatMask()){
                            switchMask();
                        } else {
                            if (!PreferenceManager2.getInstance().getAvchatMaskTips()){
                                switchMask();
                                return;
                            }
                            SelectDialog.Builder(mActivity).setTitle("提示").setMessage("开启面具后，对方将无法看见您，您可以在视频时随时关闭/开启该功能")
                                    .setNoLongerCheckBoxStatus(true, true)
                                    .setOnSelectedListener(new SelectDialog.OnSelectedListener() {
                                        @Override
                                        public void onSelected(int id, boolean noLongerRemind) {
                                            if (id == 0) {
                                                return;
                                            }
                                            switchMask();
                                            if (noLongerRemind) PreferenceManager2.getInstance().setAvchatMaskTips(false);
                                        }
                                    }).build().show();
                        }
                        break;
                }
            }
        };
    }

    private void switchMask(){
        // The state is read before the request, and the opposite value is sent. The stored
        // preference and the button change only after the server accepts, so a failed request
        // leaves both unchanged.
        final boolean isMask = PreferenceManager2.getInstance().getAvchatMask();
        String url = ApiUtils.getApiUserInfo("magisk_change&open_magisk=" + (isMask ? "0" : "1"));
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(mActivity, response)) {
                        boolean newMask = !isMask;
                        PreferenceManager2.getInstance().setAvchatMask(newMask);
                        ToastUtils.getInstance().showToast(mActivity, newMask ? "开启面具成功" : "关闭面具成功");
                        tv_mask.setText(newMask ? "关闭面具" : "开启面具");
                        tv_mask.setBackgroundResource(newMask ? R.drawable.shape_sp_mask_btn_bg_close : R.drawable.shape_sp_mask_btn_bg_open);
                        iv_mask_gb.setVisibility(newMask ? View.GONE : View.VISIBLE);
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
        // Unlike the other requests, this one is retried up to 3 times after a 5000 ms timeout.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    public void fav() {
        // A follow needs a current candidate with an id. The field holds the last candidate shown,
        // even after the view has moved to the no-data panel.
        if (mJoinDating == null || mJoinDating.getId() == null) {
            return;
        }
        String parameter = "&fuid=" + mJoinDating.getId();
        String url = ApiUtils.getApiUserFavCreate(parameter);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On "ok" the follow button is hidden. Otherwise err_msg, if present, is shown
                    // as a toast; network errors are silent.
                    if (response.has("status") && response.getString("status").equals("ok")) {
                        ToastUtils.getInstance().showToast(getActivity(), "关注成功");
                        tv_fav.setVisibility(View.GONE);
                    } else if (response.has("err_msg") && response.getString("err_msg") != null) {
                        ToastUtils.getInstance().showToast(getActivity(), response.getString("err_msg"));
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

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }


}
