/*
 * Shows a bottom dialog listing users who have asked to speak in a voice room, where each row can
 * be accepted or refused. On show it fills the rows from the room helper's current mic list, then
 * registers an MQTT receiver for ROOM_MIC_LIST so each new payload replaces the list; dismiss
 * unregisters that receiver. The datas list backs the inner adapter, and setData is the only place
 * that changes it, updating the title count and rows together. Accepting goes through
 * RoomController, while refusing calls the end-want-talk endpoint. requestMic chooses between a
 * want-talk request and going straight up the mic, depending on a seat in the mic list.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.ResUtil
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

class VoiceWantTalkListDialog(context: Context) : AppCompatDialog(context, 0) {
    /**
     * Adapter backing list. Row positions stored in view tags index into it, so it must only
     * change through setData, which also notifies the adapter.
     */
    private val datas = ArrayList<TalkUserList.TalkUser>()
    private var isAnchor = false
    /**
     * Latest mic-list snapshot, taken from the room helper at show time or from the most recent
     * MQTT payload. requestMic reads its seat data.
     */
    private var talkUserList: TalkUserList? = null

    private val adapter = WantTalkAdapter()

    private val titleView: TextView
    private val recyclerView: RecyclerView

    /**
     * One listener shared by every row's agree view. The row index comes from the tag set in
     * onBindViewHolder, so it stays correct after a view is recycled and rebound. The mic mode is
     * switched before the user's mic is agreed.
     */
    private val onItemClickListener = View.OnClickListener { v ->
        val position = v.tag as Int
        val user = datas[position]
        RoomController.getInstance().roomManager.switchMicMod()
        RoomController.getInstance().baseRoomHelper.agreeUserMic(user.id)
    }

    /**
     * Ignores type and topic, parses the message's "data" object into a TalkUserList, stores it as
     * the current snapshot and replaces the rows with its want_talk_user list.
     */
    private val receiver: (String, String, String) -> Boolean = { type, topic, msg ->
        val jsonObject = JSONObject(msg)
        talkUserList = JSONUtil.fromJSON(jsonObject.optJSONObject("data"), TalkUserList::class.java)
        setData(talkUserList!!.want_talk_user)
        false
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    /**
     * Copies the entries rather than keeping the caller's list. With three users, "3" is formatted
     * into the title string. notifyDataSetChanged rebinds every row, which also refreshes the
     * position tags.
     */
    fun setData(datas: List<TalkUserList.TalkUser>) {
        this.datas.clear()
        this.datas.addAll(datas)
        titleView.text = context.getString(R.string.want_talk_user_list_title_, datas.size.toString())
        adapter.notifyDataSetChanged()
        PreferenceManager.getInstance().userId
    }

    override fun show() {
        super.show()
        // The role and list are read on each show, so a reopened dialog starts from the room
        // helper's current list.
        isAnchor = RoomController.getInstance().isAnchor
        talkUserList = RoomController.getInstance().baseRoomHelper.micList
        // If micList is null, the !! throws and the empty catch leaves the earlier rows in place.
        try {
            setData(talkUserList!!.want_talk_user)
        } catch (e: Exception) {

        }

        // Registered after the first fill, so later ROOM_MIC_LIST messages overwrite the snapshot
        // taken from the helper.
        MqttConnector.getInstance().registerMsgReceiver(receiver, MsgTypeEnum.ROOM_MIC_LIST.key)
    }

    override fun dismiss() {
        super.dismiss()
        // The same receiver instance registered in show is passed here, so the connector can match
        // it.
        MqttConnector.getInstance().unRegisterMsgReceiver(receiver)
    }

    inner class WantTalkAdapter() : RecyclerView.Adapter<WantTalKViewHolder>() {
        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WantTalKViewHolder {
            return WantTalKViewHolder(inflater.inflate(R.layout.voice_want_talk_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        /**
         * The VIP icon is hidden when vip_data is null. Both level icons come from
         * getLiveLevelResId, one from live_level and one from wealth_level. The refuse listener
         * captures this bind's user, while agree reads the tag.
         */
        override fun onBindViewHolder(holder: WantTalKViewHolder, position: Int) {
            val user = datas[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(user.avatar))
            holder.nicknameView.text = user.nickname
            holder.genderView.setGenderAngAge(user.gender, user.age)
            holder.vipView.visibility = if (user.vip_data == null) View.GONE else View.VISIBLE
            holder.anchorLevelView.setImageResource(ResUtil.getLiveLevelResId(user.live_level))
            holder.userLevelView.setImageResource(ResUtil.getLiveLevelResId(user.wealth_level))
            holder.agreeView.tag = position
            holder.refuseView.setOnClickListener { cancelRequestMic(user.id.toInt()) }
        }
    }

    /**
     * The views are looked up once per holder. The agree listener can be attached once here
     * because it reads the row from the tag instead of capturing a user.
     */
    inner class WantTalKViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val nicknameView: TextView = itemView.findViewById(R.id.nickname)
        val genderView: GenderView = itemView.findViewById(R.id.gender)
        val vipView: ImageView = itemView.findViewById(R.id.img_vip)
        val anchorLevelView: ImageView = itemView.findViewById(R.id.anchorLevel)
        val userLevelView: ImageView = itemView.findViewById(R.id.userLevel)
        val refuseView: TextView = itemView.findViewById(R.id.refuse)
        val agreeView: View = itemView.findViewById(R.id.agree)

        init {
            agreeView.setOnClickListener(onItemClickListener)
        }
    }

    /**
     * The seat comes from the stored gender: 2 gives seat 2 and any other value gives seat 1. If
     * that seat already holds a user in the snapshot, a want-talk request is sent with is_video 1.
     * Otherwise the current user goes up the mic directly.
     */
    private fun requestMic() {
        val gender = PreferenceManager.getInstance().userGender

        if (talkUserList != null && talkUserList!!.seat_list_data[if (gender == 2) 2 else 1].user != null) {
            RequestUtil.getInstance().get("room/want-talk")
                    .addParam("id", RoomController.getInstance().roomManager.roomId)
                    .addParam("uid", PreferenceManager.getInstance().userId)
                    .addParam("is_video", 1)
                    .addParam("seat", if (gender == 2) 2 else 1)
                    .start { result: String, errCode: Request.ErrorCode ->
                        if (errCode == Request.ErrorCode.NO_ERROR) {
                            // The server's "msg" text is shown, or an empty string if it is
                            // absent.
                            val msg = JSONObject(result).optString("msg", "")

                            AlertDialog.Builder(context)
                                    .setTitle(R.string.room_mic_request_send_succ_title)
                                    .setMessage(msg).build().show()
                        } else if (errCode == Request.ErrorCode.CUSTOM_ERROR) {
                            // CUSTOM_ERROR bodies are read for err_code and err_msg, and getString
                            // throws if either is missing. Only "no_talk" and "wait" show a
                            // dialog; any other code does nothing.
                            val errJson = JSONObject(result)
                            val errCodeStr = errJson.getString("err_code")
                            val errMsg = errJson.getString("err_msg")
                            when (errCodeStr) {
                                "no_talk" -> {
                                    AlertDialog.Builder(context).setMessage(errMsg).build().show()
                                }

                                "wait" -> {
                                    SelectDialog.Builder(context)
                                            .setTitle(R.string.room_mic_in_request_title)
                                            .setMessage(errMsg)
                                            .setPositiveButtonText(R.string.room_mic_in_request_continue)
                                            .setNegativeButtonText(R.string.room_mic_in_request_cancel)
                                            .setOnSelectedListener { position, _ ->
                                                if (position == 0) {
                                                    cancelRequestMic(PreferenceManager.getInstance().userId)
                                                }
                                            }
                                            .build()
                                            .show()
                                }
                            }
                        }
                    }
        } else {
            RoomController.getInstance().baseRoomHelper.doUpMic(PreferenceManager.getInstance().userId.toLong())
        }
    }

    /**
     * Ends the want-talk request for the given uid in the current room. The response and error
     * code are both ignored.
     */
    fun cancelRequestMic(id: Int) {
        RequestUtil.getInstance().get("room/end-want-talk")
                .addParam("id", RoomController.getInstance().roomManager.roomId)
                .addParam("uid", id)
                .start { _: String, _: Request.ErrorCode -> }
    }

    /**
     * Runs after the property initializers, so the adapter and listener already exist. The window
     * style and full width are set before the content view. The views are found after
     * setContentView, and initView comes last because it needs recyclerView assigned.
     */
    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_voice_want_talk_list)

        titleView = findViewById(androidx.media.R.id.title)!!
        recyclerView = findViewById(R.id.recyclerView)!!
        initView()
    }
}
