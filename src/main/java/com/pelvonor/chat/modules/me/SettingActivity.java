/*
 * Shows the signed-in user's settings. It has toggles mirrored from a server request, local sound
 * and push toggles kept only in PreferenceManager, and entries for cache clearing, blacklist,
 * logout, account closing, agreements, privacy and the overlay permission. Data loads on window
 * focus, not in onCreate. needRefresh starts true, so the first focus runs initData, and
 * onActivityResult turns it back on when a child activity returns RESULT_OK. initData parses the
 * response into user, and setData copies it into the toggles. Each server-backed toggle click then
 * sends its new state through save, which on success asks UserHelper to reload the settings.
 */
package com.pelvonor.chat.modules.me;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.me.PrivacySettingsActivity;
import com.torvalia.qingshu.util.FloatPermissionChecker;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.me.widget.CloseAccountDialog;
import com.pelvonor.chat.modules.widgets.BSheetDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.FileUtils;
import com.pelvonor.chat.utils.ToastUtils;

import java.io.File;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * All but openRoomFloatingWindowBtn mirror server settings; that one reflects whether the app
     * holds the overlay permission.
     */
    private ToggleButton videoOnlineBtn, voiceOnlineBtn, voiceNoticeBtn, vibrationNoticeBtn, sendGiftLogBtn, giftLogBtn, massMsgBtn, incomeBtn, locationBtn,openRoomFloatingWindowBtn;
    /**
     * When true, the next gain of window focus reloads settings from the server; it is cleared
     * after each load is started.
     */
    private boolean needRefresh = true;
    /**
     * Only the first load shows the loading popup; later refreshes update the toggles without it.
     */
    private boolean isFirstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me_setting_activity);
        initView();
    }

    private void initView() {
        TextView textView = findViewById(R.id.title);
        textView.setText("设置");
        findViewById(R.id.backBtn).setOnClickListener(this);

        findViewById(R.id.topBarRightBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtnImg).setVisibility(View.GONE);
        videoOnlineBtn = findViewById(R.id.videoOnlineBtn);
        videoOnlineBtn.setOnClickListener(this);
        voiceOnlineBtn = findViewById(R.id.voiceOnlineBtn);
        voiceOnlineBtn.setOnClickListener(this);
        voiceNoticeBtn = findViewById(R.id.voiceNoticeBtn);
        voiceNoticeBtn.setOnClickListener(this);
        vibrationNoticeBtn = findViewById(R.id.vibrationNoticeBtn);
        vibrationNoticeBtn.setOnClickListener(this);

        sendGiftLogBtn = findViewById(R.id.sendGiftLogBtn);
        sendGiftLogBtn.setOnClickListener(this);
        giftLogBtn = findViewById(R.id.giftLogBtn);
        giftLogBtn.setOnClickListener(this);
        massMsgBtn = findViewById(R.id.massMsgBtn);
        massMsgBtn.setOnClickListener(this);
        incomeBtn = findViewById(R.id.incomeBtn);
        incomeBtn.setOnClickListener(this);
        locationBtn = findViewById(R.id.locationBtn);
        locationBtn.setOnClickListener(this);
        openRoomFloatingWindowBtn = findViewById(R.id.openRoomFloatingWindow);
        openRoomFloatingWindowBtn.setOnClickListener(this);
        findViewById(R.id.close_account).setOnClickListener(this);
        findViewById(R.id.privacy_setting).setOnClickListener(this);
        findViewById(R.id.clear_cache).setOnClickListener(this);
        findViewById(R.id.blacklist_layout).setOnClickListener(this);
        // Gender value 2 hides the sent-gift-log row; any other value hides the income section.
        // setData can also hide the income section later.
        if (PreferenceManager.getInstance().getUserGender() == 2) {
            findViewById(R.id.rl_sendGiftLog).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_income_layout).setVisibility(View.GONE);
        }
        findViewById(R.id.logout_layout).setOnClickListener(this);
        findViewById(R.id.userAgreement).setOnClickListener(this);
        findViewById(R.id.userPrivAgreement).setOnClickListener(this);

        View debug_setting_layout = findViewById(R.id.debug_setting_layout);
        debug_setting_layout.setOnClickListener(this);
        debug_setting_layout.setVisibility(View.GONE);

        ToggleButton slotMachineSound = findViewById(R.id.slotMachineSound);
        // The preference is stored as an int, and only exactly 1 counts as on.
        slotMachineSound.setChecked(PreferenceManager.getInstance().getSlotMachineSound() == 1);
        // This toggle and the push-notice toggle below change only the local preference and send
        // nothing to the server.
        slotMachineSound.setOnCheckedChangeListener(
                (buttonView, isChecked) -> PreferenceManager.getInstance().setSlotMachineSound(isChecked ? 1 : 0));

        ToggleButton chatPushNotice = findViewById(R.id.chat_push_notice);
        chatPushNotice.setChecked(PreferenceManager.getInstance().getChatPushNotice() == 1);
        chatPushNotice.setOnCheckedChangeListener(
                (buttonView, isChecked) -> PreferenceManager.getInstance().setChatPushNotice(isChecked ? 1 : 0));
    }

    private void initData() {
        if (isFirstLoad) {
            isFirstLoad = false;
            PopLoading.getInstance().setText("加载中").show(this);
        }
        // Requested fields are joined with "|" into one query.
        String url = ApiUtils.getApiUserInfo("user_setting|is_show|gift_push|accept_invite");
        JsonObjectRequest postRequest = new JsonObjectRequest(url, null,
                response -> {
                    try {
                        // The popup is hidden before parsing so it closes even if parsing throws.
                        // On later refreshes no popup was shown, and hide is still called.
                        PopLoading.getInstance().hide(this);
                        user = JSON.parseObject(response.toString(), User.class);
                        setData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                volleyError -> {
                    // On network failure only the popup closes; the toggles keep their layout
                    // defaults or earlier values.
                    PopLoading.getInstance().hide(this);
                }
        );
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        MySingleton.getInstance().getRequestQueue().add(postRequest);
    }

    private void setData() {
        // A missing user_setting block leaves every toggle as it was.
        if (user.getUser_setting() != null) {
            // Any positive value counts as on; for example, 2 checks the toggle and 0 unchecks it.
            videoOnlineBtn.setChecked(user.getUser_setting().getVideo_online() > 0);
            voiceOnlineBtn.setChecked(user.getUser_setting().getVoice_online() > 0);
            voiceNoticeBtn.setChecked(user.getUser_setting().getVoice_notice() > 0);
            // The notice flags are also copied to local preferences, so local notice behaviour
            // follows the server state after each load.
            PreferenceManager.getInstance().setSettingVoideNotice(user.getUser_setting().getVoice_notice() > 0);
            vibrationNoticeBtn.setChecked(user.getUser_setting().getVibration_notice() > 0);
            PreferenceManager.getInstance().setSettingVibrationNotice(user.getUser_setting().getVibration_notice() > 0);
            sendGiftLogBtn.setChecked(user.getUser_setting().getShow_send_gift_log() > 0);
            giftLogBtn.setChecked(user.getUser_setting().getShow_gift_log() > 0);
            massMsgBtn.setChecked(user.getUser_setting().getAccept_invite() > 0);
            incomeBtn.setChecked(user.getUser_setting().getShow_income() > 0);
            locationBtn.setChecked(user.getUser_setting().getShow_location() > 0);
        }
        // is_show of 1 hides the income section whatever the gender.
        if (user.getIs_show() == 1) {
            findViewById(R.id.ll_income_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus can change many times; needRefresh limits loading to the first focus and to the
        // first focus after a child returned RESULT_OK.
        if (needRefresh && hasFocus) {
            initData();
            needRefresh = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // RESULT_OK from any request code schedules a reload on the next focus.
            needRefresh = true;
        }
        // 0x21 is the same value as the 0x021 used when opening the overlay screen. The button is
        // set from the actual permission, not from the result code.
        if (requestCode==0x21){
            openRoomFloatingWindowBtn.setChecked(FloatPermissionChecker.INSTANCE.hasFloatPermission(this));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.videoOnlineBtn:
                // ToggleButton flips its state before onClick runs, so isChecked is already the
                // new state. While SpeedDatingState is non-zero, switching off is undone with a
                // toast and nothing is sent.
                if (MyApplication.SpeedDatingState != 0 && !videoOnlineBtn.isChecked()) {
                    videoOnlineBtn.setChecked(true);
                    ToastUtils.getInstance().showToast(SettingActivity.this, "当前正在速配，暂不可关闭");
                } else {
                    save("video_online", videoOnlineBtn.isChecked());
                }
                break;
            case R.id.voiceOnlineBtn:
                save("voice_online", voiceOnlineBtn.isChecked());
                break;
            case R.id.voiceNoticeBtn:
                // The local preference changes at once, before and regardless of the server reply.
                PreferenceManager.getInstance().setSettingVoideNotice(voiceNoticeBtn.isChecked());
                save("voice_notice", voiceNoticeBtn.isChecked());
                break;
            case R.id.vibrationNoticeBtn:
                PreferenceManager.getInstance().setSettingVibrationNotice(vibrationNoticeBtn.isChecked());
                save("vibration_notice", vibrationNoticeBtn.isChecked());
                break;
            case R.id.sendGiftLogBtn:
                save("show_send_gift_log", sendGiftLogBtn.isChecked());
                break;
            case R.id.giftLogBtn:
                save("show_gift_log", giftLogBtn.isChecked());
                break;
            case R.id.massMsgBtn:
                save("accept_invite", massMsgBtn.isChecked());
                break;
            case R.id.incomeBtn:
                save("show_income", incomeBtn.isChecked());
                break;
            case R.id.locationBtn:
                save("show_location", locationBtn.isChecked());
                // Marks this activity's result as OK whenever the location toggle is changed.
                setResult(RESULT_OK);
                break;
            case R.id.clear_cache:
                // The clearing flag blocks a second clear while one is running on its background
                // thread.
                if (clearing) {
                    ToastUtils.getInstance().showToast(this, "正在清理，请勿重复操作");
                    return;
                }
                PopLoading.getInstance().setText("清理中...").show(this);
                clearing = true;
                new Thread(() -> {
                    // Files are deleted only when read-storage permission is held. Without it
                    // nothing is deleted, but completion is still reported.
                    if (AppHelper.hasPermission(MyApplication.applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        File file = new File(AppHelper.getLBRootCachePathDir());
                        FileUtils.deleteFileNoDirectory(file);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The flag is reset before the UI callback, so a tap after the completion
                    // toast starts a new clear.
                    clearing = false;
                    // The popup and toast must be touched on the UI thread, not the worker thread.
                    runOnUiThread(() -> {
                        PopLoading.getInstance().hide(this);
                        ToastUtils.getInstance().showToast(this, "清理完成");
                    });
                }).start();
                break;
            case R.id.blacklist_layout:
                startActivity(new Intent(this, BlackListActivity.class));
                break;
            case R.id.logout_layout:
                // The sheet has a single item, so any item click logs out.
                BSheetDialog.Builder(this).addItem(1, "退出登录").setOnItemClickListener(
                        position -> UserHelper.getInstance().logout()
                ).build().show();

                break;
            case R.id.close_account:
                closeAccount();
                break;
            case R.id.userAgreement:
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserAgreement()).show(this);
                break;
            case R.id.userPrivAgreement:
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserPrivacyAgreement()).show(this);
                break;
            case R.id.privacy_setting:
                startActivity(new Intent(this, PrivacySettingsActivity.class));
                break;
            case R.id.openRoomFloatingWindow:
                // The click has already flipped the button; this flips it back so it changes only
                // when onActivityResult confirms the permission.
                openRoomFloatingWindowBtn.setChecked(!openRoomFloatingWindowBtn.isChecked());
                // Opens the system screen for drawing over other apps, scoped to this package.
                Intent intent=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
                startActivityForResult(intent,0x021);
                break;
        }
    }

    private void closeAccount() {
        CloseAccountDialog dialog = new CloseAccountDialog(this);
        dialog.show();
    }

    /**
     * 更新用户设置
     * key:video_online voice_online voice_notice vibration_notice show_send_gift_log show_gift_log accept_invite show_income show_location
     * value 0,1
     */
    private void save(String key, boolean value) {
        // For example, key show_income with value true gives "&key=show_income&value=1".
        String url = ApiUtils.getApiUserSettingCreate("&key=" + key + "&value=" + (value ? "1" : "0"));

        final JsonObjectRequest postRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // On a reported error the settings are not reloaded, and the toggle
                            // keeps its clicked state.
                            if (MySingleton.showErrorCode(SettingActivity.this, response)) {
                                return;
                            }
                            // After a successful save the app-wide settings are refreshed through
                            // UserHelper.
                            UserHelper.initSettingInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network failures are ignored, and the toggle keeps its clicked state.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }
        );
        postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));

        MySingleton.getInstance().getRequestQueue().add(postRequest);
    }

    /**
     * Posts the same key and value pair to "user/set" through RequestUtil, showing the loading
     * popup until the request completes. The result and code are not inspected.
     */
    private void saveNewApi(String key, boolean value) {
        PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this);
        RequestUtil.Companion.getInstance().post("user/set").addParam("key", key).addParam("value", value ? "1" : "0")
                .start((result, code) -> {
                    PopLoading.getInstance().hide(this);
                    // The callback must return a value, so null is returned after the popup is
                    // hidden.
                    return null;
                });
    }

    /**
     * Shared between the UI thread and the cache-clearing thread; true from the start of a clear
     * until just before its completion toast.
     */
    private boolean clearing = false;

}
