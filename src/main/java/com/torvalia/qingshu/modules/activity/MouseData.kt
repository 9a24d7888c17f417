/*
 * Gson-mapped response model: the top-level `data` object holds a list of Mouse entries plus two
 * integer fields, `is_exchange` and `selected_tab`, each bound to a JSON key by `@SerializedName`.
 */
package com.torvalia.qingshu.modules.activity

import com.google.gson.annotations.SerializedName

data class MouseData(
    @SerializedName("data")
    val data: Data,
) {
    data class Data(
        @SerializedName("mouse_list")
        val mouse_list: List<Mouse>,
        @SerializedName("is_exchange")
        val is_exchange: Int,
        @SerializedName("selected_tab")
        val selected_tab: Int,
    ) {
        /**
         * `number` and `pic` are `var`, so an entry's count and picture can be changed in place
         * after parsing.
         */
        data class Mouse(
            @SerializedName("type_id")
            val type_id: String,
            @SerializedName("name")
            val name: String,
            @SerializedName("number")
            var number: Int,
            @SerializedName("pic")
            var pic: String,
        )
    }
}
