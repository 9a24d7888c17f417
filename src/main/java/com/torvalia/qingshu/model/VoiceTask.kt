/*
 * Gson fills these nested immutable classes from a JSON response: a status string plus a data
 * object holding a task list, today's and tomorrow's figures, stop and notice texts and an
 * exchange rule. Each property is bound to its JSON key by @SerializedName, so a Kotlin property
 * can be renamed freely, but editing an annotation value changes which key is read.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

/**
 * Gson does not run Kotlin's null checks, so a key missing from the JSON can still leave a
 * non-nullable property here null at runtime.
 */
data class VoiceTask(
    @SerializedName("data")
    val `data`: Data,
    @SerializedName("status")
    val status: String
) {
    /**
     * Amounts arrive as strings, each paired with its own title and unit string, while is_stop and
     * show_auth stay raw integers for callers to interpret.
     */
    data class Data(
        @SerializedName("task_list")
        val taskList: List<Task>,
        @SerializedName("today_base")
        val todayBase: String,
        @SerializedName("today_base_title")
        val todayBaseTitle: String,
        @SerializedName("today_base_unit")
        val todayBaseUnit: String,
        @SerializedName("today_income")
        val todayIncome: String,
        @SerializedName("today_income_title")
        val todayIncomeTitle: String,
        @SerializedName("today_income_unit")
        val todayIncomeUnit: String,
        @SerializedName("today_surplus")
        val todaySurplus: String,
        @SerializedName("today_surplus_title")
        val todaySurplusTitle: String,
        @SerializedName("today_surplus_unit")
        val todaySurplusUnit: String,
        @SerializedName("tomorrow_base")
        val tomorrowBase: String,
        @SerializedName("tomorrow_base_title")
        val tomorrowBaseTitle: String,
        @SerializedName("tomorrow_base_unit")
        val tomorrowBaseUnit: String,
        @SerializedName("is_stop")
        val is_stop: Int,
        @SerializedName("show_auth")
        val show_auth: Int,
        @SerializedName("stop_title")
        val stop_title: String,
        @SerializedName("stop_text")
        val stop_text: String,
        @SerializedName("notice_title")
        val notice_title: String,
        @SerializedName("notice_text")
        val notice_text: String,
        @SerializedName("exchange_rule")
        val exchange_rule: String
    ) {
        // Progress is carried twice, as a number and as a separate string, and nothing here keeps
        // the two consistent.
        data class Task(
            @SerializedName("income")
            val income: String,
            @SerializedName("progress_no")
            val progressNo: Int,
            @SerializedName("progress_str")
            val progressStr: String,
            @SerializedName("title")
            val title: String,
            @SerializedName("unit")
            val unit: String,
            @SerializedName("pic")
            val pic: String
        )
    }
}
