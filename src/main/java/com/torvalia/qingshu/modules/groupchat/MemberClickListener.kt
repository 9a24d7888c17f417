/*
 * Routes clicks from member rows by view id, taking the row position from the tag set in
 * onBindViewHolder. The avatar opens the member's homepage. The more button opens a sheet whose
 * choice goes through MoreItemClickListener to chatKick. The gender checkboxes set the activity's
 * filter and refresh from page 1. Any other click, such as on the row itself, enters the member's
 * room when inRoom > 0 and otherwise opens the homepage.
 */
package com.torvalia.qingshu.modules.groupchat

import android.content.Context
import android.content.Intent
import android.view.View

import com.torvalia.qingshu.model.GroupChatMember
import com.torvalia.qingshu.util.RoomInUtil
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.modules.widgets.BSheetDialog
import com.yixin.qingshu.R

internal class MemberClickListener(val activity: GroupMemberListActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Every view this listener is attached to gets an Int tag on each bind, so the cast
        // matches those views.
        val position = v.tag as Int
        when (v.id) {
            R.id.avatar -> activity.startActivity(Intent(activity, HomepageActivity::class.java)
                    .putExtra("uid", activity.datas[position].uid))
            R.id.moreButton -> {
                val dialog: BSheetDialog = BSheetDialog.Builder(activity)
                        .addItem(1, "移除群聊")
                        .addItem(2, "移除并拉黑")
                        .setOnItemClickListener(MoreItemClickListener(this, position))
                        .build()
                dialog.show()
            }
            R.id.gender_boy -> {
                activity.gender = 1;
                activity.refreshData()
            }
            R.id.gender_girl -> {
                activity.gender = 2;
                activity.refreshData()
            }
            else -> {
                val member: GroupChatMember = activity.datas[position]
                if (member.inRoom > 0) {
                    RoomInUtil.roomIn(activity, member.inRoom)
                } else {
                    activity.startActivity(Intent(activity, HomepageActivity::class.java)
                            .putExtra("uid", member.uid))
                }
            }
        }
    }
}
