/*
 * Gson-mapped reply that pairs a status string with a msg_list payload.
 */
package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

data class CustomerDefault(
    @SerializedName("msg_list")
    val msgList: MsgList,
    @SerializedName("status")
    val status: String
)
