/*
 * Holds the time and content text views of a notification row. Each lookup uses !!, so building
 * the holder throws if the layout lacks either view.
 */
package com.torvalia.qingshu.modules.groupchat

import android.view.View
import android.widget.TextView
import androidx.media.R
import androidx.recyclerview.widget.RecyclerView

class NotificationMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val timeView: TextView = itemView.findViewById<TextView>(R.id.time)!!
    val contentView: TextView = itemView.findViewById<TextView>(com.yixin.qingshu.R.id.content)!!
}
