/*
 * Click listener that opens the share popup on the room message list, reached through the room
 * controller's current presenter and widgets.
 */
package com.torvalia.qingshu.modules.room

import android.view.View
import com.pelvonor.chat.modules.room.manager.RoomController

internal object BlindDateRoomFragmentShareClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        RoomController.getInstance().baseRoomHelper
                .liveRoomPresenter
                .widgetsHelper
                .roomMessageList
                .showSharePopWindow()
    }
}
