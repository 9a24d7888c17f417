/*
 * Gson model pairing a status string with the room's list of InviteMicUser entries.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class RoomUserList(
    @SerializedName("invite_list")
    val inviteList: List<InviteMicUser>,
    @SerializedName("status")
    val status: String
)
