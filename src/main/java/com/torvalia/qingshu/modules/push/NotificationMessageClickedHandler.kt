/*
 * Holds the parameters of the most recently clicked vendor notification and turns them into
 * navigation. Each receiver calls onNotificationMessageClicked, which stores the data and handles
 * it at once if a main activity exists. Otherwise the data stays stored until
 * handleNotificationMessage is called with a context.
 */
package com.torvalia.qingshu.modules.push

import android.content.Context
import com.torvalia.qingshu.base.ActivityList
import com.tencent.qcloud.timchat.ui.ChatActivity
import org.json.JSONObject

/**
 * 厂商通知点击处理
 */
object NotificationMessageClickedHandler {
    private var pushChannel: PushChannel? = null
    private var msgId: String? = null
    private var params: Map<String, String>? = null

    /**
     * 在点击通知时调用
     */
    fun onNotificationMessageClicked(pushChannel: PushChannel, msgId: String, params: Map<String, String>) {
        this.pushChannel = pushChannel
        this.msgId = msgId
        this.params = params

        val jsonObject = JSONObject()
        params.keys.forEach {
            jsonObject.put(it, params[it])
        }

        val mainActivity = ActivityList.getMainActivity()
        if (mainActivity != null) {
            handleNotificationMessage(mainActivity)
        }
    }

    fun handleNotificationMessage(context: Context) {
        // Nothing happens unless a message ID is stored. After handling, all three fields are
        // cleared, so a stored click is handled once.
        msgId?.let { _ -> // 已获取推送通知参数
            params?.let {
                // Only type "chat" navigates; any other or missing type is cleared without action.
                when (it["type"] ?: "") {
                    // 与他人聊天界面
                    "chat" -> {
                        // A chat message without userId opens the chat with user "0".
                        val userId = params!!["userId"] ?: "0"
                        toChat(context, userId)
                    }
                }
            }

            // 处理完清除对应变量
            pushChannel = null
            msgId = null
            params = null
        }
    }

    /**
     * 跳转到单聊
     */
    private fun toChat(context: Context, userId: String) {
        ChatActivity.navToChat(context, userId)
    }
}
