/*
 * Gson reads the data object of an invite response: three titles, rule and action text, an invite
 * code and three integer counts.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class TradeUnionInviteStep(@SerializedName("data") val data: Data) {

    /**
     * The three counts are Int, so Gson expects JSON numbers for invite_count, history_days and
     * surplus_days.
     */
    data class Data(
        @SerializedName("title1")
        val title1: String,
        @SerializedName("title2")
        val title2: String,
        @SerializedName("title3")
        val title3: String,
        @SerializedName("rule")
        val rule: String,
        @SerializedName("action")
        val action: String,
        @SerializedName("invite_count")
        val invite_count: Int,
        @SerializedName("history_days")
        val history_days: Int,
        @SerializedName("surplus_days")
        val surplus_days: Int,
        @SerializedName("invite_code")
        val invite_code: String
    )
}
