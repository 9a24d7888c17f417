/*
 * Gson models for a room speaker payload: the JSON nests a msg and a user under a top-level data
 * key, and each field is matched by its SerializedName rather than by its Kotlin name.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class RoomSpeaker(
    @SerializedName("data")
    val `data`: Data
) {
    data class Data(
        @SerializedName("msg")
        val msg: Msg,
        @SerializedName("user")
        val user: User
    ) {
        /**
         * inRoom arrives as a String rather than a Boolean or number, so any check on it must
         * compare string values; vipData is the only nullable field here.
         */
        data class User(
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("id")
            val id: String,
            @SerializedName("in_room")
            val inRoom: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("vip_data")
            val vipData: VipData?
        )

        data class Msg(
            @SerializedName("content")
            val content: String,
            @SerializedName("end_at")
            val endAt: Long
        )

        /**
         * This endAt is a String while Msg.endAt is a Long, so the two cannot be compared without
         * converting one.
         */
        data class VipData(
            @SerializedName("end_at")
            val endAt: String,
            @SerializedName("level")
            val level: Int,
            @SerializedName("name")
            val name: String
        )
    }
}
