/*
 * Shows a queue of profile videos fetched from the login-page-media API, one at a time, and sends
 * the user to LoginActivity when the list is empty or loading fails. initData fills
 * login_page_media once, then setData pops the first entry, fills the profile views and has
 * setDataSource start its video. MyHandler's two delayed messages and the player's onPlay callback
 * share the flags mIsConnectionTime and mRenderingStart. Whichever arrives last starts the
 * countdown, or refresh moves on to the next entry if the video never renders. The connect and
 * favourite buttons open LoginDialog, the connect button only after the permission check passes.
 */
package com.pelvonor.chat.modules.fake;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.CircleTextProgressbar;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.textview.DINTextView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.LoginPageMedia;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.chatroom.helper.ResourceHelper;
import com.pelvonor.chat.modules.speeddating.Helper.SpeedDatingPullHelper;
import com.pelvonor.chat.modules.widgets.LoginDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.FileUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The screen cycles through entries until it reaches close(), where it starts LoginActivity and
 * finishes itself. It also finishes itself on result code RESULT_OK for request 101.
 */
public class FakeSpeedDatingActivity extends BaseActivity{
    private static final String TAG = "FakeSpeedDatingActivity";
    /**
     * Requested with request code 4 by showLoginDialog. onRequestPermissionsResult only reacts to
     * that code.
     */
    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WAKE_LOCK,Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 连接等待时间下限
    private static final long CONNECTION_TIME_MIN = 1000;
    // 连接等待时间上限
    private static final long CONNECTION_TIME_MAX = 4000;
    // handler 消息：到达连接等待时间下限
    private static final int WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME = 104;
    // handler 消息：到达连接等待时间上限
    private static final int WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME = 105;


    private FrameLayout video_layout;
    private SimpleDraweeView sdv_avatar;
    private TextView tv_nickname;
    private TextView tv_city;
    private TextView tv_age;
    private TextView tv_sign;
    private CircleTextProgressbar tv_count_down;
    private TextView tv_count_down_label;

    private DINTextView tv_id;

    private View loading_layout;
    private SimpleDraweeView sdv_loading;


    /**
     * Set only by arriveConnectionWaitingMinTime when the video has not rendered yet. onPlay then
     * treats a later first frame as the signal to cancel the max-time message and start the
     * countdown.
     */
    private boolean mIsConnectionTime; // 是否到达连接时间
    // 是否渲染完，即：开始播放视频
    private boolean mRenderingStart;


    /**
     * Holds the activity only through a weak reference, so delayed messages still queued do not
     * keep a destroyed activity alive.
     */
    private final Handler mHandler = new MyHandler(this);

