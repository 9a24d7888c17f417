/*
 * Gson unwraps a response's data object into three strings: exchange_str, total_income and
 * today_income, so income amounts stay text rather than numbers.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class TaskOverviewModel(@SerializedName("data") val data: Data) {

    data class Data(
        @SerializedName("exchange_str")
        val exchange_str: String,
        @SerializedName("total_income")
        val total_income: String,
        @SerializedName("today_income")
        val today_income: String
    )


}
