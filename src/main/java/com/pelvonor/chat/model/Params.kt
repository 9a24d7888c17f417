/*
 * Wraps one answer string, serialized under the JSON key answer.
 */
package com.pelvonor.chat.model

import com.google.gson.annotations.SerializedName

data class Params(
    @SerializedName("answer")
    val answer: String
)
