/*
 * Holds one user row for a mic-invite list, filled by Gson from JSON, where each annotated
 * property reads the key named in its annotation. So height comes from detail_height and
 * blindDateCount from blind_date_times.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

/**
 * isInvite and isSelected are var, so this state can change in place; isSelected has no
 * annotation, so Gson matches it by its own name.
 */
data class InviteMicUser(
    @SerializedName("age")
    val age: Int,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("city")
    val city: String,
    @SerializedName("gender")
    val gender: Int,
    @SerializedName("detail_height")
    val height: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("job")
    val job: String,
    @SerializedName("live_level")
    val liveLevel: Int,
    @SerializedName("marriage")
    val marriage: String,
    @SerializedName("month_income")
    val monthIncome: String,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("uid")
    val uid: String,
    @SerializedName("is_auth")
    val isAuth: Int,
    @SerializedName("blind_date_times")
    val blindDateCount: Int,
    @SerializedName("is_vip")
    val isVip: Int,
    @SerializedName("is_invite")
    var isInvite: Int,
    var isSelected: Boolean,
)
