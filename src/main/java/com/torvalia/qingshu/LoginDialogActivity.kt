/*
 * Presents a pop-in login dialog that offers carrier one-tap, phone, WeChat and QQ sign-in, and
 * closes once a login completes. Each button first records loginType and requires
 * READ_PHONE_STATE. If the permission is missing, the permission result replays the method that
 * matches loginType. WeChat and QQ pass through check(), which may demand a Tencent captcha
 * depending on flags fetched in initData, and then hand off to the platform SDK. WeChat answers
 * through a local broadcast and QQ through onActivityResult. Successful paths end in
 * onUserLoginSuccess, reached either through the UserHelper login listener or through a returned
 * activity result.
 */
package com.torvalia.qingshu

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.PressEffectUtil
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.common.BroadCastAction
import com.pelvonor.chat.config.Constants
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.customview.webview.MyWebView
import com.pelvonor.chat.model.OpenQQInfo
import com.pelvonor.chat.modules.GenderSelectActivity
import com.pelvonor.chat.modules.PhoneLoginActivity
import com.pelvonor.chat.modules.QuickLoginHelper
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.ToastUtils
import com.tencent.captchasdk.TCaptchaDialog
import com.tencent.captchasdk.TCaptchaVerifyListener
import com.tencent.connect.UserInfo
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.yixin.qingshu.R

import org.json.JSONObject

class LoginDialogActivity : RootActivity() {
    private lateinit var contentLayout: View
    private lateinit var closeButton: View
    private lateinit var quickLoginButton: View
    private lateinit var phoneLoginButton: View
    private lateinit var wxLoginButton: View
    private lateinit var qqLoginButton: View
    /**
     * Created in initData, so the QQ listener and wxOrQQCheckSuccessAfterLogin depend on onCreate
     * having run. It holds the access token and open id between the two QQ callback stages.
     */
    lateinit var openQQ: Tencent

    /**
     * Kept so that a repeated check() can dismiss the previous captcha dialog before building a
     * new one.
     */
    private var tCaptchaDialog: TCaptchaDialog? = null

    /**
     * Non-null only while a WeChat auth code is awaited. It is cleared when the code arrives,
     * replaced on a retry, and unregistered in onDestroy.
     */
    private var wxLoginReceiver: BroadcastReceiver? = null

    /**
     * Holds the most recently chosen login route. Permission results replay it, check() picks its
     * captcha flag from it, and carrier callbacks ignore their results once it is no longer
     * TYPE_QUICK_LOGIN, for example after a fallback to phone login.
     */
    var loginType = LoginType.TYPE_NONE

    companion object {
        /**
         * All three codes lie outside 10100..11106, the range onActivityResult forwards to the
         * Tencent SDK, so they are never mistaken for QQ results.
         */
        private const val REQUEST_READ_PHONE_PERMISSION_CODE = 1
        private const val TO_PHONE_LOGIN_ACTIVITY_REQUEST_CODE = 2
        private const val TO_SELECT_GENDER_ACTIVITY_REQUEST_CODE = 3
    }

