/*
 * Gson maps one condition entry's JSON keys onto these fields; the is_finish flag stays a raw
 * string, not a Boolean.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class MatchmakerConditionItem(
    @SerializedName("action")
    val action: String,
    @SerializedName("icon")
    val icon: String,
    @SerializedName("intro")
    val intro: String,
    @SerializedName("is_finish")
    val isFinish: String,
    @SerializedName("style")
    val style: Style,
    @SerializedName("title")
    val title: String
)
