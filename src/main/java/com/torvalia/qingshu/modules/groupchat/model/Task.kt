/*
 * Gson model pairing a title with its list of child task entries.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

data class Task(@SerializedName("list") val list: List<TaskChildBean>, @SerializedName("title") val title: String)
