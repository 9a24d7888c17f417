/*
 * Describes a group chat that Gson parses from the JSON keys named in each @SerializedName. It
 * includes a nested list of MemberOverview entries, each with a name, a color string and an
 * integer progress.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class GroupChatInfo(
    @SerializedName("affiche")
    val affiche: String,
    @SerializedName("area")
    val area: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("member_overview")
    val memberOverview: List<MemberOverview>,
    @SerializedName("name")
    val name: String,
    @SerializedName("uid")
    val uid: Int
) {
    data class MemberOverview(
        @SerializedName("color")
        val color: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("progress")
        val progress: Int
    )
}
