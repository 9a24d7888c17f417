/*
 * Runs the phone-number login screen: the user enters an 11-character number, requests an SMS
 * code, and submits the code to log in. The get-code button goes through check(). That either
 * shows a captcha whose success stores appid, ticket and randstr on the shared UserHelper and then
 * calls sendSms(), or calls sendSms() directly. sendSms() starts a countdown on mHandler and sends
 * a signed Volley request. Login is handed to UserHelper, and its result comes back only through
 * the listener registered in setCallBack(); new users pass through gender selection, and each
 * success ends in toMainActivity(). The num field is shared by the countdown, the phone text
 * watcher and the SMS callbacks.
 */
package com.pelvonor.chat.modules;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.me.AuthPhotoActivity;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.thridparty.ilive.OnLoginListener;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.NetworkUtil;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.BuriedPointHelper;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;

import org.json.JSONObject;

/**
 * 手机号登录
 */

public class PhoneLoginActivity extends BaseActivity {

    private EditText et_phoneNum;
    private TextView phoneLogin;
    private EditText et_code;
    private TextView tv_get_code;
    /**
     * Countdown seconds for the get-code button; 60 means no countdown is running, which is the
     * value the phone text watcher checks before enabling the button.
     */
    private int num = 60;
    private ImageView iv_clear;
    /**
     * The captcha dialog last shown, kept so a new one can dismiss the previous one first.
     */
    private TCaptchaDialog dialog;

