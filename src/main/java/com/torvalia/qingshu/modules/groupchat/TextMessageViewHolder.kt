/*
 * Holds the views of one group-chat text message row, looked up by id once when the holder is
 * built so that binding code can reuse them each time the row is recycled. The row has two
 * parallel sets of views, one for received messages and one for sent ones, plus one shared time
 * view. Each set has an avatar, nickname, gender, level, VIP, position, couple flag, couple info
 * and content view. Binding code picks which layout to show and fills the matching set.
 */
package com.torvalia.qingshu.modules.groupchat

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.media.R
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.view.SimpleDraweeView

class TextMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val timeView:TextView = itemView.findViewById(R.id.time)

    /**
     * 接收
     */
    val receiveLayout:View = itemView.findViewById(com.yixin.qingshu.R.id.receiveLayout)
    /**
     * Each property is assigned once in the constructor, and Kotlin null-checks each
     * platform-typed findViewById result against its non-null type. So if the inflated layout
     * lacks one of these ids, construction fails with a NullPointerException rather than failing
     * later at bind time.
     */
    val receiveAvatar:SimpleDraweeView = itemView.findViewById(com.yixin.qingshu.R.id.receiveAvatar)
    val receiveNickname:TextView = itemView.findViewById(com.yixin.qingshu.R.id.receiveNickname)
    val receiveGender:GenderView = itemView.findViewById(com.yixin.qingshu.R.id.receiveGender)
    val receiveMarkerLevel:ImageView = itemView.findViewById(com.yixin.qingshu.R.id.receive_show_level)
    val receiverCoupleFlag:SimpleDraweeView = itemView.findViewById(com.yixin.qingshu.R.id.receiverCoupleFlag)
    val receiverCoupleInfoView:TextView = itemView.findViewById(com.yixin.qingshu.R.id.receiverCoupleInfo)
    val receiveVip:ImageView = itemView.findViewById(com.yixin.qingshu.R.id.receiveVip)
    val receivePosition:TextView = itemView.findViewById(com.yixin.qingshu.R.id.receivePosition)
    val receiveContent:TextView = itemView.findViewById(com.yixin.qingshu.R.id.receiveContent)

    /**
     * 发送
     */
    val sendLayout:View = itemView.findViewById(com.yixin.qingshu.R.id.sendLayout)
    val sendAvatar:SimpleDraweeView = itemView.findViewById(com.yixin.qingshu.R.id.sendAvatar)
    val sendNickname:TextView = itemView.findViewById(com.yixin.qingshu.R.id.sendNickname)
    val sendGender:GenderView = itemView.findViewById(com.yixin.qingshu.R.id.sendGender)
    val sendMarkerLevel:ImageView = itemView.findViewById(com.yixin.qingshu.R.id.send_show_level)
    val sendVip:ImageView = itemView.findViewById(com.yixin.qingshu.R.id.sendVip)
    val sendPosition:TextView = itemView.findViewById(com.yixin.qingshu.R.id.sendPosition)
    val sendContent:TextView = itemView.findViewById(com.yixin.qingshu.R.id.sendContent)
    val senderCoupleFlag:SimpleDraweeView = itemView.findViewById(com.yixin.qingshu.R.id.senderCoupleFlag)
    /**
     * Only the send set has a status image; the receive set has no matching view.
     */
    val sendStatus:ImageView = itemView.findViewById(com.yixin.qingshu.R.id.sendStatus)
    val senderCoupleInfoView:TextView = itemView.findViewById(com.yixin.qingshu.R.id.senderCoupleInfo)


}
