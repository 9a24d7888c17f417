/*
 * Models a JSON response made of a status string and a data object that holds a list of guard
 * records plus a gift_id. Gson maps each JSON key named in @SerializedName onto its property, and
 * the nested GuardList, Guard, User and GuardInfo classes follow the same nesting as the JSON.
 * Each guard record pairs a uid with a to_uid and gives its expiry both as a Long and as a string,
 * plus an is_expire flag. It also embeds a user profile and a guard_info object.
 */
package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

/**
 * data must arrive as a JSON object, not an array, for Gson to map it onto GuardList.
 */
data class GuardUserList(
    @SerializedName("status")
    val status: String,
    @SerializedName("data")
    val data: GuardList
) {
    /**
     * The JSON key list becomes guardList in Kotlin, while gift_id keeps its JSON spelling.
     */
    data class GuardList(
        @SerializedName("list")
        val guardList: List<Guard>,
        @SerializedName("gift_id")
        val gift_id: Int
    ) {
        /**
         * Flag-like fields such as status and is_expire are declared Int, so Gson reads them as
         * numbers, not booleans.
         */
        data class Guard(
            @SerializedName("uid")
            val uid: Int,
            @SerializedName("gl_id")
            val gl_id: Int,
            @SerializedName("to_uid")
            val to_uid: Int,
            @SerializedName("type")
            val type: Int,
            @SerializedName("status")
            val status: Int,
            @SerializedName("expire_at")
            val expire_at: Long,
            @SerializedName("expire_at_str")
            val expire_at_str: String,
            @SerializedName("is_expire")
            val is_expire: Int,
            @SerializedName("user")
            val user: User,
            @SerializedName("guard_info")
            val guard_info: GuardInfo

        ) {
            /**
             * Several Kotlin names differ from their keys, such as detail_height to height and
             * in_room_text to inRoomText. coupleInfo is the only property here declared nullable.
             */
            data class User(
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
                val isVip: Int,
                @SerializedName("couple_info")
                val coupleInfo: CoupleInfo?
            )
            /**
             * Nested under guard_info, so its type is read apart from the enclosing Guard's own
             * type key.
             */
            data class GuardInfo(
                @SerializedName("type")
                val type: Int,
                @SerializedName("title")
                val title: String
            )
        }
    }
}
