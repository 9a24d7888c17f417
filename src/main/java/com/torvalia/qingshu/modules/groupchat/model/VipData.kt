/*
 * Gson model of a VIP record; end_at and level are kept as raw strings, unparsed.
 */
package com.torvalia.qingshu.modules.groupchat.model

import com.google.gson.annotations.SerializedName

class VipData(

        @SerializedName("end_at")
        val endAt: String,

        @SerializedName("level")
        val level: String,

        @SerializedName("name")
        val name: String)
