/*
 * Callback for a tap on in-room text, passing the room id and the isPrivate flag.
 */
package com.torvalia.qingshu.modules.groupchat.adapter

interface AdapterInRoomTextClickLitener {

    /**
     *          房间id
     */
    fun SetInRoomTextListener(roomId:String,isPrivate:Int)
}
