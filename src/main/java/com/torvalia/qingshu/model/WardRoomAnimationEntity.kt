/*
 * Gson builds this from a JSON object whose data key nests title, created_room_id and
 * asset.android_res; implementing RoomAnimationEntity lets RoomAnimationView accept it.
 */
package com.torvalia.qingshu.model

import com.torvalia.qingshu.modules.room.widgets.RoomAnimationView
import com.google.gson.annotations.SerializedName

data class WardRoomAnimationEntity(
        @SerializedName("data")
        val data: Data
) : RoomAnimationView.RoomAnimationEntity {
        /**
         * The created_room_id key is exposed as roomId, so Kotlin code reads it under that name.
         */
        data class Data(
                @SerializedName("asset")
                val asset: Asset,
                @SerializedName("created_room_id")
                val roomId: Int,
                @SerializedName("title")
                val title: String
        ) {
                data class Asset(
                        @SerializedName("android_res")
                        val androidRes: String
                )
        }
}
