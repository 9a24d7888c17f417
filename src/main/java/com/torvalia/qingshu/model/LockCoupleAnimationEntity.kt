/*
 * Describes a couple-lock room animation as nested Gson-parsed data: one asset reference, plus a
 * male and a female user, each with avatar and nickname.
 */
package com.torvalia.qingshu.model

import com.torvalia.qingshu.modules.room.widgets.RoomAnimationView
import com.google.gson.annotations.SerializedName

/**
 * Typed as RoomAnimationView.RoomAnimationEntity; all of its fields sit under the JSON key data.
 */
data class LockCoupleAnimationEntity(
    @SerializedName("data")
    val data: Data
): RoomAnimationView.RoomAnimationEntity{
    data class Data(
        @SerializedName("asset")
        val asset: Asset,
        @SerializedName("female")
        val female: User,
        @SerializedName("male")
        val male: User
    ) {
        data class Asset(
            @SerializedName("lock_couple_res")
            val lockCoupleRes: String
        )

        data class User(
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("nickname")
            val nickname: String
        )
    }

}
