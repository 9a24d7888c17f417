/*
 * Holds one seat invitation parsed by Gson, with each constructor property bound to the JSON key
 * named in its SerializedName annotation.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Flags such as isAuth and isPrivateRoom are Int values rather than Boolean; type has no
 * SerializedName, is mutable and defaults to an empty string.
 */
data class InviteSeat(
    @SerializedName("accept_text") val acceptText: String,
    @SerializedName("age") val age: String,
    @SerializedName("avatar") val avatar: String,
    @SerializedName("city") val city: String,
    @SerializedName("invite_reason") val inviteReason: String,
    @SerializedName("invite_text") val inviteText: String,
    @SerializedName("nickname") val nickname: String,
    @SerializedName("room_id") val roomId: String,
    @SerializedName("is_auth") val isAuth: Int,
    @SerializedName("gender") val gender: Int,
    @SerializedName("is_matchmaker")val isMatchmaker:Int,
    @SerializedName("is_private_room")val isPrivateRoom:Int,
    @SerializedName("uid") val uid: Int,
    @SerializedName("apply_uid") val applyUid: Int,
    @SerializedName("is_hydrangea") val isHydrangea: Int,
    @SerializedName("title") val title: String,
    @Expose
    var type: String = "",
)
