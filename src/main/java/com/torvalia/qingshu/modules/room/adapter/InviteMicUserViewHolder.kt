/*
 * Looks up every child view of an invite-mic row once, when the holder is built, so the adapter's
 * bind step can fill them in directly. It holds no state or logic of its own beyond these
 * references.
 */
package com.torvalia.qingshu.modules.room.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.view.SimpleDraweeView
import com.yixin.qingshu.R

class InviteMicUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatarView: SimpleDraweeView = itemView.findViewById(R.id.avatar)
    val vipFlagView: ImageView = itemView.findViewById(R.id.vipFlag)
    val nicknameView: TextView = itemView.findViewById(R.id.nickname)
    val genderView: GenderView = itemView.findViewById(R.id.gender)
    val heightView: TextView = itemView.findViewById(R.id.height)
    val locationView: TextView = itemView.findViewById(R.id.location)
    val salaryView: TextView = itemView.findViewById(R.id.salary)
    val blindDateCountView: TextView = itemView.findViewById(R.id.blindDateCount)
    val authFlagView: View = itemView.findViewById(R.id.authFlag)
    val inviteButton: TextView = itemView.findViewById(R.id.inviteButton)
    val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
    /**
     * The adapter attaches the click listener and row tag to this mask, not to checkBox, so
     * selection taps are reported through it.
     */
    val checkBoxMask: View = itemView.findViewById(R.id.checkBoxMask)
}
