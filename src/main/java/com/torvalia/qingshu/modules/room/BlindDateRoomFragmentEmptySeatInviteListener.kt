/*
 * Handles the answer to the empty-seat invitation dialog by pressing the matching go-to-mic button
 * for the user.
 */
package com.torvalia.qingshu.modules.room

import com.pelvonor.chat.modules.widgets.SelectDialog

internal class BlindDateRoomFragmentEmptySeatInviteListener(private val callback: BlindDateRoomFragmentHandlerCallback, private val gender: Int) : SelectDialog.OnSelectedListener {

    override fun onSelected(which: Int, isDismiss: Boolean) {
        // Only selection 1 acts. Gender 2 presses the female button, and any other gender value
        // presses the male one.
        if (which == 1) {
            (if (gender == 2) callback.fragment.femaleToMicButton else callback.fragment.maleToMicButton).performClick()
        }
    }
}
