/*
 * Holds a gift catalogue that Gson parses from JSON, with each @SerializedName mapping a key to a
 * property. The outer class pairs the list with a status string, and each nested Gift can be
 * passed wherever an IGift is expected.
 */
package com.torvalia.qingshu.model

import com.torvalia.qingshu.modules.room.sendgiftdialog.IGift
import com.google.gson.annotations.SerializedName

data class GiftList(
    @SerializedName("gift_list")
    val giftList: List<Gift>,
    @SerializedName("status")
    val status: String
) {
    /**
     * Price, rate, star, luck and active arrive as strings, so callers must parse them before
     * doing arithmetic; combo, fans, ward and receive_number are already integers.
     */
    data class Gift(
        @SerializedName("active")
        val active: String,
        @SerializedName("combo")
        val combo: Int,
        @SerializedName("fans")
        val fans: Int,
        @SerializedName("filename")
        val filename: String,
        @SerializedName("icon")
        val icon: String,
        @SerializedName("id")
        val id: String,
        @SerializedName("intro")
        val intro: String,
        @SerializedName("luck")
        val luck: String,
        @SerializedName("name")
        val name: String,
        @SerializedName("pack")
        val pack: String,
        @SerializedName("price")
        val price: String,
        @SerializedName("rate")
        val rate: String,
        @SerializedName("send_number")
        val sendNumber: List<Int>,
        @SerializedName("star")
        val star: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("ward")
        val ward: Int,
        @SerializedName("tips")
        val tips: ArrayList<String>,
        @SerializedName("receive_number")
        val receive_number: Int,
    ):IGift{
        /**
         * This getter has no backing field, so every Gift returns the same fixed tag whatever its
         * JSON held.
         */
        override val giftType: String get() {
            return "gift"
        }
    }
}
