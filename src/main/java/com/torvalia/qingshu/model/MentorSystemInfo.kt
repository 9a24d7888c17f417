/*
 * Gson maps a JSON response into these nested records: the top-level "data" object becomes Data,
 * which in turn holds the user's master as a nested Master.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class MentorSystemInfo(
    @SerializedName("data")
    val `data`: Data,
) {
    /**
     * Counts and income arrive as strings, so any arithmetic on them needs a parse step first.
     */
    data class Data(
        @SerializedName("apprentice_count")
        val apprentice_count: String,
        @SerializedName("total_income")
        val total_income: String,
        @SerializedName("my_master")
        val my_master: Master,
        @SerializedName("angel_text")
        val angelText: String,
    ) {
        data class Master(
            @SerializedName("uid")
            val uid: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("field_avatar")
            val field_avatar: String,
            @SerializedName("status")
            val status: String,
        )
    }
}
