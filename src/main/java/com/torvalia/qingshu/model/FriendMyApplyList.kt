package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class FriendMyApplyList(
    @SerializedName("my_friend_apply_list") val myFriendApplyList: List<MyFriendApplyList>,
    @SerializedName("status") val status: String
) {
    /**
     * Same fields as FriendApply, but a separate type read from my_friend_apply_list, with
     * height taken from detail_height_num.
     */
    data class MyFriendApplyList(
        @SerializedName("age") val age: Int,
        @SerializedName("apply_time") val applyTime: Long,
        @SerializedName("avatar") val avatar: String,
        @SerializedName("gender") val gender: Int,
        @SerializedName("nickname") val nickname: String,
        @SerializedName("uid") val uid: String,
        @SerializedName("detail_height_num") val height: Int,
        @SerializedName("city") val city: String
    )
}
