/*
 * Gson-mapped record of one custom entry, read from the JSON keys action, params and title.
 */
package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

data class Custom(
    @SerializedName("action")
    val action: String,
    @SerializedName("params")
    val params: Params,
    @SerializedName("title")
    val title: String
)
