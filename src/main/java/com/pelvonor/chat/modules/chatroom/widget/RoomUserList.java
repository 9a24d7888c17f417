/*
 * Drives the header strip of a live chat room: host name, ID, avatar and VIP badge, the follow
 * button, the top three fan avatars, the horizontal online audience list, the check-in entry, the
 * daily task icon, the new anchor gift entry and the wish slot machine. Every value comes from the
 * RoomStateInfo held by the RoomController singleton, read fresh on each call, and network calls
 * go through the shared Volley queue in MySingleton. The audience list is filled two ways: paged
 * requests in fetchData when the user scrolls to its end, and pushed lists that refreshUserList
 * hands to MyHandler. Both paths share the page and isLoading fields. initView must run before any
 * other method, and initData should follow once room state is available.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.CustomBaseViewLinear;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.http.FastJsonRequest;
import com.pelvonor.chat.http.HttpListenerWithHeaders;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.NewAnchorGiftListModel;
import com.pelvonor.chat.model.RankReceiveVip;
import com.pelvonor.chat.model.RoomStateInfo;
import com.pelvonor.chat.model.SignSuccessBean;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Wish;
import com.pelvonor.chat.modules.captcha.CaptchaListener;
import com.pelvonor.chat.modules.chatroom.adapter.AudienceAdapter;
import com.pelvonor.chat.modules.chatroom.module.ChatRoomMemberList;
import com.pelvonor.chat.modules.firstrecharge.NewAnchorGiftDialog;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.room.activities.RoomTaskActivity;
import com.pelvonor.chat.modules.room.activities.TaskAndExchargeGuideDialog;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Receives audience item taps from AudienceAdapter and taps on the host avatar, follow button, fan
 * slots and points area through a single onClick switch.
 */
public class RoomUserList extends CustomBaseViewLinear implements AudienceAdapter.OnRecyclerViewListener, View.OnClickListener {

    /**
     * Message code passed from refreshUserList to MyHandler; the handler ignores any other code.
     */
    private static final int MESSAGE_WHAT_REFRESH_USER_LIST = 1000;
    /**
     * Window in milliseconds after the last scroll during which pushed audience lists are dropped.
     * For example, a push 3,000 ms after a scroll is ignored, while one 6,000 ms after is applied.
     */
    private static final int TIME_REFRESH_SCROLL_INTERVAL = 5000;

    private LiveRoomPresenter liveRoomPresenter;

    /**
     * Set by the scroll listener just before a load-more request and cleared when that request
     * succeeds or fails; while true, further load-more requests and pushed list refreshes are
     * skipped.
     */
    private boolean isLoading = false;
    /**
     * Wall-clock millisecond time of the last onScrolled callback, compared in refreshUserList.
     */
    private long scroll_time = 0;
    /**
     * Last audience page requested. It is reset to 1 by a first load and by each pushed refresh,
     * raised by each load-more and lowered again when a load-more fails.
     */
    private int page = 1;

    private SimpleDraweeView header_img_civ;
    private TextView nick_name_tv;
    private ImageView iv_vip_host;
    private TextView tv_id_host;
    private TextView tv_online_count;
    private TextView tv_all_count;
    private TextView do_Fav_bt;
    private LinearLayout ll_audience;
    private SimpleDraweeView avator_first;
    private SimpleDraweeView avator_second;
    private SimpleDraweeView avator_third;
    private SimpleDraweeView user_sign_in;
    private SlotMachine slotMachine;

    private RelativeLayout avator_first_layout;
    private RelativeLayout avator_second_layout;
    private RelativeLayout avator_third_layout;
    /**
     * Top fans in rank order, at most three; index 0, 1 and 2 match the first, second and third
     * avatar slots that onClick opens.
     */
    private List<User> mFansRank;
    private SimpleDraweeView mHostAvatar;
    private VoiceRoomMotionView mHostAvatarAnima;
    private RelativeLayout mHostAnimationLayout;
    private TextView jifenTitle;
    private TextView textView_jifen_audience;
    private RecyclerView listView;
    /**
     * List handed to AudienceAdapter at construction; onItemClick indexes it by position and
     * fetchData checks its size to decide between a first page and a load-more.
     */
    private List<ChatRoomMemberList.ChatRoomMember> items;
    private AudienceAdapter adapter;
    private MyHandler handler;
    /**
     * The constructor sets this formatter to GMT+0, so formatting a millisecond value such as
     * 3,725,000 gives 01:02:05 whatever the device time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    /**
     * Visibility of the check-in entry recorded by hideSignView; showSignView restores the entry
     * only when this is VISIBLE.
     */
    private int signVisibility = VISIBLE;
    /**
     * Visibility of the left icon column recorded by hideLeftIcon; showLeftIcon restores it only
     * when this is VISIBLE.
     */
    private int leftIconVisibility = VISIBLE;
    private View left_icon_layout;
    private View jifenTaskLayout;
    private SimpleDraweeView jifenTaskAnimationView;
    /**
     * Last status passed to updateJifenTaskLayoutStatus, handed to the guide dialog when the gift
     * flow opens it.
     */
    private int jifenTaskStatus;
    private View newAnchorGiftView;
    /**
     * Kept so that a second tap on the gift entry does nothing while this dialog or the guide
     * dialog is still showing.
     */
    private NewAnchorGiftDialog anchorGiftDialog;
    private TaskAndExchargeGuideDialog taskAndExchargeGuideDialog;

