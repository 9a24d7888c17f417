/*
 * Gson-mapped question record whose properties bind to the JSON keys named in their annotations.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class Question(@SerializedName("answer") val answer: String,
                    @SerializedName("option") val option: List<Option>,
                    @SerializedName("question_id") val questionId: String,
                    @SerializedName("title") val title: String,
                    @SerializedName("type") val type: String)
