/*
 * Gson model for the couple voice list response: the top-level data object holds a couple_list
 * array plus a describe text. Each couple pairs one female and one male user record, and both use
 * the same User shape.
 */
package com.torvalia.qingshu.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class CoupleVoiceList(
    @SerializedName("data")
    val data: Data
) {

    data class Data(
        @SerializedName("couple_list")
        val list: ArrayList<Couple>,
        @SerializedName("describe")
        val describe: String
    ) {

        /**
         * The female and male properties read the female_info and male_info JSON keys, so the
         * Kotlin names differ from the wire names.
         */
        data class Couple(
            @SerializedName("female_info")
            val female: User,
            @SerializedName("male_info")
            val male: User
        ) {

            data class User(
                @SerializedName("avatar")
                val avatar: String,
                @SerializedName("nickname")
                val nickname: String,
                @SerializedName("uid")
                val uid: Int,
                @SerializedName("avatar_frame")
                val avatarFrame: String
            )
        }
    }
}
