/*
 * Receives Tencent XG push events; only notification clicks are acted on, and the other callbacks
 * are empty. A click's custom content, a JSON object, is flattened into a string map. The channel
 * reported by XG is mapped to a PushChannel, and both go to NotificationMessageClickedHandler.
 */
package com.torvalia.qingshu.modules.push

import android.content.Context
import com.pelvonor.common.log.Log
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage
import org.json.JSONObject

/**
 * 信鸽推送消息接收器
 */
class XGPushReceiver : XGPushBaseReceiver() {

    override fun onTextMessage(context: Context, message: XGPushTextMessage) {

    }

    override fun onSetTagResult(context: Context, errorCode: Int, tagName: String) {

    }

    override fun onRegisterResult(context: Context, errorCode: Int, registerMessage: XGPushRegisterResult) {

    }

    override fun onUnregisterResult(context: Context, errorCode: Int) {

    }

    override fun onNotifactionShowedResult(context: Context, notifiShowedRlt: XGPushShowedResult) {

    }

    override fun onDeleteTagResult(context: Context, errorCode: Int, tagName: String) {

    }

    override fun onNotifactionClickedResult(context: Context, message: XGPushClickedResult) {
        Log.d("XGPushReceiver", "pushChannel:${message.pushChannel}")

        val customContent = message.customContent
        val params = HashMap<String, String>()
        // Null or empty custom content leaves the map empty; malformed JSON makes the JSONObject
        // constructor throw JSONException.
        if (!customContent.isNullOrEmpty()) {
            val jsonObject = JSONObject(customContent)
            val keys = jsonObject.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString turns non-string values into text, so 5 becomes "5" and a nested
                // object becomes its JSON text.
                params[key] = jsonObject.optString(key, "")
            }
        }

        // Any channel value other than 4 is reported as XINGE.
        var pushChannel = PushChannel.XINGE
        when (message.pushChannel) {
            4L -> { // HUAWEI
                pushChannel = PushChannel.HUAWEI
            }
        }

        NotificationMessageClickedHandler.onNotificationMessageClicked(pushChannel, "${message.msgId}", params)
    }
}
