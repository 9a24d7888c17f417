/*
 * Models one group chat message that Gson decodes from JSON, mapping snake_case keys such as gc_id
 * and created_at onto Kotlin properties, with nullable couple and guard details.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.model.CoupleInfo
import com.pelvonor.chat.model.GuardInfo

data class GroupChatMessage(
    val _id: Int,
    @SerializedName("msg_id")
    val msgId: Int,
    @SerializedName("gc_id")
    val groupId: Int,
    @SerializedName("uid")
    val userId: Int,
    @SerializedName("nickname")
    val nickname: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("gender")
    val gender: Int,
    @SerializedName("matchmaker_level")
    val markerLevel: Int,
    @SerializedName("position")
    val position: Int,
    @SerializedName("is_vip")
    val isVip: Int,
    @SerializedName("is_couple")
    val isCouple: Int,
    @SerializedName("is_angel")
    val isAngel: Int,
    @SerializedName("type")
    val msgType: Int,
    @SerializedName("content")
    val msg: String,
    @SerializedName("created_at")
    val createTime: Long,
    @SerializedName("couple_info")
    val coupleInfo: CoupleInfo?,
    @SerializedName("guard_info")
    val guardInfo: GuardInfo?,
    var sendStatus: Int
) {
}
