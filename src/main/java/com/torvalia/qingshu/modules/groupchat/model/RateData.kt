/*
 * Holds rate settings parsed by Gson: the default, current and maximum rates as String, an intro
 * text and a list of Task entries.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

data class RateData(
    @SerializedName("default_rate")
    val defaultRate: String,
    @SerializedName("intro")
    val intro: String,
    @SerializedName("max_rate")
    val maxRate: String,
    @SerializedName("rate")
    val rate: String,
    @SerializedName("task")
    val task: List<Task>
)
