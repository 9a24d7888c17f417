/*
 * Maps a matchmaker-level JSON response onto nested data classes that Gson fills by each
 * @SerializedName key. A status string wraps a Data payload holding the current level, its
 * conditions, relegation details and every level with its permissions, and Condition is reused by
 * the relegation block.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

/**
 * Top-level response; status is kept as a raw string and is not interpreted here.
 */
data class MatchmakerStep(
        @SerializedName("data")
        val `data`: Data,
        @SerializedName("status")
        val status: String
) {


    /**
     * relegationDate and relegationStatus are stored as delivered, as a string and an int.
     */
    data class Data(
            @SerializedName("my_level")
            val myLevel: Int,
            @SerializedName("condition_list")
            val conditionList: List<Condition>,
            @SerializedName("relegation_list")
            val relegationList: Relegation,
            @SerializedName("relegation_date")
            val relegationDate: String,
            @SerializedName("relegation_status")
            val relegationStatus: Int,
            @SerializedName("level_list")
            val levelList: List<Level>
    ) {
        /**
         * Groups child items under one level and title; finish here is a string, while each
         * child's finish is an int.
         */
        data class Condition(
                @SerializedName("child_list")
                val childList: List<Child>,
                @SerializedName("finish")
                val finish: String,
                @SerializedName("level")
                val level: Int,
                @SerializedName("title")
                val title: String
        ) {
            /**
             * conditionNo is the only var in the model, so it can be reassigned after parsing.
             */
            data class Child(
                    @SerializedName("finish")
                    val finish: Int,
                    @SerializedName("progress")
                    val progress: String,
                    @SerializedName("title")
                    val title: String,
                    @SerializedName("conditionNo")
                    var conditionNo: String
            )
        }

        /**
         * Colors arrive as a list of strings; gift, task count and task money are ints.
         */
        data class Level(
                @SerializedName("color")
                val color: List<String>,
                @SerializedName("gift")
                val gift: Int,
                @SerializedName("level")
                val level: Int,
                @SerializedName("name")
                val name: String,
                @SerializedName("permission")
                val permission: List<Permission>,
                @SerializedName("task_count")
                val taskCount: Int,
                @SerializedName("task_money")
                val taskMoney: Int
        ) {
            data class Permission(
                    @SerializedName("code")
                    val code: Int,
                    @SerializedName("icon")
                    val icon: String,
                    @SerializedName("name")
                    val name: String
            )
        }

        /**
         * The "relegation_list" key maps to this single object, not a list.
         */
        data class Relegation(
                @SerializedName("level")
                val level: Int,
                @SerializedName("desc")
                val desc: String,
                @SerializedName("title")
                val title: String,
                @SerializedName("condition_list")
                val conditionList: List<Condition>
        )
    }
}
