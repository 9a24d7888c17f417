/*
 * Shows a splash ad kept in preferences and counts down to MainActivity. onCreate registers a
 * login listener and requests user info, then initData parses the ad and starts one-second ticks
 * on LkHandler. Each tick takes 1000 from mSkipTime, and startMainActivity runs once it reaches 0.
 * Opening the ad link pauses the ticks and onActivityResult resumes them. The skip button is made
 * visible when login completes.
 */
package com.pelvonor.chat.modules;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.torvalia.qingshu.MainActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.common.util.string.StringUtil;
import com.pelvonor.chat.model.SplashAd;
import com.pelvonor.chat.thridparty.ilive.OnLoginListener;
import com.pelvonor.chat.utils.OtherUtils;

import java.lang.ref.WeakReference;

public class AdvertisementActivity extends BaseActivity implements View.OnClickListener {

    private SimpleDraweeView mAdvertiseImage;
    private TextView mAdvertiseSkip;
    private View mAdvertiseInfo;
    private LkHandler mHandler;

    /**
     * Remaining ad time in milliseconds; it is not reset while the link page is open, so the
     * countdown resumes where it stopped.
     */
    private long mSkipTime = 0;
    private SplashAd mSplashAds;
    private final int WHAT_COUNT_DOWN = 101;
    private final int REQUEST_CODE_WEB = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement_layout);

        hideStatusBar();

        mAdvertiseImage = findViewById(R.id.advertise_bg);
        mAdvertiseSkip = findViewById(R.id.advertise_skip);
        mAdvertiseInfo = findViewById(R.id.advertise_info_rl);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdvertiseSkip.getLayoutParams();
            params.setMargins(0, ScreenUtil.getStatusBarHeight(this), 0, 0);
            mAdvertiseSkip.setLayoutParams(params);
        }

        mAdvertiseSkip.setOnClickListener(this);
        mAdvertiseInfo.setOnClickListener(this);
        updateUserInfo();
        initData();
    }


    private void initData() {
        mHandler = new LkHandler(this);
        String splashAdString = PreferenceManager.getInstance().getSplashAd();
        try {
            // With an empty string no image is set and no tick is scheduled, so only the skip
            // button leaves this screen. Any exception while parsing or applying the ad, such as
            // malformed JSON, starts MainActivity instead.
            if (!splashAdString.isEmpty()) {
                SplashAd splashAd = JSON.parseObject(splashAdString, SplashAd.class);
                // mSplashAds is kept only for an ad with an image, and onClick needs it to open
                // the link.
                if (splashAd != null && splashAd.getImage() != null) {
                    mSplashAds = splashAd;
                    mAdvertiseImage.setImageURI(OtherUtils.getFileUrl(splashAd.getImage()));
                }
                mSkipTime = splashAd.getTime();
                mAdvertiseSkip.setText(String.format(getResources().getString(R.string.advertise_skip), mSkipTime / 1000));
                mHandler.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, 1000);
                // The info area, which opens the link, shows only for a non-empty url.
                mAdvertiseInfo.setVisibility(splashAd.getUrl() != null && !splashAd.getUrl().isEmpty() ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            startMainActivity();
        }
    }


    /**
     * Subtracts before dividing, so the label shows the seconds left after this tick. From 3000 ms
     * the ticks show 2, 1 and 0, and the third tick starts MainActivity. From 2500 ms they show 1,
     * 0 and 0, since -500 / 1000 truncates to 0.
     */
    private long getCount() {
        mSkipTime = mSkipTime - 1000;
        return mSkipTime / 1000;
    }

    private void updateUserInfo() {
        setOnLoginListener();
        UserHelper.getInstance().getUserInfo();
        UserHelper.getInstance().getQueryID();
    }

    private void setOnLoginListener() {

        UserHelper.getInstance().setOnLoginListener(new OnLoginListener() {
            @Override
            public void onComplete(boolean success) {
                launcherCountAndTime();
                // Location starts only when the stored preference asks for it and the permission
                // check passes.
                if (PreferenceManager.getInstance().getNeedLocatePermit() && permissionCheck(MyApplication.locHelper.permissionMustNeedManifest, 3)) {
                    MyApplication.locHelper.start();
                }
                mAdvertiseSkip.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Left empty so the back key cannot leave the ad.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.advertise_info_rl:
                // Needs a non-empty url and a title; pausing the ticks keeps MainActivity from
                // starting while the page is open.
                if (mSplashAds != null && mSplashAds.getUrl() != null && !StringUtil.isEmpty(mSplashAds.getUrl()) && mSplashAds.getTitle() != null) {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("title", mSplashAds.getTitle());
                    intent.putExtra("url", mSplashAds.getUrl());
                    startActivityForResult(intent, REQUEST_CODE_WEB);
                    if (mHandler != null) {
                        mHandler.removeMessages(WHAT_COUNT_DOWN);
                    }
                }
                break;
            case R.id.advertise_skip:
                startMainActivity();
                break;
        }
    }

    /**
     * Cancelling pending ticks first stops a queued tick from starting MainActivity a second time.
     */
    private void startMainActivity() {
        if (mHandler != null) {
            mHandler.removeMessages(WHAT_COUNT_DOWN);
        }
        Intent intent = new Intent(AdvertisementActivity.this, MainActivity.class);
        if (getIntent() != null) {
            // type is forwarded only with identify, so MainActivity gets both or neither.
            if (getIntent().hasExtra("identify")) {
                intent.putExtra("identify", getIntent().getStringExtra("identify"));
                intent.putExtra("type", getIntent().getSerializableExtra("type"));
            }
        }
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of stacking
        // another, and finish drops the ad screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null)
            mHandler.removeMessages(WHAT_COUNT_DOWN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resumes ticking one second after returning, whatever the result code.
        if (requestCode == REQUEST_CODE_WEB) {
            if (mHandler != null) {
                mHandler.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, 1000);
            }
        }
    }

    private void launcherCountAndTime() {
    }

    private class LkHandler extends Handler {
        WeakReference<AdvertisementActivity> chatActivity;

        LkHandler(AdvertisementActivity activity) {
            this.chatActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (chatActivity.get() == null) return;
            if (msg.what == WHAT_COUNT_DOWN) {
                mAdvertiseSkip.setText(String.format(getResources().getString(R.string.advertise_skip), getCount()));
                // The label is updated first, so it reads 0 as MainActivity starts; otherwise the
                // next tick is queued one second out.
                if (mSkipTime <= 0) {
                    startMainActivity();
                } else {
                    mHandler.sendEmptyMessageDelayed(WHAT_COUNT_DOWN, 1000);
                }
            }
        }
    }
}
