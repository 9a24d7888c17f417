/*
 * Gson maps a response with a status string and a friend_list array onto FriendList, turning each
 * element into a Friend and its vip_data object into a nested VipData.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class FriendList(
        @SerializedName("friend_list") val friendList: List<Friend>,
        @SerializedName("status") val status: String
) {
    data class Friend(
            @SerializedName("age") val age: Int,
            @SerializedName("avatar") val avatar: String,
            @SerializedName("city") val city: String,
            @SerializedName("gender") val gender: Int,
            @SerializedName("nickname") val nickname: String,
            @SerializedName("sign") val sign: String,
            @SerializedName("uid") val uid: String,
            @SerializedName("detail_height_num") val height: Int,
            @SerializedName("vip_data") val vipData: VipData
    )

    /**
     * end_at and level stay strings exactly as sent, with no date or number parsing here.
     */
    data class VipData(
            @SerializedName("end_at") val endAt: String,
            @SerializedName("level") val level: String,
            @SerializedName("name") val name: String
    )
}
