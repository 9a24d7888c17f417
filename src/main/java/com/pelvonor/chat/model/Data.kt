/*
 * Gson-mapped chat message: sender uid, nickname and avatar, target to_uid, content, data_type,
 * times and a list of custom entries.
 */
package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

/**
 * The recieve_at time is read as a JSON number into a Long, while _created_at stays a string.
 */
data class Data(
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("_created_at")
    val createdAt: String,
    @SerializedName("custom")
    val custom: List<Custom>,
    @SerializedName("data_type")
    val dataType: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("recieve_at")
    val recieveAt: Long,
    @SerializedName("to_uid")
    val toUid: String,
    @SerializedName("uid")
    val uid: String
)
