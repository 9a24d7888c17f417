/*
 * Wraps a Gson-parsed list of Question entries with a status string.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class KpiQuestion(
    @SerializedName("question")
    val question: List<Question>,
    @SerializedName("status")
    val status: String
)
