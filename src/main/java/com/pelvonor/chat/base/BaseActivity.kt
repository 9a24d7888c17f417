package com.pelvonor.chat.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.fastjson.JSON
import com.pelvonor.chat.R
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.config.Constants
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.model.OpenQQInfo
import com.pelvonor.chat.model.User
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.torvalia.qingshu.base.RootActivity.StatusBarIconAndTextStyle
import kotlin.math.abs
import kotlin.math.max

/**
 * Base of the older activities.
 *
 * **Layout.** [setContentView] puts the layout into [mainView], a vertical LinearLayout. While
 * [custom_status_bar] is true (the default) the first row of mainView is a coloured bar as tall as
 * the system status bar, drawn under the transparent system bar that [RootActivity] sets up:
 * white with dark icons after [initStatusBar], changed with [setStatusBarColor] and
 * [setStatusBarStyle], hidden with [hideStatusBar] (content then runs up under the system bar) and
 * shown again with [showStatusBar]. A subclass that handles the status bar itself sets
 * custom_status_bar to false before `super.onCreate`; mainView then has no bar row and fits the
 * system windows, which the subclass may turn off with `mainView.setFitsSystemWindows(false)`.
 *
 * **Other services.** [permissionCheck] (with [permissionManifest] asked for in onCreate),
 * left-edge swipe to go back ([setSwipeBackEnable]), [acquireWakeLock]/[releaseWakeLock],
 * [forbiddenScreenCapture], QQ login ([openQQLogin]), the page source read from the intent
 * ([getCreateIn], [getCreateInID], [getCreateInAction]), and the hooks [loadFinish] and
 * [systemNoticeMsg], called for the local broadcasts [ACTION_LOAD_FINISH] and
 * [ACTION_SYSTEM_NOTICE].
 */
abstract class BaseActivity : RootActivity() {

    companion object {
        /** Local broadcast: loading (of the conversation data) finished; calls [loadFinish]. */
        const val ACTION_LOAD_FINISH = "com.pelvonor.chat.action.LOAD_FINISH"

        /** Local broadcast with a system notice in the extra "msg" (JSON); calls [systemNoticeMsg]. */
        const val ACTION_SYSTEM_NOTICE = "com.pelvonor.chat.action.SYSTEM_NOTICE"

        /** Intent extras naming where the page was opened from; see [getCreateIn]. */
        const val EXTRA_CREATED_IN = "created_in"
        const val EXTRA_CREATED_IN_ID = "created_in_id"
        const val EXTRA_CREATED_IN_ACTION = "created_in_action"

        /** Request code used when onCreate asks for [permissionManifest]. */
        const val REQUEST_CODE_PERMISSION_MANIFEST = 4096

        /** Request codes the QQ SDK uses for its activities. */
        private val QQ_REQUEST_CODES = 10100..11106

        /** Width of the left edge where a swipe back may start. */
        private const val SWIPE_EDGE_DP = 24f

        /** Distance a swipe back has to cover. */
        private const val SWIPE_DISTANCE_DP = 100f
    }

    /**
     * Whether this class draws the status bar row; set before `super.onCreate`.
     */
    @JvmField
    protected var custom_status_bar = true

    /**
     * Root of the content, made by the first [setContentView].
     */
    @JvmField
    protected var mainView: LinearLayout? = null

    /**
     * The user the screen is about, for subclasses that load one.
     */
    @JvmField
    protected var user: User? = null

    /**
     * Permissions asked for in onCreate; set before `super.onCreate`.
     */
    @JvmField
    protected var permissionManifest: Array<String>? = null

    private var statusBarView: View? = null
    private var contentView: View? = null
    private var customStatusBarColor = Color.WHITE
    private var statusBarHidden = false

    private var createIn = ""
    private var createInId = ""
    private var createInAction = ""

    private var permissionRequesting = false

    private var swipeBackEnable = true
    private var swipeTracking = false
    private var swipeDownX = 0f
    private var swipeDownY = 0f

    private var qqLoginListener: IUiListener? = null

