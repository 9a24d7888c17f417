/*
 * Callback for a favourite action on a room, carrying the room and user details and the isfav
 * flag.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

interface AdapterFavClickLitener {

    /**
     *          roomId              房间id
     *          isfav               是否收藏
     */
    fun SetFavTextListener(roomId:String,name:String,avatar:String,uid:String,isfav:Int)
}
