/*
 * Shows the online users of a voice room in a bottom dialog, loading them page by page from
 * "room/user-list" into datas, which UserAdapter draws. show(roomId, userCount) sets the room,
 * clears inviteList, reloads page 1 and registers an MQTT receiver for mic-list messages; dismiss
 * unregisters it. Each mic-list message replaces talkUserList and redraws the rows, so the
 * invite-to-mic button tracks who is on mic. Pull-to-refresh resets to page 1, load-more raises
 * pageIndex before fetching, and a failed load-more lowers it again.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.room.VoiceRoomOnlineUserDialog.VoiceRoomUserList.User
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.ResUtil
import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.interfaces.DraweeController
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.customview.LoadMoreRecyclerView
import com.pelvonor.chat.model.CoupleInfo
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class VoiceRoomOnlineUserDialog(context: Context) : AppCompatDialog(context, 0) {
    private var roomId = 0
    /**
     * One-based page counter shared by refresh, load-more and the response callback: page 1
     * replaces datas, later pages append to it.
     */
    private var pageIndex = 1
    /**
     * Backing list for UserAdapter; only the request callback changes it, and notifyDataSetChanged
     * follows every change.
     */
    private val datas: MutableList<User> = ArrayList<User>()
    private lateinit var titleView: TextView
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var userListView: LoadMoreRecyclerView
    private lateinit var userAdaper: UserAdapter
    /**
     * Null until the first mic-list message arrives; while null, isOnMic returns true for
     * everyone, so no invite button is shown.
     */
    private var talkUserList: TalkUserList? = null
    /**
     * Cleared on every show(roomId, userCount); a row whose uid appears here gets no invite
     * button.
     */
    val inviteList = ArrayList<User>()

    /**
     * Parses the message body as JSON, maps its "data" object to TalkUserList and redraws all
     * rows; type and topic are not read.
     */
    private val receiver: (type: String, topic: String, msg: String) -> Boolean = { type, topic, msg ->
        val jsonObject = JSONObject(msg)
        talkUserList = JSONUtil.fromJSON<TalkUserList>(jsonObject.optJSONObject("data"), TalkUserList::class.java)
        userAdaper.notifyDataSetChanged()
        false
    }

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT //控制对话框的宽度为屏幕宽度
        // Zero dim amount leaves the screen behind the dialog undimmed.
        window!!.setDimAmount(0f)
        setContentView(R.layout.activity_voice_room_online_user)

        titleView = findViewById<TextView>(R.id.title)!!
        refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)!!
        userListView = findViewById<LoadMoreRecyclerView>(R.id.userList)!!

        // Tapping the root view closes the dialog, which also unregisters the MQTT receiver.
        findViewById<View>(R.id.root)!!.setOnClickListener {
            dismiss()
        }

        // Must be assigned before initView, which attaches it to the list; reading the lateinit
        // field earlier would throw.
        userAdaper = UserAdapter()
        initView()
    }

    private fun initView() {
        refreshLayout.setColorSchemeColors(
            -0xb27f.toInt(),
            -0x56c0.toInt(),
            -0xff0001.toInt(),
            -0xffff01.toInt()
        )
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })

        userListView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        userListView.adapter = userAdaper
        // getDataFromServer reads pageIndex, so the increment must come first; a failed request
        // undoes it.
        userListView.setOnLoaMoreListener(object : LoadMoreRecyclerView.OnLoaMoreListener {
            override fun onLoadMore() {
                pageIndex++
                getDataFromServer()
            }
        })
    }

    fun refreshData() {
        // Forcing the spinner on covers calls from show as well as swipes; the callback switches
        // it off.
        refreshLayout.isRefreshing = true
        pageIndex = 1
        getDataFromServer()
    }

    private fun getDataFromServer() {
        // Captured so the callback can compare it with pageIndex; e.g. a page 2 load is in flight,
        // the user refreshes (pageIndex becomes 1), and the late page 2 reply is then dropped.
        val requestedPage = pageIndex
        RequestUtil.getInstance().get("room/user-list")
            .addParam("id", roomId)
            .addParam("page", pageIndex)
            .start { response, errorCode ->
                // A response for a page other than the current one is outdated and is ignored.
                if (requestedPage != pageIndex) return@start
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    var list = JSONUtil.fromJSON<VoiceRoomUserList>(response, VoiceRoomUserList::class.java)
                    // datas is cleared before the emptiness check, so an empty first page leaves
                    // the list empty rather than stale.
                    if (pageIndex == 1) {
                        datas.clear()
                    }

                    // A missing or empty page ends paging.
                    if(list.userList.isNullOrEmpty()) {
                        userListView.status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA
                    } else {
                        userListView.status = LoadMoreRecyclerView.Status.STATUS_NORMAL
                        if (pageIndex == 1) {//第一页
                            datas.addAll(list.userList)

                            // A first page shorter than 20 entries is taken as the whole list;
                            // later pages are not size-checked, so paging there stops only at an
                            // empty page.
                            if (list.userList.size < 20) {
                                userListView.status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA
                            }
                        } else {//滚动
                            // Skips users already shown; contains uses User.equals, which compares
                            // only uid, so a user who shifted across a page boundary between
                            // requests is not listed twice.
                            datas.addAll(list.userList.filter {  e -> !datas.contains(e) })
                        }
                    }
                    userAdaper.notifyDataSetChanged()

                } else if (pageIndex > 1) {
                    pageIndex--
                }
                // Both indicators are reset after success and after failure alike.
                refreshLayout.isRefreshing = false
                userListView.loadingComplete()
            }
    }

    fun show(roomId: Int, userCount: String) {
        // Set before refreshData because the request sends roomId.
        this.roomId = roomId
        titleView.text = "在线${userCount}人"
        inviteList.clear()
        refreshData()

        // Registered before the dialog appears so mic-list updates arriving while it is open
        // redraw the invite buttons.
        MqttConnector.getInstance().registerMsgReceiver(receiver, MsgTypeEnum.ROOM_MIC_LIST.key)
        show()
    }

    override fun dismiss() {
        super.dismiss()

        // Unregistering here stops a closed dialog from redrawing on mic-list messages.
        MqttConnector.getInstance().unRegisterMsgReceiver(receiver)
    }

    /**
     * Click listeners are attached once per holder; the bound User and uid reach them through view
     * tags set in onBindViewHolder.
     */
    inner class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView
        val avatarCoupleView: SimpleDraweeView
        val nicknameView: TextView
        val vipFlagView: View
        val genderView: GenderView
        val anchorLevel: ImageView
        val userLevel: ImageView
        val inviteMic: TextView

        init {
            // Holders are built only once datas has rows, which is after construction, so the
            // listener properties declared further down are already set.
            itemView.setOnClickListener(onItemClickListener)
            avatarView = itemView.findViewById<SimpleDraweeView>(R.id.avatar)!!
            avatarView.setOnClickListener(onAvatarClickListener)
            avatarCoupleView = itemView.findViewById<SimpleDraweeView>(R.id.coupleFlag)!!
            nicknameView = itemView.findViewById<TextView>(R.id.nickname)!!
            vipFlagView = itemView.findViewById<View>(R.id.img_vip)!!
            genderView = itemView.findViewById<GenderView>(R.id.gender)!!
            anchorLevel = itemView.findViewById<ImageView>(R.id.anchorLevel)!!
            userLevel = itemView.findViewById<ImageView>(R.id.userLevel)!!
            inviteMic = itemView.findViewById<TextView>(R.id.invite_up_mic)!!
        }
    }

    inner class UserAdapter : RecyclerView.Adapter<UserViewHolder>() {
        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            return UserViewHolder(inflater.inflate(R.layout.voice_room_online_user_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = datas[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(user.avatar))
            // Gson can leave this field null despite its non-null type, so the check is needed
            // before reading the frame.
            if (user.couple_info != null) {
                holder.avatarCoupleView.visibility = View.VISIBLE
                val uri: Uri = Uri.parse(OtherUtils.getFileUrl(user.couple_info.avatar_frame))
                // Autoplay lets an animated couple frame run without further calls.
                val controller: DraweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .build()
                holder.avatarCoupleView.setController(controller)
            } else {
                // INVISIBLE rather than GONE keeps the frame's space, so rows stay aligned.
                holder.avatarCoupleView.visibility = View.INVISIBLE
            }
            holder.nicknameView.text = user.nickname
            holder.genderView.setGenderAngAge(user.gender, user.age)
            holder.vipFlagView.visibility = if (user.vipData.level > 0) View.VISIBLE else View.GONE
            // Read back by onItemClickListener; the avatar tag carries uid for the avatar
            // listener.
            holder.itemView.tag = user
            holder.avatarView.tag=user.uid
            holder.anchorLevel.setImageResource(
                ResUtil.getLiveLevelResId(user.liveLevel)
            )
            holder.userLevel.setImageResource(
                ResUtil.getUserLevelResId(user.wealthLevel)
            )
            // Shown only in "single" voice mode, to the anchor, on rows other than the current
            // user, for users neither on mic nor already invited.
            holder.inviteMic.visibility =  if ("single" == RoomController.getInstance().roomManager.roomStateInfo.voice_mode
                && RoomController.getInstance().isAnchor == true && PreferenceManager.getInstance().userId != user.uid
                && !isOnMic(user.uid) && !isOnInvite(user.uid)
                ) View.VISIBLE else View.GONE
            // A new listener is built on each bind so it carries this row's user and holder.
            holder.inviteMic.setOnClickListener(InviteClickListener(this, user, holder))
        }
    }

    /**
     * Opens the gift view for the tapped user, passing id rather than uid, then closes this
     * dialog.
     */
    private val onItemClickListener = View.OnClickListener { v ->
        val user = v.tag as User
        RoomController.getInstance().baseRoomHelper.voiceRoomPresenter.widgetsHelper.voiceRoomSeatView.showGiftView(
            user.id, user.nickname, user.avatar
        )
        dismiss()
    }

    private val onAvatarClickListener = OnAvatarClickListener(context)

    /**
     * Linear scan of the mic list, converting each entry's uid with toInt before comparing; with
     * no list yet it returns true.
     */
    private fun isOnMic(uid: Int): Boolean {
        if (talkUserList != null) {
            var i = 0
            val length = talkUserList!!.talk_user.size
            while (i < length) {
                if (uid == talkUserList!!.talk_user[i].uid.toInt()) {
                    return true
                }
                i++
            }
            return false
        }
        return true
    }

    /**
     * Linear scan of inviteList comparing uid only.
     */
    private fun isOnInvite(uid: Int): Boolean {
        if (inviteList != null) {
            var i = 0
            val length = inviteList.size
            while (i < length) {
                if (uid == inviteList[i].uid) {
                    return true
                }
                i++
            }
            return false
        }
        return false
    }

    /**
     * Gson model of a "room/user-list" response; its "data" array fills userList.
     */
    data class VoiceRoomUserList(
        @SerializedName("count")
        val count: Int,
        @SerializedName("data")
        val userList: List<User>,
        @SerializedName("id")
        val id: String,
        @SerializedName("room_id")
        val roomId: String,
        @SerializedName("type")
        val type: String,
        @SerializedName("view_count")
        val viewCount: String,
    ) {
        /**
         * One row of the list; equality and hashing are overridden below to use uid alone, which
         * drives the duplicate filter in getDataFromServer.
         */
        data class User(
            @SerializedName("age")
            val age: Int,
            @SerializedName("avatar")
            val avatar: String,
            @SerializedName("blind_date_times")
            val blindDateTimes: String,
            @SerializedName("city")
            val city: String,
            @SerializedName("gender")
            val gender: Int,
            @SerializedName("height")
            val height: String,
            @SerializedName("id")
            val id: Int,
            @SerializedName("is_auth")
            val isAuth: Int,
            @SerializedName("job")
            val job: String,
            @SerializedName("live_level")
            val liveLevel: Int,
            @SerializedName("marriage")
            val marriage: String,
            @SerializedName("matchmaker_level")
            val matchmakerLevel: String,
            @SerializedName("month_income")
            val monthIncome: String,
            @SerializedName("nickname")
            val nickname: String,
            @SerializedName("role")
            val role: String,
            @SerializedName("uid")
            val uid: Int,
            @SerializedName("vip_data")
            val vipData: VipData,
            @SerializedName("ward_data")
            val wardData: WardData,
            @SerializedName("wealth_level")
            val wealthLevel: Int,
            @SerializedName("couple_info")
            val couple_info: CoupleInfo,
        ) {
            /**
             * vip_data block; onBindViewHolder shows the VIP flag when level is above 0.
             */
            data class VipData(
                @SerializedName("end_at")
                val endAt: String,
                @SerializedName("level")
                val level: Int,
                @SerializedName("name")
                val name: String
            )

            data class WardData(
                @SerializedName("end_at")
                val endAt: String,
                @SerializedName("end_day")
                val endDay: String,
                @SerializedName("level")
                val level: String,
                @SerializedName("name")
                val name: String
            )

            /**
             * Returns uid so the hash agrees with equals; two users with the same uid but other
             * differing fields count as one.
             */
            override fun hashCode(): Int {
                return uid
            }

            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                other as User

                if (uid != other.uid) return false

                return true
            }
        }
    }
}