    private val baseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_LOAD_FINISH -> loadFinish()
                ACTION_SYSTEM_NOTICE -> systemNoticeMsg(context, intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createIn = intent?.getStringExtra(EXTRA_CREATED_IN) ?: ""
        createInId = intent?.getStringExtra(EXTRA_CREATED_IN_ID) ?: ""
        createInAction = intent?.getStringExtra(EXTRA_CREATED_IN_ACTION) ?: ""

        if (custom_status_bar) {
            initStatusBar()
        }
        permissionManifest?.let {
            if (it.isNotEmpty()) {
                permissionCheck(it, REQUEST_CODE_PERMISSION_MANIFEST)
            }
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(baseReceiver, IntentFilter().apply {
            addAction(ACTION_LOAD_FINISH)
            addAction(ACTION_SYSTEM_NOTICE)
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(baseReceiver)
        releaseWakeLock()
        super.onDestroy()
    }

    // ========== layout and status bar ==========

    override fun setContentView(layoutResID: Int) {
        val root = ensureMainView()
        setMainContent(layoutInflater.inflate(layoutResID, root, false))
    }

    override fun setContentView(view: View?) {
        ensureMainView()
        setMainContent(view)
    }

    /**
     * The params are replaced: the content always fills the space below the status bar row.
     */
    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        ensureMainView()
        setMainContent(view)
    }

    private fun ensureMainView(): LinearLayout {
        mainView?.let { return it }
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        if (custom_status_bar) {
            val bar = View(this)
            bar.setBackgroundColor(customStatusBarColor)
            bar.visibility = if (statusBarHidden) View.GONE else View.VISIBLE
            root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight()))
            statusBarView = bar
            // The bar row takes the place of the system bar inset.
            root.fitsSystemWindows = false
        } else {
            root.fitsSystemWindows = true
        }
        mainView = root
        super.setContentView(root)
        return root
    }

    private fun setMainContent(view: View?) {
        val root = mainView ?: return
        contentView?.let { root.removeView(it) }
        contentView = view
        if (view != null) {
            root.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /**
     * Sets up the status bar row: white with dark icons. Called from onCreate while
     * [custom_status_bar] is true; subclasses that handle the bar themselves override it.
     */
    protected open fun initStatusBar() {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        setStatusBarColor(Color.WHITE)
    }

    /**
     * Hides the status bar row; the content runs up under the system bar, whose icons turn light.
     */
    open fun hideStatusBar() {
        statusBarHidden = true
        statusBarView?.visibility = View.GONE
        setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.LIGHT)
    }

    /**
     * Shows the status bar row again, with icons that suit its colour.
     */
    open fun showStatusBar() {
        statusBarHidden = false
        statusBarView?.visibility = View.VISIBLE
        applyIconStyleForColor()
    }

    /**
     * Colour (ARGB) of the status bar row. While the row is shown, the icons turn dark on a light
     * colour and light on a dark one.
     */
    open fun setStatusBarColor(color: Int) {
        customStatusBarColor = color
        statusBarView?.setBackgroundColor(color)
        if (!statusBarHidden) {
            applyIconStyleForColor()
        }
    }

    /**
     * Sets the status bar row in one call.
     *
     * @param color    colour (ARGB) of the row
     * @param lightBar true for dark icons (on a light row), false for light icons
     * @param hide     true hides the row, false shows it
     */
    open fun setStatusBarStyle(color: Int, lightBar: Boolean, hide: Boolean) {
        customStatusBarColor = color
        statusBarView?.setBackgroundColor(color)
        if (hide) {
            hideStatusBar()
        } else {
            statusBarHidden = false
            statusBarView?.visibility = View.VISIBLE
            setStatusBarIconAndTextStyle(
                if (lightBar) StatusBarIconAndTextStyle.DARK else StatusBarIconAndTextStyle.LIGHT
            )
        }
    }

    private fun applyIconStyleForColor() {
        // A translucent colour shows the content through it, so only its own tone is judged.
        val light = ColorUtils.calculateLuminance(customStatusBarColor or 0xFF000000.toInt()) > 0.5
        setStatusBarIconAndTextStyle(
            if (light) StatusBarIconAndTextStyle.DARK else StatusBarIconAndTextStyle.LIGHT
        )
    }

    private fun statusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else dp(24f)
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    // ========== permissions ==========

    /**
     * Returns true when all the permissions are granted. Otherwise asks for the missing ones with
     * the request code (the answer comes to onRequestPermissionsResult) and returns false. While
     * one request is open, another call only returns false.
     */
    fun permissionCheck(permissions: Array<String>, requestCode: Int): Boolean {
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            return true
        }
        if (!permissionRequesting) {
            permissionRequesting = true
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), requestCode)
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionRequesting = false
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // ========== swipe back ==========

