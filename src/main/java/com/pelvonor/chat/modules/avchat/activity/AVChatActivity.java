/*
 * Runs the screen for one audio or video call, both for the side that places the call and the side
 * that receives it. Shared call state (which side placed the call, audio or video, where the call
 * started, call status) comes from the AVChatController singleton through getAvChatHelper and
 * getAvChatManager. onCreate lays out the ringing screen, starts the media session and fetches
 * both profiles. acceptCall then showConnection switch to the connecting screen, and
 * onCallEstablish switches to the in-call screen. Most data comes from Volley requests tagged with
 * TAG whose responses rebuild views, so views must be bound in initViews before any request or
 * layout helper runs.
 */
package com.pelvonor.chat.modules.avchat.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.widgets.RoomFloatingWindow;
import com.torvalia.roomlibrary.callback.IZegoLoginCompletionCallback;
import com.torvalia.roomlibrary.entity.ZegoStreamInfo;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;
import com.torvalia.wtbeautylibrary.widgets.ViewLive;
import com.benqu.demo.wutasdk.WTBeautyController;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pelvonor.chat.CheckUpdateVersionHelper;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.PreferenceManager2;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.OnekeyRechargeView;
import com.pelvonor.chat.customview.PopReportView;
import com.pelvonor.chat.customview.flowlayout.FlowLayout;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Coin_log;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.model.Tag;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Video_chat_ann;
import com.pelvonor.chat.modules.avchat.AVChatSoundPlayer;
import com.pelvonor.chat.modules.avchat.GiftEffectDialog;
import com.pelvonor.chat.modules.avchat.GiftPopwindow;
import com.pelvonor.chat.modules.avchat.manager.AVChatController;
import com.pelvonor.chat.modules.avchat.manager.AVChatHelper;
import com.pelvonor.chat.modules.avchat.manager.AVChatManager;
import com.pelvonor.chat.modules.avchat.widgets.ToggleListener;
import com.pelvonor.chat.modules.avchat.widgets.ToggleState;
import com.pelvonor.chat.modules.avchat.widgets.ToggleView;
import com.pelvonor.chat.modules.chatroom.fragment.BeautyDialogFragment;
import com.pelvonor.chat.modules.firstrecharge.FirstRechargeHelper;
import com.pelvonor.chat.modules.protect.WardActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.ui.customview.FiveHeartDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen drives both video and audio calls. Views for both modes are bound, and isVideo()
 * picks which group is shown. ToggleView callbacks and plain clicks both end in onClick. Gender
 * codes 1 and 2 come from the PreferenceManager and the fetched profiles, and setMan treats gender
 * 1 as a man.
 */
public class AVChatActivity extends BaseActivity implements View.OnClickListener, ToggleListener {
    private final static String TAG = AVChatActivity.class.getSimpleName();

    private String avatar = "";
    private String nickname = "";
    private String custom_id;

    private Chronometer chronometer;
    private TextView coins_per_minute_calling;
    private TextView ll_notice;

    private View topRoot;
    private View middleRoot;
    private View bottomRoot;
    private View refuse_receive;
    private TextView refuseTV;
    private TextView receiveTV;

    private LinearLayout ll_receive;

    private View mute_speaker_hangup;

    private PowerManager.WakeLock wakeLock;
    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;

    private FiveHeartDialog fiveHeartDialog;

    private ToggleView switchCameraToggle;
    private ToggleView muteToggle;
    private ToggleView muteVoiceToggle;
    private ToggleView speakerToggle;

    private SimpleDraweeView speed_loading_avator;
    private TextView speed_loading_name;
    private TextView speed_loading_id;
    private FlowLayout speed_loading_describe;
    private ImageView speed_loading_report;
    private SimpleDraweeView speed_loading_bg;
    private ImageView speed_switch_audio_loudspeaker;

    private TextView coinsPerMinuteTV;
    private TextView avchat_invited_tv;
    private View speed_loading_vedio_ll;
    private View speed_loading_audio_layout;
    private TextView speed_loading_location_age;
    private TextView speed_loading_sign;
    private TextView speed_loading_fav;
    private ImageView hangUpImg;

    /**
     * Copied from MyApplication.wtEnabled when the activity is built. It decides whether the
     * beauty panel is set up in onCreate, while showBeautyPanel reads the static flag again at
     * click time.
     */
    private boolean wtEnabled = MyApplication.wtEnabled;
    private BeautyDialogFragment beautyDialogFragment;
    private GiftPopwindow giftPopwindow;
    /**
     * Own coin balance, set by setCoin from initData. It is handed to each new GiftPopwindow and
     * pushed to the current one when it changes.
     */
    private long has_coins;

    private PopupWindow msgPop;
    private TextView tv_refuse;
    private ImageView avchat_audio_gift;
    private ImageView avchat_voice_gift;
    private ImageView avchat_voice_mute;
    private ImageView avchat_audio_mute;
    private View hangup;
    private FirstRechargeHelper firstRechargeHelper;
    /**
     * Set by doBusiness when the call began from a room. The media session start is then held back
     * until acceptCall.
     */
    private boolean isInRoom = false;
    /**
     * Bottom edge of topRoot on screen, measured once by setTopRoot. It stays 0 until the view has
     * been laid out.
     */
    private double topRootHeight;
    /**
     * False only when both the local user and the peer have gender 1. It then hides every price
     * label and the timer in showConnection, setSwitchVideoVoice and setTime.
     */
    private boolean isShowMoney;
    private boolean isShowNotice;
    private TextView tv_mask;
    private ImageView iv_mask_gb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate, so the value is already in place while the base
        // class's onCreate runs.
        permissionManifest = AVChatController.permissionManifest;

        super.onCreate(savedInstanceState);
        forbiddenScreenCapture();
        setSwipeBackEnable(false);

