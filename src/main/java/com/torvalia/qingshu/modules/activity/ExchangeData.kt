/*
 * Gson reads an exchange response whose data object carries coins as a string, plus mouse_assets
 * holding android_res, effect_pic and effect_audio strings.
 */
package com.torvalia.qingshu.modules.activity

import com.google.gson.annotations.SerializedName

data class ExchangeData(@SerializedName("data") val data: Data) {
    data class Data(
        @SerializedName("coins") val coins: String,
        @SerializedName("mouse_assets") val mouse_assets: Assets
    ) {
        /**
         * Property names repeat the snake_case JSON keys.
         */
        data class Assets(
            @SerializedName("android_res") val android_res: String,
            @SerializedName("effect_pic") val effect_pic: String,
            @SerializedName("effect_audio") val effect_audio: String
        )
    }
}
