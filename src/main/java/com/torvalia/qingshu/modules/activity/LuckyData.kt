/*
 * A Gson model for a response whose data object holds user_list. Each user carries a uid,
 * nickname, coins, unit and avatar as strings, and coins, unit and avatar stay mutable after
 * parsing.
 */
package com.torvalia.qingshu.modules.activity

import com.google.gson.annotations.SerializedName

data class LuckyData(
    @SerializedName("data") val data: Data
) {
    data class Data(
        @SerializedName("user_list") val user_list: List<LuckyUser>
    ) {
        data class LuckyUser(
            @SerializedName("uid") val uid: String,
            @SerializedName("nickname") val nickname: String,
            @SerializedName("coins") var coins: String,
            @SerializedName("unit") var unit: String,
            @SerializedName("avatar") var avatar: String
        )
    }
}
