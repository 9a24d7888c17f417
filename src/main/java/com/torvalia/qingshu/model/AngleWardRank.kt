/*
 * Gson parses a rank response into a "data" object that holds a list of Rank entries and a rule
 * string. Each Rank holds its own coins, nickname, uid and avatar, plus a nested rank_by list of
 * RankBy records, each with its own total.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

/**
 *  description : 守护排行榜实体类
 */
data class AngleWardRank(
    @SerializedName("data")
    val data: Data,
) {
    data class Data(
        @SerializedName("rank_list")
        val rankList: List<Rank>,
        @SerializedName("rule")
        val rule: String,
    ) {
        /**
         * avatar is the only var field in this file, so callers can replace it after parsing.
         * coins arrives as a string, so any numeric sort or sum must parse it first.
         */
        data class Rank(
            @SerializedName("coins")
            val coins: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("rank_by")
            val rankBy: List<RankBy>,
            @SerializedName("uid")
            val uid: Int,
            @SerializedName("avatar")
            var avatar: String,
        ) {
            /**
             * total is also a string, so the same parsing applies before any numeric use.
             */
            data class RankBy(
                @SerializedName("avatar")
                val avatar: String,
                @SerializedName("created_by")
                val createdBy: String,
                @SerializedName("nickname")
                val nickname: String,
                @SerializedName("total")
                val total: String,
                @SerializedName("uid")
                val uid: Int,
            )
        }
    }
}
