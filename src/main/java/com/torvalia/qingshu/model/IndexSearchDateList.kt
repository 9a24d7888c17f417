/*
 * Gson model of a search result list: the outer object holds the matched entries and a status
 * string, and each entry is a flat profile whose JSON keys are bound to camelCase properties by
 * @SerializedName.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class IndexSearchDateList(
    @SerializedName("data")
    val data: List<Date>,
    @SerializedName("status")
    val status: String
) {
    /**
     * Unlike the blind-date entry, this Date keeps the generated data-class equals and hashCode,
     * so equality compares all sixteen properties; height is read from the detail_height key.
     */
    data class Date(
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("sign")
        val sign: String,
        @SerializedName("gender")
        val gender: Int,
        @SerializedName("city")
        val city: String,
        @SerializedName("uid")
        val uid: Int,
        @SerializedName("age")
        val age: Int,
        @SerializedName("job")
        val job: String,
        @SerializedName("detail_height")
        val height: String,
        @SerializedName("in_room_text")
        val inRoomText: String,
        @SerializedName("in_room")
        val inRoom: String,
        @SerializedName("last_online_at_text")
        val lastOnlineAtText: String,
        @SerializedName("distance_text")
        val distanceText: String,
        @SerializedName("is_fav")
        val isFav: Int,
        @SerializedName("is_online")
        val isOnline: Int,
        @SerializedName("is_vip")
        val isVip: Int
    )
}
