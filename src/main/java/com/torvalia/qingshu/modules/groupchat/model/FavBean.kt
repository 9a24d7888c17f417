/*
 * Gson fills this from a JSON object, mapping its fav_list, interested_list and status keys to two
 * typed lists and a string.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

data class FavBean(
    @SerializedName("fav_list")
    val favList: List<Fav>,
    @SerializedName("interested_list")
    val interestedList: List<Interested>,
    @SerializedName("status")
    val status: String
)
