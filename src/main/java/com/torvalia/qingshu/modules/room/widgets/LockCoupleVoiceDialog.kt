/*
 * Shows a bottom dialog that, for one room, loads the couples the server lists as eligible and
 * lets the user send a lock invitation to one of them. `show(roomId)` sets the title, starts the
 * list request and then shows the dialog at once. The response replaces `datas`, which the inner
 * adapter reads for its row count and for binding. The layout switches between the list and an
 * empty hint. A help panel fades in and out over the dialog, and `dismiss` resets it so every
 * opening starts with it hidden. Tapping a row's heart sends the invitation; on success the dialog
 * shows a toast and closes.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.CoupleVoiceList
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class LockCoupleVoiceDialog(context: Context) : AppCompatDialog(context) {
    /**
     * Replaced whole by each successful list response rather than edited in place, so the adapter
     * only sees new rows after the `notifyDataSetChanged` that follows.
     */
    private var datas: ArrayList<CoupleVoiceList.Data.Couple> = arrayListOf()
    private val titleView: TextView
    private val noCoupleHint: TextView
    private val coupleList: RecyclerView
    /**
     * The help panel. The help and back buttons fade it, and `dismiss` forces it back to hidden.
     */
    internal val describeLayout: View
    private val describeView: TextView
    private val adapter = LockCoupleAdapter()

    /**
     * The content view must be set before the lookups below. Each lookup uses `!!`, so an id
     * missing from the layout throws here during construction.
     */
    init {
        setWindowAttributes(DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_lock_couple_voice)
        titleView = findViewById(androidx.media.R.id.title)!!
        noCoupleHint = findViewById(R.id.noCoupleHint)!!
        coupleList = findViewById(R.id.coupleList)!!
        describeLayout = findViewById(R.id.describeLayout)!!
        describeView = findViewById(R.id.describe)!!
        initView()
    }

    /**
     * Resets the panel after closing so the next `show` opens with the panel gone and at zero
     * alpha, the state the help button's fade-in starts from.
     */
    override fun dismiss() {
        super.dismiss()
        describeLayout.alpha = 0f
        describeLayout.visibility = View.GONE
    }

    /**
     * The dialog appears before the request answers, so rows left from an earlier opening stay on
     * screen until the new response replaces `datas`.
     */
    fun show(roomId: String) {
        titleView.text = "锁定情侣"
        checkLockCouple(roomId)
        show()
    }

    private fun initView() {
        findViewById<View>(R.id.closeButton)!!.setOnClickListener { dismiss() }
        findViewById<View>(R.id.backButton)!!.setOnClickListener {
            // Sets `GONE` only when the fade ends, so the panel stays visible while it fades out.
            describeLayout.animate().alpha(0f).setDuration(200).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    describeLayout.visibility = View.GONE
                }
            }).start()
        }
        findViewById<View>(R.id.helpButton)!!.setOnClickListener {
            // Setting a new listener replaces the back button's `onAnimationEnd`, so an earlier
            // fade-out cannot hide the panel after this fade-in starts. The panel is made visible
            // at the start so the fade can be seen.
            describeLayout.animate().alpha(1f).setDuration(200).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    describeLayout.visibility = View.VISIBLE
                }
            }).start()
        }
        coupleList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        coupleList.adapter = adapter
    }

    private fun checkLockCouple(roomId: String) {
        // Only `NO_ERROR` is handled. On any other code nothing changes, and the list, hint and
        // description keep what they showed before.
        RequestUtil.getInstance().get("user/check-couple-list").addParam("room_id", roomId).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // The data is replaced and the adapter notified first, then the list or the hint
                // is chosen. The description is parsed as HTML even when the list is empty.
                val list = JSONUtil.fromJSON(response, CoupleVoiceList::class.java)
                datas = list.data.list
                adapter.notifyDataSetChanged()
                if (datas.isNullOrEmpty()) {
                    showNoCouple("当前没有符合条件的情侣")
                } else {
                    showCoupleInfo()
                }
                describeView.text = Html.fromHtml(list.data.describe)
            }
        }
    }

    /**
     * The list and the hint are never visible together; `showCoupleInfo` is the reverse of this
     * method.
     */
    private fun showNoCouple(hint: String) {
        coupleList.visibility = View.GONE
        noCoupleHint.text = hint
        noCoupleHint.visibility = View.VISIBLE
    }

    private fun showCoupleInfo() {
        coupleList.visibility = View.VISIBLE
        noCoupleHint.visibility = View.GONE
    }

    /**
     * Sends both uids in one request. On success it shows a toast and dismisses, which also resets
     * the help panel. On failure nothing is shown and the dialog stays open.
     */
    internal fun lockCouple(maleId: Int, femaleId: Int) {
        RequestUtil.getInstance().get("user/invite-lock-couple").addParam("male_uid", maleId).addParam("female_uid", femaleId).start { _, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast(context, "锁定情侣邀请已发送，等待男女嘉宾同意")
                dismiss()
            }
        }
    }


    inner class LockCoupleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val maleAvatarView = itemView.findViewById<SimpleDraweeView>(R.id.maleAvatar)!!
        val femaleAvatarView = itemView.findViewById<SimpleDraweeView>(R.id.femaleAvatar)!!
        val maleNicknameView = itemView.findViewById<TextView>(R.id.maleNickname)!!
        val femaleNicknameView = itemView.findViewById<TextView>(R.id.femaleNickname)!!
        val heartView = itemView.findViewById<ImageView>(R.id.heart)!!
    }

    inner class LockCoupleAdapter : RecyclerView.Adapter<LockCoupleViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LockCoupleViewHolder {
            return LockCoupleViewHolder(inflater.inflate(R.layout.dialog_voice_couple_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * For example, position 2 binds `datas[2]`. The heart's click listener captures that
         * couple, so a tap invites exactly those two uids, even if the holder is reused later,
         * because each bind sets a new listener.
         */
        override fun onBindViewHolder(holder: LockCoupleViewHolder, position: Int) {
            val couple = datas[position]
            holder.maleAvatarView.setImageURI(OtherUtils.getFileUrl(couple.male.avatar))
            holder.femaleAvatarView.setImageURI(OtherUtils.getFileUrl(couple.female.avatar))
            holder.maleNicknameView.text = couple.male.nickname
            holder.femaleNicknameView.text = couple.female.nickname
            holder.itemView.tag = couple
            holder.heartView.setOnClickListener {
                lockCouple(couple.male.uid, couple.female.uid)
            }
        }
    }
}
