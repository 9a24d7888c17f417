package com.torvalia.qingshu.modules.room

import android.view.View
import com.torvalia.qingshu.modules.room.VoiceRoomOnlineUserDialog.VoiceRoomUserList.User
import com.pelvonor.chat.modules.room.manager.RoomController

/**
 * "邀请上麦" button of a row of the voice room's online user list: the anchor invites the row's
 * user to the mic, and the button of the row is hidden. Once the user is on the mic, the mic list
 * message rebinds the rows and keeps the button hidden.
 *
 * The adapter is the list's; the dialog's inviteList, which would keep the button hidden across
 * rebinds before the user takes the mic, cannot be reached from it.
 */
internal class InviteClickListener(
    private val adapter: VoiceRoomOnlineUserDialog.UserAdapter,
    private val user: User,
    private val holder: VoiceRoomOnlineUserDialog.UserViewHolder
) : View.OnClickListener {

    override fun onClick(v: View) {
        val baseRoomHelper = RoomController.getInstance().baseRoomHelper ?: return
        baseRoomHelper.inviteMic(user.uid.toLong())
        holder.inviteMic.visibility = View.GONE
    }
}
