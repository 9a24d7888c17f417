/*
 * Shows a bottom dialog that lists the users waiting to talk in a room, with a button for the
 * current user to ask for a mic seat and per-row buttons for the anchor to approve a user. show()
 * reads the anchor flag and the current mic list from RoomController, fills the list through
 * setData, then registers an MQTT receiver for ROOM_MIC_LIST messages that refreshes the same
 * list; dismiss() unregisters it. setData, the receiver and requestMic share talkUserList.
 * requestMic either sends a want-talk request or goes straight up the mic, depending on whether
 * the seat picked by gender is taken. The adapter reads datas and isAnchor, and each row button
 * carries its position as a tag for the shared click listener.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class WantTalkListDialog(context: Context) :
    AppCompatDialog(context, 0) {

    /**
     * Refreshed on every show(); it drives both the request button in setData and the per-row mic
     * buttons in the adapter.
     */
    private var isAnchor = false
    /**
     * Null until show() or the first MQTT message supplies a list; requestMic goes straight up the
     * mic while it is null.
     */
    private var talkUserList: TalkUserList? = null
    /**
     * Backing list for the adapter, replaced as a whole by setData.
     */
    private val datas = ArrayList<TalkUserList.TalkUser>()
    private val adapter = WantTalkAdapter()
    /**
     * Parses the message's "data" object into a TalkUserList, stores it, and redraws through
     * setData; type and topic are ignored, and it returns false for every message.
     */
    private val receiver: (String, String, String) -> Boolean = { type, topic, msg ->
        talkUserList = JSONUtil.fromJSON(JSONObject(msg).optJSONObject("data"), TalkUserList::class.java)
        setData(talkUserList!!.want_talk_user)
        false
    }
    private val titleView: TextView
    private val recyclerView: RecyclerView
    private val requestMicButton: TextView
    /**
     * setContentView must run before the findViewById calls, and each !! throws if the layout
     * lacks that id.
     */
    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        // Stretches the dialog to the full screen width.
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_want_talk_list)
        titleView = findViewById(R.id.title)!!
        recyclerView = findViewById(R.id.recyclerView)!!
        requestMicButton = findViewById(R.id.requestMicButton)!!
        initView()
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        requestMicButton.setOnClickListener {
            requestMic()
        }
    }

    /**
     * Copies the given list rather than keeping it, so later changes to the caller's list do not
     * reach the adapter; with 3 users, "3" is put into the title string.
     */
    fun setData(datas: List<TalkUserList.TalkUser>) {
        this.datas.clear()
        this.datas.addAll(datas)
        titleView.text = context.getString(R.string.want_talk_user_list_title_, datas.size.toString())
        adapter.notifyDataSetChanged()

        // The button state is worked out again on every call, because the seat data in
        // talkUserList can change with each MQTT update.
        val currentId = PreferenceManager.getInstance().userId
        // Seats 0, 1 and 2 are checked against the current user; a missing seat user counts as uid 0,
        // and uid is narrowed to Int before comparing.
        val isRoomMic = (talkUserList?.seat_list_data?.get(0)?.user?.uid ?: 0L).toInt() == currentId
                || (talkUserList?.seat_list_data?.get(1)?.user?.uid ?: 0L).toInt() == currentId
                || (talkUserList?.seat_list_data?.getOrNull(2)?.user?.uid ?: 0L).toInt() == currentId
        // Only a non-anchor who holds none of seats 0, 1 and 2 may request the mic.
        if (!isAnchor && !isRoomMic) {
            requestMicButton.visibility = View.VISIBLE
        } else {
            requestMicButton.visibility = View.GONE
        }
    }

    /**
     * The tag is the adapter position set in onBindViewHolder; mic mode is switched before the
     * chosen user is approved.
     */
    private val onItemClickListener = View.OnClickListener {
        val pos = it.tag as Int
        val user = datas[pos]
        // 主播切换互动模式
        RoomController.getInstance().roomManager.switchMicMod()
        RoomController.getInstance().baseRoomHelper.agreeUserMic(user.id)
    }

    /**
     * The dialog is shown first and the data is loaded afterwards; if micList is null, the !!
     * throw is swallowed and the list keeps its earlier contents.
     */
    override fun show() {
        super.show()

        isAnchor = RoomController.getInstance().isAnchor
        talkUserList = RoomController.getInstance().baseRoomHelper.micList
        try {
            setData(talkUserList!!.want_talk_user)
        } catch (e: Exception) {}

        // The receiver is registered on every show and removed in dismiss, so updates only reach
        // this dialog while it is open.
        MqttConnector.getInstance().registerMsgReceiver(receiver,
            MsgTypeEnum.ROOM_MIC_LIST.key
        )
    }

    /**
     * Without the unregister, the receiver would keep updating this dialog after it closes.
     */
    override fun dismiss() {
        super.dismiss()
        MqttConnector.getInstance().unRegisterMsgReceiver(receiver)
    }

    /**
     * A gender value of 2 picks seat 2 and any other value picks seat 1. For example, with gender
     * 2 and seat 2 taken, a want-talk request is sent for seat 2; if seat 2 is empty, doUpMic runs
     * directly.
     */
    private fun requestMic() {
        val currentGender = PreferenceManager.getInstance().userGender
        if (talkUserList != null) {
            val seatData = talkUserList!!.seat_list_data
            val seatIndex = if (currentGender == 2) 2 else 1
            if (seatData[seatIndex].user != null) {
                // Sends the room id, the user id, is_video 1 and the same seat number as
                // seatIndex.
                RequestUtil.getInstance().get("room/want-talk")
                    .addParam("id", RoomController.getInstance().roomManager.roomId)
                    .addParam("uid", PreferenceManager.getInstance().userId)
                    .addParam("is_video", 1)
                    .addParam("seat", if (currentGender == 2) 2 else 1)
                    .start { response: String, errorCode: Request.ErrorCode ->

                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                // If the server returns no "msg" field, the success alert has an
                                // empty message.
                                val msg = JSONObject(response).optString("msg", "")

                                val alertDialog = AlertDialog.Builder(context)
                                    .setTitle(R.string.room_mic_request_send_succ_title)
                                    .setMessage(msg)
                                    .build()
                                alertDialog.show()
                            } else if (errorCode == Request.ErrorCode.CUSTOM_ERROR) {
                                // For CUSTOM_ERROR, the body must hold err_code and err_msg, since
                                // getString throws when either is missing. Codes other than
                                // "no_talk" and "wait" show nothing.
                                val jsonData = JSONObject(response)
                                val errorCode = jsonData.getString("err_code")
                                val errorMsg = jsonData.getString("err_msg")

                                if (errorCode == "no_talk") {
                                    val alertDialog = AlertDialog.Builder(context)
                                        .setMessage(errorMsg)
                                        .build()
                                    alertDialog.show()
                                } else if (errorCode == "wait") {

                                    // "wait" means a request is already pending; picking index 0
                                    // in the select dialog withdraws it through cancelRequestMic.
                                    val selectDialog = SelectDialog.Builder(context)
                                        .setTitle(R.string.room_mic_in_request_title)
                                        .setMessage(errorMsg)
                                        .setPositiveButtonText(R.string.room_mic_in_request_continue)
                                        .setNegativeButtonText(R.string.room_mic_in_request_cancel)
                                        .setOnSelectedListener { index: Int, item: Boolean ->
                                            if (index == 0) {
                                                cancelRequestMic()
                                            }
                                        }
                                        .build()
                                    selectDialog.show()
                                }
                            }

                    }
                // Returns so that the direct up-mic below runs only when the list is missing or
                // the chosen seat is empty.
                return
            }
        }
        // 直接上麦

        RoomController.getInstance().baseRoomHelper.doUpMic(PreferenceManager.getInstance().userId.toLong())
    }

    ///room/end-want-talk
    ///Params: id: uid:
    ///结束申请
    internal fun cancelRequestMic() {
        // Fire-and-forget: the response and error code are ignored, so a failed cancel is not
        // reported.
        RequestUtil.getInstance().get("room/end-want-talk")
            .addParam("id", RoomController.getInstance().roomManager.roomId)
            .addParam("uid", PreferenceManager.getInstance().userId)
            .start { response: String, errorCode: Request.ErrorCode -> }
    }

    private inner class WantTalkAdapter : RecyclerView.Adapter<WantTalKViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WantTalKViewHolder {
            return WantTalKViewHolder(inflater.inflate(R.layout.want_talk_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: WantTalKViewHolder, position: Int) {
            val user = datas[position]

            holder.avatarView.setImageURI(OtherUtils.getFileUrl(user.avatar))
            holder.nicknameView.text = user.nickname
            holder.genderView.setGenderAngAge(user.gender, user.age)

            // A height equal to this marker string hides the view; any other value gets "cm"
            // appended, so "170" becomes "170cm".
            if ("秘密" == user.height) {
                holder.heightView.visibility = View.GONE
            } else {
                holder.heightView.visibility = View.VISIBLE
                holder.heightView.text = (user.height + "cm")
            }
            holder.locationView.text = user.city

            // Income is hidden when it is empty or equal to the same marker string.
            if (user.month_income.isNotEmpty() && "秘密" != user.month_income) {
                holder.salaryView.visibility = View.VISIBLE
                holder.salaryView.text = user.month_income
            } else {
                holder.salaryView.visibility = View.GONE
            }

            // Any nonzero is_auth shows the flag.
            holder.authFlagView.visibility = if (user.is_auth != 0) View.VISIBLE else View.GONE
            holder.blindDateCountView.text = context.getString(R.string.blind_date__count, user.blind_date_count.toString())

            // Only the anchor sees the approve button; the tag is rewritten on each bind, because
            // holders are reused for different positions.
            holder.toMicButton.visibility = if (isAnchor) View.VISIBLE else View.GONE
            holder.toMicButton.tag = position
        }
    }

    /**
     * The single shared listener is attached once per holder and finds its row through the tag, so
     * it needs no per-bind listener.
     */
    private inner class WantTalKViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView = itemView.findViewById(R.id.avatar)!!
        val nicknameView: TextView = itemView.findViewById(R.id.nickname)!!
        val genderView: GenderView = itemView.findViewById(R.id.gender)!!
        val heightView: TextView = itemView.findViewById(R.id.height)!!
        val locationView: TextView = itemView.findViewById(R.id.location)!!
        val salaryView: TextView = itemView.findViewById(R.id.salary)!!
        val blindDateCountView: TextView = itemView.findViewById(R.id.blindDateCount)!!
        val authFlagView: View = itemView.findViewById(R.id.authFlag)!!
        val toMicButton: View = itemView.findViewById(R.id.toMicButton)!!

        init {
            toMicButton.setOnClickListener(onItemClickListener)
        }
    }
}
