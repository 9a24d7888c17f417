/*
 * Runs the login screen, which offers WeChat, QQ, phone, carrier one-tap and guest entry. Most
 * methods first need the phone-state permission, then pass through a captcha or carrier check
 * before credentials reach UserHelper. The login field records the method the user picked.
 * Permission results, captcha callbacks and carrier callbacks all read it to decide what to
 * resume, or to drop a late result. Each successful non-guest login lands in the listener set up
 * in setCallBack, which opens either gender selection or MainActivity. On creation the screen also
 * fetches per-method captcha switches and whether guest mode is open.
 */
package com.pelvonor.chat.modules;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.me.AuthPhotoActivity;
import com.torvalia.qingshu.widgets.InfoSafeDialog;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.db.Migration;
import com.pelvonor.common.db.RealmManager;
import com.pelvonor.chat.CheckUpdateVersionHelper;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.BroadCastAction;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.ShowCaptcha;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.chatroom.helper.ResourceHelper;
import com.pelvonor.chat.receiver.WeChatLoginReceiver;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.BuriedPointHelper;
import com.pelvonor.chat.utils.FileUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.reyun.tracking.sdk.Tracking;
import com.tencent.captchasdk.TCaptchaDialog;
import com.tencent.captchasdk.TCaptchaVerifyListener;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private RadioButton rb_channel_default,rb_online;
    /**
     * Holds "wx", "qq", "phone", "quick_login" or null. It is written before permissionCheck so
     * that onRequestPermissionsResult can resume the same method. Carrier callbacks ignore their
     * result once it no longer equals "quick_login".
     */
    private String login;
    private View quick_login;
    /**
     * Set once a QQ or WeChat login has been started, so that onResume shows the loading popup
     * again when the user returns from the other app. phoneLogin clears it.
     */
    public boolean isClick=false;
    /**
     * Stays false in this class. It is passed to openQQLogin and to the WeChat receiver's
     * constructor.
     */
    private boolean isShowGender=false;
    private WeChatLoginReceiver weChatLoginReceiver;
    private IWXAPI wxapi;

    /**
     * Every login button checks this array with request code 1, and the result comes back through
     * onRequestPermissionsResult.
     */
    private String[] permissionMustNeedManifest = new String[]{Manifest.permission.READ_PHONE_STATE};    //必须要的权限
    private AnimationSet set;
    /**
     * Gates the gender screen in the login listener. Only a carrier token path or oneKeyLogin sets
     * it true, and each of those sets it just before calling UserHelper.
     */
    private boolean isQuickLogin=false;
    /**
     * Together with isNews and isQuickLogin, decides whether a new user is sent to
     * GenderSelectActivity.
     */
    private boolean selectGender=false;
    private View oneKeyLogin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnable(false);
        setContentView(R.layout.activity_login);
        hideStatusBar();
        // genderOrNot must run before setCallBack installs the listener that reads selectGender.
        // initData runs last because checkGuestMode looks up a view from the layout inflated
        // above.
        genderOrNot();
        setCallBack();
        initClickEvent();
        initView();
        initData();
    }

    /**
     * Every channel name, listed or not, ends with selectGender set to true. As a result the
     * gender screen depends only on isNews and isQuickLogin.
     */
    private void genderOrNot() {
        switch (MyApplication.CHANNEL_NAME){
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

    private void initData() {
        // Fetches, before login, whether each method needs a captcha, and caches the flags for
        // check() to read later.
        String url = ApiUtils.getApiUserInfoBeforeLogin("show_captcha");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            try {
                // showErrorCode returning true means the response carried an error, and it stops
                // processing so the cached flags are left unchanged.
                if (MySingleton.showErrorCode(LoginActivity.this, response)) {
                    return;
                }
                // The whole response is parsed as a User only to reach its show_captcha object. A
                // missing object leaves all three stored flags untouched.
                ShowCaptcha show_captcha = JSON.parseObject(response.toString(), User.class).getShow_captcha();
                if (show_captcha != null) {
                    // Each flag is written only when it differs from the stored value. check()
                    // later treats only the string "1" as "show captcha".
                    if (!PreferenceManager.getInstance().getShowCaptchaPhone().equals(show_captcha.getPhone())) {
                        PreferenceManager.getInstance().setShowCaptchaPhone(show_captcha.getPhone());
                    }
                    if (!PreferenceManager.getInstance().getShowCaptchaQq().equals(show_captcha.getQq())) {
                        PreferenceManager.getInstance().setShowCaptchaQq(show_captcha.getQq());
                    }
                    if (!PreferenceManager.getInstance().getShowCaptchaWx().equals(show_captcha.getWx())) {
                        PreferenceManager.getInstance().setShowCaptchaWx(show_captcha.getWx());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, Throwable::printStackTrace);

        // Uses a 5000 ms timeout with up to 3 retries. The backoff multiplier of 1.0 keeps every
        // retry at the same 5000 ms timeout instead of growing it.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);

        // Starts the guest-mode request straight away, alongside the captcha request and without
        // waiting for its response.
        checkGuestMode();
    }

    private void initView() {
        TextView userAgreementButton=findViewById(R.id.userAgreementButton);
        userAgreementButton.setOnClickListener(this);
        userAgreementButton.setText("《"+getString(R.string.application_name)+"服务协议》");

        TextView privacyAgreementButton =findViewById(R.id.privacyAgreementButton);
        privacyAgreementButton.setText("《用户隐私协议》");
        privacyAgreementButton.setOnClickListener(this);

        View rl_logo = findViewById(R.id.rl_logo);
        View ll_title = findViewById(R.id.ll_title);
        ImageView iv_bg = findViewById(R.id.iv_bg);
        RadioGroup rg_switch_for_debug = findViewById(R.id.rg_switch_for_debug);
        // On Lollipop and later the real display size replaces the display metrics height, so the
        // background is sized to the full physical screen.
        int height = getResources().getDisplayMetrics().heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Point point = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(point);
            height = point.y;
        }
        iv_bg.setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
        iv_bg.setMinimumHeight(height);
        // Zooms from 1.0 to 1.25 about the screen centre. For a 1080×2340 screen the pivot is
        // (540, 1170). REVERSE with INFINITE repeat gives 5 s in, 5 s out, forever, at constant
        // speed because of the linear interpolator.
        ScaleAnimation am = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f, ((float)getResources().getDisplayMetrics().widthPixels)*0.5f, height / 2);
        am.setFillAfter(true);
        am.setDuration(5000);
        am.setRepeatCount(Animation.INFINITE);
        am.setRepeatMode(Animation.REVERSE);
        am.setInterpolator(new LinearInterpolator()); //匀速
        iv_bg.startAnimation(am);
        // The debug server switch is hidden, but its buttons still mirror ApiUtils.isOnline().
        rg_switch_for_debug.setVisibility(View.GONE);
        rb_online = findViewById(R.id.rb_online);
        rb_online.setChecked(ApiUtils.isOnline());
        ((RadioButton)findViewById(R.id.rb_test)).setChecked(!ApiUtils.isOnline());
        rg_switch_for_debug.setOnCheckedChangeListener((group, checkedId) -> {
        });
        RadioGroup rg_switch_channel_for_debug = findViewById(R.id.rg_switch_channel_for_debug);
        rg_switch_channel_for_debug.setVisibility(View.GONE);
        rb_channel_default = findViewById(R.id.rb_channel_default);
        rb_channel_default.setChecked(true);
        ((RadioButton)findViewById(R.id.rb_channel_dev)).setChecked(false);
        rg_switch_channel_for_debug.setOnCheckedChangeListener((group, checkedId) -> {
        });
        // Logo and title visibility are changed only when the two app-name strings differ. In that
        // case they are shown only while the alias splash component is disabled.
        if (!getResources().getString(R.string.application_name).equals(getResources().getString(R.string.app_name))) {
            if (OtherUtils.isComponentDisEnabled(getPackageName()+".AliasSplashActivity1")) {
                rl_logo.setVisibility(View.VISIBLE);
                ll_title.setVisibility(View.VISIBLE);
            } else {
                rl_logo.setVisibility(View.INVISIBLE);
                ll_title.setVisibility(View.INVISIBLE);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rl_logo.getLayoutParams();
            // Adds the status-bar height to the logo's top margin so the logo clears the bar area
            // after hideStatusBar.
            layoutParams.topMargin = layoutParams.topMargin + OtherUtils.getStatusBarHeight(this);
        }
        quick_login = findViewById(R.id.quick_login);
        oneKeyLogin = findViewById(R.id.btn_new_login);
        oneKeyLogin.setOnClickListener(this);
        // The one-key button starts hidden here, so oneKeyLogin runs only if the view is made
        // visible.
        oneKeyLogin.setVisibility(View.GONE);
        // Shows the privacy dialog only on first install and only when wtEnabled is set. The
        // callback has nothing to do and returns null.
        if(PreferenceManager.getInstance().getFirstInstall()&& MyApplication.wtEnabled){
            new InfoSafeDialog(this).showByNet(()->{
                return null;
            });
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // set is cancelled and reset only when it is non-null.
        if (set!=null){
            set.cancel();
            set.reset();
        }
    }

    private void setCallBack() {
        // Guest flags and TLS credentials are cleared first, so a real login replaces any guest
        // session. A new user from a quick login with selectGender goes to gender selection under
        // request code 1, which is handled in onActivityResult. All others go to MainActivity, and
        // this screen finishes.
        UserHelper.getInstance().setOnLoginListener(isNews -> {
            PreferenceManager.getInstance().setGuest(false);
            PreferenceManager.getInstance().setGuestTlsUid(0);
            PreferenceManager.getInstance().setGuestTlsSign("");
            if (isNews && selectGender && isQuickLogin) {
                startActivityForResult(new Intent(LoginActivity.this, GenderSelectActivity.class), 1);
            } else {
                PopLoading.getInstance().hide(LoginActivity.this);
                Intent intent=new Intent(LoginActivity.this,MainActivity.class);
                intent.putExtra("from","login");
                intent.putExtra("isNewUser",isNews);
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on the back stack
                // instead of stacking a second one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        });
    }

    private void initClickEvent() {
        findViewById(R.id.btn_wx).setOnClickListener(this);
        findViewById(R.id.btn_qq).setOnClickListener(this);
        findViewById(R.id.btn_phone).setOnClickListener(this);
        findViewById(R.id.btn_quick_login).setOnClickListener(this);
    }

    /**
     * Passed to TCaptchaDialog. Dismissing the captcha shows a retry toast and does nothing else.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            ToastUtils.getInstance().showToast(LoginActivity.this, "安全验证未通过，或被取消，请重试");
        }
    };

    /**
     * A ret of 0 stores appid, ticket and randstr on UserHelper for the login request and then
     * calls login(). A ret of -1001 and all other values only show different retry toasts. A JSON
     * error is printed and ignored.
     */
    private TCaptchaVerifyListener captchaVerifyListener = new TCaptchaVerifyListener() {
        @Override
        public void onVerifyCallback(JSONObject jsonObject) {
            try {
                int ret = jsonObject.getInt("ret");
                if (ret == 0) {//验证成功
                    String msg = String.format("验证成功:%s", jsonObject.toString());
                    UserHelper.getInstance().c_appid = jsonObject.getString("appid");
                    UserHelper.getInstance().c_ticket = jsonObject.getString("ticket");
                    UserHelper.getInstance().c_randstr = jsonObject.getString("randstr");
                    login();
                } else if (ret == -1001) {
                    String msg = String.format("验证码加载错误:%s", jsonObject.toString());
                    ToastUtils.getInstance().showToast(LoginActivity.this, "安全验证发生意外，请重试一下");
                } else {
                    String msg = String.format("用戶(可能)关闭验证码未验证成功:%s", jsonObject.toString());
                    ToastUtils.getInstance().showToast(LoginActivity.this, "安全验证未通过，或被取消，请重试");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Checks for a version update on every resume. isClick restores the "正在登录" popup when the
        // user comes back from QQ or WeChat.
        CheckUpdateVersionHelper.checkVersionUpdateNotHidePopLoading(this);
        if (isClick){
            PopLoading.getInstance().setText("正在登录").show(this);
        }
    }

    private void login() {
        // Only "qq" and "wx" act here, and any other value of login does nothing. QQ shows the
        // loading popup right away. WeChat shows it inside sendAuthRequest, only after its install
        // and version checks pass.
        if ("qq".equalsIgnoreCase(login)) {
            openQQLogin(isShowGender);
            PopLoading.getInstance().setText("正在登录").show(this);
            isClick = true;
        }else if ("wx".equalsIgnoreCase(login)){
            wxLogin();
            isClick = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes only the first press of Back and shows a hint instead of leaving. Held repeats
        // and other keys return false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ToastUtils.getInstance().showToast(this, "请选择一个登录方式体验更多精彩");
            return true;
        }
        return false;
    }

    /**
     *注册微信sdk
     * */
    public void wxLogin() {
        try {
            // A new API object is created on every call. The install check comes first, then
            // getWXAppSupportAPI is compared with the 0x22000001 threshold. Either failure toasts
            // and returns before any receiver or request is set up.
            wxapi= WXAPIFactory.createWXAPI(this, Constants._WE_CHAT_APP_ID_, true);
            if (!wxapi.isWXAppInstalled()) {
                ToastUtils.getInstance().showToast(this, "请先安装微信", Toast.LENGTH_SHORT).show();
                return;
            } else if (wxapi.getWXAppSupportAPI() < 0x22000001) {
                ToastUtils.getInstance().showToast(this, "请先更新微信", Toast.LENGTH_SHORT).show();
                return;
            }
            // The receiver is registered before the auth request is sent, so the broadcast
            // carrying the login code can be received.
            registerBroadcastReceiver();
            wxapi.registerApp(Constants._WE_CHAT_APP_ID_);
            sendAuthRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     *微信的一次网络请求*/
    private void sendAuthRequest() {
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the snsapi_userinfo scope and tags the request with state "wx_login".
        req.scope = "snsapi_userinfo";
        req.state = "wx_login";
        wxapi.sendReq(req);
        PopLoading.getInstance().setText("正在登录").show(this);
    }

    /**
     *注册广播监听微信返回信息
     * */
    public void registerBroadcastReceiver() {
        // The receiver is created once and reused. It is registered through the
        // application-context LocalBroadcastManager each time this runs.
        if (weChatLoginReceiver == null)
            weChatLoginReceiver = new WeChatLoginReceiver(this,isShowGender);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadCastAction.ACTION_LOGIN_CODE);
        LocalBroadcastManager.getInstance(MyApplication.applicationContext).registerReceiver(weChatLoginReceiver, filter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 1, the code used by every permissionCheck call here. isPass
        // turns false only when READ_PHONE_STATE is denied. Other denied permissions get no toast.
        if (requestCode == 1) {
            boolean isPass = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    int resId = 0;
                    if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                        resId = R.string.no_access_read_phone_state;
                        isPass = false;
                    }
                    if (resId != 0) {
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // On first install, a background thread clears the cache directory's files and
            // downloads all resources. This runs whether or not the permission was granted.
            if (PreferenceManager.getInstance().getFirstInstall()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.deleteFileNoDirectory(new File(AppHelper.getLBRootCachePathDir()));
                        ResourceHelper.getInstance().DownloadAllResourceFile();
                    }
                }).start();
            }

            if (isPass) {
                // Tracking is initialised at most once per process, using the shared
                // isInitTracking flag.
                if (!MyApplication.isInitTracking) {
                    Tracking.initWithKeyAndChannelId(MyApplication.getInstance(), "YOUR_TRACKING_APP_KEY", MyApplication.CHANNEL_NAME);
                    Tracking.setEncrypt(false);
                    Tracking.setDebugMode(false);
                    MyApplication.isInitTracking = true;
                }
                // Resumes the method stored in login. WeChat and QQ go through check() for the
                // captcha. Quick login picks checkLogin or quickLogin by isCheckLogin, which
                // checkQuickLogin saved before asking.
                if (TextUtils.equals("phone", login)) {
                    phoneLogin();
                } else if (TextUtils.equals("wx", login)) {
                    check();
                } else if (TextUtils.equals("qq", login)) {
                    check();
                }else if (TextUtils.equals("quick_login", login)) {
                    if (isPass) {
                        if (isCheckLogin) {
                            checkLogin();
                        } else {
                            quickLogin();
                        }
                    }
                }
            }else{
                // Denial clears login, so that any later carrier callback, which compares login
                // with "quick_login", is ignored.
                login=null;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each login branch records its method before calling permissionCheck. When
        // permissionCheck returns true the flow continues here at once; otherwise it continues in
        // onRequestPermissionsResult.
        switch (v.getId()) {
            case R.id.btn_phone:
                isQuickLogin = false;
                goPhoneLogin();
                break;
            case R.id.btn_wx:
                login = "wx";
                isQuickLogin = false;
                if (permissionCheck(permissionMustNeedManifest, 1)) {
                    if (!MyApplication.isInitTracking) {
                        Tracking.initWithKeyAndChannelId(MyApplication.getInstance(), "YOUR_TRACKING_APP_KEY", MyApplication.CHANNEL_NAME);
                        Tracking.setEncrypt(false);
                        Tracking.setDebugMode(false);
                        MyApplication.isInitTracking = true;
                    }
                    String dir = AppHelper.getLBRootCachePathDir();
                    check();
                }
                break;
            case R.id.btn_qq:
                isQuickLogin = false;
                login = "qq";
                if (permissionCheck(permissionMustNeedManifest, 1)) {
                    if (!MyApplication.isInitTracking) {
                        Tracking.initWithKeyAndChannelId(MyApplication.getInstance(), "YOUR_TRACKING_APP_KEY", MyApplication.CHANNEL_NAME);
                        Tracking.setEncrypt(false);
                        Tracking.setDebugMode(false);
                        MyApplication.isInitTracking = true;
                    }
                    String dir = AppHelper.getLBRootCachePathDir();
                    check();
                }
                break;
            case R.id.btn_quick_login:
                // Passing false makes the flow a full login through quickLogin, not the
                // environment check in checkLogin.
                checkQuickLogin(false);
                break;
            case R.id.btn_new_login:
                isQuickLogin = false;
                oneKeyLogin();
                break;
            case R.id.privacyAgreementButton:
                // Both agreements open in the shared web view with the title "协议".
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserPrivacyAgreement()).show(this);
                break;
            case R.id.userAgreementButton:
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserAgreement()).show(this);
                break;
        }
    }

    //虚假登陆
    private void oneKeyLogin() {
        // Builds a random token and phone number. (Math.random()*9+1) lies in [1,10), so the token
        // is 100000–999999 and the phone is "233" plus 10000000–99999999. For example, 0.5 gives
        // 5.5×10^7, so the phone is "23355000000". isQuickLogin is set true so a new user reaches
        // gender selection.
        PopLoading.getInstance().setText("正在登录").show(this);
        String token= (int) ((Math.random()*9+1)*100000)+"";
        String phone="233"+(int)((Math.random()*9+1)*10000000)+"";
        isQuickLogin = true;
        UserHelper.getInstance().login(LoginActivity.this,token,phone);
    }

    private void goPhoneLogin() {
        // Also serves as the fallback from every failed carrier path. Setting login to "phone"
        // makes pending carrier callbacks ignore their results.
        login = "phone";
        if (permissionCheck(permissionMustNeedManifest, 1)) {
            if (!MyApplication.isInitTracking) {
                Tracking.initWithKeyAndChannelId(MyApplication.getInstance(), "YOUR_TRACKING_APP_KEY", MyApplication.CHANNEL_NAME);
                Tracking.setEncrypt(false);
                Tracking.setDebugMode(false);
                MyApplication.isInitTracking = true;
            }
            String dir = AppHelper.getLBRootCachePathDir();
            phoneLogin();
        }
    }

    private void phoneLogin() {
        // Clears isClick so onResume shows no popup after returning. Request code 101 lets
        // onActivityResult finish this screen when phone login succeeds.
        isClick=false;
        startActivityForResult(new Intent(this, PhoneLoginActivity.class), 101);
    }

    private void check() {
        // Clears the previous captcha ticket so a stale one is not sent with this login. The
        // captcha ret 0 path fills these values in again.
        UserHelper.getInstance().c_appid = "";
        UserHelper.getInstance().c_ticket = "";
        UserHelper.getInstance().c_randstr = "";
        // Defaults to showing the captcha. For QQ or WeChat only a stored "1" keeps it; for
        // example, a stored "0" for WeChat skips straight to login().
        boolean show_captcha = true;
        if ("qq".equalsIgnoreCase(login)) {
            show_captcha = "1".equals(PreferenceManager.getInstance().getShowCaptchaQq());
        } else if ("wx".equalsIgnoreCase(login)) {
            show_captcha = "1".equals(PreferenceManager.getInstance().getShowCaptchaWx());
        }
        if (show_captcha) {
            showTCaptchaDialog();
        } else {
            login();
        }
    }

    private TCaptchaDialog dialog;

    private void showTCaptchaDialog() {
        try {
            // Any dialog that is still open is dismissed first, so at most one captcha dialog
            // exists at a time.
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new TCaptchaDialog(this, true, cancelListener, "YOUR_CAPTCHA_APP_ID", captchaVerifyListener, null);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 comes from phone login. RESULT_OK there means the login finished
        // elsewhere, so this screen only closes. Request code 1 comes from gender selection.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            PopLoading.getInstance().setText("请稍后").show(this);
            // The gender defaults to 0 when the extra is missing, and a value of 2 also records
            // buried point "120".
            final int selectedGender = data.getIntExtra("selectedGender", 0);
            if (selectedGender == 2) {
                BuriedPointHelper.doBuriedPoint("120");
            }
            RequestUtil.Companion.getInstance().get("user/set-gender")
                    .addParam("gender", selectedGender)
                    .start((msg, code) -> {
                        PreferenceManager.getInstance().setUserGender(selectedGender);
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.putExtra("from", "login");
                        intent.putExtra("isNewUser", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                        return null;
                    });
        }
    }

    /**
     * Opens AuthPhotoActivity with type 0 and the new-user flag, sets RESULT_OK for any caller and
     * finishes.
     */
    private void toAutoPhoto(boolean news) {
        Intent intent = new Intent(this, AuthPhotoActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("isNewUser", news);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        finish();
    }

    //==========================一键登陆相关==========================

    private boolean isCheckLogin=true;
    /**
     * true runs only the environment check, which reveals the quick_login view. false runs the
     * full login. The choice is kept in isCheckLogin so the permission result path takes the same
     * branch.
     */
    private void checkQuickLogin(boolean bool) {
        isCheckLogin=bool;
        login = "quick_login";
        if (permissionCheck(permissionMustNeedManifest, 1)) {
            if (!MyApplication.isInitTracking) {
                Tracking.initWithKeyAndChannelId(MyApplication.getInstance(), "YOUR_TRACKING_APP_KEY", MyApplication.CHANNEL_NAME);
                Tracking.setEncrypt(false);
                Tracking.setDebugMode(false);
                MyApplication.isInitTracking = true;
            }
            String dir = AppHelper.getLBRootCachePathDir();
            if (isCheckLogin){
                checkLogin();
            }else {
                quickLogin();
            }
        }
    }
    private void checkLogin() {
        // 检查网络类型
        int networkType = QuickLoginHelper.getNetworkType();
        // Only network types 1 and 3 continue. Any other type returns silently with no popup and
        // no fallback.
        if (networkType != 1 && networkType != 3) {
            return;
        }
        // 获取运营商类型
        int operatorType = QuickLoginHelper.getOperatorType();
        // For each supported operator code, the matching SDK is initialised before its check. The
        // check callbacks hide the popup and show quick_login on code 0. An unknown operator does
        // nothing.
        switch (operatorType) {
            case 1://移动
                showQuickLoginPopLoading("检测登录环境");
                QuickLoginHelper.initAuthnHelper();
                checkCM();
                break;
            case 2://联通
                showQuickLoginPopLoading("检测登录环境");
                QuickLoginHelper.initCUAuth();
                checkCU();
                break;
            case 3://电信
                showQuickLoginPopLoading("检测登录环境");
                QuickLoginHelper.initCtAuth();
                checkCT(false);
                break;
            default:
                break;
        }
    }
    private void quickLogin() {
        // 检查网络类型
        int networkType = QuickLoginHelper.getNetworkType();
        // Unlike checkLogin, an unsupported network or operator falls back to phone login here.
        if (networkType != 1 && networkType != 3) {
            goPhoneLogin();
            return;
        }
        // 获取运营商类型
        int operatorType = QuickLoginHelper.getOperatorType();
        switch (operatorType) {
            case 1://移动
                showQuickLoginPopLoading("准备登录");
                QuickLoginHelper.initAuthnHelper();
                quickLoginCM();
                break;
            case 2://联通
                showQuickLoginPopLoading("快速登录");
                QuickLoginHelper.initCUAuth();
                quickLoginCU();
                break;
            case 3://电信
                showQuickLoginPopLoading("准备登录");
                QuickLoginHelper.initCtAuth();
                // Telecom first runs a pre-login through checkCT(true), which calls quickLoginCT
                // only if the pre-login returns 0.
                checkCT(true);
                break;
            default:
                goPhoneLogin();
                break;
        }
    }
    private void showQuickLoginPopLoading(String str) {
        // The popup appears only while login is still "quick_login", so a fallback to phone login
        // has not already replaced it.
        if (TextUtils.equals("quick_login", login)) {
            PopLoading.getInstance().setText(str).show(this);
        }
    }
    private void checkCM() {
        QuickLoginHelper.getCMPhoneInfo(new QuickLoginHelper.CallBack() {
            @Override
            public void onCallBack(int code) {
                // Ignored if the user has switched methods meanwhile. Code 0 reveals the
                // quick-login view, and any other code just hides the popup.
                if (TextUtils.equals("quick_login", login)) {
                    PopLoading.getInstance().hide(LoginActivity.this);
                    if (code == 0 && quick_login != null) {
                        quick_login.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
    private void quickLoginCM() {
        // Reset first so the flag becomes true only once a token arrives. Code 200020 only hides
        // the popup, while every other failure also falls back to phone login.
        isQuickLogin = false;
        QuickLoginHelper.loginAuthCM(new QuickLoginHelper.CallBack() {
            @Override
            public void onCallBack(int code, String token) {
                if (TextUtils.equals("quick_login", login)) {
                    if (code == 0 && !TextUtils.isEmpty(token)) {
                        isQuickLogin = true;
                        UserHelper.getInstance().quicklogin(LoginActivity.this, "mobile", token);
                    } else if (code == 200020) {
                        PopLoading.getInstance().hide(LoginActivity.this);
                    } else {
                        PopLoading.getInstance().hide(LoginActivity.this);
                        goPhoneLogin();
                    }
                }
            }
        });
    }
    private void checkCU() {
        QuickLoginHelper.getLoginPhoneCU(new QuickLoginHelper.CallBack() {
            @Override
            public void onCallBack(int code) {
                // The result is posted through runOnUiThread before any view or popup is touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.equals("quick_login", login)) {
                            PopLoading.getInstance().hide(LoginActivity.this);
                            if (code == 0 && quick_login != null) {
                                quick_login.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
    }
    private void quickLoginCU() {
        isQuickLogin = false;
        QuickLoginHelper.loginCU(new QuickLoginHelper.CallBack() {
            @Override
            public void onCallBack(int code, String token) {
                // The same rules as the mobile path, except that every failure, with no special
                // code, falls back to phone login.
                runOnUiThread(() -> {
                    if (TextUtils.equals("quick_login", login)) {
                        if (code == 0 && !TextUtils.isEmpty(token)) {
                            isQuickLogin = true;
                            UserHelper.getInstance().quicklogin(LoginActivity.this, "unicom", token);
                        } else {
                            PopLoading.getInstance().hide(LoginActivity.this);
                            goPhoneLogin();
                        }
                    }
                });
            }
        });
    }
    /**
     * With bool false (check only), the popup is hidden at once whatever the result. With bool
     * true, success keeps the popup and goes on to quickLoginCT, and failure hides it and falls
     * back to phone login. Success reveals quick_login in both modes.
     */
    private void checkCT(boolean bool) {
        QuickLoginHelper.requestPreLoginCT(new QuickLoginHelper.CallBack() {
            @Override
            public void onCallBack(int code) {
                if (TextUtils.equals("quick_login", login)) {
                    if (!bool) {
                        PopLoading.getInstance().hide(LoginActivity.this);
                    }
                    if (code == 0) {
                        if (quick_login != null) {
                            quick_login.setVisibility(View.VISIBLE);
                        }
                        if (bool) {
                            quickLoginCT();
                        }
                    } else {
                        if (bool) {
                            PopLoading.getInstance().hide(LoginActivity.this);
                            goPhoneLogin();
                        }
                    }
                }
            }
        });
    }
    private void quickLoginCT() {
        isQuickLogin = false;
        QuickLoginHelper.openAuthActivityCT(new QuickLoginHelper.CallBack() {
            @Override
            public void onCallBack(int code, String token, String pn) {
                if (TextUtils.equals("quick_login", login)) {
                    // Needs code 0 plus a non-empty token and pn, and pn is passed on to
                    // quicklogin. Code 80200 only hides the popup; anything else falls back to
                    // phone login.
                    if (code == 0 && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(pn)) {
                        isQuickLogin = true;
                        UserHelper.getInstance().quicklogin(LoginActivity.this, "telecom", token, pn);
                    } else if (code == 80200) {
                        PopLoading.getInstance().hide(LoginActivity.this);
                    } else {
                        PopLoading.getInstance().hide(LoginActivity.this);
                        goPhoneLogin();
                    }
                }
            }
        });
    }

    private void checkGuestMode() {
        View guestMode = findViewById(R.id.guestMode);
        // Asks by device id whether guest mode is open. A non-success code hides the button
        // silently. A success with open_guest other than 1 toasts and hides it.
        RequestUtil.Companion.getInstance().get("user/guest-info")
                .addParam("device_id", MyApplication.getDeviceId_2())
                .start((data, code) -> {
                    if (code == Request.ErrorCode.NO_ERROR) {
                        try {
                            // optJSONObject returns null when "data" is absent, and the optInt
                            // call then throws. The catch below turns that into the "出错了" toast
                            // and hides the button.
                            JSONObject jsonObject = new JSONObject(data).optJSONObject("data");
                            if (jsonObject.optInt("open_guest", 0) == 1) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) guestMode.getLayoutParams();
                                // Places the button 16 dp below the status bar, since the layout
                                // draws under it.
                                layoutParams.topMargin = ScreenUtil.getStatusBarHeight(this) + ScreenUtil.dip2px(16);
                                guestMode.setLayoutParams(layoutParams);
                                guestMode.setVisibility(View.VISIBLE);
                                guestMode.setOnClickListener(v -> {
                                    // Clearing the login listener keeps the handler from
                                    // setCallBack from firing, so it cannot reset the guest flags
                                    // set just below.
                                    UserHelper.getInstance().setOnLoginListener(null);
                                    PreferenceManager.getInstance().setGuest(true);
                                    // The uid from guest-info also names the database. For
                                    // example, uid 42 gives "chat_42.realm" in the database cache
                                    // directory.
                                    PreferenceManager.getInstance().setUserId(jsonObject.optInt("uid"));
                                    // the guest's own chat database, as SplashActivity opens it on the next start
                                    RealmManager.init(getApplicationContext(), "chat_" + jsonObject.optInt("uid") + ".realm", AppHelper.getDatabaseCachePathDir(), new Migration());
                                    PreferenceManager.getInstance().setUserNickName(jsonObject.optString("nickname", ""));
                                    PreferenceManager.getInstance().setUserToken(jsonObject.optString("token", ""));
                                    PreferenceManager.getInstance().setGuestTlsSign(jsonObject.optString("tls_sign", ""));
                                    PreferenceManager.getInstance().setGuestTlsUid(jsonObject.optInt("tls_uid", 0));
                                    // refreshParams is called only after the guest token and ids
                                    // are stored.
                                    RequestUtil.Companion.getInstance().refreshParams();
                                    // Sends a guest statistics request with no callback, so its
                                    // result is not checked.
                                    RequestUtil.Companion.getInstance().get("user/stat-guest-data")
                                            .addParam("type", "num")
                                            .addParam("device_id", MyApplication.getDeviceId_2()).start();
                                    LocalBroadcastManager.getInstance(this)
                                            .sendBroadcast(new Intent("com.yixin.qingshu.action.userLogin"));
                                    // Forwards the identify and type extras from the intent that
                                    // opened this screen, so MainActivity receives them.
                                    startActivity(new Intent(this, MainActivity.class)
                                            .putExtra("identify", getIntent().getStringExtra("identify"))
                                            .putExtra("type", getIntent().getSerializableExtra("type"))
                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                    finish();
                                });
                            } else {
                                ToastUtils.getInstance().showToast(this, "当前渠道不支持访客模式");
                                guestMode.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            ToastUtils.getInstance().showToast(this, "出错了");
                            guestMode.setVisibility(View.GONE);
                        }
                    } else {
                        guestMode.setVisibility(View.GONE);
                    }
                    return null;
                });
    }
}