    enum class LoginType {
        TYPE_NONE, TYPE_QUICK_LOGIN, TYPE_PHONE, TYPE_WX, TYPE_QQ
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog_login)
        initView()
        initData()
        // UserHelper calls this listener after any login it runs, whether quick, WeChat or QQ,
        // succeeds. Guest credentials are wiped first. Only a new user who came through carrier
        // one-tap is sent to pick a gender; every other case finishes at once. The listener is
        // cleared in onDestroy.
        UserHelper.getInstance().setOnLoginListener { isNewUser ->
            PreferenceManager.getInstance().setGuest(false)
            PreferenceManager.getInstance().setGuestTlsUid(0)
            PreferenceManager.getInstance().setGuestTlsSign("")
            if (isNewUser && loginType == LoginType.TYPE_QUICK_LOGIN) {
                startActivityForResult(Intent(this@LoginDialogActivity, GenderSelectActivity::class.java), TO_SELECT_GENDER_ACTIVITY_REQUEST_CODE)
            } else {
                onUserLoginSuccess(isNewUser)
            }
        }
        // The same five views have their press effect removed in onDestroy.
        PressEffectUtil.addPressEffect(closeButton, quickLoginButton, phoneLoginButton, qqLoginButton, wxLoginButton)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The card starts at 40% scale and invisible, then grows to full size over 100 ms. Calling
        // cancel() first stops any running animation so this one starts from the reset values.
        contentLayout.scaleX = 0.4f
        contentLayout.scaleY = 0.4f
        contentLayout.alpha = 0f
        contentLayout.animate().cancel()
        contentLayout.animate()
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .setListener(null)
                .setInterpolator(DecelerateInterpolator())
                .setDuration(100)
                .start()
    }

    /**
     * The close button also comes here. The exit reverses the entry animation, and the real back
     * handling runs only when the shrink ends, so the activity closes after the card has vanished.
     */
    override fun onBackPressed() {
        contentLayout.animate().cancel()
        contentLayout.animate()
                .scaleX(0.4f)
                .scaleY(0.4f)
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        superBackPressed()
                    }
                })
                .setInterpolator(AccelerateInterpolator())
                .setDuration(100)
                .start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the listener keeps the UserHelper singleton from calling back into a destroyed
        // activity.
        UserHelper.getInstance().setOnLoginListener(null)
        wxLoginReceiver?.let { LocalBroadcastManager.getInstance(this@LoginDialogActivity).unregisterReceiver(it) }
        wxLoginReceiver = null
        PressEffectUtil.removePressEffect(closeButton, quickLoginButton, phoneLoginButton, qqLoginButton, wxLoginButton)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes in this range belong to the Tencent QQ login and are forwarded with
        // qqLoginListener, which drives its onComplete, onError or onCancel.
        if (requestCode in 10100..11106) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener)
        } else if (requestCode == TO_PHONE_LOGIN_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Phone login reports a new user through the isNewUser extra. A missing intent or
                // extra counts as an existing user.
                val isNewUser = data?.getBooleanExtra("isNewUser", false) ?: false
                onUserLoginSuccess(isNewUser)
            } else {
                ToastUtils.getInstance().showToast(this@LoginDialogActivity, "用户取消登录")
            }
        } else if (requestCode == TO_SELECT_GENDER_ACTIVITY_REQUEST_CODE) {
            // The chosen gender is sent to the server, and the login then completes as a new user
            // whether or not the request succeeds. The gender is stored locally only on NO_ERROR.
            // A result without data, such as after back is pressed, sends gender 0.
            PopLoading.getInstance().setText("请稍后").show(this@LoginDialogActivity)
            val selectedGender = data?.getIntExtra("selectedGender", 0) ?: 0
            RequestUtil.getInstance().get("user/set-gender").addParam("gender", selectedGender).start { _, errorCode ->
                PopLoading.getInstance().hide(this@LoginDialogActivity)
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    PreferenceManager.getInstance().setUserGender(selectedGender)
                }
                onUserLoginSuccess(true)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // A grant replays the button that asked for the permission, using loginType. A denial,
            // or an empty results array from an interrupted request, only shows a toast.
            REQUEST_READ_PHONE_PERMISSION_CODE -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                when (loginType) {
                    LoginType.TYPE_QUICK_LOGIN -> quickLogin()
                    LoginType.TYPE_PHONE -> phoneLogin()
                    LoginType.TYPE_QQ -> qqLogin()
                    LoginType.TYPE_WX -> wxLogin()
                    else -> {
                    }
                }
            } else {
                ToastUtils.getInstance().showToast(this@LoginDialogActivity, getString(R.string.no_access_read_phone_state))
            }
            else -> {}
        }
    }

    private fun initView() {
        contentLayout = findViewById(R.id.contentLayout)
        closeButton = findViewById(R.id.close)
        // Routing through onBackPressed makes the close button play the same exit animation.
        closeButton.setOnClickListener { onBackPressed() }

        quickLoginButton = findViewById(R.id.quickLogin)
        quickLoginButton.setOnClickListener { quickLogin() }
        phoneLoginButton = findViewById(R.id.phoneLogin)
        phoneLoginButton.setOnClickListener { phoneLogin() }
        wxLoginButton = findViewById(R.id.wxLogin)
        wxLoginButton.setOnClickListener { wxLogin() }
        qqLoginButton = findViewById(R.id.qqLogin)
        qqLoginButton.setOnClickListener { qqLogin() }

        val agreement = findViewById<TextView>(R.id.agreement)
        // LinkMovementMethod is what makes ClickableSpan taps register. The transparent highlight
        // hides the tint drawn while a span is pressed.
        agreement.movementMethod = LinkMovementMethod.getInstance()
        agreement.highlightColor = Color.TRANSPARENT
        val agreementSSB = SpannableString(agreement.text)
        // The span offsets are character positions in the agreement string from the layout.
        // Characters 7 to 14 open the user agreement and characters 15 to 22 open the privacy
        // agreement. If the string changes, these offsets must move with it, because setSpan
        // throws when an end offset exceeds the text length.
        agreementSSB.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserAgreement()).show(this@LoginDialogActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                // This is an opaque ARGB colour. toInt() is needed because the hex literal is a
                // Long, being larger than Int.MAX_VALUE.
                ds.color = 0xFFFAB028.toInt()
                ds.isUnderlineText = false
            }
        }, 7, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        agreementSSB.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                MyWebView.getInstance().setTitle("协议").setUrl(ApiUtils.getApiUserPrivacyAgreement()).show(this@LoginDialogActivity)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = 0xFFFAB028.toInt()
                ds.isUnderlineText = false
            }
        }, 15, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        agreement.text = agreementSSB
    }

    private fun initData() {
        openQQ = Tencent.createInstance(Constants._TENCENT_APP_ID_, MyApplication.applicationContext)
        // Fetches the captcha switches before any login. check() compares only the stored wx and
        // qq values with "1", and a missing show_captcha object leaves the earlier stored values
        // in place.
        RequestUtil.getInstance().get(ApiUtils.getApiUserInfoBeforeLogin("show_captcha")).start { response, errorCode ->
            if (errorCode === Request.ErrorCode.NO_ERROR) {
                val showCaptcha = JSONObject(response).optJSONObject("show_captcha")
                if (showCaptcha != null) {
                    PreferenceManager.getInstance().setShowCaptchaPhone(showCaptcha.optString("phone", ""))
                    PreferenceManager.getInstance().setShowCaptchaQq(showCaptcha.optString("qq", ""))
                    PreferenceManager.getInstance().setShowCaptchaWx(showCaptcha.optString("wx", ""))
                }
            }
        }
        // This statistics call runs on every dialog creation, and its response and error are
        // ignored.
        RequestUtil.getInstance().get("user/stat-guest-data")
                .addParam("type", "show_login")
                .addParam("device_id", MyApplication.getDeviceId_2())
                .start { _, _ -> }
    }


    /**
     * On QQ authorization this listener copies the token and open id into openQQ and then fetches
     * the profile. A successful profile fetch calls UserHelper.login, which ends in the login
     * listener set in onCreate. Errors and cancels at either stage only toast and hide the loading
     * popup.
     */
    private val qqLoginListener: IUiListener = object : IUiListener {
        override fun onComplete(response: Any) {
            val openQQInfo = JSONUtil.fromJSON(response.toString(), OpenQQInfo::class.java)
            // expires_in is converted to a string because setAccessToken takes the expiry as text.
            openQQ.setAccessToken(openQQInfo.getAccess_token(), openQQInfo.getExpires_in().toString())
            openQQ.setOpenId(openQQInfo.getOpenid())
            UserInfo(this@LoginDialogActivity, openQQ.getQQToken()).getUserInfo(object : IUiListener {
                override fun onComplete(o: Any) {
                    UserHelper.getInstance().login(this@LoginDialogActivity, openQQInfo, o.toString(), false)
                    PopLoading.getInstance().hide(this@LoginDialogActivity)
                }

                override fun onError(uiError: UiError?) {
                    ToastUtils.getInstance().showToast(this@LoginDialogActivity, "登录失败，请重试")
                    PopLoading.getInstance().hide(this@LoginDialogActivity)
                }

                override fun onCancel() {
                    ToastUtils.getInstance().showToast(this@LoginDialogActivity, "用户取消登录")
                    PopLoading.getInstance().hide(this@LoginDialogActivity)
                }
            })
            PopLoading.getInstance().hide(this@LoginDialogActivity)
        }

        override fun onError(uiError: UiError?) {
            ToastUtils.getInstance().showToast(this@LoginDialogActivity, "登录失败，请重试")
            PopLoading.getInstance().hide(this@LoginDialogActivity)
        }

        override fun onCancel() {
            ToastUtils.getInstance().showToast(this@LoginDialogActivity, "用户取消登录")
            PopLoading.getInstance().hide(this@LoginDialogActivity)
        }
    }

    /**
     * The captcha fields are cleared first so that a ticket from an earlier attempt is not sent
     * with this one. Only WX and QQ can require a captcha. For example, TYPE_QQ with showCaptchaQq
     * equal to "1" shows the dialog, while any other value goes straight to
     * wxOrQQCheckSuccessAfterLogin.
     */
    private fun check() {
        UserHelper.getInstance().c_appid = ""
        UserHelper.getInstance().c_ticket = ""
        UserHelper.getInstance().c_randstr = ""
        val showCaptcha = when (loginType) {
            LoginType.TYPE_WX -> "1" == PreferenceManager.getInstance().showCaptchaWx
            LoginType.TYPE_QQ -> "1" == PreferenceManager.getInstance().showCaptchaQq
            else -> false
        }

        if (showCaptcha) {
            tCaptchaDialog?.dismiss()
            tCaptchaDialog = TCaptchaDialog(this@LoginDialogActivity, true, DialogInterface.OnCancelListener {
                ToastUtils.getInstance().showToast(this@LoginDialogActivity, "安全验证未通过或被取消，请重试")
            }, "YOUR_CAPTCHA_APP_ID", object : TCaptchaVerifyListener {
                override fun onVerifyCallback(jsonObject: JSONObject) {
                    // ret 0 stores appid, ticket and randstr on UserHelper for the login that
                    // follows, then continues. -1001 and every other value only toast, so the user
                    // has to tap the button again.
                    when (jsonObject.optInt("ret")) {
                        -1001 -> ToastUtils.getInstance().showToast(this@LoginDialogActivity, "安全验证发生意外，请重试一下")
                        0 -> {
                            UserHelper.getInstance().c_appid = jsonObject.optString("appid", "")
                            UserHelper.getInstance().c_ticket = jsonObject.optString("ticket", "")
                            UserHelper.getInstance().c_randstr = jsonObject.optString("randstr", "")
                            wxOrQQCheckSuccessAfterLogin()
                        }
                        else -> ToastUtils.getInstance().showToast(this@LoginDialogActivity, "安全验证未通过或被取消，请重试")
                    }
                }
            }, null)
            tCaptchaDialog!!.show()
        } else {
            wxOrQQCheckSuccessAfterLogin()
        }
    }

    /**
     * One-tap is attempted only when the network type is 1 or 3 and the operator is one of the
     * three listed. Every other case falls back to phone login. Each operator branch shows the
     * loading popup and initialises that operator's SDK before requesting a token.
     */
    private fun quickLogin() {
        loginType = LoginType.TYPE_QUICK_LOGIN
        if (checkPermissions()) {
            val networkType = QuickLoginHelper.getNetworkType()
            if (networkType == 1 || networkType == 3) {
                when (QuickLoginHelper.getOperatorType()) { //中国电信：3；中国联通：2；中国移动：1
                    1 -> {
                        PopLoading.getInstance().setText("准备登录").show(this@LoginDialogActivity)
                        QuickLoginHelper.initAuthnHelper()
                        quickLoginCM()
                    }
                    2 -> {
                        PopLoading.getInstance().setText("快速登录").show(this@LoginDialogActivity)
                        QuickLoginHelper.initCUAuth()
                        quickLoginCU()
                    }
                    3 -> {
                        PopLoading.getInstance().setText("准备登录").show(this@LoginDialogActivity)
                        QuickLoginHelper.initCtAuth()
                        quickLoginCT()
                    }
                    else -> phoneLogin()
                }
            } else {
                phoneLogin()
            }
        } else {
            ActivityCompat.requestPermissions(this@LoginDialogActivity, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_READ_PHONE_PERMISSION_CODE)
        }
    }

    // 移动
    private fun quickLoginCM() {
        QuickLoginHelper.loginAuthCM(object : QuickLoginHelper.CallBack() {
            override fun onCallBack(resultCode: Int, token: String?) {
                // The guard drops a late callback after the user has switched login route. Result
                // 200020 only hides the loading popup, while any other failure also falls back to
                // phone login.
                if (loginType == LoginType.TYPE_QUICK_LOGIN) {
                    if (resultCode == 0 && !TextUtils.isEmpty(token)) {
                        UserHelper.getInstance().quicklogin(this@LoginDialogActivity, "mobile", token!!)
                    } else if (resultCode == 200020) {
                        PopLoading.getInstance().hide(this@LoginDialogActivity)
                    } else {
                        PopLoading.getInstance().hide(this@LoginDialogActivity)
                        phoneLogin()
                    }
                }
            }
        })
    }

    // 联通
    private fun quickLoginCU() {
        QuickLoginHelper.loginCU(object : QuickLoginHelper.CallBack() {
            override fun onCallBack(resultCode: Int, token: String?) {
                // Unlike the other two operators, this callback is posted to the UI thread before
                // it touches the popup or starts an activity.
                runOnUiThread {
                    if (loginType == LoginType.TYPE_QUICK_LOGIN) {
                        if (resultCode == 0 && !TextUtils.isEmpty(token)) {
                            UserHelper.getInstance().quicklogin(this@LoginDialogActivity, "unicom", token!!)
                        } else {
                            PopLoading.getInstance().hide(this@LoginDialogActivity)
                            // 登陆失败，切换到其他登录方式
                            phoneLogin()
                        }
                    }
                }
            }
        })
    }

    // 电信
    private fun quickLoginCT() {
        // Telecom takes two steps, a pre-login and then the authorization page, and each callback
        // rechecks loginType. Success needs both an access code and an auth code. Code 80200 only
        // hides the loading popup.
        QuickLoginHelper.requestPreLoginCT(object : QuickLoginHelper.CallBack() {
            override fun onCallBack(code: Int) {
                if (loginType == LoginType.TYPE_QUICK_LOGIN) {
                    if (code == 0) {
                        // 电信预登录成功，唤起授权页面
                        QuickLoginHelper.openAuthActivityCT(object : QuickLoginHelper.CallBack() {
                            override fun onCallBack(code: Int, accessCode: String?, authCode: String?) {
                                if (loginType == LoginType.TYPE_QUICK_LOGIN) {
                                    if (code == 0 && !TextUtils.isEmpty(accessCode) && !TextUtils.isEmpty(authCode)) {
                                        UserHelper.getInstance().quicklogin(this@LoginDialogActivity, "telecom", accessCode!!, authCode!!)
                                    } else {
                                        if (code == 80200) {
                                            PopLoading.getInstance().hide(this@LoginDialogActivity)
                                        } else {
                                            PopLoading.getInstance().hide(this@LoginDialogActivity)
                                            // 登录失败，切换到其他登录方式
                                            phoneLogin()
                                        }
                                    }
                                }
                            }
                        })
                    } else {
                        // 预登录失败，切换到其他登录方式
                        PopLoading.getInstance().hide(this@LoginDialogActivity)
                        phoneLogin()
                    }
                }
            }
        })
    }

    /**
     * This is the fallback target for every failed one-tap path. Setting TYPE_PHONE also makes any
     * carrier callback still pending ignore its result.
     */
    fun phoneLogin() {
        loginType = LoginType.TYPE_PHONE
        if (checkPermissions()) {
            startActivityForResult(Intent(this@LoginDialogActivity, PhoneLoginActivity::class.java).putExtra("from", "guestLogin"), TO_PHONE_LOGIN_ACTIVITY_REQUEST_CODE)
        } else {
            ActivityCompat.requestPermissions(this@LoginDialogActivity, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_READ_PHONE_PERMISSION_CODE)
        }
    }

    private fun wxLogin() {
        loginType = LoginType.TYPE_WX
        if (checkPermissions()) {
            check()
        } else {
            ActivityCompat.requestPermissions(this@LoginDialogActivity, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_READ_PHONE_PERMISSION_CODE)
        }
    }

    private fun qqLogin() {
        loginType = LoginType.TYPE_QQ
        if (checkPermissions()) {
            check()
        } else {
            ActivityCompat.requestPermissions(this@LoginDialogActivity, arrayOf(Manifest.permission.READ_PHONE_STATE), REQUEST_READ_PHONE_PERMISSION_CODE)
        }
    }

    /**
     * Reached only after check() passes, either with no captcha required or after a successful
     * captcha. Any loginType other than WX or QQ does nothing here.
     */
    private fun wxOrQQCheckSuccessAfterLogin() {
        if (loginType == LoginType.TYPE_WX) {
            val api = WXAPIFactory.createWXAPI(this@LoginDialogActivity, Constants._WE_CHAT_APP_ID_, true)
            if (api.isWXAppInstalled) {
                PopLoading.getInstance().setText("正在登录").show(this@LoginDialogActivity)
                // A receiver left over from an earlier attempt is unregistered first, so exactly
                // one waits for the code.
                wxLoginReceiver?.let { LocalBroadcastManager.getInstance(this@LoginDialogActivity).unregisterReceiver(it) }
                wxLoginReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // The receiver unregisters itself on the first broadcast, making it
                        // one-shot. Success requires errCode equal to ERR_OK plus a code extra,
                        // and the loading popup is hidden in every case.
                        LocalBroadcastManager.getInstance(this@LoginDialogActivity).unregisterReceiver(this)
                        wxLoginReceiver = null
                        if (intent.hasExtra("errCode")) {
                            if (intent.getIntExtra("errCode", 0) == BaseResp.ErrCode.ERR_OK && intent.hasExtra("code")) {
                                val weCode = intent.getStringExtra("code")
                                UserHelper.getInstance().login(context, weCode, false)
                            } else {
                                ToastUtils.getInstance().showToast(this@LoginDialogActivity, "登录失败，请重试")
                            }
                        } else {
                            ToastUtils.getInstance().showToast(this@LoginDialogActivity, "登录失败，请重试")
                        }
                        PopLoading.getInstance().hide(this@LoginDialogActivity)
                    }
                }
                // The receiver is registered before sendReq, so the code broadcast cannot arrive
                // before anything is listening for it.
                LocalBroadcastManager.getInstance(this@LoginDialogActivity).registerReceiver(wxLoginReceiver!!, IntentFilter(BroadCastAction.ACTION_LOGIN_CODE))
                api.registerApp(Constants._WE_CHAT_APP_ID_)
                val req = SendAuth.Req()
                req.scope = "snsapi_userinfo"
                req.state = "wx_login"
                api.sendReq(req)
            } else {
                ToastUtils.getInstance().showToast(this@LoginDialogActivity, "请先安装微信", Toast.LENGTH_SHORT).show()
            }
        } else if (loginType == LoginType.TYPE_QQ) {
            PopLoading.getInstance().setText("正在登录").show(this@LoginDialogActivity)
            if (openQQ.isSessionValid) openQQ.logout(this@LoginDialogActivity)
            openQQ.login(this@LoginDialogActivity, "all", qqLoginListener)
        }
    }

    private fun checkPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(this@LoginDialogActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Unsubscribing every room topic and re-entering the current room with its stored password
     * happens after each successful login, before the dialog closes.
     */
    private fun onUserLoginSuccess(isNewUser: Boolean) {
        ToastUtils.getInstance().showToast(this@LoginDialogActivity, "登录成功")
        // 取消全部topic
        MqttConnector.getInstance().unSubscribeAllRoomTopics()
        // 在房间内则重新进入房间
        if (RoomController.getInstance().isInRoom) {
            RoomController.getInstance().baseRoomHelper.roomIn(RoomController.getInstance().roomInPassword, null)
        }
        // finish() closes the dialog directly, without the shrink animation used by onBackPressed.
        finish()
    }

    /**
     * Gives the animation-end listener a route to the base back handling. Calling onBackPressed
     * there would restart the animated override instead.
     */
    private fun superBackPressed() {
        super.onBackPressed()
    }
}
