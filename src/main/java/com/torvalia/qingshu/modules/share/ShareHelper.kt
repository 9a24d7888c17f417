/*
 * Starts QQ shares from anywhere in the app and routes each result to an optional per-share
 * callback. Each share gets a key taken from the elapsed-realtime clock. Its callback is stored
 * under that key, and the host activity is launched carrying the key. A receiver registered when
 * this object first initializes reads the key from the result broadcast, removes the matching
 * callback and invokes it.
 */
package com.torvalia.qingshu.modules.share

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.pelvonor.chat.MyApplication
import java.io.Serializable

object ShareHelper {

    init {
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
            .registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val noticeStr = intent.getStringExtra("noticeStr") ?: ""
                    // Removing the entry means a callback runs at most once, and results for keys
                    // without a callback are dropped.
                    shareCallbackMap.remove(noticeStr)?.invoke(
                        ShareResultCode.values()[intent.getIntExtra("resultCode", 0)]
                    )
                }
            }, IntentFilter("com.yixin.qingshu.action.qqShareCallback"))
    }

    /**
     * This is initialized after the init block, but it is only read when a broadcast arrives, by
     * which time it is set.
     */
    private val shareCallbackMap = HashMap<String, (ShareResultCode) -> Unit>()

    fun shareToQQ(channel: QQShareChannel, shareInfo: ShareInfo) {
        shareToQQ(channel, shareInfo, null)
    }

    fun shareToQQ(
        channel: QQShareChannel, shareInfo: ShareInfo, callback: ((ShareResultCode) -> Unit)?
    ) {
        // For example, at an elapsed time of 123456 ms the key is QQShare_123456.
        val noticeStr = "QQShare_" + SystemClock.elapsedRealtime()
        if (callback != null) shareCallbackMap[noticeStr] = callback
        // The start comes from the application context, not an activity, so FLAG_ACTIVITY_NEW_TASK
        // is required.
        MyApplication.getInstance().startActivity(
            Intent(MyApplication.getInstance(), QQOpenSDKTargetActivity::class.java)
                .putExtra("noticeStr", noticeStr).putExtra("shareChannel", channel.ordinal)
                .putExtra("shareInfo", shareInfo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun shareToWX(channel: WXShareChannel, shareInfo: ShareInfo) {
        // WeChat sharing does nothing yet
    }

    enum class ShareResultCode { RESULT_OK, RESULT_CANCEL, RESULT_ERROR }

    enum class WXShareChannel { CHANNEL_FRIEND, CHANNEL_TIMELINE }

    enum class QQShareChannel { CHANNEL_QQ, CHANNEL_QQ_ZONE }

    /**
     * It is Serializable so that it can travel as the intent extra read by
     * QQOpenSDKTargetActivity.
     */
    data class ShareInfo(
        val shareType: Int,
        val title: String,
        val image: String,
        val summary: String,
        val url: String,
        val appId: String,
        val miniProgramPath: String,
        val miniProgramType: Int
    ) : Serializable
}
