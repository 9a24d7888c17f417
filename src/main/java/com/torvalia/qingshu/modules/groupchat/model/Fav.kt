/*
 * Holds one user's profile and live-room record, built by Gson from JSON whose snake_case keys are
 * mapped to camelCase properties by each @SerializedName. Yes/no values arrive as Int (isAuth,
 * isFav, inRoomPrivate, isOnLine), while inRoom is a String, so callers must compare each flag by
 * its own type. The vip_data object is decoded into a nested VipData.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

/**
 * Gson fills these fields by reflection, not through this constructor, so a key missing from the
 * JSON can leave a property null even though its Kotlin type is non-null.
 */
data class Fav(
    @SerializedName("age")
    val age: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("blind_date_times")
    val blindDateTimes: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("detail_height")
    val detailHeight: String,
    @SerializedName("gender")
    val gender: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("in_room")
    val inRoom: String,
    @SerializedName("in_room_private")
    val inRoomPrivate: Int,
    @SerializedName("in_room_text")
    val inRoomText: String,
    @SerializedName("is_auth")
    val isAuth: Int,
    @SerializedName("is_fav")
    val isFav: Int,
    @SerializedName("job")
    val job: String,
    @SerializedName("last_online_at")
    val lastOnlineAt: String,
    @SerializedName("last_online_at_text")
    val lastOnlineAtText: String,
    @SerializedName("live_level")
    val liveLevel: Int,
    @SerializedName("live_play_url")
    val livePlayUrl: String,
    @SerializedName("money")
    val money: String,
    @SerializedName("month_income")
    val monthIncome: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("online_count")
    val onlineCount: Int,
    @SerializedName("room_cover")
    val roomCover: String,
    @SerializedName("room_cover_url")
    val roomCoverUrl: String,
    @SerializedName("room_notice")
    val roomNotice: String,
    @SerializedName("roomid")
    val roomid: String,
    @SerializedName("sign")
    val sign: String,
    @SerializedName("uid")
    val uid: String,
    @SerializedName("detail_marriage")
    val detailMarriage: String,
    @SerializedName("detail_education")
    val detailEducation: String,


    @SerializedName("vip_data")
    val vipData: VipData,
    @SerializedName("wealth_level")
    val wealthLevel: Int,
    @SerializedName("is_online")
    val isOnLine: Int
)
