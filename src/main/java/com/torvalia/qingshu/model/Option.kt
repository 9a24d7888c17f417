/*
 * Gson maps one answer choice of a question from JSON, linking it to its question through
 * questionId.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class Option(
    @SerializedName("answer_id")
    val answerId: String,
    @SerializedName("content")
    val content: String,
    @SerializedName("option")
    val option: String,
    @SerializedName("question_id")
    val questionId: String
)
