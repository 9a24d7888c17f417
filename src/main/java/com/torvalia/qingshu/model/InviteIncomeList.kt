/*
 * Models a Gson-parsed response whose "data" object wraps an "invite_list" array, so callers reach
 * the entries through data.inviteIncomeList.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class InviteIncomeList(
    @SerializedName("data")
    val data: Data
) {
    data class Data(
        @SerializedName("invite_list")
        val inviteIncomeList: List<InviteIncome>
    ) {
        /**
         * One element of that array; money is kept as a string rather than a number, and two
         * separate avatar keys are read.
         */
        data class InviteIncome(
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("field_avatar")
            val field_avatar: String,
            @SerializedName("uid")
            val uid: Int,
            @SerializedName("money")
            val money: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("intro")
            val intro: String
        )
    }
}
