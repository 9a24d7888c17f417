/*
 * Binds a list of InviteMicUser records to rows for inviting users to the mic, showing either a
 * selection checkbox or an invite button for each row. Each row's root view, invite button and
 * checkbox mask share one click listener, which forwards to whatever listener setOnClickListener
 * last stored. The row's position is stored in each clickable view's tag so the handler can find
 * the item. The adapter only reads datas, so callers that change selection or invite state must
 * notify it to refresh rows.
 */
package com.torvalia.qingshu.modules.room.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.model.InviteMicUser
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

/**
 * 邀请连麦用户列表
 */
class InviteMicUserAdapter(
    private val context: Context,
    private val datas: ArrayList<InviteMicUser>,
    // 允许选择
    private val enableSelect: Boolean,
    // 是否显示邀请按钮
    private val showInviteButton: Boolean = true
) : RecyclerView.Adapter<InviteMicUserViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    private var onClickListener: View.OnClickListener = View.OnClickListener {}
    /**
     * Reads onClickListener at click time, so a listener set later through setOnClickListener
     * reaches views that were already created, without rebinding.
     */
    private val innerOnClickListener = View.OnClickListener {
        onClickListener.onClick(it)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InviteMicUserViewHolder {
        val itemView = inflater.inflate(R.layout.invite_mic_user_list_item, parent, false)
        val viewHolder = InviteMicUserViewHolder(itemView)
        // All three views share one listener, so the handler must tell them apart by the view
        // itself and read the row index from the tag set in onBindViewHolder.
        viewHolder.itemView.setOnClickListener(innerOnClickListener)
        viewHolder.inviteButton.setOnClickListener(innerOnClickListener)
        viewHolder.checkBoxMask.setOnClickListener(innerOnClickListener)
        return viewHolder
    }

    override fun getItemCount() = datas.size

    override fun onBindViewHolder(holder: InviteMicUserViewHolder, position: Int) {
        // 是否显示选择框
        if (enableSelect) {
            holder.checkBox.visibility = View.VISIBLE
            holder.inviteButton.visibility = View.GONE
        } else {
            holder.checkBox.visibility = View.GONE
            // Outside select mode the checkbox is always hidden, and the invite button shows only
            // when showInviteButton is true.
            holder.inviteButton.visibility = if (showInviteButton) View.VISIBLE else View.GONE
        }
        val data = datas[position]
        holder.checkBox.isChecked = data.isSelected
        holder.avatarView.setImageURI(OtherUtils.getFileUrl(data.avatar))
        holder.nicknameView.text = data.nickname
        holder.genderView.setGenderAngAge(data.gender, data.age)
        // Height is hidden when it is empty or the literal "秘密"; otherwise it is formatted through
        // the _height string resource.
        if (data.height.isNotEmpty() && "秘密" != data.height) {
            holder.heightView.visibility = View.VISIBLE
            holder.heightView.text = context.getString(R.string._height, data.height)
        } else {
            holder.heightView.visibility = View.GONE
        }
        holder.locationView.text = data.city
        if (data.monthIncome.isNotEmpty() && "秘密" != data.monthIncome) {
            holder.salaryView.visibility = View.VISIBLE
            holder.salaryView.text = data.monthIncome
        } else {
            holder.salaryView.visibility = View.GONE
        }
        // Any isAuth value above zero shows the badge, so both 1 and 2 count as authenticated;
        // isVip below is treated the same way.
        holder.authFlagView.visibility = if (data.isAuth > 0) View.VISIBLE else View.GONE
        holder.blindDateCountView.text =
            context.getString(R.string.blind_date__count, data.blindDateCount.toString())
        holder.vipFlagView.visibility = if (data.isVip > 0) View.VISIBLE else View.GONE

        // Both branches set isEnabled and the text, because a recycled holder keeps the previous
        // row's state. For example, without the else branch an invited row's disabled button could
        // reappear on a row that has not been invited.
        if (data.isInvite > 0) {
            holder.inviteButton.isEnabled = false
            holder.inviteButton.setText(R.string.invited)
        } else {
            holder.inviteButton.isEnabled = true
            holder.inviteButton.setText(R.string.invite)
        }
        // The tag holds the position from the last bind, so insertions or removals need a matching
        // notify call to keep tags correct.
        holder.itemView.tag = position
        holder.inviteButton.tag = position
        holder.checkBoxMask.tag = position
    }

    fun setOnClickListener(onClickListener: View.OnClickListener) {
        this.onClickListener = onClickListener
    }

}
