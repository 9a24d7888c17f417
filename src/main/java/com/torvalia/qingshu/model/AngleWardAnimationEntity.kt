/*
 * Gson maps a JSON object under "data" into an asset and two users, each with avatar and nickname,
 * and implementing RoomAnimationView.RoomAnimationEntity lets RoomAnimationView accept the parsed
 * result.
 */
package com.torvalia.qingshu.model

import com.torvalia.qingshu.modules.room.widgets.RoomAnimationView
import com.google.gson.annotations.SerializedName

/**
 *  description : 守护动画实体类
 */
data class AngleWardAnimationEntity(
    @SerializedName("data")
    val `data`: Data
): RoomAnimationView.RoomAnimationEntity {

    data class Data(
        @SerializedName("asset")
        val asset: Asset,
        @SerializedName("angel")
        val angel: User,
        @SerializedName("guard")
        val guard: User,
    ) {
        /**
         * Only the "android_res" key is read from the asset object; Gson skips any other keys
         * there.
         */
        data class Asset(
            @SerializedName("android_res")
            val androidRes: String,
        )

        data class User(
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("nickname")
            val nickname: String,
        )
    }
}
