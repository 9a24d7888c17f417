package com.pelvonor.chat.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Receives the outcome of a WeChat sign-in (the local broadcast ACTION_LOGIN_CODE, with the
 * SendAuth "errCode" and, on success, the "code"). A code is exchanged for a login with
 * {@link UserHelper#login(Context, String, boolean)}; anything else ends the attempt with a
 * toast. The receiver unregisters itself on the first broadcast, so each registration handles one
 * attempt.
 */
public class WeChatLoginReceiver extends BroadcastReceiver {

    private final Activity activity;
    private final boolean isShowGender;

    public WeChatLoginReceiver(Activity activity, boolean isShowGender) {
        this.activity = activity;
        this.isShowGender = isShowGender;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        int errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
        String code = intent.getStringExtra("code");
        if (errCode == BaseResp.ErrCode.ERR_OK && code != null && !code.isEmpty()) {
            UserHelper.getInstance().login(activity, code, isShowGender);
            return;
        }
        PopLoading.getInstance().hide(activity);
        if (activity instanceof LoginActivity) {
            // The attempt is over, so returning to the login screen no longer shows the loading
            // popup.
            ((LoginActivity) activity).isClick = false;
        }
        if (errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            ToastUtils.getInstance().showToast(activity, "已取消登录");
        } else {
            ToastUtils.getInstance().showToast(activity, "登录失败，请重试");
        }
    }
}