    /**
     * Read in onComplete: when true, a new user is sent to gender selection before leaving this
     * screen.
     */
    private boolean selectGender = false;//上传性别

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);

        hideStatusBar();
        View floatTop = findViewById(R.id.floatTop);
        // On KitKat and later the top bar grows by the status bar height and is padded by the same
        // amount, so its 44 dp content sits below the status bar; e.g. with 44 dp at 132 px and a
        // 24 px status bar, the height becomes 156 px with 24 px top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//添加沉浸式
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatTop.getLayoutParams();
            int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
            params.height = OtherUtils.dpToPx(44) + statusBarHeight;
            floatTop.setPadding(0, statusBarHeight, 0, 0);
            floatTop.setLayoutParams(params);
        }

        initTitle();
        initLayout();
        // Registered before any tap can call login(), because the result of UserHelper.login
        // arrives only through this listener.
        setCallBack();

        genderOrNot();
    }

    /**
     * The listed channels and the default case all set selectGender to true.
     */
    private void genderOrNot() {
        switch (MyApplication.CHANNEL_NAME) {
            case "qq":
            case "vivo":
            case "oppo":
            case "huawei":
            case "test":
            case "dev":
            case "yaoqing":
                selectGender = true;
                break;
            default:
                selectGender = true;
                break;
        }
    }

    private void initLayout() {

        et_phoneNum = findViewById(R.id.et_phoneNum);
        et_code = findViewById(R.id.et_code);
        tv_get_code = findViewById(R.id.tv_get_code);
        iv_clear = findViewById(R.id.iv_clear);
        phoneLogin = findViewById(R.id.tv_phoneLogin_sure);

        et_phoneNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables get-code only for an 11-character trimmed number while no countdown runs
                // (num == 60), so editing the number mid-countdown cannot re-enable the button
                // early.
                if ((et_phoneNum.getText().toString().trim().length() == 11) && (num == 60)) {
                    tv_get_code.setEnabled(true);
            } else {
                tv_get_code.setEnabled(false);
            }
            }
        });

        // Checks run in order: length 11, then network, then captcha or SMS via check(); an empty
        // field and a wrong length get different toasts.
        tv_get_code.setOnClickListener(view -> {
            if (et_phoneNum.getText().toString().trim().length() == 11) {
                if (NetworkUtil.isNetAvailable(PhoneLoginActivity.this)) {
                check();
            } else {
                ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "网络不可用，请先连接网络");
            }
            } else if (et_phoneNum.getText().length() == 0) {
                ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "请先填写手机号");
            } else {
                ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "手机号位数不对");
            }
        });

        iv_clear.setOnClickListener(view -> {
            et_phoneNum.setText("");
            et_phoneNum.setSelection(0);
        });

        phoneLogin.setOnClickListener(new NoDoubleClickListener(1000) {
            @Override
            public void onNoDoubleClick(View v) {
                // Only the first failing check is shown: number length, then an empty code, then a
                // code shorter than 4 characters.
                if (et_phoneNum.getText().toString().trim().length() != 11) {
                    ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "请先输入正确的手机号码");
                } else if (et_code.getText().toString().isEmpty()) {
                    ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "请先输入短信验证码");
                } else if (et_code.getText().toString().length() < 4) {
                    ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "请先输入4位短信验证码");
                } else {
                    // Stays unclickable while the login runs, on top of the 1000 ms double-click
                    // guard, so one tap cannot start two logins.
                    phoneLogin.setClickable(false);
                    login();
                }
            }
        });
    }

    private void setCallBack() {
        UserHelper.getInstance().setOnLoginListener(new OnLoginListener() {
            @Override
            public void onComplete(boolean isNewUser) {
                // A successful phone login ends guest mode, so the stored guest flag, uid and sign
                // are reset.
                PreferenceManager.getInstance().setGuest(false);
                PreferenceManager.getInstance().setGuestTlsUid(0);
                PreferenceManager.getInstance().setGuestTlsSign("");
                if (PopLoading.getInstance() != null) {
                    PopLoading.getInstance().hide(PhoneLoginActivity.this);
                }
                // Request code 1 is matched in onActivityResult; returning users, or new users
                // when selectGender is false, go straight on.
                if (isNewUser && selectGender) {
                    BuriedPointHelper.doBuriedPoint("110");
                    Intent intent = new Intent(PhoneLoginActivity.this, GenderSelectActivity.class);
                    startActivityForResult(intent, 1);
                } else {
                    toMainActivity(isNewUser);
                }
            }

            @Override
            public void onFailed() {
                // A failed login lets the user correct the code and try again.
                phoneLogin.setClickable(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the gender screen started in onComplete; only RESULT_OK sends the gender, and if
        // the request fails the popup is hidden and the user stays here, since toMainActivity runs
        // only on NO_ERROR.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                PopLoading.getInstance().setText("请稍后").show(this);
                // Falls back to 0 when the extra is absent; the value is stored locally only after
                // the server accepts it.
                int selectedGender = data.getIntExtra("selectedGender", 0);
                if (selectedGender == 2) {
                    BuriedPointHelper.doBuriedPoint("120");
                }
                RequestUtil.Companion.getInstance()
                        .get("user/set-gender")
                        .addParam("gender", selectedGender)
                        .start((response, errorCode) -> {
                            PopLoading.getInstance().hide(this);
                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                //存储性别
                                PreferenceManager.getInstance().setUserGender(selectedGender);
                                toMainActivity(true);
                            }
                            return null;
                        });
            }
        }
    }

    /**
     * With from=guestLogin the result and isNewUser go back to the caller; otherwise MainActivity
     * is started with CLEAR_TOP and SINGLE_TOP so an existing instance is brought forward instead
     * of stacked. Both paths finish this screen.
     */
    private void toMainActivity(boolean isNewUser) {
        if ("guestLogin".equals(getIntent().getStringExtra("from"))) {
            setResult(RESULT_OK, new Intent().putExtra("isNewUser", isNewUser));
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("from", "login");
            intent.putExtra("isNewUser", isNewUser);
            // A true login_dialog extra is passed on as startSpeedDatingActivity.
            if (getIntent().getBooleanExtra("login_dialog", false)) {
                intent.putExtra("startSpeedDatingActivity", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            setResult(RESULT_OK);
        }
        finish();
    }

    private void toAutoPhoto(boolean isNewUser) {
        Intent intent = new Intent(this, AuthPhotoActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("isNewUser", isNewUser);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.title)).setText("手机号登录");
        findViewById(R.id.topBarRightBtnImg).setVisibility(View.GONE);
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dropping pending ticks stops the countdown from touching views of a destroyed activity.
        mHandler.removeMessages(0);
        num = 60;
        super.onDestroy();
    }

    /**
     * Each tick shows num, decrements it and schedules the next tick one second later. Starting at
     * 60 the button reads 重新获取(60) down to 重新获取(0); when num reaches -1 it shows 重新获取, is enabled,
     * and num returns to 60, about 61 seconds after the first tick.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clearing queued messages first keeps a single chain of ticks running.
            mHandler.removeMessages(0);

            tv_get_code.setText("重新获取(" + num + ")");
            // Keeps the button disabled on every tick after the first; the first tick (num 60)
            // relies on sendSms having disabled it.
            if (num < 60 && num >= 0) {
                tv_get_code.setEnabled(false);
            }
            num--;
            if (num < 0) {
                mHandler.removeMessages(0);
                tv_get_code.setText("重新获取");
                tv_get_code.setEnabled(true);
                num = 60;
            } else {
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    private void sendSms() {
        // The countdown starts before the request is sent; on failure the callbacks set num to 0
        // so the next tick shows (0) and then resets the button.
        mHandler.sendEmptyMessage(0);
        tv_get_code.setEnabled(false);
        String phone = et_phoneNum.getText().toString().trim();
        // The key is an MD5 of the salt, the phone and the current Unix time in seconds; the same
        // time is sent so the server can recompute it.
        long time = System.currentTimeMillis() / 1000;
        String key = OtherUtils.md5_code("YOUR_SMS_SALT" + phone + time);
        PopLoading.getInstance().setText("加载中").show(PhoneLoginActivity.this);
        String param = "&type=login&phone=" + phone + "&time=" + time + "&key=" + key;
        //增加验证码验证
        if (!TextUtils.isEmpty(UserHelper.getInstance().c_appid) && !TextUtils.isEmpty(UserHelper.getInstance().c_ticket) &&
                !TextUtils.isEmpty(UserHelper.getInstance().c_randstr)) {
            param = param + "&c_id=" + UserHelper.getInstance().c_appid + "&c_ticket=" + UserHelper.getInstance().c_ticket + "&c_rand=" + UserHelper.getInstance().c_randstr + "&c_route=/user/sms";
        }
        String url = ApiUtils.getApiUserSmsBeforeLogin(param);
        JsonObjectRequest sendCodeRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            PopLoading.getInstance().hide(PhoneLoginActivity.this);
                            // showErrorCode returning true is treated as failure: the button is
                            // re-enabled and num set to 0 so the countdown ends on the next tick.
                            if (MySingleton.showErrorCode(PhoneLoginActivity.this, response)) {
                                tv_get_code.setEnabled(true);
                                num = 0;
                            } else {
                                ToastUtils.getInstance().showToast(getString(R.string.verification_code_has_been_sent));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        tv_get_code.setEnabled(true);
                        num = 0;
                        PopLoading.getInstance().hide(PhoneLoginActivity.this);
                        MySingleton.showVolleyError(PhoneLoginActivity.this, error);
                        ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "获取验证码失败，请重试");
                    }
                });
        // 5000 ms timeout, zero retries and backoff multiplier 1.0, so a failed send is reported
        // once and not resent.
        sendCodeRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(sendCodeRequest);
    }

    private void login() {
        PopLoading.getInstance().setText("正在登录").show(PhoneLoginActivity.this);
        String code = et_code.getText().toString().trim();
        String phone = et_phoneNum.getText().toString().trim();
        // onComplete hides this loading popup; onFailed only makes the login button clickable
        // again.
        UserHelper.getInstance().login(this, code, phone);
    }

    private void check() {
        // Clears a previous round's captcha results so sendSms cannot send a stale ticket when the
        // captcha is skipped or not passed.
        UserHelper.getInstance().c_appid = "";
        UserHelper.getInstance().c_ticket = "";
        UserHelper.getInstance().c_randstr = "";
        // A stored "1" puts the captcha before the SMS; any other value, null included, sends the
        // SMS directly.
        if ("1".equals(PreferenceManager.getInstance().getShowCaptchaPhone())) {
            showTCaptchaDialog();
        } else {
            sendSms();
        }
    }

    private void showTCaptchaDialog() {
        try {
            // Dismissing the earlier dialog first keeps one captcha on screen.
            if (dialog != null)
                dialog.dismiss();
            dialog = new TCaptchaDialog(PhoneLoginActivity.this, true, cancelListener, "YOUR_CAPTCHA_APPID", captchaVerifyListener, null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling the dialog sends no SMS; the user must tap get-code again.
            ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "安全验证未通过，或被取消，请重试");
        }
    };

    /**
     * 检验验证码回调
     */
    private TCaptchaVerifyListener captchaVerifyListener = new TCaptchaVerifyListener() {
        @Override
        public void onVerifyCallback(JSONObject jsonObject) {
            try {
                // ret 0 means passed, -1001 means the captcha failed to load, and any other value
                // is treated as not passed or closed; only 0 stores appid, ticket and randstr and
                // sends the SMS.
                int ret = jsonObject.getInt("ret");
                if (ret == 0) {
                    //校验成功
                    String.format("验证成功:%s", jsonObject.toString());
                    UserHelper.getInstance().c_appid = jsonObject.getString("appid");
                    UserHelper.getInstance().c_ticket = jsonObject.getString("ticket");
                    UserHelper.getInstance().c_randstr = jsonObject.getString("randstr");
                    //验证成功，调用后台接口
                    sendSms();
                } else if (ret == -1001) {
                    String.format("验证码加载错误:%s", jsonObject.toString());
                    ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "安全验证发生意外，请重试一下");
                } else {
                    String.format("用戶(可能)关闭验证码未验证成功:%s", jsonObject.toString());
                    ToastUtils.getInstance().showToast(PhoneLoginActivity.this, "安全验证未通过，或被取消，请重试");
                }
            } catch (Exception e) {
                // A missing ret, appid, ticket or randstr makes the getter throw; the error is
                // printed and sendSms is not reached.
                e.printStackTrace();
            }
        }
    };
}
