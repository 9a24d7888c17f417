/*
 * Holds one group chat member as Gson decodes it from JSON, with each property bound to its
 * snake_case key through @SerializedName. It carries profile text, numeric status flags and
 * optional couple and guard details.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.model.CoupleInfo
import com.pelvonor.chat.model.GuardInfo

/**
 * Flags such as inRoom, inRoomPrivate, isOnline and isVip stay Int rather than Boolean. Age and
 * height are String here, unlike the Int age in the nested member type of GroupMemberList.
 */
data class GroupChatMember(
    @SerializedName("age")
    val age: String,

    @SerializedName("avatar")
    val avatar: String,

    @SerializedName("city")
    val city: String,

    @SerializedName("gender")
    val gender: Int,

    @SerializedName("height")
    val height: String,

    @SerializedName("in_room")
    val inRoom: Int,

    @SerializedName("in_room_private")
    val inRoomPrivate: Int,

    @SerializedName("in_room_text")
    val inRoomText: String,

    @SerializedName("is_online")
    val isOnline: Int,

    @SerializedName("is_vip")
    val isVip: Int,

    @SerializedName("month_income")
    val monthIncome: String,

    @SerializedName("nickname")
    val nickname: String,

    @SerializedName("position")
    val position: Int,

    @SerializedName("uid")
    val uid: Int,

    @SerializedName("is_angel")
    val is_angel: Int,

    @SerializedName("couple_info")
    val coupleInfo: CoupleInfo?,

    @SerializedName("guard_info")
    val guardInfo: GuardInfo?
)
