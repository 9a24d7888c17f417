/*
 * Gson model for one task entry; percent and the rate and state labels arrive as strings, not
 * numbers.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

data class TaskChildBean(@SerializedName("content") val content: String, @SerializedName("rate_text") val rateText: String, @SerializedName("state_text") val stateText: String, @SerializedName("percent") val percent: String) {
}
