/*
 * Gson maps the JSON response into a status string and a data object: candy entries, each with a
 * count and an integer price, a coins value kept as text, a selected index, and a rule title and
 * content.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class CandyList(
    @SerializedName("data")
    val data: Data,
    @SerializedName("status")
    val status: String
) {
    data class Data(
        @SerializedName("candy_list")
        val candyList: List<Candy>,
        @SerializedName("coins")
        val coins: String,
        @SerializedName("selected_index")
        val selectedIndex: Int,
        @SerializedName("rule_title")
        val ruleTitle: String,
        @SerializedName("rule_content")
        val ruleContent: String
    ) {
        data class Candy(
            @SerializedName("num")
            val num: Int,
            @SerializedName("price")
            val price: Int
        )
    }
}
