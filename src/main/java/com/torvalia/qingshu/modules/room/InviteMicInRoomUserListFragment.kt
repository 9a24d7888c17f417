/*
 * Shows a swipe-refreshable list of users who can be invited to the mic, with the menu type fixed
 * to "room". There are no tabs here. onAttachToParent stores the room, gender and guest and then
 * loads the list, while a swipe reloads it with the stored values. Each load replaces the contents
 * of the datas list shared with the adapter, and an invite button click marks that row as invited
 * once the invite succeeds.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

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

class InviteMicInRoomUserListFragment
@kotlin.jvm.JvmOverloads
constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayoutFragment(context, attrs, defStyle) {

    private val refreshLayout: SwipeRefreshLayout
    private val recyclerView: RecyclerView

    private var gender = 0
    private var guestId = 0
    private var roomId = 0
    // The adapter holds this same list instance, so loads refill it in place and then notify the
    // adapter.
    private val datas = arrayListOf<InviteMicUser>()
    private val inviteMicUserAdapter = InviteMicUserAdapter(context, datas, false)

    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_invite_mic_in_room_user_list, this, true)
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        initView()
    }

    override fun onAttachToParent(roomId: Int, gender: Int, guestId: Int) {
        // A reload happens only when room, gender or guest changed. Because the fields start at 0,
        // an all-zero first attach fetches nothing.
        if (this.gender != gender || this.guestId != guestId || this.roomId != roomId) {
            this.gender = gender
            this.guestId = guestId
            this.roomId = roomId
            // The spinner is switched on here because this load starts from code and not from a
            // swipe gesture.
            refreshLayout.isRefreshing = true
            getDataFromServer()
        }
    }

    private fun initView() {
        refreshLayout.setColorSchemeColors(
            0xFFFF4D81.toInt(),
            0xFFFFA940.toInt(),
            0xFF00FFFF.toInt(),
            0xFF0000FF.toInt()
        )
        refreshLayout.setOnRefreshListener {
            refreshLayout.isRefreshing = true
            getDataFromServer()
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = inviteMicUserAdapter
        inviteMicUserAdapter.setOnClickListener(OnClickListener { v: View ->
            when (v.id) {
                R.id.inviteButton -> {
                    val position = v.tag as Int
                    val inviteMicUser = datas[position]
                    // The type "room" matches the fixed menu type of the list. Only on NO_ERROR is
                    // the clicked row marked with isInvite = 1 and redrawn.
                    invite(roomId, "room", guestId, inviteMicUser.uid.toInt()) { _: String, errCode: Request.ErrorCode ->
                        if (errCode == Request.ErrorCode.NO_ERROR) {
                            inviteMicUser.isInvite = 1
                            inviteMicUserAdapter.notifyItemChanged(position)
                        }
                    }
                }
            }
        })
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("invite_list"))
            .addParam("menu_type", "room")
            .addParam("gender", gender)
            .addParam("room_id", roomId)
            .addParam("guest_id", guestId)
            .start { response: String, errCode: Request.ErrorCode ->
                if (errCode == Request.ErrorCode.NO_ERROR) {
                    val roomUserList = JSONUtil.fromJSON(response, RoomUserList::class.java)
                    datas.clear()
                    datas.addAll(roomUserList.inviteList)
                    inviteMicUserAdapter.notifyDataSetChanged()
                }
                // The spinner is cleared whether or not the request succeeded.
                refreshLayout.isRefreshing = false
            }
    }

}