    private SpeedDatingPullHelper speedDatingPullHelper; // 拉流对象
    /**
     * Used both as the number first shown in the ring and, times 1000, as its duration in
     * milliseconds: 5 gives a 5000 ms countdown.
     */
    private int mCountDownTime = 5;//倒计时秒数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_speed_dating);
        // Views must exist before init and initData run, because the network response ends in
        // setData, which writes into them. The pull helper must also exist by then, or
        // setDataSource skips playback.
        hideStatusBar();
        initView();
        init();
        initData();
    }

    private void initView() {
        // On KitKat and later, topLine's top margin is set to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View view = findViewById(R.id.topLine);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            params.topMargin = ScreenUtil.getStatusBarHeight(this);
            view.setLayoutParams(params);
        }
        video_layout = findViewById(R.id.video_layout);
        findViewById(R.id.close).setOnClickListener(noDoubleClickListener);
        sdv_avatar = findViewById(R.id.sdv_avatar);
        findViewById(R.id.fav).setOnClickListener(noDoubleClickListener);

        tv_nickname = findViewById(R.id.tv_nickname);
        tv_id = findViewById(R.id.tv_id);
        tv_city = findViewById(R.id.tv_city);
        tv_age = findViewById(R.id.tv_age);
        tv_sign = findViewById(R.id.tv_sign);
        tv_count_down = findViewById(R.id.tv_count_down);
        tv_count_down_label = findViewById(R.id.tv_count_down_label);
        loading_layout = findViewById(R.id.loading_layout);
        sdv_loading = findViewById(R.id.sdv_loading);
        findViewById(R.id.btn_refresh).setOnClickListener(noDoubleClickListener);
        findViewById(R.id.btn_connect).setOnClickListener(noDoubleClickListener);
    }

    private void close(){
        // Pending timing messages are dropped first, so a delayed message cannot call refresh or
        // start a countdown after leaving.
        removeMsgConnectionWaiting();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void refresh(){
        // Cancels both timers, shows the loading overlay and resets the countdown ring, then
        // advances to the next queued entry. If the queue is empty, setData closes the screen.
        removeMsgConnectionWaiting();
        showLoadingAnim();
        countDownEnd();
        setData();
    }

    private void showLoginDialog(){
        // The dialog opens only when permissionCheck returns true. Otherwise it is retried from
        // onRequestPermissionsResult once every permission is granted.
        if (permissionCheck(permissionManifest,4)){
            new LoginDialog(this).show();
        }
    }

    private void initData() {
        String url = ApiUtils.getApiAppLoginPageMedia();
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only the first response is applied, so the queue is never filled twice.
                if (isLoadedData == false) {
                    isLoadedData = true;
                    try {
                        if (!MySingleton.showErrorCode(FakeSpeedDatingActivity.this, response)) {

                            // A missing or null array leaves the queue empty, and the following
                            // setData then closes the screen.
                            List<LoginPageMedia> list = JSON.parseArray(response.getString("login_page_media"), LoginPageMedia.class);
                            if (list != null) {
                                login_page_media.addAll(list);
                            }
                            setData();
                        }else {
                            // An error code in the response, a parse exception, or a network error
                            // all lead to close().
                            close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        close();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                close();
            }
        });

        // Volley policy: 5000 ms timeout, up to 3 retries, backoff multiplier 1.0, so every
        // attempt keeps the same 5000 ms timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    private void setData(){
        if (login_page_media.isEmpty()) {
            close();
            return;
        }
        // Entries are consumed from the front and never put back, so each profile is shown at most
        // once per visit.
        LoginPageMedia media = login_page_media.remove(0);
        tv_count_down_label.setText(media.getTitle());

        sdv_avatar.setImageURI(OtherUtils.getFileUrl(media.getAvatar()));
        tv_nickname.setText(media.getNickname());
        tv_id.setText("ID:"+media.getUid());
        tv_city.setText(media.getProvince());
        tv_age.setText(media.getAge());
        tv_sign.setText(media.getSign());

        setDataSource(OtherUtils.getFileDomainUrl(media.getVideo_url()));
    }

    // 设置流
    private void setDataSource(String url) {
        Log.w(TAG, "url: " + url);
        // Each call stops the previous stream and installs a fresh callback before anything else
        // changes.
        if (speedDatingPullHelper != null) {
            speedDatingPullHelper.stopPlay();
            speedDatingPullHelper.setOnPlayCallback(new SpeedDatingPullHelper.OnPlayCallback() {
                @Override
                public void onPlay(int state) {
                    // Only state 0 is acted on; other states are ignored.
                    if (state == 0){ //开始播放
                        mRenderingStart = true;
                        // The first frame arrived after the 1000 ms minimum had already passed.
                        // Example: the frame arrives at 2500 ms, during the 4000 ms wait, so the
                        // max message is cancelled and the countdown starts at once.
                        if (mIsConnectionTime) {
                            // 已经到达连接时间，则取消到达时间上限的 Msg
                            mIsConnectionTime = false;
                            mRenderingStart = false;
                            mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME);
                            initCountDown();
                        }
                    }
                }
            });
            // A new texture view replaces whatever video_layout held, so only one player surface
            // is ever attached.
            PLVideoTextureView plVideoTextureView = new PLVideoTextureView(this);
            plVideoTextureView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            if (video_layout != null) {
                video_layout.removeAllViews();
                video_layout.addView(plVideoTextureView);
            }
            speedDatingPullHelper.setPLVideoTextureView(plVideoTextureView);
            // 设置流
            speedDatingPullHelper.setPlayUrl(url);
            speedDatingPullHelper.setMic("0");
            // 播放视频
            speedDatingPullHelper.playVideo();
            // Restarts the minimum wait from now. A message left over from an earlier entry cannot
            // end this entry's wait early.
            mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME);
            mHandler.sendEmptyMessageDelayed(WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME, CONNECTION_TIME_MIN);
        }
    }

    /**
     * 7.初始化倒计时
     */
    private void initCountDown() {
        if (loading_layout != null) {
            loading_layout.setVisibility(View.GONE);
        }
        if (tv_count_down != null) {
            tv_count_down.setText(String.valueOf(mCountDownTime));
        }
        // Hides the loading overlay before the ring starts.
        countDownUpdate();
    }

    /**
     * 8.更新倒计时
     */
    private void countDownUpdate() {
        if (tv_count_down != null) {
            tv_count_down.setTimeMillis(mCountDownTime * 1000);
            tv_count_down.start();
            tv_count_down.setCountdownProgressListener(0, new CircleTextProgressbar.OnCountdownProgressListener() {
                @Override
                public void onProgress(int what, int progress) {
                    // When the ring reaches 0 it is stopped and refresh loads the next entry. This
                    // loops until the queue runs out.
                    if (progress == 0) {
                        if (tv_count_down != null) {
                            tv_count_down.stop();
                        }
                        refresh();
                    }
                }
            });
        }
    }

    /**
     * 9.显示加载动画
     */
    private void showLoadingAnim() {

        // Fresco loads the animated drawable through a res: URI whose path is the resource id.
        String str = String.valueOf(R.drawable.speed_dating_loading);

        Uri uri = new Uri.Builder()
                .scheme("res")
                .path(str)
                .build();

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(sdv_loading.getController())
                .build();

        if (sdv_loading != null) {
            sdv_loading.setController(controller);
        }
    }


    /**
     * 10.倒计时结束
     */
    private void countDownEnd() {
        if (loading_layout != null) {
            loading_layout.setVisibility(View.VISIBLE);
        }
        if (tv_count_down != null) {
            tv_count_down.stop();
            tv_count_down.resetProgress();
        }
    }

    /**
     * 11.到达连接时间下限
     */
    private void arriveConnectionWaitingMinTime() {
        // Example: if the first frame arrived at 600 ms, mRenderingStart is already true at 1000
        // ms and the countdown starts now. If not, the max message fires at 1000 + 4000 = 5000 ms
        // unless onPlay cancels it first.
        mIsConnectionTime = true;
        if (mRenderingStart) {
            // Both flags are cleared so the next entry starts from a clean state.
            mRenderingStart = false;
            mIsConnectionTime = false;
            initCountDown();
        } else {
            mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME);
            // 未渲染成功，则延迟一定时间后，到达时间上限
            mHandler.sendEmptyMessageDelayed(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME, CONNECTION_TIME_MAX);
        }
    }

    /**
     * 12.到达连接时间上限
     */
    private void arriveConnectionWaitingMaxTime() {
        //开始刷新页面
        refresh();
    }

    /**
     * 13.移除相关Msg
     */
    private void removeMsgConnectionWaiting() {
        // Both message kinds must be removed. A stale max message would otherwise call refresh and
        // skip an entry.
        mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME);
        mHandler.removeMessages(WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME);
    }

    /**
     * 14. 初始化
     */
    private void init() {
        speedDatingPullHelper = new SpeedDatingPullHelper();
    }

    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Timers stop while the activity is not visible, so no entry is skipped in the background.
        removeMsgConnectionWaiting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also stops the countdown ring and the stream, so neither can call back into a destroyed
        // screen.
        removeMsgConnectionWaiting();

        if (tv_count_down != null) {
            tv_count_down.stop();
        }

        if (speedDatingPullHelper != null) {
            speedDatingPullHelper.stopPlay();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 matches the request made by showLoginDialog.
        if (requestCode == 4){
            boolean isAllGranted = true;
            for (int i = 0; i < permissions.length; i++){
                // Each denied permission clears isAllGranted. Camera, audio and write-storage
                // denials each show a toast. Wake-lock and read-storage denials show none but
                // still keep the dialog closed.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED){
                    isAllGranted = false;
                    int msgId = 0;
                    if (Manifest.permission.CAMERA.equals(permissions[i])) {
                        msgId = R.string.no_camera_permission;
                    } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                        msgId = R.string.no_record_audio_permission;
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        msgId = R.string.no_write_external_storate;
                    }
                    if (msgId != 0) {
                        Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (isAllGranted){
                // On first install, a background thread deletes the files under the cache root and
                // then downloads the resource files, off the UI thread.
                if (PreferenceManager.getInstance().getFirstInstall()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            FileUtils.deleteFileNoDirectory(new File(AppHelper.getLBRootCachePathDir()));
                            ResourceHelper.getInstance().DownloadAllResourceFile();
                        }
                    }).start();
                }
                // Goes through the permission check again before the dialog opens.
                showLoginDialog();
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101 && resultCode == RESULT_OK){
            finish();
        }
    }

    private NoDoubleClickListener noDoubleClickListener = new NoDoubleClickListener(1000) {
        @Override
        public void onNoDoubleClick(View v) {
            switch (v.getId()){
                case R.id.close:
                    close();
                    break;
                case R.id.fav:
                    new LoginDialog(FakeSpeedDatingActivity.this).show();
                    break;
                case R.id.btn_refresh:
                    refresh();
                    break;
                case R.id.btn_connect:
                    showLoginDialog();
                    break;
            }
        }
    };

    /**
     * Filled once by initData and drained from the front by setData.
     */
    private List<LoginPageMedia> login_page_media = new ArrayList<>();

    /**
     * Set by the first response so that any later response is ignored.
     */
    private boolean isLoadedData = false;

    private static class MyHandler extends Handler{

        private final WeakReference<FakeSpeedDatingActivity> fakeSpeedDatingActivityWeakReference;

        public MyHandler(FakeSpeedDatingActivity activity) {
            fakeSpeedDatingActivityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FakeSpeedDatingActivity activity = fakeSpeedDatingActivityWeakReference.get();
            // The activity may already be gone when a delayed message runs. In that case the
            // message is dropped.
            if (activity == null){
                return;
            }
            // Unknown message codes are ignored.
            switch (msg.what){
                case WHAT_ARRIVE_CONNECTION_WAITING_MIN_TIME:
                    activity.arriveConnectionWaitingMinTime();
                    break;
                case WHAT_ARRIVE_CONNECTION_WAITING_MAX_TIME:
                    activity.arriveConnectionWaitingMaxTime();
                    break;
                default:
                    break;
            }
        }
    }

}
