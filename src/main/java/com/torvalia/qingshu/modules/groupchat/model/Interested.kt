/*
 * Holds one user entry decoded from JSON by Gson, with each property filled from the key named in
 * its @SerializedName annotation. It carries profile details, room details, online status and a
 * nested VipData object.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

/**
 * Most numeric-looking values, such as money, age, height and lastOnlineAt, are kept as String.
 * The flags inRoomPrivate, is_auth and isOnline are Int. roomid is Any, so Gson keeps whatever
 * JSON type arrives there: a number becomes Double, text stays String.
 */
data class Interested(
    @SerializedName("id")
    val id: String,
    @SerializedName("roomid")
    val roomid: Any,
    @SerializedName("money")
    val money: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("sign")
    val sign: String,
    @SerializedName("gender")
    val gender: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("last_online_at_text")
    val lastOnlineAtText: String,
    @SerializedName("job")
    val job: String,
    @SerializedName("room_cover")
    val roomCover: String,
    @SerializedName("room_notice")
    val roomNotice: String,
    @SerializedName("last_online_at")
    val lastOnlineAt: String,
    @SerializedName("age")
    val age: String,
    @SerializedName("blind_date_times")
    val blindDateTimes: String,
    @SerializedName("detail_education")
    val detailEducation: String,
    @SerializedName("detail_height")
    val detailHeight: String,
    @SerializedName("detail_marriage")
    val detailMarriage: String,
    @SerializedName("in_room")
    val inRoom: String,
    @SerializedName("in_room_private")
    val inRoomPrivate: Int,
    @SerializedName("in_room_text")
    val inRoomText: String,
    @SerializedName("is_auth")
    val is_auth: Int,
    @SerializedName("is_fav")
    val is_fav: String,
    @SerializedName("is_online")
    val isOnline: Int,
    @SerializedName("vip_data")
    val vipData: VipData
)
