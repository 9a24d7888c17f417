/*
 * Gson fills each chat list entry from these JSON keys: sender avatar, nickname and uid, the
 * message and text ids, a millisecond timestamp and a nested payload.
 */
package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

data class MsgListItem(
    @SerializedName("data")
    val data: Data,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("chat_text_id")
    val chatTextId: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("created_at_ms")
    val createdAtMs: Long,
    @SerializedName("uid")
    val uid: String,
    @SerializedName("msg_id")
    val msgId: String
)
