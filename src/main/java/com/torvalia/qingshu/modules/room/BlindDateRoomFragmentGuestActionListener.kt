/*
 * Handles the item picked in a guest's bottom sheet. Item 1 closes the guest's mic, item 2 asks
 * for confirmation before kicking, and item 3 opens the guest's homepage. Any other item does
 * nothing.
 */
package com.torvalia.qingshu.modules.room

import android.content.Intent
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.BSheetDialog
import com.pelvonor.chat.modules.widgets.SelectDialog

internal class BlindDateRoomFragmentGuestActionListener(val fragment: BlindDateRoomFragment, val guestInfo: TalkUserList.SeatData.User) : BSheetDialog.OnItemClickListener {
    override fun onItemClick(which: Int) {
        when (which) {
            1 -> {
                RoomController.getInstance()
                        .baseRoomHelper
                        .closeUserMic(guestInfo.uid)
                // In a private room, closing the current user's own mic also logs out of the room
                // presenter. Closing another guest's mic there only closes the mic.
                if (fragment.roomStateInfo!!.is_private == 1 && guestInfo.uid.toInt() == PreferenceManager.getInstance().userId) {
                    RoomController.getInstance()
                            .baseRoomHelper
                            .liveRoomPresenter
                            .logout()
                }
            }
            // The confirm listener receives this listener, so it can read both the guest and the
            // fragment when the kick is confirmed.
            2 -> SelectDialog.Builder(fragment.context)
                    .setTitle("温馨提示")
                    .setMessage("将该用户踢出房间?")
                    .setPositiveButtonText("踢出")
                    .setOnSelectedListener(BlindDateRoomFragmentKickConfirmListener(this))
                    .build().show()
            // The homepage is opened with the guest's id converted to Int, put in the "uid" extra.
            3 -> fragment.startActivity(Intent(fragment.context, HomepageActivity::class.java).putExtra("uid", guestInfo.id.toInt()))
        }
    }
}
