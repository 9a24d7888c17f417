/*
 * Pairs a uid with a stream id; only isPlayed is mutable.
 */
package com.torvalia.qingshu.model

data class StreamInfo(val uid: Int, val streamId: String, var isPlayed: Boolean = false)
