/*
 * Gson model for a room's current and next task; both default to null, so either may be absent
 * from the payload and must be checked before a Task field is read.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class RoomTask(
    @SerializedName("current_task")
    val currentTask: Task? = null,
    @SerializedName("next_task")
    val nextTask: Task ?=null
) {
    data class Task(
        @SerializedName("money")
        val money: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("status")
        val status: Int,
        @SerializedName("task_id")
        val taskId: Int,
        @SerializedName("text")
        val text: String,
        @SerializedName("to_excharge")
        val toExcharge: Int
    )
}
