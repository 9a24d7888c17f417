/*
 * Gson model for a top-level dynamic_topic array, where each entry pairs a numeric topic id with
 * its name.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class DynamicTopic(
    @SerializedName("dynamic_topic")
    val topicList: List<Topic>
) {
    data class Topic(
        @SerializedName("topic_id")
        val topicId: Int,
        @SerializedName("topic_name")
        val topicName: String
    )
}
