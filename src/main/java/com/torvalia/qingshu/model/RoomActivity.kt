/*
 * Models a room-activity response as a status string plus a list of items, each bound by Gson to
 * the keys in its annotations.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class RoomActivity(@SerializedName("room_activity") val roomActivity: List<RoomActivityItem>,
                        @SerializedName("status") val status: String) {

    data class RoomActivityItem(@SerializedName("action") val action: String,
                                @SerializedName("icon") val icon: String,
                                @SerializedName("title") val title: String,
                                @SerializedName("url") val url: String,
                                @SerializedName("count") val count: Int,
                                @SerializedName("type_id") val id: String)
}
