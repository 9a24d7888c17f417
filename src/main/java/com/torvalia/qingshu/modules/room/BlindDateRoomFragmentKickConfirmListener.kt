/*
 * Once the kick dialog is confirmed, this sends the room/kick request for the selected guest and
 * shows a toast on success. A failed request shows nothing.
 */
package com.torvalia.qingshu.modules.room

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.ToastUtils

internal class BlindDateRoomFragmentKickConfirmListener(private val itemListener: BlindDateRoomFragmentGuestActionListener) : SelectDialog.OnSelectedListener {

    override fun onSelected(which: Int, isDismiss: Boolean) {
        // Only selection 1 sends the request.
        if (which == 1) {
            RequestUtil.getInstance().get("room/kick")
                    .addParam("uid", itemListener.guestInfo.uid)
                    .addParam("seat", if (itemListener.guestInfo.gender == 1) 2 else 3)
                    .addParam("id", RoomController.getInstance().roomManager.roomId)
                    .start { _, errorCode ->
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            ToastUtils.getInstance().showToast(itemListener.fragment.context, "踢出成功！")
                        }
                    }
        }
    }
}
