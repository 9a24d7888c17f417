/*
 * Shows one group's chat as a reversed list in which index 0 is the newest message and sits at the
 * bottom. onCreate reads the group from the intent and builds the views. It then loads cached
 * messages a page at a time from GroupChatDatabaseHelper, asks the server for history since the
 * last stored time, and subscribes to MQTT group-chat pushes, which are inserted at index 0.
 * Sending writes the message to the database and the list first, then posts it and records send
 * status 0 or 2. The sender's matchmaker level and VIP, couple and angel fields come from a
 * profile request and are copied into each outgoing message; until that request answers they stay
 * 0 or null.
 */
package com.torvalia.qingshu.modules.groupchat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.groupchat.model.GroupChatMessage
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.RoomInUtil
import com.torvalia.qingshu.widgets.ChatInputView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.model.CoupleInfo
import com.pelvonor.chat.model.GuardInfo
import com.pelvonor.chat.model.User
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

import java.util.concurrent.Executors

import org.json.JSONObject

class GroupChatActivity : AppBarActivity() {

    companion object {

        /**
         * Starts the screen with its extras. onCreate finishes at once unless groupId is above 0,
         * and position decides which value send puts in the ninth GroupChatMessage argument.
         */
        fun to(context: Context, groupId: Int, groupName: String, memberCount: Int, position: Int) {
            val intent = Intent(context, GroupChatActivity::class.java)
            intent.putExtra("groupId", groupId)
            intent.putExtra("groupName", groupName)
            intent.putExtra("memberCount", memberCount)
            intent.putExtra("position", position)
            context.startActivity(intent)
        }
    }

    /**
     * internal, so code elsewhere in the same module can read the group. Only checkIntent fills
     * these values.
     */
    internal var groupId: Int = 0
    internal var groupName: String = ""
    internal var memberCount: Int = 0
    private var position: Int = 0

    internal lateinit var chatListView: RecyclerView
    private lateinit var chatInputView: ChatInputView

    internal val datas = ArrayList<GroupChatMessage>()

    private lateinit var titleFlAvatar: FrameLayout
    private lateinit var titleAvatar: SimpleDraweeView
    private lateinit var titleName: TextView
    private lateinit var cTitleView: View
    private lateinit var inRoomText: TextView
    /**
     * Room opened by a tap on the owner banner. It stays 0 until getGroupOwnerInfo finds a
     * non-empty in-room text.
     */
    private var RoomId: Int = 0
    private var isPrivate: Int = 0

    /**
     * lazy, so the adapter is built on first use around the same datas list that every insert here
     * mutates before notifying it.
     */
    private val adapter: GroupChatListAdapter by lazy { GroupChatListAdapter(this, datas) }

    /**
     * One worker thread, so submitted tasks run one at a time in submission order. onDestroy shuts
     * it down so no new tasks are accepted.
     */
    internal val loadDataThreadPool = Executors.newSingleThreadExecutor()

    /**
     * The helper instance is keyed by the logged-in user id, so each account reads its own message
     * store.
     */
    internal val databaseHelper: GroupChatDatabaseHelper by lazy {
        GroupChatDatabaseHelper.getInstance(this, PreferenceManager.getInstance().userId.toString())
    }
    private var mMatchmakerLevel: Int = 0
    private var is_vip: Int = 0
    private var is_couple: Int = 0
    private var is_angel: Int = 0
    private var coupleInfo: CoupleInfo? = null
    private var guardInfo: GuardInfo? = null

