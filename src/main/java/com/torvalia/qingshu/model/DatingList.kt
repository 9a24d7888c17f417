/*
 * Gson model for a dating list response, nested under a top-level data object. Each dating entry
 * describes one user with avatar, uid, nickname and a snapshot.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class DatingList(
    @SerializedName("data")
    val `data`: Data
) {
    data class Data(
        @SerializedName("dating_list")
        val datingList: List<Dating>
    ) {
        /**
         * Live length and today's income are read as strings, so callers must parse them before
         * doing any arithmetic.
         */
        data class Dating(
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("uid")
            val uid: Int,
            @SerializedName("live_length")
            val liveLength: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("today_income")
            val todayIncome: String,
            @SerializedName("dating_snapshot")
            val datingSnapshot: String
        )
    }
}
