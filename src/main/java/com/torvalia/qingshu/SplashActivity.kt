/*
 * Launch screen that checks storage permission, prepares the user's database and then routes to
 * the login, advertisement or main screen. On creation it forwards any push-notification extras as
 * a broadcast and registers for push. initData checks the permission; a denial leads to a dialog
 * that asks again or opens the app settings. After that it opens the per-user Realm database,
 * starts the SQLite migration and begins polling through waitDataHandler every 32 ms. Polling
 * stops once the migration is done and the API host is reachable; then system config is loaded,
 * background downloads run and jumpToNextActivity picks the next screen.
 */
package com.torvalia.qingshu

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.Gravity
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.torvalia.qingshu.modules.index.BlindDateRecycledViewPoolPreloadHelper
import com.torvalia.qingshu.modules.push.PushRegisterHelper
import com.torvalia.wtbeautylibrary.WTBeautyApiManager
import com.pelvonor.chat.AppHelper
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.db.MigrateDBFromSqlite
import com.pelvonor.chat.db.Migration
import com.pelvonor.chat.model.SplashAd
import com.pelvonor.chat.modules.AdvertisementActivity
import com.pelvonor.chat.modules.LoginActivity
import com.pelvonor.chat.modules.chatroom.helper.ResourceHelper
import com.pelvonor.chat.modules.index.IndexHelper
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.common.db.RealmManager
import com.reyun.tracking.sdk.Tracking
import com.xg.hw.R

class SplashActivity : AppCompatActivity() {

    /**
     * Set only when the activity is recreated from saved state. Coming back from the app settings
     * screen then does not call initData again.
     */
    private var isSaveInstanceState = false
    /**
     * Shared state: initData starts the migration and waitData polls isMigrateDB on the same
     * instance.
     */
    private val migrateDBFromSqlite = MigrateDBFromSqlite()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyApplication.flag = 0
        sendColorOSPushNotificationClickedBroadcast(intent)
        PushRegisterHelper.register(MyApplication.getInstance(), "${PreferenceManager.getInstance().userId}")

        // A non-root splash means the task already holds other activities, so it closes instead of
        // starting a second launch flow.
        if (isTaskRoot) {
            if (savedInstanceState != null) {
                // Swaps the restored launch intent for an empty one, so jumpToNextActivity finds
                // no "identify" extra to forward.
                intent = Intent()
                isSaveInstanceState = true
            }
            initData()
        } else {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        sendColorOSPushNotificationClickedBroadcast(intent)
    }

    override fun onDestroy() {
        // Drops queued poll messages and the posted jump runnable, so neither runs against a
        // destroyed activity.
        waitDataHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TO_PERMISSION_SETTINGS_REQUEST_CODE && !isSaveInstanceState) {
            initData()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE) {
            // all on an empty array is true, so an interrupted request with no results reaches
            // initData, which checks the permission again.
            val isAllPermissionGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (isAllPermissionGranted) {
                initData()
            } else {
                // True means the user denied but can still be asked. False sends the dialog's
                // button to the app settings instead.
                val hasRefuse = ActivityCompat.shouldShowRequestPermissionRationale(this@SplashActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                showPermissionDialog(hasRefuse)
            }
        }
    }

    private fun showPermissionDialog(hasRefuse: Boolean) {
        SelectDialog.Builder(this)
                .setTitle("权限不足")
                .setMessage(getString(R.string.app_name) + "必须拥有存储权限才能正常使用，请开启相关权限！")
                .setMessageGravity(Gravity.LEFT)
                .setPositiveButtonText(if (hasRefuse) "确定" else "设置")
                .setCancelable(false)
                .setOnSelectedListener(object : SelectDialog.OnSelectedListener {
                    override fun onSelected(which: Int, flag: Boolean) {
                        // The value 1 is handled as the positive button; any other choice closes
                        // the splash.
                        if (which == 1) {
                            if (hasRefuse) {
                                ActivityCompat.requestPermissions(this@SplashActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE)
                            } else {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.fromParts("package", packageName, null)
                                // The result comes back through onActivityResult, which runs
                                // initData again.
                                startActivityForResult(intent, TO_PERMISSION_SETTINGS_REQUEST_CODE)
                            }
                        } else {
                            finish()
                        }
                    }
                })
                .build()
                .show()
    }