    private lateinit var message: GroupChatMessage
    /**
     * Read once when the activity is constructed. The receiver compares each pushed sender with
     * it.
     */
    private var myUserId = PreferenceManager.getInstance().userId


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_chat)
        if (!checkIntent(intent)) {
            finish()
        } else {
            setTitle(groupName)
            val rightImageGroupButton = findViewById<ImageView>(com.pelvonor.chat.R.id.rightImageGroupButton)
            rightImageGroupButton.visibility = View.VISIBLE
            // Request code 1 ties the result to onActivityResult, which closes this chat on
            // RESULT_OK.
            findViewById<ImageView>(com.pelvonor.chat.R.id.rightImageGroupButton).setOnClickListener {
                startActivityForResult(Intent(this, GroupInfoActivity::class.java).putExtra("groupId", groupId), 1)
            }
            initView()
            initCoupleInfo()
            getDataFromDatabase()
            asyncDataFromServer()
            // Registered after the list and adapter exist, because the receiver touches
            // chatListView directly. onDestroy unregisters it.
            MqttConnector.getInstance().registerMsgReceiver(receiver, *arrayOf(MsgTypeEnum.GROUP_CHAT.key))
        }
    }

    private fun checkIntent(intent: Intent): Boolean {
        groupId = intent.getIntExtra("groupId", 0)
        groupName = intent.getStringExtra("groupName") ?: ""
        memberCount = intent.getIntExtra("memberCount", 0)
        position = intent.getIntExtra("position", 0)
        return groupId > 0
    }

    /**
     * MQTT callback taking an unused first argument, the topic and the JSON payload. It returns
     * false for every push, whether or not it handled it.
     */
    private val receiver: (String, String, String) -> Boolean = { _, topic, msg ->
        val i = topic.lastIndexOf("/")
        if (i != -1) {
            // The group id is the last topic segment; for example, a topic ending in "/37" targets
            // group 37, and pushes for any other group are ignored.
            val s = topic.substring(i + 1)
            val target = s.toInt()
            if (target == groupId) {

                val message = JSONUtil.fromJSON(JSONObject(msg).optJSONObject("data"), GroupChatMessage::class.java)
                // Add messages from other users, and own messages of type 0
                if (message.userId != myUserId || message.msgType == 0) {
                    val lm = this.chatListView.layoutManager as LinearLayoutManager
                    // Position is read before inserting. If the newest row was in view (position
                    // 0), the list follows the new message; otherwise the reader's scroll position
                    // is kept.
                    val i = lm.findFirstVisibleItemPosition()
                    this.datas.add(0, message)
                    this.adapter.notifyItemInserted(0)
                    if (i == 0) {
                        this.chatListView.scrollToPosition(0)
                    }
                }
            }
        }
        false
    }

    override fun onDestroy() {
        super.onDestroy()
        loadDataThreadPool.shutdown()
        MqttConnector.getInstance().unRegisterMsgReceiver(receiver)
        // Resets this group's unread count when the screen is torn down.
        databaseHelper.cleanUnReadCount(groupId)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val intArray = IntArray(2)
            chatInputView.getLocationOnScreen(intArray)
            // Only an ACTION_DOWN above the input view's top edge on screen hides the keyboard.
            // Every event is still dispatched normally.
            if (ev.rawY < intArray[1]) {
                chatInputView.hideKeyboard()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun initView() {
        chatInputView = findViewById(R.id.chatInputView)
        // The 256-character cap is prepended, so filters already set on the edit text still apply.
        chatInputView.inputEdit.filters = arrayOf(InputFilter.LengthFilter(256),
            *chatInputView.inputEdit.filters)
        chatInputView.setOnActionListener(object : ChatInputView.OnActionListener {
            override fun onKeyboardShow(keyboardHeight: Int) {

            }

            override fun onKeyboardHide(keyboardHeight: Int) {

            }

            override fun onKeyboardHeightChanged(keyboardHeight: Int) {
            }

            override fun onMessageSend(message: String) {
                send(message)
            }

        })
        chatListView = findViewById(R.id.chatList)
        cTitleView = findViewById(R.id.cTitleView)
        titleAvatar = findViewById(R.id.titleAvatar)
        titleName = findViewById(R.id.nameTitle)
        titleFlAvatar = findViewById(R.id.titleFlAvatar)
        inRoomText = findViewById(R.id.inRoomText)

        cTitleView.setOnClickListener {
            RoomInUtil.roomIn(this, RoomId)
        }
        val cachePool = RecyclerView.RecycledViewPool().apply {
            // Keeps up to 32 scrapped text-message rows for reuse while scrolling.
            setMaxRecycledViews(GroupMessageType.TYPE_TEXT.msgType, 32)
        }
        chatListView.setRecycledViewPool(cachePool)
        // With reverseLayout true, index 0 is drawn at the bottom, matching datas, where new
        // messages go to index 0 and older pages are appended at the end.
        chatListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true).apply {
            stackFromEnd = true
        }
        chatListView.adapter = adapter
        chatListView.addItemDecoration(ChatItemDecoration())
        chatListView.addOnScrollListener(ChatScrollListener(this))
    }

    private fun send(msg: String) {
        if (msg.isEmpty()) {
            return
        }
        // The two branches differ only in the ninth argument: position 1 passes 5, any other
        // position passes 0. createTime is in seconds, from milliseconds divided by 1000.
        if (position == 1) {
            message = GroupChatMessage(
                0,
                0,
                groupId,
                PreferenceManager.getInstance().userId,
                PreferenceManager.getInstance().userNickName,
                PreferenceManager.getInstance().userAvatar,
                PreferenceManager.getInstance().userGender,
                mMatchmakerLevel,
                5,
                is_vip, is_couple, is_angel, 1, msg, System.currentTimeMillis() / 1000,
                coupleInfo, guardInfo, 1)

        } else {
            message = GroupChatMessage(
                0,
                0,
                groupId,
                PreferenceManager.getInstance().userId,
                PreferenceManager.getInstance().userNickName,
                PreferenceManager.getInstance().userAvatar,
                PreferenceManager.getInstance().userGender,
                mMatchmakerLevel,
                0,
                is_vip, is_couple, is_angel, 1, msg, System.currentTimeMillis() / 1000,
                coupleInfo, guardInfo, 1)
        }
        // The row is stored before the request, and insertId lets the callback update that same
        // row once the server answers.
        val insertId = databaseHelper.insertMsg(message)
        datas.add(0, message)
        adapter.notifyItemInserted(0)
        chatListView.scrollToPosition(0)
        // The response belongs to this message, even if another one is sent meanwhile
        val sentMessage = message
        RequestUtil.getInstance().post("group-chat/send")
            .addParam("gc_id", groupId)
            .addParam("content", msg)
            .addParam("type", 1)
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val jsonObject = JSONObject(response)
                    val msgAdd = JSONUtil.fromJSON(jsonObject.optJSONObject("data"), GroupChatMessage::class.java)
                    // The server's msgId replaces the local 0 and status 0 marks the message as
                    // sent. setLastMsgTime moves the cursor that asyncDataFromServer later sends
                    // as last_time.
                    databaseHelper.updateMsgIdSendStatusAsync(insertId, msgAdd.msgId, 0)
                    databaseHelper.setLastMsgTime(groupId, sentMessage.createTime)
                    sentMessage.sendStatus = 0
                } else {
                    // On any error code the row keeps msgId 0 and gets status 2.
                    databaseHelper.updateMsgIdSendStatusAsync(insertId, 0, 2)
                    sentMessage.sendStatus = 2
                }
                // The index is looked up when the callback runs, because pushes or new messages
                // may have shifted the row since sending.
                adapter.notifyItemChanged(datas.indexOf(sentMessage))
            }
    }

    private fun initCoupleInfo() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("couple_info|matchmaker_level|is_vip|guard_info|is_angel|is_couple|type"))
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val jsonObject = JSONObject(response)
                        // matchmaker_level, is_vip and is_couple use getInt, which throws
                        // JSONException if a key is absent. is_angel uses optInt and falls back to
                        // 0.
                        mMatchmakerLevel = jsonObject.getInt("matchmaker_level")
                        is_vip = jsonObject.getInt("is_vip")
                        is_couple = jsonObject.getInt("is_couple")
                        is_angel = jsonObject.optInt("is_angel")
                        // couple_info and guard_info stay null when the response lacks those
                        // objects.
                        if (jsonObject.optJSONObject("couple_info") != null) {
                            coupleInfo = JSONUtil.fromJSON(jsonObject.optJSONObject("couple_info"),CoupleInfo::class.java)
                        }
                        if (jsonObject.optJSONObject("guard_info") != null) {
                            guardInfo = JSONUtil.fromJSON(jsonObject.optJSONObject("guard_info"),GuardInfo::class.java)
                        }
                    }
                }
    }

    private fun asyncDataFromServer() {
        var lastTime = databaseHelper.getLastMsgTime(groupId)
        // A negative stored time is sent as 0; for example, -1 becomes 0.
        if(lastTime < 0L) {
            lastTime = 0L
        }
        RequestUtil.getInstance().get(Apis.getApiUserInfo( "group_chat_history", "group_chat_count", "group_chat_name", "group_chat_info"))
                .addParam("last_time", lastTime)
                .addParam("gc_id",groupId)
                .start(AsyncDataFromServerCallback(this))
    }

    /**
     * Fetches the given user's room fields. The banner is shown only when in_room_text is
     * non-empty, with in_room parsed to an Int for RoomId. An empty text or a failed request hides
     * it.
     */
    internal fun getGroupOwnerInfo(matchmaker: String) {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("in_room_text", "in_room", "avatar", "nickname", "is_private"))
                .addParam("uid", matchmaker)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val userInfo = JSONUtil.fromJSON(response,User::class.java)
                        if(!TextUtils.isEmpty(userInfo.in_room_text)) {
                            cTitleView.visibility = View.VISIBLE
                            titleAvatar.setImageURI(OtherUtils.getFileUrl(userInfo.avatar))
                            titleName.text = userInfo.nickname
                            inRoomText.text = userInfo.in_room_text
                            RoomId = userInfo.in_room.toInt()
                            isPrivate = userInfo.in_room_private
                        } else {
                            cTitleView.visibility = View.GONE
                        }
                    } else {
                        cTitleView.visibility = View.GONE
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the group info screen opened from the title button; an OK result from
        // it closes this chat too.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    /**
     * Paging state for database loads: pageIndex is 1-based, and hasMore turns false once a page
     * returns fewer than 50 rows or none.
     */
    internal var pageIndex: Int = 1
    internal var isLoading: Boolean = false
    internal var hasMore: Boolean = true

    internal fun getDataFromDatabase() {
        databaseHelper.queryMsgAsync(groupId, pageIndex) { result ->
            var previous = 0
            val lm = this.chatListView.layoutManager as LinearLayoutManager
            // Captured before datas changes and used as the scroll target for later pages; for
            // example, last fully visible row 20 gives previous 19.
            val find = lm.findLastCompletelyVisibleItemPosition()
            previous = find - 1
            if (pageIndex == 1) {
                // Page 1 replaces the list rather than appending to it.
                this.datas.clear()
            }
            if (result.isEmpty()) {
                hasMore = false
                adapter.setHasMore(hasMore)
                // page 1 cleared the rows shown so far (a message that came before the page)
                if (pageIndex == 1) adapter.notifyDataSetChanged() else adapter.notifyItemChanged(adapter.itemCount - 1)
            } else {
                // A full page of 50 means another page may exist: 50 rows gives true, 49 gives
                // false.
                hasMore = result.size >= 50
                datas.addAll(result)
                adapter.setHasMore(hasMore)
                if (pageIndex == 1) {
                    adapter.notifyDataSetChanged()
                } else {
                    // For example, with 50 rows shown and 50 appended, an itemCount of 101 makes
                    // the range start at 101 - 1 - 50 = 50 and cover 50 rows. The last adapter row
                    // is then refreshed after setHasMore.
                    adapter.notifyItemRangeInserted(adapter.itemCount - 1 - result.size, result.size)
                    adapter.notifyItemChanged(adapter.itemCount - 1)
                }
            }
            // Page 1 jumps to the newest message at index 0. Later pages return to the row
            // captured before loading.
            this.chatListView.scrollToPosition(if (pageIndex == 1) 0 else previous)
            // Cleared only after the page has been applied to the list.
            isLoading = false
        }
    }
}
