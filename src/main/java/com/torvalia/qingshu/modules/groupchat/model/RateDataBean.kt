/*
 * Wraps the response: the rate_data object parsed into RateData, plus a status string.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

data class RateDataBean(
    @SerializedName("rate_data")
    val rateData: RateData,
    @SerializedName("status")
    val status: String
)