    public RoomUserList(Context context, AttributeSet attrs) {
        super(context, attrs);
        format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    public void setLiveRoomPresenter(LiveRoomPresenter liveRoomPresenter) {
        this.liveRoomPresenter = liveRoomPresenter;
    }

    @Override
    protected void initView() {
        // The no-argument Handler binds to the Looper of the thread that runs initView, so pushed
        // lists are applied on that thread.
        handler = new MyHandler();
        mFansRank = new ArrayList<>();

        header_img_civ = findViewById(R.id.imageView_header);
        nick_name_tv = findViewById(R.id.textView_nickname);
        iv_vip_host = findViewById(R.id.iv_vip_host);
        TextView tv_id_label = findViewById(R.id.tv_id_label);

        // Label text is the application name followed by the ID label string.
        tv_id_label.setText(TextUtils.concat(getResources().getString(R.string.application_name), getResources().getString(R.string.id_label)));

        tv_id_host = findViewById(R.id.tv_id_host);
        tv_id_host.setTypeface(Typeface.createFromAsset(tv_id_host.getContext().getAssets(),
                "DINCondensedBold.woff.ttf"));

        tv_online_count = findViewById(R.id.tv_online_count);
        tv_online_count.setTypeface(Typeface.createFromAsset(tv_online_count.getContext().getAssets(),
                "DINCondensedBold.woff.ttf"));

        tv_all_count = findViewById(R.id.tv_all_count);
        tv_all_count.setTypeface(Typeface.createFromAsset(tv_all_count.getContext().getAssets(),
                "DINCondensedBold.woff.ttf"));

        jifenTitle = findViewById(R.id.jifenTitle);

        textView_jifen_audience = findViewById(R.id.textView_jifen_audience);
        textView_jifen_audience.setTypeface(Typeface.createFromAsset(tv_id_host.getContext().getAssets(),
                "DINCondensedBold.woff.ttf"));

        avator_first = findViewById(R.id.room_user_fans_first_avator);
        avator_second = findViewById(R.id.room_user_fans_second_avator);
        avator_third = findViewById(R.id.room_user_fans_third_avator);
        user_sign_in = findViewById(R.id.user_sign_in);

        avator_first_layout = findViewById(R.id.room_user_fans_first);
        avator_second_layout = findViewById(R.id.room_user_fans_second);
        avator_third_layout = findViewById(R.id.room_user_fans_third);
        do_Fav_bt = findViewById(R.id.button_Fav);
        ll_audience = findViewById(R.id.ll_audience);

        listView = findViewById(R.id.listView_audience);
        mHostAvatar = findViewById(R.id.civ_host_avatar);
        mHostAvatarAnima = findViewById(R.id.host_motion);
        mHostAnimationLayout = findViewById(R.id.host_ani_layout);

        // Shows the stored total view count at build time, or 0 when there is no room state yet.
        tv_all_count.setText(getAllOnlineUser());
        header_img_civ.setOnClickListener(this);
        do_Fav_bt.setOnClickListener(this);
        avator_first_layout.setOnClickListener(this);
        avator_second_layout.setOnClickListener(this);
        avator_third_layout.setOnClickListener(this);

        listView.setHasFixedSize(true);
        findViewById(R.id.linearLayout_jifen_audience).setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        adapter = new AudienceAdapter(getContext(), items);
        adapter.setOnRecyclerViewListener(this);
        listView.setAdapter(adapter);
        // onScrolled stamps scroll_time for refreshUserList. When scrolling settles with the last
        // item visible and no load in flight, the next page is requested. For example, with 20
        // items and the last visible position at 19, 19 + 1 equals 20, so page 2 is fetched.
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scroll_time = System.currentTimeMillis();
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (layoutManager.findLastVisibleItemPosition() + 1 == listView.getAdapter().getItemCount() && !isLoading) {
                    isLoading = true;
                    fetchData(true);
                }
            }
        });
        left_icon_layout = findViewById(R.id.left_icon_layout);
        jifenTaskLayout = findViewById(R.id.jifen_task_layout);
        jifenTaskAnimationView = findViewById(R.id.jifen_task_animation);
        jifenTaskAnimationView.setOnClickListener(new NoDoubleClickListener(1000 * 1) {
            @Override
            public void onNoDoubleClick(View v) {
                showJifenTaskDialog();
            }
        });
        newAnchorGiftView = findViewById(R.id.newAnchorGift);
        // Acts only for the anchor while live and while the entry is visible, and only when the
        // host Activity is a BaseActivity. If either dialog is already up, the tap is dropped so
        // dialogs don't stack. When the gift dialog reports a receive success, the guide dialog
        // opens anchored on the task icon with the latest task status, unless it is already
        // showing.
        newAnchorGiftView.setOnClickListener(v -> {
            if (RoomController.getInstance().isAnchor() && v.getVisibility() == View.VISIBLE && RoomController.getInstance().isLiving()) {
                Activity activity = RoomController.getInstance().getBaseRoomHelper().getActivity();
                if (activity instanceof BaseActivity) {
                    if (this.anchorGiftDialog != null && this.anchorGiftDialog.isShowing()) {
                        return;
                    }
                    if (this.taskAndExchargeGuideDialog != null && this.taskAndExchargeGuideDialog.isShowing()) {
                        return;
                    }
                    this.anchorGiftDialog = new NewAnchorGiftDialog(context);
                    this.anchorGiftDialog.setOnBeginShowTaskReceiveSuccessListener(() -> {
                        if (this.taskAndExchargeGuideDialog != null && this.taskAndExchargeGuideDialog.isShowing()) {
                            return;
                        }
                        this.taskAndExchargeGuideDialog = new TaskAndExchargeGuideDialog(activity);
                        this.taskAndExchargeGuideDialog.show(jifenTaskAnimationView, jifenTaskStatus);
                    });
                    // Closing the gift dialog queries the server again without the first-show
                    // flag, so the entry hides once the gift is no longer offered.
                    this.anchorGiftDialog.setOnDismissListener(dialog -> updateNewAnchorGiftViewStatus(false));
                    this.anchorGiftDialog.show((BaseActivity) activity);
                }
            }
        });

        slotMachine = findViewById(R.id.slotMachine);
    }

    /**
     * Shows the slot machine only when show_wish is 1, passing the room ID and the stored wish.
     * With no room state or no slot machine view, nothing changes.
     */
    public void onRoomIn() {
        RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
        if (roomStateInfo != null && slotMachine != null) {
            if (roomStateInfo.getShow_wish() == 1) {
                slotMachine.setVisibility(VISIBLE);
                slotMachine.onRoomIn(String.valueOf(roomStateInfo.getId()), roomStateInfo.getWish());
            } else {
                slotMachine.setVisibility(GONE);
            }
        }
    }

    public void onRoomOut() {
        RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
        if (roomStateInfo != null && slotMachine != null) {
            slotMachine.onRoomOut(String.valueOf(roomStateInfo.getId()));
        }
    }

    /**
     * Stores the new wish in the shared room state before forwarding it, so a later onRoomIn
     * passes the slot machine this wish.
     */
    public void onWishChanged(Wish wish) {
        if (slotMachine != null) {
            RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
            if (roomStateInfo != null) {
                roomStateInfo.setWish(wish);
            }
            slotMachine.onWishChanged(wish);
        }
    }

    /**
     * Copies progress and status into the stored wish only when its wid matches the incoming one.
     * The slot machine receives the change whether or not it matched.
     */
    public void onWishProgressChanged(Wish wish) {
        if (slotMachine != null) {
            RoomStateInfo roomStateInfo = RoomController.getInstance().getRoomManager().getRoomStateInfo();
            if (roomStateInfo != null) {
                Wish currentWish = roomStateInfo.getWish();
                if (currentWish != null && currentWish.wid == wish.wid) {
                    currentWish.progress = wish.progress;
                    currentWish.status = wish.status;
                }
            }
            slotMachine.onWishStatusChanged(wish.wid, wish.progress, wish.status);
        }
    }

    public View getNewAnchorGiftView() {
        return newAnchorGiftView;
    }

    /**
     * 获取新主播礼包入口显示状态
     */
    public void updateNewAnchorGiftViewStatus(boolean isFirstShow) {
        // Hidden up front, so the entry stays hidden for non-anchors, when not live, on a server
        // error or on a network failure. The requested keys are joined with a bar:
        // "can_show_spree_task", or "can_show_spree_task|first_show_spree_task" on first show.
        newAnchorGiftView.setVisibility(GONE);
        if (RoomController.getInstance().isAnchor() && RoomController.getInstance().isLiving()) {
            String url = "can_show_spree_task";
            if (isFirstShow) {
                url += "|first_show_spree_task";
            }
            String apiNewAnchorGiftStatusUrl = ApiUtils.getApiUserInfo(url);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(apiNewAnchorGiftStatusUrl, null, response -> {
                if (!MySingleton.showErrorCode(context, response)) {
                    boolean canShowSpreeTask = response.optBoolean("can_show_spree_task", false);
                    newAnchorGiftView.setVisibility(!canShowSpreeTask ? GONE : VISIBLE);
                    // On first show, the first list entry with code live_spree:first_time and
                    // status "1" triggers a click 1 ms later. That click runs the entry listener
                    // in initView, whose visibility check passes because the entry was made
                    // VISIBLE just above.
                    if (canShowSpreeTask && isFirstShow) {
                        String firstShowSpreeTask = response.optString("first_show_spree_task");
                        if (!TextUtils.isEmpty(firstShowSpreeTask)) {
                            List<NewAnchorGiftListModel> anchorGiftListModels = JSON.parseArray(firstShowSpreeTask, NewAnchorGiftListModel.class);
                            if (anchorGiftListModels != null) {
                                for (NewAnchorGiftListModel anchorGiftListModel : anchorGiftListModels) {
                                    if (TextUtils.equals("live_spree:first_time", anchorGiftListModel.getCode())) {
                                        if ("1".equals(anchorGiftListModel.getStatus())) {
                                            newAnchorGiftView.postDelayed(() -> {
                                                newAnchorGiftView.performClick();
                                            }, 1);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }, error -> {
                MySingleton.showVolleyError(context, error);
            });
            // Five-second timeout with up to three retries.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
        }
    }

    /**
     * 显示今日任务icon，进行中状态
     */
    public void updateJifenTaskLayoutStatus(int status) {
        // Stored first so a guide dialog opened later gets the newest status; an open guide dialog
        // is updated at once.
        this.jifenTaskStatus = status;

        if (this.taskAndExchargeGuideDialog != null && this.taskAndExchargeGuideDialog.isShowing()) {
            this.taskAndExchargeGuideDialog.updateJifenTaskLayoutStatus(status);
        }

        if (jifenTaskLayout != null) {
            jifenTaskLayout.setVisibility(GONE);
        }

        // The icon tag records the last applied status. Statuses 0 and 2 always reset the icon; 1
        // reloads it only when the tag is not already 1; 3 clears the image without touching the
        // enabled flag. Any other value only hides the task layout.
        switch (status) {
            case 0:
            case 2: {
                jifenTaskAnimationView.setTag(0);
                jifenTaskAnimationView.setController(null);
                jifenTaskAnimationView.setImageResource(R.drawable.icon_zbj_mrrw);
                jifenTaskAnimationView.setEnabled(true);
                break;
            }
            case 1: {
                if (jifenTaskAnimationView.getTag() == null || 1 != (int) jifenTaskAnimationView.getTag()) {
                    jifenTaskAnimationView.setTag(1);
                    jifenTaskAnimationView.setController(null);
                    jifenTaskAnimationView.setImageResource(R.drawable.icon_zbj_mrrw);
                    jifenTaskAnimationView.setEnabled(true);
                }
                jifenTaskAnimationView.setEnabled(true);
                break;
            }
            case 3: {
                if (jifenTaskLayout != null) {
                    jifenTaskLayout.setVisibility(GONE);
                }
                jifenTaskAnimationView.setTag(3);
                jifenTaskAnimationView.setController(null);
                jifenTaskAnimationView.setImageBitmap(null);
                break;
            }
        }
    }

    /**
     * 弹出今日任务窗口
     */
    private void showJifenTaskDialog() {
        // Opens RoomTaskActivity from this view's context; no dialog is shown here.
        Intent intent = new Intent(getContext(), RoomTaskActivity.class);
        getContext().startActivity(intent);
    }

    public void updateRoomMoney(long roomMoney) {
        // When the preference is "1", the points title and the formatted amount are shown;
        // otherwise the title reads as the fan ranking and the value is blank.
        if (PreferenceManager.getInstance().getShowGirlIncome().equals("1")) {
            jifenTitle.setText("积分：");
            textView_jifen_audience.setText(OtherUtils.format3Num(roomMoney));
        } else {
            jifenTitle.setText("粉丝排行榜");
            textView_jifen_audience.setText("");
        }
    }

    /**
     * Shows the animated check-in entry only when the room flag is "1"; setOldController lets
     * Fresco reuse the current controller. Any exception, including missing room state, is printed
     * and leaves the entry unchanged. A tap starts a check-in with empty captcha arguments.
     */
    private void initSignIn() {
        try {
            boolean showCheckIn = "1".equals(getRoomStateInfo().getRoom_show_check_in());
            if (showCheckIn) {
                user_sign_in.setVisibility(VISIBLE);
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(ApiUtils.getAssetHost() + "assets/api/room/check-in.webp")).setAutoPlayAnimations(true).setOldController(user_sign_in.getController()).build();
                user_sign_in.setController(controller);
                user_sign_in.setOnClickListener(new NoDoubleClickListener(300) {
                    @Override
                    public void onNoDoubleClick(View view) {
                        initSign("", "", "", "", "");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captcha parameters are appended only when captcha_id is non-empty. The first call carries
     * none; if the server answers need_captcha with id, route and key, the captcha dialog opens
     * and its success calls this method again with the ticket and random string. This repeats
     * until the server accepts or returns another error.
     */
    private void initSign(final String captcha_id, final String captcha_ticket, final String captcha_rand, final String route, final String key) {
        String param = "&id=" + getRoomId();
        if (!TextUtils.isEmpty(captcha_id)) {
            param += "&c_id=" + captcha_id + "&c_route=" + route + "&c_key=" + key + "&c_ticket=" + captcha_ticket + "&c_rand=" + captcha_rand;
        }
        String apiRoomCheckIn = ApiUtils.getApiRoomCheckIn(param);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(apiRoomCheckIn, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Failure handling needs status present and not "ok" plus an err_code; any
                    // other response, including one without a status, goes to the success branch.
                    if (response.has("status") && !response.getString("status").equals("ok") && response.has("err_code")) {
                        if ("need_captcha".equalsIgnoreCase(response.getString("err_code"))) {
                            //需要验证码
                            JSONObject captchas_sms = response.getJSONObject("err_msg_detail");
                            String app_id = captchas_sms.getString("id");
                            String route = captchas_sms.getString("route");
                            String key = captchas_sms.getString("key");
                            MySingleton.getInstance().showTCaptchaDialog(context, app_id, route, key, new CaptchaListener() {
                                @Override
                                public void onSuccess(String appId, String ticket, String randStr) {
                                    //验证码调用成功
                                    initSign(appId, ticket, randStr, route, key);
                                }
                            });
                        } else {
                            MySingleton.showErrorCode(context, response);
                        }
                    } else {
                        // After a successful check-in the room flag becomes "0", which also stops
                        // showSignView from bringing the entry back.
                        SignSuccessBean bean = JSON.parseObject(response.toString(), SignSuccessBean.class);
                        new RoomSignInDialog(context, bean).show();
                        getRoomStateInfo().setRoom_show_check_in("0");
                        user_sign_in.setVisibility(GONE);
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
        // Five-second timeout and no retries, so the queue never sends the check-in twice.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * A null total is ignored. Otherwise the raw string is stored in room state and the displayed
     * text goes through parseInt, so "0012" shows as 12.
     */
    public void updateAllOnline(String total) {
        if (total != null) {
            if (getRoomStateInfo() != null) {
                getRoomStateInfo().setView_count(total);
            }
            int view_count = Integer.parseInt(total);
            tv_all_count.setText(String.valueOf(view_count));
        }
    }

    /**
     * Order matters: the list is cleared, the header is filled from room state (which also starts
     * the fan rank and check-in setup), then the first audience page is requested.
     */
    public void initData() {
        adapter.clear();
        setRoomInfo();
        fetchData(false);
    }

    /**
     * The online count always updates. The member list is parsed and passed to MyHandler only if
     * the last scroll was more than 5,000 ms ago; the handler also skips it while a load-more is
     * in flight.
     */
    public void refreshUserList(int users_count, String data) {
        tv_online_count.setText(String.valueOf(users_count));
        if ((System.currentTimeMillis() - scroll_time) > TIME_REFRESH_SCROLL_INTERVAL) {
            ChatRoomMemberList memberList = JSON.parseObject(data, ChatRoomMemberList.class);
            if (memberList != null && memberList.getData() != null) {
                Message msg = Message.obtain();
                msg.what = MESSAGE_WHAT_REFRESH_USER_LIST;
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", memberList);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    }

    public void clearData() {
        clearCache();
    }

    private void fetchData(final boolean isLoadMore) {
        String param = "&id=" + getRoomId();
        // A load-more with items present raises page and sends it, for example page 2 then 3.
        // Otherwise page becomes 1 and no page parameter is sent.
        if (isLoadMore && items.size() > 0) {
            page++;
            param += "&page=" + page;
        } else {
            page = 1;
        }
        String memberListUrl = ApiUtils.getApiRoomUserList(param);
        FastJsonRequest<ChatRoomMemberList> fastJsonRequest = new FastJsonRequest<ChatRoomMemberList>(memberListUrl, ChatRoomMemberList.class, new HttpListenerWithHeaders<ChatRoomMemberList>() {
            @Override
            public void onResponse(ChatRoomMemberList response, Map<String, String> headers) {
                isLoading = false;
                // An empty or missing data list leaves the list, count and page untouched; only
                // isLoading is cleared.
                if (response != null && response.getData() != null && response.getData().size() > 0) {
                    if (!isLoadMore) {
                        adapter.clear();
                    }
                    // On page 1, a first entry whose ID equals the room ID is dropped, so the host
                    // is not listed among the audience.
                    if (page == 1 && TextUtils.equals(String.valueOf(response.getData().get(0).getId()), getRoomId())) {
                        response.getData().remove(0);
                    }
                    adapter.addAll(response.getData());
                    tv_online_count.setText(String.valueOf(response.getCount()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = false;
                if (isLoadMore && page > 1) {
                    page--;
                }
                error.printStackTrace();
            }
        });
        // No retries; a failed page clears isLoading and steps the page back, so the next scroll
        // to the end asks for the same page again.
        fastJsonRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(fastJsonRequest);
    }

    private void clearCache() {
        // Clears the shared list directly and does not call into the adapter.
        if (items != null)
            items.clear();
    }

    @Override
    public void onItemClick(int position) {
        // Taps beyond the list size are ignored. setLiveRoomPresenter must have been called before
        // any tap, because the presenter is used without a null check.
        if (position < items.size()) {
            liveRoomPresenter.getWidgetsHelper().onUserClicked(String.valueOf(items.get(position).getId()), items.get(position).getNickname(), items.get(position).getAvatar());
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returns false, so long presses are not consumed.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Follow runs only when the room is not already followed. The host avatar opens the host
        // card when room state exists. Each fan slot opens the homepage of rank 0, 1 or 2 only
        // when that many fans are loaded.
        switch (view.getId()) {
            case R.id.button_Fav:
                if (!getRoomStateInfo().is_fav()) {
                    doFav();
                }
                break;
            case R.id.imageView_header:
                if (getRoomStateInfo() != null) {
                    liveRoomPresenter.getWidgetsHelper().onUserClicked(getRoomId(), getRoomStateInfo().getNickname(), getRoomStateInfo().getAvatar());
                }
                break;
            case R.id.room_user_fans_first: {
                if (getFansRankList().size() > 0) {
                    Intent intent = new Intent(context, HomepageActivity.class);
                    intent.putExtra("uid", getFansRankList().get(0).getUid());
                    getContext().startActivity(intent);
                }
                break;
            }
            case R.id.room_user_fans_second: {
                if (getFansRankList().size() > 1) {
                    Intent intent = new Intent(context, HomepageActivity.class);
                    intent.putExtra("uid", getFansRankList().get(1).getUid());
                    getContext().startActivity(intent);
                }
                break;
            }
            case R.id.room_user_fans_third: {
                if (getFansRankList().size() > 2) {
                    Intent intent = new Intent(context, HomepageActivity.class);
                    intent.putExtra("uid", getFansRankList().get(2).getUid());
                    getContext().startActivity(intent);
                }
                break;
            }
        }

    }

    //是否隐藏关注按钮
    public void setFavButtonStatus(int is_fav, int is_friend) {
        // Hidden for the anchor, when is_friend is 2, or when is_fav is 1; shown with the follow
        // text in every other case.
        if (RoomController.getInstance().isAnchor() || is_friend == 2) {
            do_Fav_bt.setVisibility(GONE);
        } else {
            if (is_fav == 1) {
                do_Fav_bt.setVisibility(GONE);
            } else {
                do_Fav_bt.setText("关注");
                do_Fav_bt.setVisibility(VISIBLE);
            }
        }
    }

    public void setFav() {
        // Refreshes the follow button from room state; room state must be non-null here.
        setFavButtonStatus(getRoomStateInfo().is_fav() ? 1 : 0, getRoomStateInfo().getIs_friend());
    }

    private void setRoomInfo() {
        if (getRoomStateInfo() != null) {
            setFavButtonStatus(getRoomStateInfo().is_fav() ? 1 : 0, getRoomStateInfo().getIs_friend());
            // The VIP badge shows for any level other than "0"; with no VIP data or a null level
            // the badge is left as it was. The host avatar is loaded into both the header image
            // and the motion avatar.
            nick_name_tv.setText(getRoomStateInfo().getNickname() + " ");
            if (getRoomStateInfo().getVip_data() != null) {
                if (getRoomStateInfo().getVip_data().getLevel() != null) {
                    if (!"0".equalsIgnoreCase(getRoomStateInfo().getVip_data().getLevel())) {
                        iv_vip_host.setImageResource(ImageRes.getVipLevel(getRoomStateInfo().getVip_data().getLevel()));
                        iv_vip_host.setVisibility(VISIBLE);
                    } else {
                        iv_vip_host.setVisibility(GONE);
                    }
                }
            }
            tv_id_host.setText(String.valueOf(getRoomStateInfo().getId()));
            header_img_civ.setImageURI(OtherUtils.getFileUrl(getRoomStateInfo().getAvatar()));
            mHostAvatar.setImageURI(OtherUtils.getFileUrl(getRoomStateInfo().getAvatar()));

            if (PreferenceManager.getInstance().getShowGirlIncome().equals("1")) {
                jifenTitle.setText("积分:");
                textView_jifen_audience.setText(OtherUtils.format3Num(getRoomStateInfo().getIncome()));
            } else {
                jifenTitle.setText("粉丝排行榜");
                textView_jifen_audience.setText("");
            }

            // Both requests run only after the header fields are set, and only when room state
            // exists.
            initFansData(getRoomStateInfo().getId());

            initSignIn();
        }
    }

    public void initFansData(long uid) {
        // An ID of 0 skips the request. Otherwise the top three ranks are fetched, up to three
        // retries; failures are silent and leave the current avatars.
        if (uid == 0)
            return;
        String url = "&uid=" + uid + "&limit=3";
        String fansDataUrl = ApiUtils.getApiRankLast(url);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(fansDataUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    RankReceiveVip rankReceiveVip = JSON.parseObject(response.toString(), RankReceiveVip.class);
                    setFansRank(rankReceiveVip.getList());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    public void setFansRank(List<User> fansRanks) {
        // A null list keeps the previous ranking. Otherwise the ranking is cleared and refilled
        // from at most the first three entries; the avatar tag caches the last URL string so an
        // unchanged avatar is not reloaded. For a one-entry list, slots two and three keep their
        // earlier images, but their clicks do nothing because the size checks in onClick fail.
        if (fansRanks == null)
            return;
        getFansRankList().clear();
        for (int i = 0; i < fansRanks.size(); i++) {
            if (i == 0) {
                mFansRank.add(fansRanks.get(i));
                if (avator_first.getTag() == null || !avator_first.getTag().equals(fansRanks.get(i).getAvatar())) {
                    avator_first.setImageURI(OtherUtils.getFileUrl(fansRanks.get(i).getAvatar()));
                    avator_first.setTag(fansRanks.get(i).getAvatar());
                }
            } else if (i == 1) {
                mFansRank.add(fansRanks.get(i));
                if (avator_second.getTag() == null || !avator_second.getTag().equals(fansRanks.get(i).getAvatar())) {
                    avator_second.setImageURI(OtherUtils.getFileUrl(fansRanks.get(i).getAvatar()));
                    avator_second.setTag(fansRanks.get(i).getAvatar());
                }
            } else if (i == 2) {
                mFansRank.add(fansRanks.get(i));
                if (avator_third.getTag() == null || !avator_third.getTag().equals(fansRanks.get(i).getAvatar())) {
                    avator_third.setImageURI(OtherUtils.getFileUrl(fansRanks.get(i).getAvatar()));
                    avator_third.setTag(fansRanks.get(i).getAvatar());
                }
            } else {
                return;
            }
        }
    }

    /**
     * Creates the list on first use so callers never get null.
     */
    private List<User> getFansRankList() {
        if (mFansRank == null) {
            mFansRank = new ArrayList<>();
        }
        return mFansRank;
    }

    private void doFav() {
        // The room ID is used as the followed user, the room and the creation source ID.
        String user_id = getRoomId();
        String andUserFavCreateUrl = ApiUtils.getApiUserFavCreate("&fuid=" + user_id + "&roomid=" + user_id
                + "&created_in=" + CreateInType.ROOM.getValue() + "&created_in_id=" + user_id);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(andUserFavCreateUrl,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On "ok" the room is marked followed, the button hides and any pending follow
                    // prompt is cancelled. uid_or_token_err goes to the login-expired handler;
                    // other errors show err_msg as a toast. Network failures are silent and there
                    // are no retries.
                    if (response.getString("status").equalsIgnoreCase("ok")) {
                        if (getRoomStateInfo() != null) {
                            getRoomStateInfo().setIs_fav(true);
                            setFavButtonStatus(1, getRoomStateInfo().getIs_friend());
                        }
                        RoomController.getInstance().getBaseRoomHelper().removeShowFavAnchorDialogMsg();
                    } else {
                        String errCode = response.getString("err_code");
                        String errMsg = response.getString("err_msg");
                        if (errCode.equalsIgnoreCase("uid_or_token_err")) {
                            //需要提示用户
                            UserHelper.getInstance().handleLoginExpired();
                        } else {
                            ToastUtils.getInstance().showToast(context, errMsg, Toast.LENGTH_SHORT).show();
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
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    public void setMotion(String head, String id, String plist) {
        // The layout is shown before the animation starts and hidden again in the finish callback.
        mHostAnimationLayout.setVisibility(View.VISIBLE);
        if (mHostAvatarAnima != null)
            mHostAvatarAnima.setMotion(head, id, plist, new VoiceRoomMotionView.OnAnimationFinishListener() {
                @Override
                public void onFinish() {
                    mHostAnimationLayout.setVisibility(View.GONE);
                }
            });
    }

    private String getRoomId() {
        // These helpers read the RoomController state on every call, so they always reflect the
        // current room rather than a cached copy.
        return RoomController.getInstance().getRoomManager().getRoomId();
    }

    private String getAllOnlineUser() {
        // Returns "0" when room state or its view count is missing.
        return String.valueOf(getRoomStateInfo() != null && getRoomStateInfo().getView_count() != null ? Integer.parseInt(getRoomStateInfo().getView_count()) : 0);
    }

    private RoomStateInfo getRoomStateInfo() {
        return RoomController.getInstance().getRoomManager().getRoomStateInfo();
    }

    /**
     * PK mode hides the check-in entry, the left icons and the slot machine; switchLiveMode
     * restores them in the same order.
     */
    public void switchPkMode() {
        hideSignView();
        hideLeftIcon();
    }

    public void switchLiveMode() {
        showSignView();
        showLeftIcon();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.room_user_list;
    }

    public void hideSignView() {
        // The assignment runs whenever the view exists, so the recorded visibility is the one in
        // effect before hiding.
        if (user_sign_in != null && (signVisibility = user_sign_in.getVisibility()) != GONE) {
            user_sign_in.setVisibility(GONE);
        }
    }

    public void showSignView() {
        // Restores the entry only if it was visible before hiding and the check-in is still
        // available. For example: visible, then hidden (VISIBLE recorded), then a check-in sets
        // the flag to "0", so the entry stays hidden.
        if (user_sign_in != null && signVisibility == VISIBLE && "1".equals(getRoomStateInfo().getRoom_show_check_in())) {
            user_sign_in.setVisibility(VISIBLE);
        }
    }


    public void hideLeftIcon() {
        if (left_icon_layout != null && (leftIconVisibility = left_icon_layout.getVisibility()) != GONE) {
            left_icon_layout.setVisibility(GONE);
        }

        // The slot machine is hidden here and shown in showLeftIcon whatever the show_wish value
        // in room state.
        if (slotMachine != null) {
            slotMachine.setVisibility(GONE);
        }
    }

    public void showLeftIcon() {
        if (left_icon_layout != null && leftIconVisibility == VISIBLE) {
            left_icon_layout.setVisibility(VISIBLE);
        }

        if (slotMachine != null) {
            slotMachine.setVisibility(VISIBLE);
        }
    }

    /**
     * Applies pushed audience lists on the Looper that created it in initView. Messages are
     * skipped while a load-more is in flight. Otherwise the list is replaced, a leading host entry
     * is removed, and page is reset to 1 so the next load-more asks for page 2.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MESSAGE_WHAT_REFRESH_USER_LIST && !isLoading) {
                // Cleared before the payload is checked, so a message without data leaves the list
                // empty.
                adapter.clear();
                if (msg.getData() != null && msg.getData().get("data") != null) {
                    ChatRoomMemberList memberList = (ChatRoomMemberList) msg.getData().getSerializable("data");
                    if (memberList != null && memberList.getData() != null && memberList.getData().size() > 0) {
                        if (TextUtils.equals(String.valueOf(memberList.getData().get(0).getId()), getRoomId())) {
                            memberList.getData().remove(0);
                        }
                        adapter.addAll(memberList.getData());
                    }
                }
                page = 1;
            }
        }
    }
}