        hideStatusBar();
        setContentView(R.layout.activity_av_chat);
        getAvChatHelper().setActivity(this);
        // Gift messages arrive through the controller. The coin_log object is keyed by the local
        // user id, so only this user's credit is read. A gift with an effect picture plays in
        // GiftEffectDialog; a gift without one shows the small popup from showLocalMsg. A missing
        // key throws JSONException, which is caught, so nothing is shown.
        AVChatController.getInstance().setAVChatCallBack(new AVChatController.AVChatCallBack() {
            @Override
            public void onNewMessageByGift(JSONObject message) {
                try {
                    GiftList.GiftItem giftItem = JSON.parseObject(message.toString(), GiftList.GiftItem.class);
                    Coin_log coin_log = JSON.parseObject(message.getJSONObject("coin_log").getJSONObject(String.valueOf(PreferenceManager.getInstance().getUserId())).toString(), Coin_log.class);
                    if (!TextUtils.isEmpty(giftItem.getEffect_pic())) {
                        new GiftEffectDialog(AVChatActivity.this).setData(giftItem).show();
                    } else {
                        showLocalMsg(giftItem.getName(), giftItem.getFilename(), String.valueOf(coin_log.getMoney()), String.valueOf(coin_log.getCoins()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The beauty engine starts only when the flag is on. Otherwise beautyDialogFragment stays
        // null and showBeautyPanel falls back to a version check.
        if (wtEnabled) {
            WTBeautyApiManager.start(this);
            initWTBeauty();
        }

        // Order matters. initViews binds every field that initViewLive, doBusiness and the layout
        // helpers below touch, so moving these calls after the branch would dereference null
        // views.
        initViews();
        initViewLive();

        doBusiness();

        // Dating calls skip the ringing stage and go straight to the connecting screen. For the
        // receiving side, the toggles get enabled later, from the login callback in doBusiness.
        if (CreateInType.DATING.getValue().equals(getAvChatHelper().getCreated_from())) {
            if (getAvChatHelper().isHost()) {
                shouldEnableToggle = true;
                showInfo(true);
                showConnection();
            } else {
                showInfo(false);
                showConnection();
            }
        } else {
            // The placing side plays the connecting tone and hides the accept row through
            // setCancel(true). Because of that, onClick and onKeyDown treat the refuse button as a
            // cancel. The receiving side plays the ring and shows an invitation text for video or
            // audio.
            if (getAvChatHelper().isHost()) {
                showInfo(true);
                setRefuseReceive(true);
                setCancel(true);
                shouldEnableToggle = true;
                setTopRoot(false);
                setMiddleRoot(true);
                setBottomRoot(false);
                AVChatSoundPlayer.instance().setStreamType(AudioManager.STREAM_MUSIC);
                AVChatSoundPlayer.instance().play(AVChatSoundPlayer.RingerTypeEnum.CONNECTING);
                setAvChatInvited(true, getResources().getString(R.string.avchat_iswaiting_recieve));
            } else {
                showInfo(false);
                setRefuseReceive(true);
                shouldEnableToggle = true;
                setTopRoot(false);
                setMiddleRoot(true);
                setBottomRoot(false);
                AVChatSoundPlayer.instance().setStreamType(AudioManager.STREAM_MUSIC);
                AVChatSoundPlayer.instance().play(AVChatSoundPlayer.RingerTypeEnum.RING);
                setAvChatInvited(true, getAvChatHelper().isVideo() ? getResources().getString(R.string.avchat_invited_vedio_recieve) : getResources().getString(R.string.avchat_invited_audio_recieve));
            }
        }

        // The keyguard lock and the full wake lock are only created here. onResume and onPause
        // then turn them on and off, so the screen stays awake and unlocked only while the
        // activity is in front.
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = mKeyguardManager.newKeyguardLock("unLock");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        initData();
    }

    /**
     * Decides when the media session starts. The placing side starts at once. A dating receiver
     * starts and, after login completes, runs doReceive to accept automatically. A call from a
     * room waits for acceptCall. An empty origin starts at once. A receiver with any other origin
     * starts nothing here.
     */
    public void doBusiness() {
        if (getAvChatHelper().isHost()) {
            getAvChatManager().doBusiness();
        } else if (CreateInType.DATING.getValue().equals(getAvChatHelper().getCreated_from())) {
            getAvChatManager().doBusiness(new IZegoLoginCompletionCallback() {
                @Override
                public void onLoginCompletion(int i, ZegoStreamInfo[] zegoStreamInfos) {
                    shouldEnableToggle = true;
                    doReceive();
                }
            });
        } else if ("room".equalsIgnoreCase(getAvChatHelper().getCreated_from())) {
            // Only a flag is set; acceptCall reads it to call doBusiness when the user accepts.
            isInRoom = true;
        } else if ("".equals(getAvChatHelper().getCreated_from())) {
            getAvChatManager().doBusiness();
        }
    }

    /**
     * Each resume disables the keyguard and acquires the wake lock that onPause releases. The
     * manager's onResume runs only when onStop was seen in between, not on the first resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mKeyguardLock.disableKeyguard();
        wakeLock.acquire();

        if (isStop) {
            getAvChatManager().onResume();
        }

        isStop = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Null checks guard the release in case onPause runs before onCreate finished creating the
        // locks.
        if (wakeLock != null)
            wakeLock.release();
        if (mKeyguardLock != null)
            mKeyguardLock.reenableKeyguard();
    }

    /**
     * Set in onStop and cleared in onResume, so it marks a return from the stopped state.
     */
    private boolean isStop = false;

    @Override
    protected void onStop() {
        super.onStop();

        isStop = true;
    }

    /**
     * Both accessors read the controller singleton on every call and cache nothing, so they always
     * reflect the controller's current helper and manager.
     */
    public AVChatHelper getAvChatHelper() {
        return AVChatController.getInstance().getAvChatHelper();
    }

    public AVChatManager getAvChatManager() {
        return AVChatController.getInstance().getAvChatManager();
    }

    /**
     * The small view is marked as not big before both views are passed to the manager, which
     * renders the local and remote streams into them.
     */
    private void initViewLive() {
        ViewLive bigView = findViewById(R.id.vl_big_view);
        ViewLive smallView = findViewById(R.id.vl_view);
        smallView.setBigView(false);
        getAvChatManager().initViews(this, bigView, smallView);
    }

    private boolean init;

    /**
     * Guarded by init, so a second call keeps the views and listeners bound the first time.
     */
    private void initViews() {
        if (init) {
            return;
        }

        speed_loading_vedio_ll = findViewById(R.id.speed_loading_video_layout);
        speed_loading_audio_layout = findViewById(R.id.speed_loading_audio_layout);

        // The status bar height is added as top padding on both loading layouts, so their content
        // starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //使标题栏的高度等于状态栏的高度
            speed_loading_vedio_ll.setPadding(0, ScreenUtil.getStatusBarHeight(this), 0, 0);
            speed_loading_audio_layout.setPadding(0, ScreenUtil.getStatusBarHeight(this), 0, 0);
        }

        // The speed_loading_* fields point at either the video set or the audio set of ids. Later
        // code uses the same fields for both modes. Only the chosen layout is made visible.
        if (getAvChatHelper().isVideo()) {
            speed_loading_avator = findViewById(R.id.speed_loading_avator);
            speed_loading_name = findViewById(R.id.speed_loading_name);
            speed_loading_id = findViewById(R.id.speed_loading_id);
            speed_loading_describe = findViewById(R.id.speed_loading_describe);
            speed_loading_location_age = findViewById(R.id.speed_loading_location_age);
            speed_loading_sign = findViewById(R.id.speed_loading_sign);
            speed_loading_fav = findViewById(R.id.speed_loading_fav);
            speed_loading_report = findViewById(R.id.speed_loading_report);
            speed_loading_vedio_ll.setVisibility(View.VISIBLE);
        } else {
            speed_loading_avator = findViewById(R.id.speed_loading_audio_avator);
            speed_loading_name = findViewById(R.id.speed_loading_audio_name);
            speed_loading_id = findViewById(R.id.speed_loading_audio_id);
            speed_loading_describe = findViewById(R.id.speed_loading_audio_describe);
            speed_loading_location_age = findViewById(R.id.speed_loading_audio_location_age);
            speed_loading_sign = findViewById(R.id.speed_loading_audio_sign);
            speed_loading_fav = findViewById(R.id.speed_loading_audio_fav);
            speed_loading_report = findViewById(R.id.speed_loading_audio_report);
            speed_loading_audio_layout.setVisibility(View.VISIBLE);
        }

        speed_loading_bg = findViewById(R.id.speed_loading_bg);

        topRoot = findViewById(R.id.avchat_video_top_control);
        chronometer = topRoot.findViewById(R.id.avchat_video_time);
        coins_per_minute_calling = topRoot.findViewById(R.id.avchat_coins_per_minute_calling);
        ll_notice = topRoot.findViewById(R.id.ll_notice);

        middleRoot = findViewById(R.id.avchat_video_middle_control);
        coinsPerMinuteTV = middleRoot.findViewById(R.id.avchat_video_coins_per_minute);
        refuse_receive = middleRoot.findViewById(R.id.avchat_video_refuse_receive);
        avchat_invited_tv = middleRoot.findViewById(R.id.avchat_invited_tv);
        refuseTV = refuse_receive.findViewById(R.id.refuse);
        receiveTV = refuse_receive.findViewById(R.id.receive);
        tv_refuse = refuse_receive.findViewById(R.id.tv_refuse);
        ll_receive = middleRoot.findViewById(R.id.ll_receive);
        // Accept uses NoDoubleClickListener with 1000, so a quick second tap does not run
        // acceptCall twice.
        receiveTV.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View noDoubleClickView) {
                acceptCall();
            }
        });

        bottomRoot = findViewById(R.id.avchat_video_bottom_control);
        ImageView switchCameraView = bottomRoot.findViewById(R.id.avchat_switch_camera);
        // Users with gender 1 get no camera switch button, and for them the first-recharge entry
        // and the mask button below are shown instead.
        switchCameraView.setVisibility(PreferenceManager.getInstance().getUserGender() == 1 ? View.GONE : View.VISIBLE);
        avchat_voice_mute = bottomRoot.findViewById(R.id.avchat_video_mute);
        avchat_voice_gift = bottomRoot.findViewById(R.id.avchat_dating_gift);
        // The camera, mute, voice mute and speaker views are wrapped in ToggleViews that start
        // disabled. They get no plain click listener; their taps come back through toggleOn and
        // toggleOff, and enableToggle enables them once the call is established.
        switchCameraToggle = new ToggleView(switchCameraView, ToggleState.DISABLE, this);
        muteToggle = new ToggleView(avchat_voice_mute, ToggleState.DISABLE, this);

        hangUpImg = bottomRoot.findViewById(R.id.avchat_video_logout);
        mute_speaker_hangup = findViewById(R.id.avchat_audio_mute_speaker_huangup);
        avchat_audio_gift = mute_speaker_hangup.findViewById(R.id.avchat_switch_audio_gift);
        avchat_audio_mute = mute_speaker_hangup.findViewById(R.id.avchat_switch_audio_mute);
        muteVoiceToggle = new ToggleView(avchat_audio_mute, ToggleState.DISABLE, this);
        speed_switch_audio_loudspeaker = mute_speaker_hangup.findViewById(R.id.speed_switch_audio_loudspeaker);
        speakerToggle = new ToggleView(speed_switch_audio_loudspeaker, ToggleState.DISABLE, this);
        hangup = mute_speaker_hangup.findViewById(R.id.avchat_switch_audio_logout);

        // Plain views send their clicks to onClick, which tells them apart by id.
        hangup.setOnClickListener(this);
        avchat_audio_gift.setOnClickListener(this);
        refuseTV.setOnClickListener(this);
        hangUpImg.setOnClickListener(this);
        avchat_voice_gift.setOnClickListener(this);
        speed_loading_report.setOnClickListener(this);
        speed_loading_fav.setOnClickListener(this);
        bottomRoot.findViewById(R.id.speed_dating_meiyan).setOnClickListener(this);
        findViewById(R.id.avchat_switch_protect).setOnClickListener(this);
        findViewById(R.id.avchat_switch_audio_protect).setOnClickListener(this);

        ImageView firstRechargeGift = findViewById(R.id.firstRechargeGift);
        ImageView firstRechargeGiftClose = findViewById(R.id.firstRechargeGiftClose);

        // The first-recharge helper is created only for gender 1. onDestroy null-checks it for
        // that reason.
        if (PreferenceManager.getInstance().getUserGender() == 1) {
            firstRechargeHelper = new FirstRechargeHelper();
            firstRechargeHelper.setView(AVChatActivity.this, firstRechargeGift, firstRechargeGiftClose);
            firstRechargeHelper.initData();
        } else {
            firstRechargeGift.setVisibility(View.GONE);
            firstRechargeGiftClose.setVisibility(View.GONE);
        }

        // 变脸功能
        View btn_mask = findViewById(R.id.btn_mask);
        btn_mask.setOnClickListener(this);
        btn_mask.setVisibility(PreferenceManager.getInstance().getUserGender() == 1 ? View.VISIBLE : View.GONE);
        tv_mask = findViewById(R.id.tv_mask);
        iv_mask_gb = findViewById(R.id.iv_mask_gb);
        // The mask button's text, background and hint image start from the stored mask preference.
        // switchMask keeps all three in step after each change.
        boolean maskOpen = PreferenceManager2.getInstance().getAvchatMask();
        tv_mask.setText(maskOpen ? "关闭面具" : "开启面具");
        tv_mask.setBackgroundResource(maskOpen ? R.drawable.shape_sp_mask_btn_bg_close : R.drawable.shape_sp_mask_btn_bg_open);
        iv_mask_gb.setVisibility(maskOpen ? View.GONE : View.VISIBLE);

        init = true;
    }

    /**
     * Fetches the own coin balance and the video chat announcement. Up to three retries with a
     * 5000 ms start timeout, which Volley's backoff doubles each time because the multiplier is
     * 1.0. Errors are ignored, so on failure the balance stays 0 and no notice is shown.
     */
    private void initData() {
        String url = ApiUtils.getApiUserInfo("coins|ann&code=video_chat_ann");
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(AVChatActivity.this, response)) {

                        Video_chat_ann videoChatAnn = JSON.parseObject(response.toString(), Video_chat_ann.class);

                        // setCoin also updates an open gift popup, so the balance there matches
                        // the server.
                        setCoin(Long.valueOf(videoChatAnn.getCoins()));

                        final Video_chat_ann.AnnBean ann = videoChatAnn.getAnn();

                        if (ann != null) {
                            ll_notice.setText(ann.getContent());
                            isShowNotice = true;

                            ll_notice.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Only announcements of type "link" react to a tap. type_id is
                                    // used as the URL and title as the page title.
                                    if ("link".equalsIgnoreCase(ann.getType())) {
                                        MyWebView.getInstance().setTitle(ann.getTitle()).setUrl(ann.getType_id()).show(AVChatActivity.this);
                                    }
                                }
                            });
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
        request.setTag(TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * The balance is stored first, so a GiftPopwindow created later by onClick gets the new value.
     * An existing popup is updated at once.
     */
    public void setCoin(long has_coins) {
        this.has_coins = has_coins;

        if (giftPopwindow != null) {
            giftPopwindow.setData(this.has_coins);
        }
    }
    

    /**
     * The blurred background is hidden or shown only in video mode. showInfo hides it when the
     * peer is not a man and playback already succeeded.
     */
    public void avBgVisibility(int visibility) {
        if (getAvChatHelper().isVideo() && speed_loading_vedio_ll != null) {
            speed_loading_bg.setVisibility(visibility);
        }
    }

    private void setRefuseReceive(boolean show) {
        refuse_receive.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void setAvChatInvited(boolean show, String message) {
        avchat_invited_tv.setVisibility(show ? View.VISIBLE : View.GONE);
        avchat_invited_tv.setText(message);
    }

    /**
     * The parameter name aside, true hides the accept row. onClick and onKeyDown read that
     * visibility to choose between chatCancel, when hidden, and chatRefuse, when visible.
     */
    public void setCancel(boolean isHost) {
        ll_receive.setVisibility(isHost ? View.GONE : View.VISIBLE);
    }

    /**
     * The height is measured only while it is 0. If the view is not laid out yet,
     * getGlobalVisibleRect leaves bottom at 0 and the next call tries again.
     */
    private void setTopRoot(boolean visible) {
        topRoot.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (topRootHeight == 0) {
            Rect r = new Rect();
            topRoot.getGlobalVisibleRect(r);
            topRootHeight = r.bottom;
        }
    }

    private void setMiddleRoot(boolean visible) {
        middleRoot.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setBottomRoot(boolean visible) {
        bottomRoot.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Loads the peer's profile, price fields and relation score. The uid is the identifier for the
     * placing side and the host id otherwise. isOutGoing selects the price wording in
     * getCoinsPerMinute and also sets custom_id as a side effect. It runs again after each
     * relation notice to refresh current_heart.
     */
    public void showInfo(final boolean isOutGoing) {
        String url = ApiUtils.getApiUserInfo("relation_score|vip_data|video_chat_price|video_chat_money|voice_chat_price|voice_chat_money|roomid|is_fav|uid|nickname|avatar|gender|live_level|wealth_level|city|age|sign|room_enter_cover|tag_list&uid=" + (getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId()));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    long coins_per_minute;
                    long money_per_minute;
                    if (getAvChatHelper().isVideo()) {
                        coins_per_minute = response.getLong("video_chat_price");
                        money_per_minute = response.getLong("video_chat_money");
                    } else {
                        coins_per_minute = response.getLong("voice_chat_price");
                        money_per_minute = response.getLong("voice_chat_money");
                    }
                    user = JSON.parseObject(response.toString(), User.class);
                    // The peer's gender is stored on the shared helper, so other parts read
                    // isMan() from this response.
                    getAvChatHelper().setMan(user.getGender() == 1);
                    if (!getAvChatHelper().isMan() && getAvChatManager().isPlaySucc())
                        ((AVChatActivity) getAvChatHelper().getActivity()).avBgVisibility(View.GONE);
                    // The last known relation score. systemNoticeMsg compares a new score against
                    // it to spot the move across 5.
                    current_heart = user.getRelation_score();
                    final int gender = user.getGender();
                    Spanned coinsPerMinute;
                    // A peer id of -1 gets an empty price label. A non-numeric id throws
                    // NumberFormatException, which the catch below swallows, so the rest of this
                    // profile is never filled in.
                    if (Integer.parseInt(getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId()) == -1) {
                        coinsPerMinute = Html.fromHtml("");
                    } else {
                        coinsPerMinute = getCoinsPerMinute(coins_per_minute, money_per_minute, isOutGoing, gender);
                    }
                    // When both sides have gender 1, the ringing label is emptied and isShowMoney
                    // turns false. The in-call label below still gets the text, but setTime hides
                    // it for this case.
                    if (PreferenceManager.getInstance().getUserGender() == 1 && gender == 1) {
                        isShowMoney = false;
                        coinsPerMinuteTV.setText("");
                    } else {
                        isShowMoney = true;
                        coinsPerMinuteTV.setText(coinsPerMinute);
                    }

                    if (!avatar.equalsIgnoreCase(user.getAvatar())) {
                        avatar = user.getAvatar();
                    }

                    coins_per_minute_calling.setText(coinsPerMinute);

                    speed_loading_fav.setVisibility(user.getIs_fav() == 0 ? View.VISIBLE : View.GONE);
                    nickname = user.getNickname();
                    speed_loading_name.setText(nickname);
                    speed_loading_id.setText(TextUtils.concat(getResources().getString(R.string.id_label), String.valueOf(user.getUid())));
                    // The peer's avatar is drawn twice: blurred with 5 box-blur passes of radius
                    // 10 as the full background, and sharp in the avatar view.
                    showUrlBlur(OtherUtils.getFileUrl(user.getAvatar()), 5, 10);
                    speed_loading_avator.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
                    //设置地址，年龄，签名
                    speed_loading_location_age.setText(user.getCity() + " " + user.getAge() + "岁");
                    speed_loading_sign.setText(user.getSign());
                    //设置标签
                    speed_loading_describe.removeAllViews();
                    // Tag views are rebuilt from scratch on every call, because the container was
                    // just emptied, so repeated refreshes don't duplicate tags.
                    if (user.getTag_list() != null) {
                        for (Tag tag : user.getTag_list()) {
                            TextView tagView = (TextView) LayoutInflater.from(AVChatActivity.this).inflate(R.layout.fragment_speed_dating_describe, speed_loading_describe, false);
                            tagView.setText(tag.getName());
                            speed_loading_describe.addView(tagView);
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
        request.setTag(TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * The old controller is passed on, so Fresco can reuse it when the background image is
     * replaced. An unparsable URL throws inside the try and the background is left as it was.
     */
    public void showUrlBlur(String url, int iterations, int blurRadius) {
        try {
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                    .setPostprocessor(new IterativeBoxBlurPostProcessor(iterations, blurRadius))
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(speed_loading_bg.getController())
                    .setImageRequest(imageRequest)
                    .build();
            speed_loading_bg.setController(controller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between a spend label with coins_per_minute and an earn label with money_per_minute,
     * and records custom_id. For example, an outgoing call by a gender 1 user with price 60 gives
     * the spend label with 60 and sets custom_id to the host id. An incoming call to a gender 2
     * user with money 30 gives the earn label with 30. systemNoticeMsg later compares custom_id
     * with the own user id.
     */
    private Spanned getCoinsPerMinute(long coins_per_minute, long money_per_minute, boolean isOutGoing, int gender) {
        Spanned coinsPerMinute;
        if (isOutGoing) {
            if (PreferenceManager.getInstance().getUserGender() == 1) {
                coinsPerMinute = Html.fromHtml(setText("消耗", "" + coins_per_minute, "金币/分钟"));
                custom_id = getAvChatHelper().getHostId();
            } else {
                if (gender == 1) {
                    coinsPerMinute = Html.fromHtml(setText("增加", "" + money_per_minute, "积分/分钟"));
                    custom_id = getAvChatHelper().getIdentifier();
                } else {
                    coinsPerMinute = Html.fromHtml(setText("消耗", "" + coins_per_minute, "金币/分钟"));
                    custom_id = getAvChatHelper().getHostId();
                }
            }
        } else {
            if (PreferenceManager.getInstance().getUserGender() == 2) {
                coinsPerMinute = Html.fromHtml(setText("增加", "" + money_per_minute, "积分/分钟"));
                custom_id = getAvChatHelper().getHostId();
            } else {
                if (gender == 1) {
                    coinsPerMinute = Html.fromHtml(setText("增加", "" + money_per_minute, "积分/分钟"));
                    custom_id = getAvChatHelper().getHostId();
                } else {
                    coinsPerMinute = Html.fromHtml(setText("消耗", "" + coins_per_minute, "金币/分钟"));
                    custom_id = getAvChatHelper().getIdentifier();
                }
            }
        }
        return coinsPerMinute;
    }

    /**
     * Builds three font spans: the label and the unit in white around the number in yellow
     * (#fbda30). The result goes through Html.fromHtml.
     */
    private String setText(String money_type, String money_num, String unit_hour) {
        return "<font color='#ffffff'>" + money_type + "</font><font color='#fbda30'>" + money_num + "</font><font color='#ffffff'>" + unit_hour + "</font>";
    }

    /**
     * Created on the thread that builds the activity, the main thread, so all posted runnables
     * touch views safely. onDestroy clears all of its pending work.
     */
    Handler handler = new Handler();

    /**
     * When a room session is active, it is closed first: the floating window is hidden, or the
     * room activity is finished. The media session then starts after 200 ms, so the room is torn
     * down before the call reuses the media stack. Otherwise a session held back by doBusiness
     * starts now.
     */
    private void acceptCall() {
        if (RoomController.getInstance().isInRoom()) {
            if (RoomController.getInstance().isNeedFloat()) {
                RoomController.getInstance().logoutBeforeRoom();
                RoomController.getInstance().setClose(true);
                RoomController.getInstance().setNeedFloat(false);
                RoomFloatingWindow.INSTANCE.hideFloatingWindow();
            } else {
                RoomController.getInstance().getBaseRoomHelper().onClose();
                Activity activity = RoomController.getInstance().getBaseRoomHelper().getActivity();
                if (activity != null) {
                    activity.finish();
                }
                RoomController.getInstance().getBaseRoomHelper().setActivity(null);
            }

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getAvChatManager().doBusiness();
                    showConnection();
                    doReceive();
                }
            }, 200);
        } else {
            if (isInRoom) {
                getAvChatManager().doBusiness();
            }
            showConnection();
            doReceive();
        }
    }

    /**
     * Both modes show the top bar and hide the accept/refuse row and the invitation text. Video
     * shows the bottom controls; audio shows the mute/speaker/hang-up row. The timer, the in-call
     * price and the notice stay hidden until onCallEstablish. The price label shows only when
     * isShowMoney is true.
     */
    private void showConnection() {
        if (getAvChatHelper().isVideo()) {
            setTopRoot(true);
            setRefuseReceive(false);
            setAvChatInvited(false, "");
            setMiddleRoot(true);
            setBottomRoot(true);
            setSwitchVideoVoice(false);
            chronometer.setVisibility(View.GONE);
            coins_per_minute_calling.setVisibility(View.GONE);
            ll_notice.setVisibility(View.GONE);

            coinsPerMinuteTV.setVisibility(isShowMoney ? View.VISIBLE : View.GONE);
        } else {
            setTopRoot(true);
            setRefuseReceive(false);
            setAvChatInvited(false, "");
            setMiddleRoot(true);
            setBottomRoot(false);
            setSwitchVideoVoice(true);
            chronometer.setVisibility(View.GONE);
            coins_per_minute_calling.setVisibility(View.GONE);
            ll_notice.setVisibility(View.GONE);

            coinsPerMinuteTV.setVisibility(isShowMoney ? View.VISIBLE : View.GONE);
        }
        // Stops the ring or connecting tone, since the user has acted on the call.
        AVChatSoundPlayer.instance().stop();
    }

    /**
     * Only the receiving side checks coins and accepts. The runnable is posted rather than called
     * directly, so hasCoin's error path can repost the same runnable for retries.
     */
    private void doReceive() {
        if (!getAvChatHelper().isHost()) {
            handler.post(runnable);
        }
    }

    /**
     * The per-minute price label shows only in video layout with money allowed. hasVoice=true
     * swaps in the audio control row.
     */
    private void setSwitchVideoVoice(boolean hasVoice) {
        if (isShowMoney) {
            coinsPerMinuteTV.setVisibility(hasVoice ? View.GONE : View.VISIBLE);
        } else {
            coinsPerMinuteTV.setVisibility(View.GONE);
        }
        mute_speaker_hangup.setVisibility(hasVoice ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts failed hasCoin requests and is never reset. The first four failures retry after 1000
     * ms each. The fifth shows a network toast and stops retrying.
     */
    private int receiveErrCount = 0;
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            hasCoin();
        }
    };

    /**
     * Fetches the price and coin balance of the profile for the peer uid, then accepts or offers a
     * recharge. A parse failure in the response is caught and printed, and neither accept nor
     * refuse happens.
     */
    private void hasCoin() {
        String url = ApiUtils.getApiUserInfo("video_chat_price|voice_chat_price|coins|gender&uid=" + (getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId()));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    long coinsPerMinute;
                    if (getAvChatHelper().isVideo()) {
                        coinsPerMinute = response.getLong("video_chat_price");
                    } else {
                        coinsPerMinute = response.getLong("voice_chat_price");
                    }
                    User mUser = JSON.parseObject(response.toString(), User.class);
                    // Acceptance rules, checked in order. A gender 2 local user always accepts.
                    // Both sides gender 1 always accepts. Otherwise the balance must cover one
                    // minute: with price 60, 100 coins accepts and 30 coins opens the recharge
                    // dialog.
                    long hasCoins = mUser.getCoins();

                    if (PreferenceManager.getInstance().getUserGender() == 2) {
                        receive();

                    } else if (PreferenceManager.getInstance().getUserGender() == 1 && mUser.getGender() == 1) {
                        receive();

                    } else if (hasCoins >= coinsPerMinute) {
                        receive();

                    } else {
                        // Both the dialog's yes button and its dismiss refuse the call with
                        // NO_COIN. The call is therefore declined however the dialog is closed.
                        OnekeyRechargeView.getInstance()
                                .setYesClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AVChatController.getInstance().chatRefuse(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), AVChatController.RefuseAction.NO_COIN.getValue());
                                    }
                                }).setDismissClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AVChatController.getInstance().chatRefuse(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), AVChatController.RefuseAction.NO_COIN.getValue());
                            }
                        }).show(AVChatActivity.this, CreateInType.AVCHAT.getValue());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                receiveErrCount++;
                if (receiveErrCount >= 5) {
                    ToastUtils.getInstance().showToast(getApplicationContext(), "网络连接异常，请检查您的网络");
                } else {
                    handler.postDelayed(runnable, 1000);
                }
            }
        });
        request.setTag(TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Accepts through the controller with the host id of the placing side. The screen changes
     * later, when the controller reports the call and onCallEstablish runs.
     */
    private void receive() {
        AVChatController.getInstance().acceptCall(getAvChatHelper().getChatType(), getAvChatHelper().getHostId());
    }

    /**
     * One-shot flag set in onCreate or after a dating login. enableToggle turns the toggles on
     * only while it is true and then clears it.
     */
    private boolean shouldEnableToggle;

    /**
     * Called once the call is connected. Video shows the top and bottom bars and starts the timer
     * with the notice allowed. Audio keeps the middle section with the audio control row and shows
     * a connected toast. Speaker and mic are both switched on.
     */
    public void onCallEstablish() {
        AVChatSoundPlayer.instance().stop();
        setAvChatInvited(false, "");

        getAvChatManager().enableSpeaker(true);

        if (getAvChatHelper().isVideo()) {
            enableToggle();

            // The true or false passed to setTime only decides whether the announcement may
            // appear, so audio calls never show it.
            setTime(true);
            setTopRoot(true);
            setMiddleRoot(false);
            setBottomRoot(true);
            setSwitchVideoVoice(false);
            speed_loading_describe.setVisibility(View.GONE);
        } else {
            enableToggle();

            setTime(false);
            setTopRoot(true);
            setRefuseReceive(false);
            setMiddleRoot(true);
            setBottomRoot(false);
            setSwitchVideoVoice(true);
            ToastUtils.getInstance().showToast(this, getResources().getString(R.string.avchat_received));
        }

        getAvChatManager().enableMic(true);
    }

    /**
     * Enables all four ToggleViews at most once per flag set, so repeated establish callbacks
     * don't re-enable them.
     */
    private void enableToggle() {
        if (shouldEnableToggle) {
            switchCameraToggle.enable();
            muteToggle.enable();
            muteVoiceToggle.enable();
            speakerToggle.enable();
            shouldEnableToggle = false;
        }
    }

    /**
     * Shows the timer and the in-call price only when money is shown. The notice also needs an
     * announcement from initData and the calling flag. Base is reset to now, so each call starts
     * at 00:00:00.
     */
    private void setTime(boolean calling) {
        if (isShowMoney) {
            chronometer.setVisibility(View.VISIBLE);
            coins_per_minute_calling.setVisibility(View.VISIBLE);

            if (isShowNotice) {
                ll_notice.setVisibility(calling ? View.VISIBLE : View.GONE);
            }
        } else {
            chronometer.setVisibility(View.GONE);
            coins_per_minute_calling.setVisibility(View.GONE);
            ll_notice.setVisibility(View.GONE);
        }

        // The listener replaces the chronometer's own text with hours:minutes:seconds. Each part
        // gets a leading zero below 10.
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                // Example: 3,725,000 ms elapsed gives h=1, m=(3,725,000-3,600,000)/60,000=2 and
                // s=(125,000-120,000)/1,000=5, shown as "01:02:05". The casts act on the
                // subtraction before the int division.
                long time = SystemClock.elapsedRealtime() - cArg.getBase();
                int h = (int) (time / 3600000);
                int m = (int) (time - h * 3600000) / 60000;
                int s = (int) (time - h * 3600000 - m * 60000) / 1000;
                String hh = h < 10 ? "0" + h : h + "";
                String mm = m < 10 ? "0" + m : m + "";
                String ss = s < 10 ? "0" + s : s + "";
                String timeString = hh + ":" + mm + ":" + ss;
                chronometer.setText(timeString);
            }
        });
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    /**
     * The controller and the dialog fragment hold each other: the fragment sends slider changes to
     * the controller as its callback, and the controller keeps the fragment.
     */
    public void initWTBeauty() {
        WTBeautyController beautyController = new WTBeautyController();
        beautyDialogFragment = new BeautyDialogFragment();
        beautyDialogFragment.setBeautyCallback(beautyController);
        beautyController.set(beautyDialogFragment);
    }

    /**
     * isAdded stops the fragment from being shown twice. Without the beauty feature, a version
     * check helper runs instead.
     */
    public void showBeautyPanel() {
        if (MyApplication.wtEnabled) {
            if (beautyDialogFragment != null && !beautyDialogFragment.isAdded()) {
                beautyDialogFragment.show(getSupportFragmentManager(), "BeautyDialogFragment");
            }
        } else {
            CheckUpdateVersionHelper.checkBeautyVersion(this);
        }
    }

    /**
     * Shows a centred "gift received" popup. The credit line prefers coins, then money, then
     * nothing. For example, coins "0" and money "20" gives "+20" with the points unit.
     */
    private void showLocalMsg(final String name, final String pic, String money, String coins) {
        // Built once and reused. Later calls only refresh the title, image, name and credit inside
        // the existing content view.
        if (msgPop == null) {
            // 加载布局
            ViewGroup menuView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.avchat_gift_present_success_pop, null);
            menuView.findViewById(R.id.avchat_present_success_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLocalMsg();
                }
            });

            // 窗口布局
            msgPop = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            msgPop.setFocusable(true);
            msgPop.setBackgroundDrawable(new BitmapDrawable());
            msgPop.setAnimationStyle(R.anim.bottom_in);
            msgPop.setOutsideTouchable(true);
        }

        TextView title = msgPop.getContentView().findViewById(R.id.tv_title);
        ImageView image = msgPop.getContentView().findViewById(R.id.gift_info_image);
        TextView nameView = msgPop.getContentView().findViewById(R.id.gift_info_name);
        TextView coinsView = msgPop.getContentView().findViewById(R.id.gift_info_coins);

        title.setText("收到礼物");
        if (name != null) {
            nameView.setText(name);
        }
        if (pic != null) {
            OtherUtils.displayImage(this, pic, image);
        }
        // A null, empty or "0" value counts as no credit for that currency.
        coinsView.setText(coins != null && !coins.isEmpty() && !"0".equalsIgnoreCase(coins) ? "+" + coins + "金币" : money != null && !money.isEmpty() && !"0".equalsIgnoreCase(money) ? "+" + money + "积分" : "");

        // 设置布局显示的位置
        if (!isFinishing()) {
            msgPop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }

        // Pending dismissal is removed before scheduling a new one, so each gift keeps the popup
        // up a full 3000 ms from its own arrival.
        handler.removeCallbacks(dismissGiftRun);
        handler.postDelayed(dismissGiftRun, 3000);
    }

    Runnable dismissGiftRun = new Runnable() {
        @Override
        public void run() {
            dismissLocalMsg();
        }
    };

    /**
     * Dismisses only a visible popup on an activity that is not finishing.
     */
    public void dismissLocalMsg() {
        if (msgPop != null && msgPop.isShowing()) {
            if (!isFinishing()) {
                msgPop.dismiss();
            }
        }
    }

    /**
     * Relation score of the peer from the latest showInfo. It starts at 0, so a first notice with
     * a score of 5 or more counts as crossing 5.
     */
    private int current_heart;

    /**
     * Handles "user_relation" notices. When the score rises from below 5 to 5 or more and
     * custom_id equals the own user id, the five-heart dialog for the peer is shown. For example,
     * current_heart 4 with score "5" shows it, and current_heart 5 does not. The dialog is created
     * on first use and reused after that.
     */
    @Override
    protected void systemNoticeMsg(Context context, Intent intent) {
        super.systemNoticeMsg(context, intent);

        try {
            String msg = intent.getStringExtra("msg");

            // The cheap contains("type") test skips parsing messages that cannot carry a type.
            if (msg != null && msg.contains("type")) {
                com.alibaba.fastjson.JSONObject obj = JSON.parseObject(msg);
                if (obj.getString("type").equals("user_relation")) {

                    try {
                        String score = obj.getJSONObject("data").getString("score");
                        // A non-numeric score throws inside the inner try, which skips only the
                        // dialog. The profile refresh below still runs.
                        if (current_heart < 5) {
                            if (Integer.valueOf(score) >= 5)
                                if (custom_id != null && custom_id.equalsIgnoreCase(PreferenceManager.getInstance().getUserId() + ""))
                                    if (fiveHeartDialog == null) {
                                        fiveHeartDialog = new FiveHeartDialog(this);
                                        fiveHeartDialog.showFiveHeartDialog(getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId());
                                    } else {
                                        fiveHeartDialog.showFiveHeartDialog(getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId());
                                    }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Refreshes the profile, and with it current_heart, so the next notice
                    // compares against the new score.
                    showInfo(getAvChatHelper().isHost());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the peer's uid from the user field. Success hides the follow button; any other reply
     * with err_msg shows that message as a toast. Network errors are ignored.
     */
    public void fav() {
        String uri = ApiUtils.getApiUserFavCreate("&fuid=" + user.getUid());
        JsonObjectRequest request = new JsonObjectRequest(uri, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.has("status") && response.getString("status").equals("ok")) {
                                ToastUtils.getInstance().showToast(AVChatActivity.this, "关注成功");
                                speed_loading_fav.setVisibility(View.GONE);
                            } else if (response.has("err_msg") && response.getString("err_msg") != null) {
                                ToastUtils.getInstance().showToast(AVChatActivity.this, response.getString("err_msg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Stops the controller's timer and any ring. removeCallbacksAndMessages(null) drops every
     * pending runnable on handler: hasCoin retries, the delayed accept and gift dismissal. Both
     * gift popups are closed so they don't outlive the window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        AVChatController.getInstance().stopTimer();
        AVChatSoundPlayer.instance().stop();
        handler.removeCallbacksAndMessages(null);
        if (giftPopwindow != null) {
            giftPopwindow.dismiss();
            giftPopwindow.dismissLocalMsg();
        }
        dismissLocalMsg();

        if(firstRechargeHelper != null) {
            firstRechargeHelper.onDestroy();
        }
    }

    /**
     * Back ends an established call: chatEnd for the placing side, chatEndAnswer for the receiver.
     * Before that, it refuses or cancels by the visibility of ll_receive, like the refuse button.
     * Default key handling then runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w(TAG, "onKeyDown: ");
            if (AVChatController.getInstance().mAvChatStatus == AVChatController.AVChatStatus.eAVChatEstablish) {
                if (getAvChatHelper().isHost()) {
                    AVChatController.getInstance().chatEnd(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), null);
                } else {
                    AVChatController.getInstance().chatEndAnswer(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), null);
                }
            } else {
                if (ll_receive.getVisibility() == View.VISIBLE) {
                    AVChatController.getInstance().chatRefuse(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), AVChatController.RefuseAction.DEFAULT.getValue());
                } else {
                    AVChatController.getInstance().chatCancel(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId());
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Toggle views reach here through toggleOn and toggleOff, and plain views through
     * setOnClickListener(this). Cases share ids where the video and audio layouts hold the same
     * control.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avchat_video_logout:
            case R.id.avchat_switch_audio_logout:
                // Both hang-up buttons end the call with the same host and receiver split as
                // onKeyDown.
                if (getAvChatHelper().isHost()) {
                    AVChatController.getInstance().chatEnd(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), null);
                } else {
                    AVChatController.getInstance().chatEndAnswer(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), null);
                }
                break;

            case R.id.refuse:
                // A visible accept row means this side is being called, so it refuses. Otherwise,
                // as for the placing side after setCancel(true), it cancels.
                if (ll_receive.getVisibility() == View.VISIBLE) {
                    AVChatController.getInstance().chatRefuse(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), AVChatController.RefuseAction.DEFAULT.getValue());
                } else {
                    AVChatController.getInstance().chatCancel(getAvChatHelper().getChatType(), getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId());
                }
                break;
            case R.id.speed_loading_report:
            case R.id.speed_loading_audio_report:
                // Report and follow need a loaded profile with a nonzero uid. Taps before showInfo
                // returns do nothing.
                if (user != null && user.getUid() != 0)
                    PopReportView.getInstance().setType("user").setType_id(String.valueOf(user.getUid())).setTo_uid(String.valueOf(user.getUid())).setShowCamera(!getAvChatHelper().isVideo()).show(this);
                break;

            case R.id.speed_loading_fav:
            case R.id.speed_loading_audio_fav:
                if (user != null && user.getUid() != 0) {
                    fav();
                }
                break;

            case R.id.avchat_switch_camera:
                getAvChatManager().switchCamera();
                break;

            // Both mute buttons flip the mic once. Both icons are then set from the new state, so
            // the video and audio rows agree.
            case R.id.avchat_video_mute:
            case R.id.avchat_switch_audio_mute:
                getAvChatManager().changeMic();
                avchat_voice_mute.setImageResource(getAvChatManager().getMicState() ? R.drawable.supei_mute : R.drawable.supei_mute_close);
                avchat_audio_mute.setImageResource(getAvChatManager().getMicState() ? R.drawable.supei_mute : R.drawable.supei_mute_close);
                ToastUtils.getInstance().showToast(this, getAvChatManager().getMicState() ? getResources().getString(R.string.avchat_open_mic) : getResources().getString(R.string.avchat_close_mic));
                break;

            // The icon and toast read the speaker state after the change, so they show the new
            // setting.
            case R.id.speed_switch_audio_loudspeaker:
                getAvChatManager().changeSpeaker();
                speed_switch_audio_loudspeaker.setImageResource(getAvChatManager().getSpeakerState() ? R.drawable.yylt_ysq : R.drawable.yylt_ysq_hover);
                ToastUtils.getInstance().showToast(this, getAvChatManager().getSpeakerState() ? getResources().getString(R.string.avchat_open_loudspeaker) : getResources().getString(R.string.avchat_close_loudspeaker));
                break;
            case R.id.speed_dating_meiyan:
                showBeautyPanel();
                break;
            case R.id.avchat_dating_gift:
            case R.id.avchat_switch_audio_gift:
                // A new popup is built on each tap with the current balance. setCoin updates only
                // the most recent one.
                giftPopwindow = new GiftPopwindow(this, getWindow().getDecorView(), has_coins);
                giftPopwindow.show(user);
                break;
            case R.id.avchat_switch_audio_protect:
            case R.id.avchat_switch_protect:
                WardActivity.startWardActivity(this, getAvChatHelper().isHost() ? getAvChatHelper().getIdentifier() : getAvChatHelper().getHostId(), nickname, avatar);
                break;
            // Turning the mask off needs no confirmation. Turning it on first shows an explanation
            // while the tips preference is set. Choice 0 cancels. Any other choice applies the
            // mask, and a checked box turns the tips off.
            case R.id.btn_mask:
                // 变脸
                boolean maskOpen = PreferenceManager2.getInstance().getAvchatMask();
                if (maskOpen) {
                    switchMask();
                } else {
                    if (PreferenceManager2.getInstance().getAvchatMaskTips()) {
                        SelectDialog.Builder(this).setTitle("提示").setMessage("开启面具后，对方将无法看见您，您可以在视频时随时关闭/开启该功能")
                                .setNoLongerCheckBoxStatus(true, true).setOnSelectedListener(new SelectDialog.OnSelectedListener() {
                            @Override
                            public void onSelected(int index, boolean checked) {
                                if (index == 0) return;
                                switchMask();
                                if (checked) {
                                    PreferenceManager2.getInstance().setAvchatMaskTips(false);
                                }
                            }
                        }).build().show();
                    } else {
                        switchMask();
                    }
                }
                break;
        }
    }

    /**
     * Sends the opposite of the stored mask state. Only on a success reply does it store the new
     * value, update the button, text and hint image, and stop or restart the local camera, video
     * and both preview paths. A failed or error reply leaves state and views unchanged.
     */
    private void switchMask() {
        boolean maskOpen = PreferenceManager2.getInstance().getAvchatMask();
        String url = ApiUtils.getApiUserInfo("magisk_change&open_magisk=" + (maskOpen ? "0" : "1"));
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(AVChatActivity.this, response)) {
                        // maskOpen is the value read before the request, so the stored state flips
                        // relative to the click even if other code changed it in between.
                        boolean mask = !maskOpen;
                        PreferenceManager2.getInstance().setAvchatMask(mask);
                        ToastUtils.getInstance().showToast(AVChatActivity.this, mask ? "开启面具成功" : "关闭面具成功");
                        tv_mask.setText(mask ? "关闭面具" : "开启面具");
                        tv_mask.setBackgroundResource(mask ? R.drawable.shape_sp_mask_btn_bg_close : R.drawable.shape_sp_mask_btn_bg_open);
                        iv_mask_gb.setVisibility(mask ? View.GONE : View.VISIBLE);
                        getAvChatManager().updatePublishViewMask(mask);

                        // 变脸
                        if (mask) {
                            getAvChatManager().disableVideo();
                            getAvChatManager().enableCamera(false);
                            getAvChatManager().stopPreview();
                            getAvChatManager().trtcStopLocalPreview();
                        } else {
                            getAvChatManager().enableVideo();
                            getAvChatManager().enableCamera(true);
                            getAvChatManager().startPreview();
                            getAvChatManager().trtcStartLocalPreview();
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
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Both toggle directions forward to onClick. The new state is then read from the manager, not
     * taken from which callback fired.
     */
    @Override
    public void toggleOn(View v) {
        onClick(v);
    }

    @Override
    public void toggleOff(View v) {
        onClick(v);
    }

    @Override
    public void toggleDisable(View v) {

    }

    private int mGitNumber;

    public int getmGitNumber() {
        return mGitNumber;
    }

    public void setmGitNumber(int mGitNumber) {
        this.mGitNumber = mGitNumber;
    }

    /**
     * Sends the local "onAVChatFinish" broadcast with the "from" extra of the launching intent
     * before finishing, so listeners hear of every close, whatever triggered it.
     */
    @Override
    public void finish() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("onAVChatFinish").putExtra("from", getIntent().getStringExtra("from")));
        super.finish();
    }

}
