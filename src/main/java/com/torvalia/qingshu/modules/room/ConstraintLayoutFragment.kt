/*
 * Base view for pages hosted in a pager: the host calls the empty hooks as a page is added or
 * removed, and subclasses call invite to post seat invitations.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil

open class ConstraintLayoutFragment @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): ConstraintLayout(context, attrs, defStyleAttr) {
    open fun onAttachToParent(roomId: Int, gender: Int, guestId: Int) {

    }

    open fun onDetachedFromParent() {

    }

    /**
     * Sends the four values as params to user/invite-seat; block receives the response string and
     * error code.
     */
    fun invite(roomId: Int, menuType: String, guestId: Int, toUid: Any, block: (String, Request.ErrorCode) -> Unit) {
        RequestUtil.getInstance().post("user/invite-seat")
            .addParam("room_id", roomId)
            .addParam("menu_type", menuType)
            .addParam("guest_id", guestId)
            .addParam("to_uid", toUid)
            .start(block)
    }
}
