/*
 * Gson model for a list of room animation entries. Declaring it a
 * RoomAnimationView.RoomAnimationEntity lets it be passed wherever that view takes an entity.
 */
package com.torvalia.qingshu.model

import com.torvalia.qingshu.modules.room.widgets.RoomAnimationView
import com.google.gson.annotations.SerializedName

data class EggRoomAnimationEntity(
    @SerializedName("data")
    val data: List<Data>
) : RoomAnimationView.RoomAnimationEntity {
    /**
     * Each entry carries the room it was created for, a gift id, a name, a filename and a nested
     * asset.
     */
    data class Data(
        @SerializedName("asset")
        val asset: Asset,
        @SerializedName("created_room_id")
        val roomId: Int,
        @SerializedName("gift_id")
        val gift_id:String,
        @SerializedName("name")
        val name: String,
        @SerializedName("filename")
        val filename: String
    ){
        /**
         * Only android_res is read from the asset object, and Gson skips any other keys.
         */
        data class Asset(
            @SerializedName("android_res")
            val androidRes: String
        )
    }
}
