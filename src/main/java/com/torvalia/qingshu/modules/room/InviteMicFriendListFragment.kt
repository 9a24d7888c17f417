/*
 * Shows a swipe-refreshable list of users who can be invited to a mic, switching between three
 * server menus (friend, group, guest) through three tab views. onAttachToParent stores the room,
 * gender and guest id and calls getDataFromServer, which requests the invite list with those
 * values plus the current type and refills datas on success. datas is shared with
 * InviteMicUserAdapter, so each change to it is followed by a notify call. Tab clicks change type
 * and reload. Invite-button clicks call invite and mark the row as invited when the server answers
 * without error.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.InviteMicUser
import com.torvalia.qingshu.model.RoomUserList
import com.torvalia.qingshu.modules.room.adapter.InviteMicUserAdapter
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

class InviteMicFriendListFragment @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayoutFragment(context, attrs, defStyleAttr) {
    private val refreshLayout: SwipeRefreshLayout
    private val recyclerView: RecyclerView
    private var gender = 0
    private var guestId = 0
    private var roomId = 0
    /**
     * Handed to the adapter by reference; it is only cleared and refilled in place, never
     * reassigned, so the adapter keeps seeing the same list.
     */
    private val datas = ArrayList<InviteMicUser>()
    private val inviteMicUserAdapter = InviteMicUserAdapter(context, datas, false)
    /**
     * Sent as menu_type and passed to invite; it starts on the friend tab and is changed only by
     * the tab click listener.
     */
    private var type = "friend"

    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_invite_mic_friend_user_list, this, true)
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        initView()
    }

    // Reload only when the room, gender or guest has changed
    override fun onAttachToParent(roomId: Int, gender: Int, guestId: Int) {
        // All three fields start at 0, so a first call where room, gender and guest are all 0
        // sends no request.
        if (this.gender != gender || this.guestId != guestId || this.roomId != roomId) {
            this.gender = gender
            this.guestId = guestId
            this.roomId = roomId
            getDataFromServer()
        }
    }

    private fun initView() {
        refreshLayout.setColorSchemeColors(0xffff4d81.toInt(), 0xffffa940.toInt(), 0xff00ffff.toInt(), Color.BLUE)
        refreshLayout.setOnRefreshListener {
            getDataFromServer()
        }
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = inviteMicUserAdapter
        val friendTabView = findViewById<TextView>(R.id.friendTab)
        val groupMemberTabView = findViewById<TextView>(R.id.groupMemberTab)
        val guestTabView = findViewById<TextView>(R.id.guestTab)
        // One listener serves all three tabs: it resets every tab to the unselected style (grey,
        // regular, 12dp), then highlights the clicked one in pink, bold and 14dp, so only one tab
        // looks selected.
        val onClickListener = View.OnClickListener {
            friendTabView.setTextColor(0XFF666666.toInt())
            friendTabView.paint.isFakeBoldText = false
            friendTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            groupMemberTabView.setTextColor(0XFF666666.toInt())
            groupMemberTabView.paint.isFakeBoldText = false
            groupMemberTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            guestTabView.setTextColor(0XFF666666.toInt())
            guestTabView.paint.isFakeBoldText = false
            guestTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            val currentTabView: TextView
            when (it.id) {
                R.id.friendTab -> {
                    type = "friend"
                    currentTabView = friendTabView
                }
                R.id.groupMemberTab -> {
                    type = "group"
                    currentTabView = groupMemberTabView
                }
                else -> {
                    type = "guest"
                    currentTabView = guestTabView
                }
            }
            currentTabView.setTextColor(0XFFff4d81.toInt())
            currentTabView.paint.isFakeBoldText = true
            currentTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            // Clearing before the request keeps the previous menu's rows from showing under the
            // new tab while the response is pending.
            datas.clear()
            inviteMicUserAdapter.notifyDataSetChanged()
            getDataFromServer()
        }
        friendTabView.setOnClickListener(onClickListener)
        groupMemberTabView.setOnClickListener(onClickListener)
        guestTabView.setOnClickListener(onClickListener)
        inviteMicUserAdapter.setOnClickListener { view ->
            if (view.id == R.id.inviteButton) {
                // The adapter is expected to store the row's position as an Int tag on the button;
                // any other tag type throws ClassCastException here.
                val position = view.tag as Int
                val data = datas[position]
                // The current type is sent, so an invite made from the group tab goes out with
                // "group". On success the same row object is flagged isInvite = 1 and only that
                // row is redrawn.
                invite(roomId, type, guestId, data.uid.toInt()) { _, code ->
                    if (code == Request.ErrorCode.NO_ERROR) {
                        data.isInvite = 1
                        inviteMicUserAdapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    private fun getDataFromServer() {
        // Captured before the request so the callback can tell whether the tab changed meanwhile;
        // for example, a friend response that arrives after a tap on the guest tab is dropped.
        val requestType = type
        RequestUtil.getInstance().get(Apis.getApiUserInfo("invite_list"))
            .addParam("menu_type", type)
            .addParam("gender", gender)
            .addParam("room_id", roomId)
            .addParam("guest_id", guestId)
            .start { response, code ->
                if (code == Request.ErrorCode.NO_ERROR && requestType == type) {
                    // Rows are replaced only on success for the tab still shown; after a failure the previous rows stay.
                    val info = JSONUtil.fromJSON(response, RoomUserList::class.java)
                    datas.clear()
                    datas.addAll(info.inviteList)
                    inviteMicUserAdapter.notifyDataSetChanged()
                }
                // Runs for every outcome, including failures and responses dropped for a stale
                // tab, so the spinner does not stay on after this request.
                refreshLayout.isRefreshing = false
            }
    }
}
