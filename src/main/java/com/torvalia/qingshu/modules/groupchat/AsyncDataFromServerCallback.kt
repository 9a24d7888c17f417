package com.torvalia.qingshu.modules.groupchat

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.modules.groupchat.model.GroupChatMessage
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.utils.JSONUtil
import org.json.JSONObject

/**
 * Handles the group chat's sync answer (user/info with group_chat_history, group_chat_count,
 * group_chat_name and group_chat_info): the title gets the group's name and member count, the
 * owner's room is looked up, and the messages since the last sync are stored, off the main thread,
 * before the first page is reloaded from the database.
 */
internal class AsyncDataFromServerCallback(private val activity: GroupChatActivity) : (String, Request.ErrorCode) -> Unit {

    override fun invoke(response: String, error: Request.ErrorCode) {
        if (error != Request.ErrorCode.NO_ERROR || activity.isFinishing) {
            return
        }
        val json = try {
            JSONObject(response)
        } catch (e: Exception) {
            return
        }

        val name = json.optString("group_chat_name")
        if (name.isNotEmpty()) {
            activity.groupName = name
        }
        // The count arrives as a string.
        json.optString("group_chat_count").toIntOrNull()?.let { activity.memberCount = it }
        activity.title = "${activity.groupName}(${activity.memberCount})"

        // The owner's uid tells whose room the title bar can lead to.
        val ownerUid = json.optJSONObject("group_chat_info")?.optInt("uid") ?: 0
        if (ownerUid > 0) {
            activity.getGroupOwnerInfo(ownerUid.toString())
        }

        val history = json.optJSONArray("group_chat_history") ?: return
        if (history.length() == 0) {
            return
        }
        val groupId = activity.groupId
        val myUserId = PreferenceManager.getInstance().userId
        if (activity.loadDataThreadPool.isShutdown) {
            return
        }
        activity.loadDataThreadPool.execute {
            val messages = (0 until history.length())
                .mapNotNull { history.optJSONObject(it) }
                .map { JSONUtil.fromJSON(it, GroupChatMessage::class.java) }
                .sortedBy { it.createTime }
            var lastTime = 0L
            for (message in messages) {
                // Own messages were stored when they were sent; as for live messages, only other
                // users' messages and own messages of type 0 are added.
                if (message.userId != myUserId || message.msgType == 0) {
                    activity.databaseHelper.insertMsg(message)
                }
                if (message.createTime > lastTime) {
                    lastTime = message.createTime
                }
            }
            if (lastTime > 0L) {
                activity.databaseHelper.setLastMsgTime(groupId, lastTime)
            }
            activity.runOnUiThread {
                if (!activity.isFinishing) {
                    activity.pageIndex = 1
                    activity.getDataFromDatabase()
                }
            }
        }
    }
}
