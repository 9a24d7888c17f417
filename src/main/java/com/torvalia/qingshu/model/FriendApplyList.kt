/*
 * Gson reads a JSON object with a status string and a friend_apply_list array into
 * FriendApplyList. Each array element becomes a nested FriendApply, whose height property comes
 * from the detail_height_num key.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class FriendApplyList(
        @SerializedName("friend_apply_list") val friendApplyList: List<FriendApply>,
        @SerializedName("status") val status: String
) {
    /**
     * Overrides only the generated toString, so each entry prints with the FriendApplyList label;
     * equals, hashCode and copy stay generated.
     */
    data class FriendApply(
            @SerializedName("age") val age: Int,
            @SerializedName("apply_time") val applyTime: Long,
            @SerializedName("avatar") val avatar: String,
            @SerializedName("gender") val gender: Int,
            @SerializedName("nickname") val nickname: String,
            @SerializedName("uid") val uid: String,
            @SerializedName("detail_height_num") val height: Int,
            @SerializedName("city") val city: String
    ) {
        // Printed under the outer class name
        override fun toString(): String =
                "FriendApplyList(age=$age, applyTime=$applyTime, avatar=$avatar, gender=$gender, nickname=$nickname, uid=$uid, height=$height, city=$city)"
    }
}
