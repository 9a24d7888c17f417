package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

/**
 * Gson takes the element type from the declared List<X>, so each entry is built as X.
 */
data class MsgList(
    @SerializedName("list")
    val list: List<X>
)
