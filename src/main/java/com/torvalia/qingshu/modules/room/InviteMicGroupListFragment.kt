/*
 * Shows a swipe-refreshable list of room users for the fixed "group" menu who can be invited to a
 * mic. onAttachToParent stores the room, gender and guest id, turns on the refresh spinner and
 * calls getDataFromServer. On success, getDataFromServer refills datas, the list shared with
 * InviteMicUserAdapter. Tapping a row's invite button calls invite and marks that row as invited
 * once the server reports no error.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater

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

class InviteMicGroupListFragment @JvmOverloads constructor(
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
     * Shared with the adapter by reference, so it is cleared and refilled in place and followed by
     * notifyDataSetChanged.
     */
    private val datas = ArrayList<InviteMicUser>()
    private val inviteMicUserAdapter = InviteMicUserAdapter(context, datas, false)

    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_invite_mic_in_room_user_list, this, true)
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        initView()
    }

    // Reload only when the room, gender or guest has changed
    override fun onAttachToParent(roomId: Int, gender: Int, guestId: Int) {
        // The fields start at 0, so a first call where room, gender and guest are all 0 loads
        // nothing and leaves the list empty.
        if (this.gender != gender || this.guestId != guestId || this.roomId != roomId) {
            this.gender = gender
            this.guestId = guestId
            this.roomId = roomId
            // Set by hand so the spinner also shows for a load that the user did not start by
            // pulling.
            refreshLayout.isRefreshing = true
            getDataFromServer()
        }
    }

    private fun initView() {
        refreshLayout.setColorSchemeColors(0xffff4d81.toInt(), 0xffffa940.toInt(), 0xff00ffff.toInt(), Color.BLUE)
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            getDataFromServer()
        }
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = inviteMicUserAdapter
        inviteMicUserAdapter.setOnClickListener { view ->
            if (view.id == R.id.inviteButton) {
                // Relies on the adapter tagging the invite button with its Int position; any other
                // tag type throws ClassCastException.
                val position = view.tag as Int
                val data = datas[position]
                // The menu is always sent as "group" here. On success the same row object is
                // flagged isInvite = 1 and only its row is redrawn.
                invite(roomId, "group", guestId, data.uid.toInt()) { _, code ->
                    if (code == Request.ErrorCode.NO_ERROR) {
                        data.isInvite = 1
                        inviteMicUserAdapter.notifyItemChanged(position)
                    }
                }
            }
        }
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("invite_list"))
            .addParam("menu_type", "group")
            .addParam("gender", gender)
            .addParam("room_id", roomId)
            .addParam("guest_id", guestId)
            .start { response, code ->
                if (code == Request.ErrorCode.NO_ERROR) {
                    val info = JSONUtil.fromJSON(response, RoomUserList::class.java)
                    datas.clear()
                    datas.addAll(info.inviteList)
                    inviteMicUserAdapter.notifyDataSetChanged()
                }
                // Cleared whatever the result, so both the pull-started and the attach-started
                // refresh end here.
                refreshLayout.isRefreshing = false
            }
    }
}
