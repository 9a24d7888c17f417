/*
 * Holds a message row of unrecognised type, exposing only its time view for binding code to fill.
 */
package com.torvalia.qingshu.modules.groupchat

import android.view.View
import android.widget.TextView

import androidx.media.R
import androidx.recyclerview.widget.RecyclerView

class UnknowMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val timeView: TextView = itemView.findViewById(R.id.time)

}
