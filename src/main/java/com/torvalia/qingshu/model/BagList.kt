/*
 * Gson model for a bag listing: a status string plus a bag_item_list array, where each BagItem
 * wraps one nested Item holding display, effect and pricing fields. Count-like values such as
 * number, price and typeId stay strings, as the JSON gives them. BagItem implements IGift, so
 * entries from this list can be passed wherever the send-gift dialog expects an IGift.
 */
package com.torvalia.qingshu.model

import com.torvalia.qingshu.modules.room.sendgiftdialog.IGift
import com.google.gson.annotations.SerializedName

data class BagList(
    @SerializedName("bag_item_list")
    val bagItemList: List<BagItem>,
    @SerializedName("status")
    val status: String
) {
    data class BagItem(
        @SerializedName("id")
        val id: String,
        @SerializedName("item")
        val item: Item,
        @SerializedName("number")
        val number: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("type_id")
        val typeId: String,
        @SerializedName("uid")
        val uid: String
    ): IGift {
        /**
         * The value is constant and is not read from JSON, so every bag item reports "backpack"
         * whatever its type or typeId fields say.
         */
        override val giftType: String get() {
            return "backpack"
        }

        /**
         * combo and sendNumber are the only numeric fields, with sendNumber taking the JSON
         * send_number array as a list of integers.
         */
        data class Item(
            @SerializedName("combo")
            val combo: Int,
            @SerializedName("effect")
            val effect: String,
            @SerializedName("filename")
            val filename: String,
            @SerializedName("id")
            val id: String,
            @SerializedName("intro")
            val intro: String,
            @SerializedName("luck")
            val luck: String,
            @SerializedName("msg_show")
            val msgShow: String,
            @SerializedName("name")
            val name: String,
            @SerializedName("pack")
            val pack: String,
            @SerializedName("send_number")
            val sendNumber: List<Int>,
            @SerializedName("star")
            val star: String,
            @SerializedName("price")
            val price: String
        )
    }
}
