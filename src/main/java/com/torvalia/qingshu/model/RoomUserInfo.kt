/*
 * Gson model of one user's permissions and state in a room; every can_ flag, is_admin,
 * self_is_admin and shut_up_state arrive as Int values rather than Booleans, while status is a
 * String.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class RoomUserInfo(
    @SerializedName("can_close_seat")
    val canCloseSeat: Int,
    @SerializedName("can_kick")
    val canKick: Int,
    @SerializedName("can_mute_seat")
    val canMuteSeat: Int,
    @SerializedName("can_shut_up")
    val canShutUp: Int,
    @SerializedName("can_stop_voice")
    val canStopVoice: Int,
    @SerializedName("is_admin")
    val isAdmin: Int,
    @SerializedName("shut_up_state")
    val shutUpState: Int,
    @SerializedName("self_is_admin")
    val selfIsAdmin: Int,
    @SerializedName("status")
    val status: String
)