    private fun waitData() {
        // Clears any queued poll so at most one is pending.
        waitDataHandler.removeMessages(MESSAGE_WHAT_WAIT_DATA)
        // Poll again later while the database migration runs or the API host is not reachable yet
        if (migrateDBFromSqlite.isMigrateDB() || !ApiUtils.checkOnlineApiHostAvailable()) {
            // With the 32 ms delay this rechecks about 31 times a second until both conditions
            // pass.
            waitDataHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_WAIT_DATA, WAIT_DATA_DELAY_MILLIS)
            return
        }
        BlindDateRecycledViewPoolPreloadHelper.preload(this)
        UserHelper.sys_config(true, object : UserHelper.ResponseCallBack {
            override fun onResponse() {
                // Cache clearing, beauty-library start and resource downloads run off the main
                // thread. Only the navigation is posted back through the handler.
                Thread(Runnable {
                    IndexHelper.getInstance().clearMenuConfig()
                    WTBeautyApiManager.start(applicationContext)
                    ResourceHelper.getInstance().DownloadAllResourceFile()
                    // The thread can finish after the user has left, so navigation is skipped once
                    // the activity is finishing or destroyed.
                    waitDataHandler.post { if (!isFinishing && !isDestroyed) jumpToNextActivity() }
                }).start()
            }
        })
    }

    fun jumpToNextActivity() {
        val user_id = PreferenceManager.getInstance().userId
        // A positive stored user id counts as logged in; zero or a negative id goes to login.
        if (user_id > 0) {
            // The application-wide flag keeps tracking initialization to one per process, even
            // across repeated splash launches.
            if (!MyApplication.isInitTracking) {
                Tracking.initWithKeyAndChannelId(MyApplication.getInstance(), "YOUR_TRACKING_APP_KEY", MyApplication.CHANNEL_NAME)
                Tracking.setEncrypt(false)
                Tracking.setDebugMode(false)
                MyApplication.isInitTracking = true
            }
            Tracking.setLoginSuccessBusiness("$user_id")

            var nextIntent: Intent
            try {
                // A missing or malformed stored ad, or a null is_show, falls back to MainActivity
                // through the catch or the else branch.
                val splashAd = JSONUtil.fromJSON(PreferenceManager.getInstance().splashAd, SplashAd::class.java)
                if (splashAd.is_show != null && "1" == splashAd.is_show) {
                    nextIntent = Intent(this, AdvertisementActivity::class.java)
                } else {
                    nextIntent = Intent(this, MainActivity::class.java)
                }
            } catch (exception: Exception) {
                nextIntent = Intent(this, MainActivity::class.java)
            }
            // Forwards the push routing extras so the next screen can open the target.
            if (intent != null && intent.hasExtra("identify")) {
                nextIntent.putExtra("identify", intent.getStringExtra("identify"))
                nextIntent.putExtra("type", intent.getSerializableExtra("type"))
            }
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(nextIntent)
            finish()
        } else {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * Built during construction on the main thread, so every message and post runs there.
     */
    private val waitDataHandler = Handler(Handler.Callback {
        when(it.what) {
            MESSAGE_WHAT_WAIT_DATA -> waitData()
        }
        // Returning true marks every message as handled, including unknown what values.
        true
    })

    private fun sendColorOSPushNotificationClickedBroadcast(intent: Intent) {
        // Only intents that carry extras are forwarded. All of their extras are copied into an
        // explicit broadcast to the receiver class inside this package.
        if (intent.extras != null) {
            val broadcast = Intent("com.coloros.mcssdk.PushNotificationClickedReceive")
            broadcast.component = ComponentName(packageName, "com.torvalia.qingshu.modules.push.ColorOSPushNotificationClickedReceiver")
            broadcast.putExtras(intent.extras!!)
            sendBroadcast(broadcast)
        }
    }

    private fun initData() {
        // Posting defers the check until after the current main-thread work, such as onCreate, has
        // returned.
        window.decorView.post {
            if (ActivityCompat.checkSelfPermission(this@SplashActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                val userId = PreferenceManager.getInstance().userId
                if (userId > 0) {
                    AppHelper.getLBRootCachePathDir()
                    // For example, user id 42 opens "chat_42.realm" in the database cache
                    // directory.
                    val dbName = "chat_$userId.realm"
                    RealmManager.init(applicationContext, dbName, AppHelper.getDatabaseCachePathDir(), Migration())
                    // The migration must start before polling, because waitData waits on
                    // isMigrateDB.
                    migrateDBFromSqlite.migrateDB()
                }
                // Replaces any pending poll, so repeated initData calls do not stack timers.
                waitDataHandler.removeMessages(MESSAGE_WHAT_WAIT_DATA)
                waitDataHandler.sendEmptyMessageDelayed(MESSAGE_WHAT_WAIT_DATA, WAIT_DATA_DELAY_MILLIS)
            } else {
                ActivityCompat.requestPermissions(this@SplashActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE)
            }
        }
    }

    private companion object {
        const val MESSAGE_WHAT_WAIT_DATA = 1
        const val WAIT_DATA_DELAY_MILLIS = 32L

        /**
         * Both request codes equal 1; each is read only in its own callback (onActivityResult or
         * onRequestPermissionsResult).
         */
        const val TO_PERMISSION_SETTINGS_REQUEST_CODE = 1
        const val WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1
    }
}
