/*
 * Gson maps a JSON response's "status" string and its "data" array of tutorial entries onto these
 * classes.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

data class VideoTutorial(@SerializedName("data") val data: List<Data>,
                         @SerializedName("status") val status: String) {

    /**
     * Each element of the "data" array becomes one Data, with the "voice_path" key filling
     * voicePath.
     */
    data class Data(@SerializedName("cover") val cover: String,
                    @SerializedName("desc") val desc: String,
                    @SerializedName("time") val time: String,
                    @SerializedName("title") val title: String,
                    @SerializedName("voice_path") val voicePath: String)

}
