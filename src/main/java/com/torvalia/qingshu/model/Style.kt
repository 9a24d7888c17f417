/*
 * Holds a background color, text and text color, read by Gson from snake_case keys.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class Style(
    @SerializedName("back_color")
    val backColor: String,
    @SerializedName("text")
    val text: String,
    @SerializedName("text_color")
    val textColor: String

)
