/*
 * Wraps three carrier one-tap login SDKs (AuthnHelper, UniAuthHelper and CtAuth) behind static
 * methods. Each method turns its SDK's JSON reply into an integer result code, sometimes with
 * tokens, and hands it to a CallBack subclass. For each SDK there is an init step, a check or
 * pre-fetch of the phone number, and a login call that opens the SDK's auth page and returns a
 * token. Results arrive asynchronously through SDK listeners. The only mutable state shared
 * between calls is expiredTime, which caches the CtAuth pre-login validity.
 */
package com.pelvonor.chat.modules;

import android.graphics.Color;
import android.text.TextUtils;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;

import com.cmic.sso.sdk.AuthThemeConfig;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;
import com.unicom.xiaowo.login.ResultListener;
import com.unicom.xiaowo.login.TraceLogger;
import com.unicom.xiaowo.login.UniAuthHelper;

import org.json.JSONObject;

public class QuickLoginHelper {
    public static final String TAG = QuickLoginHelper.class.getSimpleName();

    /**
     * Returns the single instance; the holder class is loaded only on the first call, so the JVM's
     * class initialization creates it exactly once.
     */
    public static final QuickLoginHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final QuickLoginHelper INSTANCE = new QuickLoginHelper();
    }

    /**
     * Private so that no other code can create an instance besides the holder.
     */
    private QuickLoginHelper() {
    }

    /**
     * 获取运营商类型
     *
     * @return ？—— 不是三大运营商
     * 1 —— 中国移动
     * 2 —— 中国联通
     * 3 —— 中国电信
     */
    public static int getOperatorType() {
        // The same network-info JSON from AuthnHelper carries both operatorType and networkType;
        // this method reads the first and getNetworkType reads the second.
        JSONObject networkType = AuthnHelper.getInstance(MyApplication.applicationContext).getNetworkType(MyApplication.applicationContext);
        // A null reply and a missing key both give 0, so callers cannot tell "no answer" apart
        // from an operator code of 0.
        if (networkType == null) return 0;
        if (networkType.has("operatorType")) {
            int operatorType = networkType.optInt("operatorType");
            // The switch only logs, and every value is returned unchanged; for example, a reported
            // 5 logs the default message and returns 5.
            switch (operatorType) {
                case 1:
                    Log.w(TAG, "getOperatorType: 中国移动");
                    break;
                case 2:
                    Log.w(TAG, "getOperatorType: 中国联通");
                    break;
                case 3:
                    Log.w(TAG, "getOperatorType: 中国电信");
                    break;
                default:
                    Log.w(TAG, "getOperatorType: 不是三大运营商");
                    break;
            }
            return operatorType;
        }
        return 0;
    }

    /**
     * 获取网络类型
     *
     * @return 0 —— 没开wifi，没有流量
     * 1 —— 流量
     * 2 —— WIFI
     * 3 —— 流量数据 WIFI 同开
     */
    public static int getNetworkType() {
        // Same lookup as getOperatorType, but it reads the networkType key. A null reply and a
        // missing key both return 0, the same value the javadoc gives for no connection.
        JSONObject networkType = AuthnHelper.getInstance(MyApplication.applicationContext).getNetworkType(MyApplication.applicationContext);
        if (networkType == null) return 0;
        if (networkType.has("networkType")) {
            // optInt gives 0 when the value is not a number, which falls into the default log
            // branch.
            int type = networkType.optInt("networkType");
            switch (type) {
                case 1:
                    Log.w(TAG, "getNetworkType: 流量");
                    break;
                case 2:
                    Log.w(TAG, "getNetworkType: WIFI");
                    break;
                case 3:
                    Log.w(TAG, "getNetworkType: 流量数据 WIFI 同开");
                    break;
                default:
                    Log.w(TAG, "getNetworkType: 没开wifi，没有流量");
                    break;
            }
            return type;
        }
        return 0;
    }

    /**
     * Sets the theme on the AuthnHelper instance that loginAuthCM fetches again, so run this first
     * for the page it opens to use these settings.
     */
    public static void initAuthnHelper() {
        // 设置开发模式
        AuthnHelper.setDebugMode(false);
        // 并获取实例 需要传入上下文
        AuthnHelper authnHelper = AuthnHelper.getInstance(MyApplication.applicationContext);

        // 获取授权页实例 // 设置界面上所有控件的属性
        int colorBlack = Color.parseColor("#000000");
        int colorWhite = Color.parseColor("#ffffff");
        int colorMain = Color.parseColor("#0086D0");
        int colorText33 = Color.parseColor("#333333");
        int colorText66 = Color.parseColor("#666666");
        int colorTextHint = Color.parseColor("#329AF3");
        int colorText = Color.parseColor("#FFA940");

        // Images are given as drawable resource names in strings rather than R ids, so a renamed
        // drawable is not caught at compile time. The clause URLs are read from ApiUtils each time
        // this method runs.
        AuthThemeConfig authThemeConfig = new AuthThemeConfig.Builder()
                // 是否设置沉浸式
                .setAuthNavTransparent(true)
                // 导航栏背景色
                .setNavColor(colorMain)
                // 导航栏标题
                .setNavText("免密登录")
                // 导航栏标题颜色
                .setNavTextColor(colorBlack)
                // 返回按键图标
                .setNavReturnImgPath("icon_back_hei")
                //logo图片资源名字
                .setLogoImgPath("logo_liaoke_pink")
                // logo 宽度
                .setLogoWidthDip(106)
                // logo 高度
                .setLogoHeightDip(44)
                // logo 是否隐藏
                .setLogoHidden(false)
                // 号码字体颜色
                .setNumberColor(colorText33)
                // 设置号码大小
                .setNumberSize(18)
                // 切换按钮字体颜色
                .setSwitchAccTextColor(colorTextHint)
                // 切换其他账号按钮是否隐藏
                .setSwitchAccHidden(true)
                // 登录按钮文字
                .setLogBtnText("本机号码一键登录")
                // 登录按钮文字颜色
                .setLogBtnTextColor(colorWhite)
                // 登录按钮背景图片
                .setLogBtnImgPath("selector_quick_login")
                // 授权页背景图片
                .setAuthBGImgPath("umcsdk_rootbg")
                // 协议条款1
                .setClauseOne("《用户注册协议》", ApiUtils.getApiUserAgreement())
                // 协议条款2
                .setClauseTwo("《用户隐私协议》", ApiUtils.getApiUserPrivacyAgreement())
                // 协议条款的基础色
                // 协议条款的特殊色
                .setClauseColor(colorText66, colorText)
                // 未选中按钮图片
                .setUncheckedImgPath("umcsdk_uncheck_image")
                // 选中按钮图片
                .setCheckedImgPath("umcsdk_check_image")
                // Slogan 文字颜色
                .setSloganTextColor(0)
                // 设置Logo向上偏移量
                .setLogoOffsetY(166)
                // 设置手机号码栏向上偏移量
                .setNumFieldOffsetY(280)
                // 设置Slogan向上偏移量
                .setSloganOffsetY(224)
                // 设置登录按钮向上偏移量
                .setLogBtnOffsetY(378)
                // 设置切换按钮向上偏移量
                .setSwitchOffsetY(310)
                // 底部协议栏距离底部的偏移
                .setPrivacyOffsetY_B(30)
                // 单独短信验证码登录按钮文字
                .setSmsLogBtnText("短信验证码登录")
                // 单独短信验证码登录按钮图片
                .setSmsLogBtnImgPath("umcsdk_login_btn_bg")
                // 单独短信验证码登录按钮文字颜色
                .setSmsLogBtnTextColor(colorWhite)
                // 短信验证码登录界面导航栏标题
                .setSmsNavText("短信验证码登录")
                // 短信获取验证码按钮图片
                .setSmsCodeImgPath("umcsdk_get_smscode_btn_bg")
                // 短信获取验证码按钮文字颜色
                .setSmsCodeBtnTextColor(colorWhite)
                // 短信验证码登录界面导航栏是否透明
                .setSmsNavTransparent(false)
                .setPrivacyState(true)
                .build();
        authnHelper.setAuthThemeConfig(authThemeConfig);
    }

    /**
     * Asks AuthnHelper, with a 3000 ms timeout, whether the number can be pre-fetched, and reports
     * only a result code through the single-argument onCallBack.
     */
    public static void getCMPhoneInfo(final CallBack callBack) {
        final AuthnHelper authnHelper = AuthnHelper.getInstance(MyApplication.applicationContext);
        // 超时时间（毫秒）
        long tOut = 3000L;
        authnHelper.getPhoneInfo(Constants._CM_APP_ID_, Constants._CM_APP_KEY_, tOut, new TokenListener() {
            @Override
            public void onGetTokenComplete(int sdkRequestCode, final JSONObject jsonObject) {
                // Stays -1 when the JSON is null or has no resultCode key.
                int resultCode = -1;
                if (jsonObject != null) {
                    Log.w(TAG, "getCMPhoneInfo: SDKRequestCode: " + sdkRequestCode + " JSONObject:" + jsonObject.toString());
                    if (jsonObject.has("resultCode")) {
                        String resultCodeStr = jsonObject.optString("resultCode");
                        // The code "103000" is mapped to 0, so callers test for success with 0 in
                        // all three SDKs. Any other numeric string passes through as is (for
                        // example "105" gives 105), and a non-numeric one gives -1.
                        if (TextUtils.equals("103000", resultCodeStr)) {
                            resultCode = 0;
                        } else {
                            try {
                                resultCode = Integer.valueOf(resultCodeStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                                resultCode = -1;
                            }
                        }
                    }
                }
                // Runs on every path, including a null reply, so the caller always hears back once
                // the listener fires.
                if (null != callBack) {
                    callBack.onCallBack(resultCode);
                }
            }
        });
    }

    /**
     * Opens the AuthnHelper auth page and reports (resultCode, token). The token stays "" unless
     * the result is "103000" and a token key is present.
     */
    public static void loginAuthCM(final CallBack callBack) {
        final AuthnHelper authnHelper = AuthnHelper.getInstance(MyApplication.applicationContext);
        Log.w(TAG, "_CM_APP_ID_ ==" + Constants._CM_APP_ID_);
        authnHelper.loginAuth(Constants._CM_APP_ID_, Constants._CM_APP_KEY_, new TokenListener() {
            @Override
            public void onGetTokenComplete(int sdkRequestCode, JSONObject jsonObject) {
                String token = "";
                int resultCode = -1;
                if (jsonObject != null) {
                    Log.w(TAG, "loginAuthCM: SDKRequestCode: " + sdkRequestCode + " JSONObject:" + jsonObject.toString());
                    if (jsonObject.has("resultCode")) {
                        String resultCodeStr = jsonObject.optString("resultCode");
                        if (TextUtils.equals("103000", resultCodeStr)) {
                            resultCode = 0;
                            if (jsonObject.has("token")) {
                                token = jsonObject.optString("token");
                            }
                        } else {
                            try {
                                // On a parse failure resultCode keeps its initial -1.
                                resultCode = Integer.valueOf(resultCodeStr);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // A reply with no resultCode shows the raw JSON in a toast and still
                        // reports -1.
                        ToastUtils.getInstance().showToast("一键登录 jsonObject: " + jsonObject.toString());
                    }
                } else {
                    ToastUtils.getInstance().showToast("一键登录 jsonObject: null");
                }
                // The auth page is closed on every outcome before the callback runs, so callbacks
                // do not need to close it themselves.
                authnHelper.quitAuthActivity();
                if (null != callBack) {
                    callBack.onCallBack(resultCode, token);
                }
            }
        });
    }

    /**
     * Registers UniAuthHelper with a TraceLogger that forwards the SDK's trace messages to the app
     * Log at the matching level, each prefixed with "loginCU".
     */
    public static void initCUAuth() {
        int appName = 0;
        int licenseNumber = 0;
        int licenseAppId = 0;
        UniAuthHelper.getInstance(MyApplication.applicationContext).init(appName, licenseNumber, licenseAppId, new TraceLogger() {
            @Override
            public void verbose(String s, String s1) {
                Log.v(TAG, "loginCU: " + s + " s1: " + s1);
            }

            @Override
            public void debug(String s, String s1) {
                Log.d(TAG, "loginCU: " + s + " s1: " + s1);
            }

            @Override
            public void info(String s, String s1) {
                Log.i(TAG, "loginCU: " + s + " s1: " + s1);
            }

            @Override
            public void warn(String s, String s1, Throwable throwable) {
                // The throwable may be null. Only its message is logged, never a stack trace.
                Log.w(TAG, "loginCU: " + s + " s1: " + s1 + " throwable: " + (throwable == null ? null : throwable.getMessage()));
            }

            @Override
            public void error(String s, String s1, Throwable throwable) {
                Log.e(TAG, "loginCU: " + s + " s1: " + s1 + " throwable: " + (throwable == null ? null : throwable.getMessage()));
            }
        });
    }

    /**
     * Pre-fetches the number through UniAuthHelper and reports a single code.
     */
    public static void getLoginPhoneCU(final CallBack callBack) {
        UniAuthHelper.getInstance(MyApplication.applicationContext).getLoginPhone(Constants._CU_APP_ID_, Constants._CU_APP_SECRET_, new ResultListener() {
            @Override
            public void onResult(String result) {
                Log.w(TAG, "getLoginPhoneCU onResult: " + result);
                try {
                    // If result is not valid JSON, the outer catch swallows the error and the
                    // callback is never invoked.
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCodeStr = jsonObject.optString("resultCode");
                    int resultCode = 0;
                    // "0" means success here, unlike AuthnHelper's "103000". A missing resultCode
                    // becomes "" through optString, Integer.valueOf throws on it, and the code is
                    // -1.
                    if ("0".equals(resultCodeStr)) {
                        resultCode = 0;
                    } else {
                        try {
                            resultCode = Integer.valueOf(resultCodeStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultCode = -1;
                        }
                    }
                    if (null != callBack) {
                        callBack.onCallBack(resultCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs the UniAuthHelper login and reports (resultCode, token). The token comes from
     * access_token inside resultData.
     */
    public static void loginCU(final CallBack callBack) {
        UniAuthHelper.getInstance(MyApplication.applicationContext).login(Constants._CU_APP_ID_, Constants._CU_APP_SECRET_, new ResultListener() {
            @Override
            public void onResult(String result) {
                Log.w(TAG, "loginCU onResult: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCodeStr = jsonObject.optString("resultCode");
                    String resultDataStr = jsonObject.optString("resultData");
                    String token = "";
                    // resultData arrives as a JSON string that is parsed a second time. If it is
                    // empty the token stays "". If it is not valid JSON, the outer catch skips the
                    // callback.
                    if (!TextUtils.isEmpty(resultDataStr)) {
                        JSONObject resultData = new JSONObject(resultDataStr);
                        token = resultData.optString("access_token");
                    }
                    int resultCode = 0;
                    // Same code mapping as getLoginPhoneCU: "0" gives 0, other numeric codes pass
                    // through, and anything else gives -1.
                    if ("0".equals(resultCodeStr)) {
                        resultCode = 0;
                    } else {
                        try {
                            resultCode = Integer.valueOf(resultCodeStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                            resultCode = -1;
                        }
                    }
                    if (null != callBack) {
                        callBack.onCallBack(resultCode, token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 电信预取号结果的过期时间，登录成功后清零
    private static long expiredTime;

    /**
     * Registers CtAuth with the app id and secret. requestPreLoginCT and openAuthActivityCT use
     * the same CtAuth.getInstance().
     */
    public static void initCtAuth() {
        CtAuth.getInstance().init(MyApplication.applicationContext, Constants._CT_APP_ID_, Constants._CT_APP_SECRET_, false);
    }

    public static void requestPreLoginCT(final CallBack callBack) {
        // Skips the SDK and reports 0 while the cached pre-login has more than 60,000 ms left. For
        // example, with expiredTime = 1,000,000, a call at 930,000 is served from the cache and a
        // call at 950,000 asks again. expiredTime starts at 0, so the first call always reaches
        // the SDK.
        if (System.currentTimeMillis() < expiredTime - 1000 * 60) {
            if (null != callBack) {
                callBack.onCallBack(0);
            }
            return;
        }
        CtAuth.getInstance().requestPreLogin(null, new cn.com.chinatelecom.account.sdk.ResultListener() {
            @Override
            public void onResult(String result) {
                Log.w(TAG, "requestPreLoginCT onResult: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // optInt gives 0 when "result" is missing, which callers would read as
                    // success.
                    int resultCode = jsonObject.optInt("result");
                    JSONObject data = jsonObject.optJSONObject("data");
                    // Overwritten on every parsed reply, and set to 0 when data is absent, so a
                    // failed pre-login never leaves an old expiry in the cache. It is compared
                    // against System.currentTimeMillis, so it must be epoch milliseconds.
                    expiredTime = data == null ? 0 : data.optLong("expiredTime");
                    if (null != callBack) {
                        callBack.onCallBack(resultCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the CtAuth auth page with the app's own layouts and reports (result, accessCode,
     * authCode). The view ids are passed in the positional order each Builder method expects, so
     * reordering them mismatches the views.
     */
    public static void openAuthActivityCT(final CallBack callBack) {
        AuthPageConfig authPageConfig = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(R.layout.ct_account_auth_activity)
                .setAuthActivityViewIds(R.id.ct_account_nav_goback, R.id.ct_account_desensphone, R.id.ct_account_brand_view, R.id.ct_account_login_btn, R.id.ct_account_login_loading, R.id.ct_account_login_text, R.id.ct_account_other_login_way, R.id.ct_auth_privacy_checkbox, R.id.ct_auth_privacy_text)
                .setPrivacyDialogLayoutId(R.layout.ct_account_privacy_dialog)
                .setPrivacyDialogViewIds(R.id.ct_account_dialog_link, R.id.ct_account_dialog_cancel, R.id.ct_account_dialog_confirm)
                .setWebviewActivityLayoutId(R.layout.ct_account_privacy_webview_activity)
                .setWebviewActivityViewIds(R.id.ct_account_webview_goback, R.id.ct_account_progressbar_gradient, R.id.ct_account_webview)
                .build();
        CtAuth.getInstance().openAuthActivity(MyApplication.applicationContext, authPageConfig, new cn.com.chinatelecom.account.sdk.ResultListener() {
            @Override
            public void onResult(String result) {
                Log.w(TAG, "openAuthActivityCT onResult: " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int resultCode = jsonObject.optInt("result");
                    String data = jsonObject.optString("data");
                    String accessToken = "";
                    String authCode = "";
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject jsonObject_data = new JSONObject(data);
                        // The callback's accessToken parameter is filled from the "accessCode"
                        // key.
                        accessToken = jsonObject_data.optString("accessCode");
                        authCode = jsonObject_data.optString("authCode");
                    }
                    // After a successful login the pre-login is used up, so clearing expiredTime
                    // makes the next requestPreLoginCT call the SDK again.
                    if (0 == resultCode) {
                        expiredTime = 0;
                    }
                    // Runs only after the reply parsed. When the JSON is invalid, the catch is
                    // reached first, and the page stays open with no callback.
                    CtAuth.getInstance().finishAuthActivity();
                    if (null != callBack) {
                        callBack.onCallBack(resultCode, accessToken, authCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * All three overloads have empty bodies, and each helper calls exactly one of them:
     * getCMPhoneInfo, getLoginPhoneCU and requestPreLoginCT call the int version; loginAuthCM and
     * loginCU call the token version; openAuthActivityCT calls the three-argument version. A
     * subclass must override the one that matches the helper it is passed to, or the result is
     * dropped silently.
     */
    public abstract static class CallBack {

        public void onCallBack(int resultCode) {

        }

        public void onCallBack(int resultCode, String token) {
        }

        public void onCallBack(int resultCode, String accessToken, String authCode) {
        }
    }
}
