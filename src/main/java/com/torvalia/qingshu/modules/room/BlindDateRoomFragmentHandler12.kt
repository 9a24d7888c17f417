package com.torvalia.qingshu.modules.room

import android.view.View

internal class BlindDateRoomFragmentHandler12(private val callback: BlindDateRoomFragmentHandler1) : View.OnClickListener {

    /**
     * Lock-couple click; this listener is attached only when the user is anchor.
     */
    override fun onClick(view: View?) {
        callback.fragment.lockCouple()
    }
}
