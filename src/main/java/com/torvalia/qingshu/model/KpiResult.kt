/*
 * Carries a Gson-parsed assessment outcome: an Int score plus color, message, result and status
 * strings from matching JSON keys.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class KpiResult(
    @SerializedName("color")
    val color: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("result")
    val result: String,
    @SerializedName("score")
    val score: Int,
    @SerializedName("status")
    val status: String
)
