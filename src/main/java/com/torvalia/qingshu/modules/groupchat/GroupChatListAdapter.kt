/*
 * Displays group chat messages in a RecyclerView, with one row for each entry of datas and one
 * extra loading row at the end. getItemViewType maps each message's msgType to a view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands each holder to its
 * own binder. Text rows use either a send half or a receive half, chosen by comparing the sender
 * with the current user id. Each text row stores its adapter position in a view tag so that the
 * shared listeners can look up the message. A long press offers copy or delete, and delete removes
 * the message from the database helper and from datas before notifying the adapter.
 */
package com.torvalia.qingshu.modules.groupchat

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.modules.groupchat.model.GroupChatMessage
import com.torvalia.qingshu.util.DateFormatUtil
import com.torvalia.qingshu.util.ResUtil
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.common.emoji.MoonUtil
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.modules.widgets.BSheetDialog
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.common.log.Log
import com.yixin.qingshu.R

class GroupChatListAdapter(private val context: Context, private val datas: ArrayList<GroupChatMessage>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Read once when the adapter is built. It decides which text rows use the send half and also
     * selects the per-user database helper.
     */
    private val myUid: Int = PreferenceManager.getInstance().userId
    /**
     * Only bindLoadingViewHolder reads this value. setHasMore does not notify the adapter, so the
     * spinner changes only the next time the loading row is bound.
     */
    private var hasMore = true
    val databaseHelper: GroupChatDatabaseHelper = GroupChatDatabaseHelper.getInstance(context, myUid.toString())
    /**
     * Used only by the copy action of the long-press dialog.
     */
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Captured from the first text row ever inflated. The guard branches overwrite the text colour
     * and background, so the couple branch puts these values back on recycled rows.
     */
    private var coupleInfoTextColors: ColorStateList? = null
    /**
     * Kept as a ConstantState so each row gets its own drawable from newDrawable() instead of
     * sharing one instance.
     */
    private var coupleInfoBackground: Drawable.ConstantState? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.d(javaClass.simpleName, "onCreateViewHolder")
        val viewHolder: RecyclerView.ViewHolder
        // LOADING_ITEM_TYPE is returned only for the last position, so exactly one
        // LoadingViewHolder is in use at the end of the list.
        if (viewType == LOADING_ITEM_TYPE) {
            val view = inflater.inflate(R.layout.group_message_loading_list_item, parent, false)
            viewHolder = LoadingViewHolder(view)
        } else if (viewType == GroupMessageType.TYPE_NOTIFICATION.msgType) {
            val view = inflater.inflate(R.layout.group_message_notifacation_type_list_item, parent, false)
            viewHolder = NotificationMessageViewHolder(view)
        } else if (viewType == GroupMessageType.TYPE_TEXT.msgType) {
            val view = inflater.inflate(R.layout.group_message_text_type_list_item, parent, false)
            val textHolder = TextMessageViewHolder(view)
            // Runs only while nothing has been captured yet, so later inflations never overwrite
            // the values from the first layout.
            if (coupleInfoTextColors == null) {
                coupleInfoTextColors = textHolder.senderCoupleInfoView.textColors
                coupleInfoBackground = textHolder.senderCoupleInfoView.background?.constantState
            }
            viewHolder = textHolder
        } else {
            val view = inflater.inflate(R.layout.group_message_unknow_type_list_item, parent, false)
            viewHolder = UnknowMessageViewHolder(view)
        }
        return viewHolder
    }

    /**
     * The extra 1 is the loading row at position datas.size, so datas[position] is valid only for
     * positions below itemCount - 1.
     */
    override fun getItemCount(): Int {
        return datas.size + 1
    }

    /**
     * The holder's class was fixed by its view type in onCreateViewHolder, so checking the class
     * is enough to pick the binder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NotificationMessageViewHolder) {
            bindNotificationMessageViewHolder(holder, position)
        } else if (holder is TextMessageViewHolder) {
            bindTextMessageViewHolder(holder, position)
        } else if (holder is LoadingViewHolder) {
            bindLoadingViewHolder(holder)
        } else if (holder is UnknowMessageViewHolder) {
            bindUnknownMessageViewHolder(holder, position)
        }
    }

    private fun bindNotificationMessageViewHolder(holder: NotificationMessageViewHolder, position: Int) {
        bindTime(holder.timeView, position)
        // The message text is parsed as HTML before it is shown.
        holder.contentView.text = Html.fromHtml(datas[position].msg)
    }

    /**
     * Every optional view on each side is set to VISIBLE or GONE on each bind because holders are
     * recycled between messages. Only the matching half is shown at the end.
     */
    private fun bindTextMessageViewHolder(holder: TextMessageViewHolder, position: Int) {
        bindTime(holder.timeView, position)
        val message = datas[position]
        // Messages sent by the current user go to the send half, and all others go to the receive
        // half.
        if (message.userId == myUid) {
            holder.sendAvatar.setImageURI(OtherUtils.getFileUrl(message.avatar))
            holder.sendNickname.text = message.nickname
            holder.sendGender.setGender(message.gender)
            // A markerLevel of 0 hides the badge. Any other value is turned into a drawable by
            // ResUtil.
            if (0 != message.markerLevel) {
                holder.sendMarkerLevel.visibility = View.VISIBLE
                holder.sendMarkerLevel.setImageResource(ResUtil.getMatchmakerLevelResId(message.markerLevel))
            } else {
                holder.sendMarkerLevel.visibility = View.GONE
            }

            if (1 == message.isVip) {
                holder.sendVip.setImageResource(R.drawable.icon_vip_3)
                holder.sendVip.visibility = View.VISIBLE
            } else {
                holder.sendVip.visibility = View.GONE
            }

            // Position 3 shows the administrator label and 5 shows the group-owner label. Any
            // other value hides the label.
            when (message.position) {
                3 -> {
                    holder.sendPosition.text = "管理员"
                    holder.sendPosition.visibility = View.VISIBLE
                }
                5 -> {
                    holder.sendPosition.text = "群主"
                    holder.sendPosition.visibility = View.VISIBLE
                }
                else -> {
                    holder.sendPosition.visibility = View.GONE
                }
            }

            // Gender 1 selects the female bubble and gender 2 the default send bubble. Other
            // values leave whatever background the recycled view already had.
            if (1 == message.gender) {
                holder.sendContent.setBackgroundResource(R.drawable.chat_bubble_send_female)
            } else if (2 == message.gender) {
                holder.sendContent.setBackgroundResource(R.drawable.chat_bubble_send)
            }

            holder.sendContent.text = MoonUtil.identifyFaceExpression(context, message.msg, 1, 0.45f)
            // Read back by onItemLongClickListener as an index into datas.
            holder.sendContent.tag = position
            holder.sendContent.setOnLongClickListener(onItemLongClickListener)

            // Stops an animation left running by an earlier bind before the image is replaced.
            val anim = holder.sendStatus.drawable as? AnimationDrawable
            anim?.stop()

            // sendStatus 0 hides the indicator, 1 shows a running loading animation, and 2 shows
            // the failed icon.
            when (message.sendStatus) {
                0 -> holder.sendStatus.visibility = View.GONE
                1 -> {
                    holder.sendStatus.setImageResource(R.drawable.loading_img_anim)
                    holder.sendStatus.visibility = View.VISIBLE
                    // This is a hard cast, so loading_img_anim must inflate to an
                    // AnimationDrawable or the bind throws.
                    val loadingAnim = holder.sendStatus.drawable as AnimationDrawable
                    loadingAnim.start()
                }
                2 -> {
                    holder.sendStatus.setImageResource(R.drawable.msg_send_failed)
                    holder.sendStatus.visibility = View.VISIBLE
                }
            }

            // coupleInfo wins over guardInfo. Only when both are null is the tag area hidden.
            if (message.coupleInfo != null) {
                holder.senderCoupleInfoView.text = message.coupleInfo.nickname + "的情侣"
                // Restores the colours and background captured in onCreateViewHolder, in case a
                // guard bind overwrote them.
                coupleInfoTextColors?.let { holder.senderCoupleInfoView.setTextColor(it) }
                holder.senderCoupleInfoView.background = coupleInfoBackground?.newDrawable()
                holder.senderCoupleFlag.setImageURI(OtherUtils.getFileUrl(message.coupleInfo.avatar_frame))
                holder.senderCoupleFlag.visibility = View.VISIBLE
                holder.senderCoupleInfoView.visibility = View.VISIBLE
            } else if (message.guardInfo != null) {
                holder.senderCoupleInfoView.text = message.guardInfo.title
                holder.senderCoupleInfoView.visibility = View.VISIBLE

                // Type 1 hides the flag and sets -0x1, which is the ARGB int 0xFFFFFFFF, opaque
                // white. Type 2 shows the guard icon with its own colour and background.
                if (message.guardInfo.type == 1) {
                    holder.senderCoupleFlag.visibility = View.GONE
                    holder.senderCoupleInfoView.setTextColor(-0x1)
                    holder.senderCoupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg2)
                } else if (message.guardInfo.type == 2) {
                    holder.senderCoupleInfoView.setTextColor(0xff723700.toInt())
                    holder.senderCoupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg1)
                    holder.senderCoupleFlag.setImageResource(R.drawable.icon_tx_shouhu)
                    holder.senderCoupleFlag.visibility = View.VISIBLE
                }
            } else {
                holder.senderCoupleFlag.visibility = View.GONE
                holder.senderCoupleInfoView.visibility = View.GONE
            }

            holder.sendLayout.visibility = View.VISIBLE
            holder.receiveLayout.visibility = View.GONE
        } else {
            // Receive half, which mirrors the send half but has no bubble choice and no
            // send-status indicator.
            holder.receiveAvatar.setImageURI(OtherUtils.getFileUrl(message.avatar))
            holder.receiveNickname.text = message.nickname
            holder.receiveGender.setGender(message.gender)

            // Only the receive avatar gets the click listener, so tapping another member's avatar
            // opens their homepage.
            holder.receiveAvatar.setOnClickListener(onItemClickListener)
            holder.receiveAvatar.tag = position

            if (0 != message.markerLevel) {
                holder.receiveMarkerLevel.visibility = View.VISIBLE
                holder.receiveMarkerLevel.setImageResource(ResUtil.getMatchmakerLevelResId(message.markerLevel))
            } else {
                holder.receiveMarkerLevel.visibility = View.GONE
            }

            if (1 == message.isVip) {
                holder.receiveVip.setImageResource(R.drawable.icon_vip_3)
                holder.receiveVip.visibility = View.VISIBLE
            } else {
                holder.receiveVip.visibility = View.GONE
            }

            when (message.position) {
                3 -> {
                    holder.receivePosition.text = "管理员"
                    holder.receivePosition.visibility = View.VISIBLE
                }
                5 -> {
                    holder.receivePosition.text = "群主"
                    holder.receivePosition.visibility = View.VISIBLE
                }
                else -> {
                    holder.receivePosition.visibility = View.GONE
                }
            }

            // Called without the 0.45f argument that the send side passes.
            holder.receiveContent.text = MoonUtil.identifyFaceExpression(context, message.msg, 1)
            holder.receiveContent.tag = position
            holder.receiveContent.setOnLongClickListener(onItemLongClickListener)

            if (message.coupleInfo != null) {
                holder.receiverCoupleInfoView.text = message.coupleInfo.nickname + "的情侣"
                coupleInfoTextColors?.let { holder.receiverCoupleInfoView.setTextColor(it) }
                holder.receiverCoupleInfoView.background = coupleInfoBackground?.newDrawable()
                holder.receiverCoupleFlag.setImageURI(OtherUtils.getFileUrl(message.coupleInfo.avatar_frame))
                holder.receiverCoupleFlag.visibility = View.VISIBLE
                holder.receiverCoupleInfoView.visibility = View.VISIBLE
            } else if (message.guardInfo != null) {
                holder.receiverCoupleInfoView.text = message.guardInfo.title
                holder.receiverCoupleInfoView.visibility = View.VISIBLE

                if (message.guardInfo.type == 1) {
                    holder.receiverCoupleFlag.visibility = View.GONE
                    holder.receiverCoupleInfoView.setTextColor(-0x1)
                    holder.receiverCoupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg2)
                } else if (message.guardInfo.type == 2) {
                    holder.receiverCoupleInfoView.setTextColor(0xff723700.toInt())
                    holder.receiverCoupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg1)
                    holder.receiverCoupleFlag.setImageResource(R.drawable.icon_tx_shouhu)
                    holder.receiverCoupleFlag.visibility = View.VISIBLE
                }
            } else {
                holder.receiverCoupleFlag.visibility = View.GONE
                holder.receiverCoupleInfoView.visibility = View.GONE
            }

            holder.sendLayout.visibility = View.GONE
            holder.receiveLayout.visibility = View.VISIBLE
        }
    }

    /**
     * createTime is stored in seconds and multiplied by 1000 here. The label is shown for the last
     * message, or when this message is at least five minutes later than the one at position + 1.
     * Example: 1000 s against 700 s gives 300000 ms, which is not below 300000, so the time is
     * shown.
     */
    private fun bindTime(timeView: TextView, position: Int) {
        val createTime = datas[position].createTime * 1000L
        // itemCount - 2 is the last message. The || short-circuits, so datas[position + 1] is
        // never read past the end of the list.
        if (position == itemCount - 2 || createTime - datas[position + 1].createTime * 1000L >= (5 * 60 * 1000).toLong()) {
            timeView.text = DateFormatUtil.format(createTime)
            timeView.visibility = View.VISIBLE
        } else {
            timeView.visibility = View.GONE
        }
    }

    /**
     * Shows the spinner while more history may exist, and hides it once setHasMore(false) has been
     * called and the row is rebound.
     */
    private fun bindLoadingViewHolder(holder: LoadingViewHolder) {
        if (hasMore) {
            holder.showProgress()
        } else {
            holder.hideProgress()
        }
    }

    /**
     * Unknown and image messages show only the time label.
     */
    private fun bindUnknownMessageViewHolder(holder: UnknowMessageViewHolder, position: Int) {
        bindTime(holder.timeView, position)
    }

    /**
     * The last position is always the loading row. Any other position maps the stored msgType to
     * its enum code, and unmatched codes fall back to TYPE_UNKNOWN.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == itemCount - 1) {
            return LOADING_ITEM_TYPE
        }
        val message = datas[position]
        val messageType: Int
        if (message.msgType == GroupMessageType.TYPE_NOTIFICATION.msgType) {
            messageType = GroupMessageType.TYPE_NOTIFICATION.msgType
        } else if (message.msgType == GroupMessageType.TYPE_TEXT.msgType) {
            messageType = GroupMessageType.TYPE_TEXT.msgType
        } else if (message.msgType == GroupMessageType.TYPE_IMAGE.msgType) {
            //TODO 图片类型
            messageType = GroupMessageType.TYPE_IMAGE.msgType
        } else {
            messageType = GroupMessageType.TYPE_UNKNOWN.msgType
        }
        return messageType
    }

    fun setHasMore(hasMore: Boolean) {
        this.hasMore = hasMore
    }

    /**
     * The position comes from the tag set at bind time, and the message is fetched right away.
     * Dialog item 1 copies the message text, and item 2 deletes the message.
     */
    private val onItemLongClickListener = View.OnLongClickListener { v ->
        val position = v.tag as Int
        val message = datas[position]
        BSheetDialog.Builder(context)
                .addItem(1, R.string.chat_copy)
                .addItem(2, R.string.chat_del)
                .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                    override fun onItemClick(index: Int) {
                        when (index) {
                            1 -> {
                                cm.text = message.msg
                                Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show()
                            }
                            2 -> {
                                // Deletes by msgId when it is nonzero. Otherwise it falls back to
                                // the local primary key _id.
                                if (message.msgId != 0) {
                                    databaseHelper.deleteMsg(message.msgId)
                                } else {
                                    databaseHelper.deleteMsgFromPrimaryKey(message._id)
                                }
                                datas.removeAt(position)
                                notifyItemRemoved(position)
                                // The rows after the removed one shift down by one, so they are
                                // rebound to refresh their position tags. datas.size - position
                                // counts those messages and excludes the loading row.
                                notifyItemRangeChanged(position, datas.size - position)
                            }
                        }
                    }
                })
                .build()
                .show()
        // Returning true consumes the long press.
        true
    }

    /**
     * Opens HomepageActivity for the tagged message's sender, passing the sender's userId as the
     * "uid" extra. It acts only on the two avatar view ids.
     */
    private val onItemClickListener: View.OnClickListener = View.OnClickListener { v ->
        val position = v.tag as Int
        val userId = datas[position].userId
        when (v.id) {
            R.id.receiveAvatar, R.id.sendAvatar -> context.startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", userId))
        }
    }

    companion object {
        /**
         * 99 lies outside GroupMessageType's codes of -1 to 2, so it cannot clash with a message
         * view type.
         */
        private const val LOADING_ITEM_TYPE = 99
    }
}
