/*
 * Holds one followed user's profile and live-room details as decoded from JSON by Gson, with each
 * property bound to its JSON key through @SerializedName. Values are only read after decoding,
 * since every property is a val.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

/**
 * Flags such as is_fav, is_online and in_room_private decode as Int, while counts and amounts such
 * as age, money and online_count stay String. is_online and is_on_line are separate keys held in
 * separate properties. auth is typed Any, so Gson gives back whatever JSON shape arrives. The data
 * class equality compares all properties, including the nested VipData.
 */
data class Follow(
    @SerializedName("age")
    val age: String,
    @SerializedName("auth")
    val auth: Any,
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
    @SerializedName("in_room_text")
    val inRoomText: String,
    @SerializedName("is_auth")
    val isAuth: Int,
    @SerializedName("is_fav")
    val isFav: Int,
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
    val onlineCount: String,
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
    @SerializedName("detail_marriage")
    val detailMarriage: String,
    @SerializedName("detail_education")
    val detailEducation: String,
    @SerializedName("job")
    val job: String,
    @SerializedName("is_online")
    val isOnline: Int,
    @SerializedName("uid")
    val uid: String,
    @SerializedName("vip_data")
    val vipData: VipData,
    @SerializedName("in_room_private")
    val inRoomPrivate: Int,
    @SerializedName("is_on_line")
    val isOnLine: Int,
    @SerializedName("wealth_level")
    val wealthLevel: Int
)
