/*
 * Wraps the room_tag_list JSON array as a list of the chat model's Tag objects.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.model.Tag

data class RoomLableList(@SerializedName("room_tag_list") val tagList: List<Tag>)
