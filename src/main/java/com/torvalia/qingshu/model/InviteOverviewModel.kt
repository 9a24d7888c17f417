/*
 * Gson model for an invite summary response: the top-level data key holds the totals and a prize
 * list, and each prize is parsed into the nested Dating type.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class InviteOverviewModel(
    @SerializedName("data")
    val `data`: Data
) {
    data class Data(
        @SerializedName("exchange_str")
        val exchange_str: String,
        @SerializedName("total_income")
        val total_income: String,
        @SerializedName("invite_count")
        val invite_count: Int,
        @SerializedName("prize_list")
        val prizeList: List<Dating>,
    ) {
        /**
         * One prize_list entry; money, unit and not_cap all stay strings, so no number parsing
         * happens here.
         */
        data class Dating(
            @SerializedName("text")
            val text: String,
            @SerializedName("money")
            val money: String,
            @SerializedName("unit")
            val unit: String,
            @SerializedName("not_cap")
            val not_cap: String
        )
    }
}
