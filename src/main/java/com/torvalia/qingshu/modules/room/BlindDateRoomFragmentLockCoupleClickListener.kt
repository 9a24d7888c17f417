/*
 * Forwards a click on the lock-couple button to the fragment's lockCouple, through the handler
 * callback that installed this listener.
 */
package com.torvalia.qingshu.modules.room

import android.view.View

internal class BlindDateRoomFragmentLockCoupleClickListener(private val callback: BlindDateRoomFragmentHandlerCallback) : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.fragment.lockCouple()
    }
}
