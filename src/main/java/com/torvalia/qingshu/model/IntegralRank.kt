/*
 * Describes a ranking response that Gson builds from JSON, binding each property to the key in its
 * SerializedName annotation. The top object holds display text, totals, a status, the ranked list,
 * and a separate entry under the "my" key that reuses the entry type.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class IntegralRank(
    @SerializedName("click_link")
    val clickLink: String,
    @SerializedName("intro")
    val intro: String,
    @SerializedName("intro_name")
    val introName: String,
    @SerializedName("list")
    val list: List<Rank>,
    @SerializedName("my")
    val `my`: Rank,
    @SerializedName("name")
    val name: String,
    @SerializedName("show_level")
    val showLevel: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("total_income_money")
    val totalIncomeMoney: String,
    @SerializedName("total_income_text")
    val totalIncomeText: String,
    @SerializedName("type")
    val type: String
) {
    /**
     * One ranked entry; the levels and uid are integers and the rest are strings. Three keys map
     * to different Kotlin names: "prize" fills reward, "button_text" keeps its snake-case
     * spelling, and the integer "button_click" fills isReceive.
     */
    data class Rank(
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("live_level")
        val liveLevel: Int,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("rank")
        val rank: String,
        @SerializedName("text")
        val text: String,
        @SerializedName("uid")
        val uid: Int,
        @SerializedName("unit")
        val unit: String,
        @SerializedName("vip_level")
        val vipLevel: Int,
        @SerializedName("wealth_level")
        val wealthLevel: Int,
        @SerializedName("prize")
        val reward: String,
        @SerializedName("button_text")
        val button_text: String,
        @SerializedName("button_click")
        val isReceive: Int,
    )
}
