/*
 * Maps a ranking JSON response onto Kotlin objects using Gson. The top level carries display text,
 * a link and a "list" array read into RankItem entries. It also carries a "my" object read into
 * My, which has the same fields. Each @SerializedName fixes the JSON key, so a property can be
 * renamed in Kotlin without changing what is parsed.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class without calling the Kotlin constructor, since there is no no-arg
 * constructor. A key missing from the JSON therefore leaves its non-null property null, or 0 for
 * limit, and the error shows only when the value is used.
 */
data class FemaleIncome(
    @SerializedName("click_link")
    val clickLink: String,
    @SerializedName("intro")
    val intro: String,
    @SerializedName("intro_name")
    val introName: String,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("list")
    val list: List<RankItem>,
    @SerializedName("my")
    val my: My,
    @SerializedName("name")
    val name: String,
    @SerializedName("show_level")
    val showLevel: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("type")
    val type: String
) {
    /**
     * rank is a String, so sorting entries by it compares text: "10" comes before "9". liveLevel
     * and wealthLevel are Int while vipLevel is String, so Gson rejects a non-numeric JSON value
     * only for the first two.
     */
    data class RankItem(
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("button_click")
        val buttonClick: String,
        @SerializedName("button_text")
        val buttonText: String,
        @SerializedName("live_level")
        val liveLevel: Int,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("rank")
        val rank: String,
        @SerializedName("talk_length")
        val talkLength: Int,
        @SerializedName("text")
        val text: String,
        @SerializedName("today_money")
        val todayMoney: Int,
        @SerializedName("uid")
        val uid: String,
        @SerializedName("vip_level")
        val vipLevel: String,
        @SerializedName("wealth_level")
        val wealthLevel: Int
    )

    /**
     * Same JSON keys as RankItem but a separate type: entries of "list" and the "my" object are read
     * independently, so a renamed key must be changed in both.
     */
    data class My(
        @SerializedName("avatar")
        val avatar: String,
        @SerializedName("button_click")
        val buttonClick: String,
        @SerializedName("button_text")
        val buttonText: String,
        @SerializedName("live_level")
        val liveLevel: Int,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("rank")
        val rank: String,
        @SerializedName("talk_length")
        val talkLength: Int,
        @SerializedName("text")
        val text: String,
        @SerializedName("today_money")
        val todayMoney: Int,
        @SerializedName("uid")
        val uid: String,
        @SerializedName("vip_level")
        val vipLevel: String,
        @SerializedName("wealth_level")
        val wealthLevel: Int
    )
}
