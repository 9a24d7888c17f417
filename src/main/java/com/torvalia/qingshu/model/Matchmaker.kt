/*
 * Holds one matchmaker record that Gson builds from JSON: a nested condition block alongside uid
 * and status strings.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class Matchmaker(
    @SerializedName("matchmaker_condition")
    val matchmakerCondition: MatchmakerCondition,
    @SerializedName("service_matchmarker_uid")
    val serviceMatchmarkerUid: String,
    @SerializedName("status")
    val status: String
)
