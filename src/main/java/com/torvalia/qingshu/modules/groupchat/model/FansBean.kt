/*
 * Gson model of a response holding a follow list and a status.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

data class FansBean(
    @SerializedName("follow_list") val followList: List<Follow>,
    @SerializedName("status") val status: String
)
