/*
 * Gson maps the JSON response into a list of ranked couples plus a rule description; nested
 * classes follow the JSON nesting, and @SerializedName ties each snake_case key to its property.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class CoupleList(
    @SerializedName("data")
    val data: Data
) {
    data class Data(
        @SerializedName("list")
        val list: List<Couple>,
        @SerializedName("rule_desc")
        val ruleDesc: String
    ) {
        /**
         * isLike and likeCount are var while every other field is val, so code holding a parsed
         * Couple can change those two on the same object instead of copying it.
         */
        data class Couple(
            @SerializedName("checkin_count")
            val checkinCount: Int,
            @SerializedName("couple_id")
            val coupleId: String,
            @SerializedName("female")
            val female: User,
            @SerializedName("intimacy")
            val intimacy: String,
            @SerializedName("is_like")
            var isLike: Int,
            @SerializedName("like_count")
            var likeCount: Int,
            @SerializedName("male")
            val male: User,
            @SerializedName("rank")
            val rank: Int
        ) {
            /**
             * One User shape serves both the male and the female side of a Couple, each with
             * avatar, avatar frame, nickname and numeric uid.
             */
            data class User(
                @SerializedName("avatar")
                val avatar: String,
                @SerializedName("nickname")
                val nickname: String,
                @SerializedName("uid")
                val uid: Int,
                @SerializedName("avatar_frame")
                val avatarFrame: String
            )
        }
    }
}
