package com.pelvonor.chat.modules.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.BroadCastAction;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.PhoneLoginActivity;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Bottom sheet that asks a visitor to log in, with WeChat, QQ or a phone number. The caller checks
 * the permissions the logins need before showing it.
 */
public class LoginDialog extends Dialog {

    /**
     * Oldest WeChat that can answer an auth request.
     */
    private static final int MIN_WX_SUPPORT_API = 0x22000001;

    private final Context context;

    private static BroadcastReceiver wxLoginReceiver;

    public LoginDialog(Context context) {
        super(context, R.style.BottomDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setCanceledOnTouchOutside(true);
        findViewById(R.id.login_dialog_wx).setOnClickListener(v -> {
            dismiss();
            wxLogin();
        });
        findViewById(R.id.login_dialog_qq).setOnClickListener(v -> {
            dismiss();
            qqLogin();
        });
        findViewById(R.id.login_dialog_phone).setOnClickListener(v -> {
            dismiss();
            // 101: the host page (FakeSpeedDatingActivity) closes once the phone login is done
            Intent intent = new Intent(context, PhoneLoginActivity.class).putExtra("login_dialog", true);
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, 101);
            } else {
                context.startActivity(intent);
            }
        });
        findViewById(R.id.login_dialog_cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * Asks WeChat for a login code; the code comes back as a local broadcast and is sent to the
     * server by UserHelper.
     */
    private void wxLogin() {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, Constants._WE_CHAT_APP_ID_, true);
        if (!api.isWXAppInstalled()) {
            ToastUtils.getInstance().showToast(context, "请先安装微信", Toast.LENGTH_SHORT).show();
            return;
        }
        if (api.getWXAppSupportAPI() < MIN_WX_SUPPORT_API) {
            ToastUtils.getInstance().showToast(context, "请先更新微信", Toast.LENGTH_SHORT).show();
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        // Registered before the request so the answer cannot come first; it handles one answer.
        if (wxLoginReceiver != null) {
            broadcastManager.unregisterReceiver(wxLoginReceiver);
        }
        wxLoginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcastManager.unregisterReceiver(this);
                wxLoginReceiver = null;
                PopLoading.getInstance().hide(context);
                if (intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM) == BaseResp.ErrCode.ERR_OK
                        && intent.hasExtra("code")) {
                    UserHelper.getInstance().login(context, intent.getStringExtra("code"), false);
                } else {
                    ToastUtils.getInstance().showToast(context, "登录失败，请重试");
                }
            }
        };
        broadcastManager.registerReceiver(wxLoginReceiver, new IntentFilter(BroadCastAction.ACTION_LOGIN_CODE));
        api.registerApp(Constants._WE_CHAT_APP_ID_);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "wx_login";
        api.sendReq(req);
        PopLoading.getInstance().setText("正在登录").show(context);
    }

    /**
     * QQ login runs through the hosting activity, which receives the QQ answer; any other context
     * goes to the login page.
     */
    private void qqLogin() {
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).openQQLogin(false);
        } else {
            context.startActivity(new Intent(context, LoginActivity.class));
        }
    }
}
