/*
 * Gson reads a response whose data.list array becomes a list of income log entries, each carrying
 * user details, money, memo, creation time, prize type and unit as strings.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class TradeUnionIncomeLog(@SerializedName("data") val data: Data) {

    data class Data(
        @SerializedName("list")
        val incomeLog: List<IncomeLog>
    ) {
        /**
         * Every field, uid and money included, is a String, so any arithmetic or sorting needs
         * parsing first.
         */
        data class IncomeLog(
            @SerializedName("uid")
            val uid: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("money")
            val money: String,
            @SerializedName("memo")
            val memo: String,
            @SerializedName("created_at_time")
            val created_at_time: String,
            @SerializedName("prize_type")
            val prize_type: String,
            @SerializedName("unit")
            val unit: String
        )
    }
}
