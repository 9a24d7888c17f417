package com.torvalia.qingshu.modules.groupchat

import com.pelvonor.chat.modules.widgets.BSheetDialog

/**
 * Any value other than 0 removes and blacklists; 0 removes only.
 */
internal class MoreItemClickListener(private val owner: MemberClickListener, private val position: Int) : BSheetDialog.OnItemClickListener {
    override fun onItemClick(position: Int) {
        if (position != 0) {
            owner.activity.chatKick(1, this.position)
        } else {
            owner.activity.chatKick(0, this.position)
        }
    }
}
