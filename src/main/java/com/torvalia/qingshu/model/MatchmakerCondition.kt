/*
 * Maps a matchmaker's JSON condition block through Gson. Both progress and inviter decode into the
 * same Progress type, so their JSON must share one shape.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class MatchmakerCondition(
    @SerializedName("list")
    val list: List<MatchmakerConditionItem>,
    @SerializedName("progress")
    val progress: Progress,
    @SerializedName("inviter")
    val inviter: Progress,
    @SerializedName("state")
    val state: Int,
    @SerializedName("title")
    val title: String
)
