package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

/**
 * Gson takes the element type from the declared List<MsgListItem>, so each entry is built as MsgListItem.
 */
data class MsgList(
    @SerializedName("list")
    val list: List<MsgListItem>
)
