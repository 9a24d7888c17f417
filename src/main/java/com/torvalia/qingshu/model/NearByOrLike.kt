/*
 * Gson maps a JSON response carrying a list of user profiles into these records, and the same
 * wrapper is read from any of three response keys. Each profile is a NearByOrLikeBean, which can
 * include optional VIP data. Because of the overridden equals and hashCode, sets and maps treat
 * two profiles with the same uid as one entry.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class NearByOrLike(
    @SerializedName(value = "near", alternate = ["fav_list", "follow_list"])
    val list: List<NearByOrLikeBean>?
) {

    data class NearByOrLikeBean(
        val nickname: String,
        val avatar: String,
        val sign: String,
        val gender: Int,
        val city: String,
        val job: String,
        val age: Int,
        @SerializedName("in_room")
        val inRoom: String,
        @SerializedName("detail_height")
        val height: String,
        @SerializedName("in_room_text")
        val inRoomText: String,
        @SerializedName("last_online_at_text")
        val lastOnlineAtText: String,
        val uid: Int,
        @SerializedName("distance_text")
        val distanceText: String,

        @SerializedName("vip_data")
        val vipData: VipData?
    ) {

        // Identity is defined by uid alone
        override fun hashCode(): Int {
            // The hash is the uid itself, so it stays consistent with equals: two beans with uid
            // 42 but different nicknames are equal and both hash to 42.
            return uid
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            // The class check above means this cast cannot fail.
            return uid == (other as NearByOrLikeBean).uid
        }

        data class VipData(
            val level : Int
        )
    }
}
