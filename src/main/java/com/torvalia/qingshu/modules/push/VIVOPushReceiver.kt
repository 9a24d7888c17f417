/*
 * Receives VIVO push events. Only notification clicks are handled: the message ID, as a string,
 * and the message parameters go to NotificationMessageClickedHandler under PushChannel.VIVO. The
 * registration ID callback is ignored.
 */
package com.torvalia.qingshu.modules.push

import android.content.Context
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.sdk.OpenClientPushMessageReceiver

class VIVOPushReceiver : OpenClientPushMessageReceiver() {

    override fun onReceiveRegId(context: Context, redId: String) {

    }

    override fun onNotificationMessageClicked(context: Context, message: UPSNotificationMessage) {
        NotificationMessageClickedHandler.onNotificationMessageClicked(
            PushChannel.VIVO,
            "${message.msgId}",
            message.params
        )
    }
}
