/*
 * Gson data model for a response whose "data" object holds a "user_list" array, where each element
 * becomes one Apprentice with image, title, nickname and intro strings and an integer uid.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class ApprenticeList(
    @SerializedName("data")
    val `data`: Data
) {
    /**
     * The JSON nesting is kept as it is, so the list is read as data.apprenticeList.
     */
    data class Data(
        @SerializedName("user_list")
        val apprenticeList: List<Apprentice>
    ) {
        data class Apprentice(
                @SerializedName("avatar")
                val avatar: String,
                @SerializedName("field_avatar")
                val field_avatar: String,
                @SerializedName("uid")
                val uid: Int,
                @SerializedName("title1")
                val title1: String,
                @SerializedName("title2")
                val title2: String,
                @SerializedName("nickname")
                val nickname: String,
                @SerializedName("intro1")
                val intro1: String,
                @SerializedName("intro2")
                val intro2: String
        )
    }
}
