/*
 * Plays a local gift effect after a gift is sent. The result string is wrapped in a video-type
 * GiftChatEntity for this room, then passed to the room message list reached through the room
 * controller.
 */
package com.torvalia.qingshu.modules.room

import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity
import com.pelvonor.chat.modules.room.manager.RoomController

internal class BlindDateRoomFragmentGiftSentCallback(private val roomId: Int) : (String) -> Unit {

    override fun invoke(result: String) {
        val giftChatEntity = GiftChatEntity(CommonChatEntity.UIType.VIDEO, roomId.toString(), result)
        // A null giftModel means the result did not produce a gift, so no effect is shown.
        if (giftChatEntity.giftModel != null) {
            RoomController.getInstance()
                    .baseRoomHelper
                    .liveRoomPresenter
                    .widgetsHelper
                    .roomMessageList
                    .showLocalGiftEffect(giftChatEntity)
        }
    }
}
