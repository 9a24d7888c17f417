package com.torvalia.qingshu.modules.groupchat

import com.pelvonor.chat.modules.widgets.BSheetDialog

/**
 * The item id 2 ("移除并拉黑") removes and blacklists; 1 ("移除群聊") removes only.
 */
internal class MoreItemClickListener(private val owner: MemberClickListener, private val position: Int) : BSheetDialog.OnItemClickListener {
    override fun onItemClick(position: Int) {
        if (position == 2) {
            owner.activity.chatKick(1, this.position)
        } else {
            owner.activity.chatKick(0, this.position)
        }
    }
}
