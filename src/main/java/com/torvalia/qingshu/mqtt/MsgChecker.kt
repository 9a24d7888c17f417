/*
 * Filters incoming MQTT messages and calls the callback only for ones that pass, logging the rest.
 * Each message is checked in order on one background thread. Checks are, in turn:
 * connectivity-test messages, duplicate msg_id values within a recent window, per-user hide or
 * show rules on room topics, and stale packets for three ordering-sensitive types. Because the
 * message-id list and the timestamp map are touched only inside that single thread, they need no
 * locking.
 */
package com.torvalia.qingshu.mqtt

import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum

import java.util.concurrent.Executors

import org.json.JSONObject

object MsgChecker {

    /**
     * One thread keeps the checks in arrival order and confines the list and map below to that
     * thread.
     */
    private val msgCheckerThreadPool = Executors.newSingleThreadExecutor() // mqtt消息在这个线程池中检查

    /**
     * Holds the last 100 ids in arrival order.
     */
    private val tempMsgIdList = ArrayList<String>() // 用来检查消息重复的列表
    /**
     * Missing types read as 0.
     */
    private val typeMsgCreateMsMap = HashMap<String, Long>() // [key=消息类型, value=最新的消息创建时间]

    /**
     * 检查MQTT消息是否合法
     */
    fun isValidMsg(topic: String, msg: String, callback: () -> Unit) {
        msgCheckerThreadPool.execute {
            // Malformed JSON throws here inside the task, so neither the callback nor the ignore
            // log runs.
            val jsonObject = JSONObject(msg)
            val type = jsonObject.optString("type", "")
            var isValid = true

            // MQTT联通测试消息
            if (MsgTypeEnum.MQTT_CHECK.key == type) {
                isValid = false
            }
            // 判断是否有msg_id, typing消息不做过滤
            if (isValid && "typing" != type && jsonObject.has("msg_id")) {
                // 判断消息是否重复
                val msgId = jsonObject.optString("msg_id", "")
                // A repeated id is rejected but still appended again. With more than 100 entries,
                // the oldest is removed, so an id seen 101 or more messages ago passes.
                if (tempMsgIdList.contains(msgId)) {
                    isValid = false
                }
                tempMsgIdList.add(msgId)
                if (tempMsgIdList.size > 100) {
                    tempMsgIdList.removeAt(0)
                }
            }
            // 判断房间消息是否合法
            if (isValid) {
                // Applies to any topic containing "room" in any letter case.
                if (topic.contains("room", true)) {
                    isValid = try {
                        val validMsgBean = com.pelvonor.chat.utils.JSONUtil.fromJSON(msg, com.pelvonor.chat.thridparty.LMQ.ValidMsgBean::class.java)
                        val uid = com.pelvonor.chat.PreferenceManager.getInstance().userId

                        // With hide set to 1, only users whose id appears in show_uid (as text)
                        // may see the message. Otherwise, everyone except users whose id appears
                        // in hide_uid may see it.
                        if (validMsgBean.hide == 1) {
                            try {
                                if (validMsgBean.show_uid?.contains(uid.toString()) == true) true else false
                            } catch (_: Exception) {
                                false
                            }
                        } else {
                            if (validMsgBean.hide_uid?.contains(uid.toString()) == true) false else true
                        }
                    } catch (e: Exception) {
                        true // 解析失败, 不过滤
                    }
                }
            }
            // 判断是否是几个特殊的消息类型
            if (isValid) {
                if (MsgTypeEnum.ROOM_MIC_LIST.key == type
                    || MsgTypeEnum.ROOM_USERLIST.key == type
                    || MsgTypeEnum.LIVE_HEART.key == type) {

                    // 过滤乱序包
                    val createdAtMs = jsonObject.optLong("created_at_ms", 0)
                    // A message passes only if strictly newer than the last one stored. A missing
                    // created_at_ms reads as 0 and so never passes. Example: stored 2000, so 2500
                    // passes and 2000 is rejected.
                    val lastCreatedAtMs = typeMsgCreateMsMap[type] ?: 0
                    if (createdAtMs > lastCreatedAtMs) {
                        isValid = true
                    } else {
                        isValid = false
                    }
                    // The stored value is replaced even when a message is rejected. After 2000, an
                    // older 1500 is rejected but stored, so a later 1800 passes.
                    typeMsgCreateMsMap[type] = createdAtMs
                }
            }

            // The callback runs on the checker thread, not the caller's thread.
            if (isValid) {
                callback()
            } else {
                com.pelvonor.common.log.Log.d("MsgChecker", "忽略消息, [$topic], $msg")
            }
        }
    }
}
