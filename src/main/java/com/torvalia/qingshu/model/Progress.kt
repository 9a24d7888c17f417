/*
 * Gson maps a progress entry from JSON, holding a numeric percent along with its display text and
 * a title.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class Progress(
    @SerializedName("percent")
    val percent: Double,
    @SerializedName("percent_text")
    val percentText: String,
    @SerializedName("title")
    val title: String
)
