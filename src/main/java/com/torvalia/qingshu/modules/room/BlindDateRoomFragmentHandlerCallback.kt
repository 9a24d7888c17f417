/*
 * Runs the two delayed jobs the fragment posts to its handler. The room-in job finds the
 * lock-couple button through the room controller's widget chain. For the anchor it wires the
 * button to the fragment's lockCouple and shows it, and for everyone else it hides it. If any step
 * of that chain throws, the job reposts itself after 200 ms, so it keeps polling until the widgets
 * exist. The auto-switch job invites the user, in a non-voice room, to take their own gender's
 * guest seat when it is empty.
 */
package com.torvalia.qingshu.modules.room

import android.os.Handler
import android.os.Message
import android.view.View
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.SelectDialog

/**
 * Handles HANDLER_POST_ROOM_IN (set up the lock-couple button) and HANDLER_AUTO_SWITCH_ROOM
 * (offer an empty guest seat).
 */
internal class BlindDateRoomFragmentHandlerCallback(val fragment: BlindDateRoomFragment) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            BlindDateRoomFragment.HANDLER_POST_ROOM_IN -> {
                try {
                    val lockCoupleButton = RoomController.getInstance()
                            .baseRoomHelper
                            .liveRoomPresenter
                            .widgetsHelper
                            .roomMessageList.lockCoupleButton
                    // Only the room owner sees the lock-couple button
                    if (RoomController.getInstance()
                                    .isAnchor) {
                        lockCoupleButton.setOnClickListener(BlindDateRoomFragmentLockCoupleClickListener(this))
                        lockCoupleButton.visibility = View.VISIBLE
                    } else {
                        lockCoupleButton.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    // Room widgets not ready yet, retry shortly
                    msg.target.removeMessages(BlindDateRoomFragment.HANDLER_POST_ROOM_IN)
                    msg.target.sendEmptyMessageDelayed(BlindDateRoomFragment.HANDLER_POST_ROOM_IN, 200)
                }
            }
            BlindDateRoomFragment.HANDLER_AUTO_SWITCH_ROOM -> {
                try {
                    val gender = PreferenceManager.getInstance().userGender
                    // For example, a user with gender 2 is invited only when femaleGuestInfo is
                    // null. Any other gender is checked against maleGuestInfo instead, and any
                    // exception skips the dialog silently.
                    if (!RoomController.getInstance()
                                    .isVoice
                            && (gender == 2 && fragment.femaleGuestInfo == null || gender != 2 && fragment.maleGuestInfo == null)) {
                        SelectDialog.Builder(fragment.context)
                                .setTitle("温馨提示")
                                .setMessage("当前没有" + (if (gender == 2) "女嘉宾" else "男嘉宾") + "在相亲哦，要来试试吗？")
                                .setOnSelectedListener(BlindDateRoomFragmentEmptySeatInviteListener(this, gender))
                                .build().show()
                    }
                } catch (e: Exception) {
                }
            }
        }
        // Returning true marks every message as handled, including unknown what values, so the
        // Handler's own handleMessage never runs for them.
        return true
    }
}
