/*
 * Models a group member list response that Gson fills with a status string and a list of members,
 * each decoded into the nested GroupChatMember type declared inside it.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.model.CoupleInfo

data class GroupMemberList(
    @SerializedName("group_chat_member_list")
    val groupChatMemberList: List<GroupChatMember>,

    @SerializedName("status")
    val status: String
) {
    /**
     * Inside GroupMemberList this nested class shadows the package-level GroupChatMember, so the
     * list holds these. Here age is Int, and the room, online and guard fields are absent.
     */
    data class GroupChatMember(
        @SerializedName("age")
        val age: Int,

        @SerializedName("avatar")
        val avatar: String,

        @SerializedName("city")
        val city: String,

        @SerializedName("gender")
        val gender: Int,

        @SerializedName("height")
        val height: String,

        @SerializedName("nickname")
        val nickname: String,

        @SerializedName("position")
        val position: Int,

        @SerializedName("uid")
        val uid: Int,

        @SerializedName("is_vip")
        val isVip: Int,

        @SerializedName("couple_info")
        val coupleInfo: CoupleInfo?
    )
}
