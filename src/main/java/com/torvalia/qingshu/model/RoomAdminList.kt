/*
 * Wraps a response's room_admin array, where each admin has an avatar, a nickname, a numeric uid
 * and VIP data in a nested Gson-mapped class.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class RoomAdminList(@SerializedName("room_admin") val roomAdmin: List<RoomAdmin>) {

    data class RoomAdmin(@SerializedName("avatar") val avatar: String,
                         @SerializedName("nickname") val nickname: String,
                         @SerializedName("uid") val uid: Int,
                         @SerializedName("vip_data") val vipData: VipData?) {

        data class VipData(@SerializedName("end_at") val endAt: String,
                           @SerializedName("level") val level: String,
                           @SerializedName("name") val name: String)
    }
}
