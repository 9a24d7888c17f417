/*
 * Handles a tapped vendor notification on OPPO devices. The intent's extras are read, and only a
 * push_channel of "oppo" is acted on. Every extra is then copied into a string map and passed,
 * with its message_id, to NotificationMessageClickedHandler.
 */
package com.torvalia.qingshu.modules.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.pelvonor.common.log.Log

/**
 * 厂商通知点击处理
 */
class ColorOSPushNotificationClickedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // 解析Intent
        parseIntent(intent)
    }

    private fun parseIntent(intent: Intent) {
        Log.d("ColorOSPushNotificationClickedReceiver", "${Build.BRAND}")

        val extras = intent.extras
        // Missing extras or a missing push_channel both give "", so the check fails and the intent
        // is ignored.
        val pushChannel = extras?.getString("push_channel") ?: ""
        if (pushChannel == "oppo") {
            val params = HashMap<String, String>()
            extras?.keySet()?.let {
                // Bundle.getString returns null for extras that are not strings, so those keys end
                // up mapped to "".
                it.forEach { key ->
                    params[key] = extras.getString(key) ?: ""
                }
            }
            NotificationMessageClickedHandler.onNotificationMessageClicked(
                PushChannel.OPPO,
                params["message_id"] ?: "",
                params
            )
        }
    }
}