    /**
     * Whether a swipe to the right that starts at the left edge of the screen goes back; on by
     * default.
     */
    fun setSwipeBackEnable(enable: Boolean) {
        swipeBackEnable = enable
        if (!enable) {
            swipeTracking = false
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (swipeBackEnable && handleSwipeBack(ev)) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Follows a touch that starts at the left edge. When it is lifted after moving mostly to the
     * right by at least the swipe distance, the views get a cancel and the activity goes back.
     */
    private fun handleSwipeBack(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                swipeTracking = ev.x <= dp(SWIPE_EDGE_DP)
                swipeDownX = ev.x
                swipeDownY = ev.y
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> swipeTracking = false
            MotionEvent.ACTION_UP -> {
                if (swipeTracking) {
                    swipeTracking = false
                    val dx = ev.x - swipeDownX
                    val dy = abs(ev.y - swipeDownY)
                    if (dx >= max(dp(SWIPE_DISTANCE_DP), window.decorView.width / 4) && dx > dy * 2) {
                        val cancel = MotionEvent.obtain(ev)
                        cancel.action = MotionEvent.ACTION_CANCEL
                        super.dispatchTouchEvent(cancel)
                        cancel.recycle()
                        onBackPressed()
                        return true
                    }
                }
            }
        }
        return false
    }

    // ========== screen ==========

    /**
     * Keeps the screen on while this activity is in front, until [releaseWakeLock]. It uses the
     * window's keep-screen-on flag, which needs no permission and ends with the activity.
     */
    fun acquireWakeLock() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun releaseWakeLock() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Keeps this window out of screenshots, screen recordings and the recent-apps preview.
     */
    fun forbiddenScreenCapture() {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    // ========== page source ==========

    /** Where the page was opened from (intent extra "created_in"), or "". */
    fun getCreateIn(): String = createIn

    /** Id of the thing it was opened from (intent extra "created_in_id"), or "". */
    fun getCreateInID(): String = createInId

    /** The action it was opened by (intent extra "created_in_action"), or "". */
    fun getCreateInAction(): String = createInAction

    // ========== broadcasts ==========

    /**
     * Called on [ACTION_LOAD_FINISH].
     */
    protected open fun loadFinish() {
    }

    /**
     * Called on [ACTION_SYSTEM_NOTICE]; the notice is in the intent's "msg" extra.
     */
    protected open fun systemNoticeMsg(context: Context, intent: Intent) {
    }

    // ========== QQ login ==========

    /**
     * Signs in with QQ: the QQ SDK authorises, the QQ profile is read, and both go to
     * [UserHelper.login]. Failures and cancelling hide the loading popup and say so in a toast.
     *
     * @param isShowGender passed on to UserHelper.login
     */
    fun openQQLogin(isShowGender: Boolean) {
        val tencent = Tencent.createInstance(Constants._TENCENT_APP_ID_, applicationContext)
        val listener = object : IUiListener {
            override fun onComplete(response: Any?) {
                val info = try {
                    JSON.parseObject(response.toString(), OpenQQInfo::class.java)
                } catch (e: RuntimeException) {
                    null
                }
                if (info == null || info.openid.isNullOrEmpty()) {
                    onQQLoginFailed(R.string.base_qq_login_failed)
                    return
                }
                tencent.setAccessToken(info.access_token, info.expires_in.toString())
                tencent.setOpenId(info.openid)
                UserInfo(this@BaseActivity, tencent.qqToken).getUserInfo(object : IUiListener {
                    override fun onComplete(profile: Any?) {
                        UserHelper.getInstance().login(this@BaseActivity, info, profile.toString(), isShowGender)
                    }

                    override fun onError(error: UiError?) {
                        onQQLoginFailed(R.string.base_qq_login_failed)
                    }

                    override fun onCancel() {
                        onQQLoginFailed(R.string.base_qq_login_cancel)
                    }
                })
            }

            override fun onError(error: UiError?) {
                onQQLoginFailed(R.string.base_qq_login_failed)
            }

            override fun onCancel() {
                onQQLoginFailed(R.string.base_qq_login_cancel)
            }
        }
        qqLoginListener = listener
        if (tencent.isSessionValid) {
            tencent.logout(this)
        }
        tencent.login(this, "all", listener)
    }

    private fun onQQLoginFailed(messageRes: Int) {
        PopLoading.getInstance().hide(this)
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val listener = qqLoginListener
        if (listener != null && requestCode in QQ_REQUEST_CODES) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener)
        }
    }
}
