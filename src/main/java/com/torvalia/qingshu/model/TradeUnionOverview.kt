/*
 * Models a JSON response that Gson parses into a trade-union overview: one data object holding two
 * Int limits, privilege and rule text, and three nested objects for the user's own profile, the
 * inviter and income totals. Each SerializedName gives the JSON key, so renaming a Kotlin property
 * such as myInfo leaves parsing unchanged, but changing an annotation string breaks it.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class TradeUnionOverview(
    @SerializedName("data")
    val data: Data
) {
    data class Data(
        @SerializedName("apprentice_high")
        val apprentice_high: Int,
        @SerializedName("disciple_high")
        val disciple_high: Int,
        @SerializedName("trade_union_master_privilege")
        val trade_union_master_privilege: String,
        @SerializedName("rule")
        val rule: String,
        @SerializedName("my_info")
        val myInfo: MyInfo,
        @SerializedName("inviter_info")
        val inviterInfo: InviterInfo,
        @SerializedName("income")
        val income: Income
    ) {
        /**
         * Both counts are Strings, while apprentice_high and disciple_high above are Int, so
         * comparing a count with its limit needs a conversion first.
         */
        data class MyInfo(
            @SerializedName("id")
            val id: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("trade_union_master")
            val trade_union_master: Int,
            @SerializedName("trade_union_rule")
            val trade_union_rule: String,
            @SerializedName("inviter")
            val inviter: String,
            @SerializedName("invite_code")
            val invite_code: String,
            @SerializedName("apprentice_count")
            val apprentice_count: String,
            @SerializedName("disciple_count")
            val disciple_count: String
        )

        data class InviterInfo(
            @SerializedName("uid")
            val uid: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("type")
            val type: String
        )

        /**
         * All three amounts arrive as Strings, so any sum or comparison must parse them first.
         */
        data class Income(
            @SerializedName("surplus_money")
            val surplus_money: String,
            @SerializedName("history_money")
            val history_money: String,
            @SerializedName("today_money")
            val today_money: String
        )
    }
}
