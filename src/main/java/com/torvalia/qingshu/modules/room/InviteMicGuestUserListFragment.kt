/*
 * Shows a swipe-refreshable list of users who can be invited to the mic, split by two tabs that
 * set the list's menu type to "follow" or "fans". onAttachToParent stores the room, gender and
 * guest and loads the list. A tab click restyles both tabs, empties the list and reloads it.
 * getDataFromServer fills the datas list that the adapter reads from. An invite button click sends
 * an invite with the current type and, on success, marks only that row as invited.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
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

class InviteMicGuestUserListFragment
@kotlin.jvm.JvmOverloads
constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayoutFragment(context, attrs, defStyle) {

    private val refreshLayout: SwipeRefreshLayout
    private val recyclerView: RecyclerView

    private var gender = 0
    private var guestId = 0
    private var roomId = 0
    // The adapter was given this same list instance, so it is changed in place with clear and
    // addAll, each time followed by a notify call; assigning a new list would leave the adapter
    // showing the old one.
    private val datas = arrayListOf<InviteMicUser>()
    private val inviteMicUserAdapter = InviteMicUserAdapter(context, datas, false)
    // This is the menu type of the selected tab, and it is sent with both the list request and
    // each invite. It starts as "follow", so the first load asks for the taLoveTab list.
    private var type = "follow"

    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_invite_mic_guest_user_list, this, true)
        refreshLayout = findViewById(R.id.refreshLayout)
        recyclerView = findViewById(R.id.recyclerView)
        initView()
    }

    override fun onAttachToParent(roomId: Int, gender: Int, guestId: Int) {
        // The list reloads only when one of the three values differs from the stored one, so a
        // repeat attach keeps the current rows. Because the fields start at 0, a first attach with
        // roomId 0, gender 0 and guestId 0 loads nothing.
        if (this.gender != gender || this.guestId != guestId || this.roomId != roomId) {
            this.gender = gender
            this.guestId = guestId
            this.roomId = roomId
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
            getDataFromServer()
        }

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = inviteMicUserAdapter

        val taLoveTabView = findViewById<TextView>(R.id.taLoveTab)
        val loveTaTabView = findViewById<TextView>(R.id.loveTaTab)
        // Highlights the selected tab, switches the list type and reloads
        val listener = OnClickListener { v: View ->
            when (v.id) {
                R.id.taLoveTab -> {
                    taLoveTabView.setTextColor(0xFFFF4D81.toInt())
                    taLoveTabView.paint.isFakeBoldText = true
                    taLoveTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    loveTaTabView.setTextColor(0xFF666666.toInt())
                    loveTaTabView.paint.isFakeBoldText = false
                    loveTaTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    type = "follow"
                }
                R.id.loveTaTab -> {
                    loveTaTabView.setTextColor(0xFFFF4D81.toInt())
                    loveTaTabView.paint.isFakeBoldText = true
                    loveTaTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    taLoveTabView.setTextColor(0xFF666666.toInt())
                    taLoveTabView.paint.isFakeBoldText = false
                    taLoveTabView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    type = "fans"
                }
                else -> {
                }
            }

            // Emptying the list before the request keeps the previous tab's rows from showing
            // while the new list loads. A click on any other id leaves type unchanged but still
            // clears and reloads.
            datas.clear()
            inviteMicUserAdapter.notifyDataSetChanged()

            getDataFromServer()
        }
        taLoveTabView.setOnClickListener(listener)
        loveTaTabView.setOnClickListener(listener)

        inviteMicUserAdapter.setOnClickListener(OnClickListener { v: View ->
            when (v.id) {
                R.id.inviteButton -> {
                    // The row index is read from the button's tag, which must hold an Int or the
                    // cast throws.
                    val position = v.tag as Int
                    val inviteMicUser = datas[position]
                    // Only after NO_ERROR is the clicked user flagged with isInvite = 1, and only
                    // that one row is redrawn.
                    invite(roomId, type, guestId, inviteMicUser.uid.toInt()) { _: String, errCode: Request.ErrorCode ->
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
        // This snapshot lets the callback drop stale replies. For example, a "follow" request is
        // sent, then loveTaTab sets type to "fans", and the late "follow" reply fails requestType
        // == type and is ignored.
        val requestType = type
        RequestUtil.getInstance().get(Apis.getApiUserInfo("invite_list"))
            .addParam("menu_type", type)
            .addParam("gender", gender)
            .addParam("room_id", roomId)
            .addParam("guest_id", guestId)
            .start { response: String, errCode: Request.ErrorCode ->
                if (errCode == Request.ErrorCode.NO_ERROR && requestType == type) {
                    val roomUserList = JSONUtil.fromJSON(response, RoomUserList::class.java)
                    datas.clear()
                    datas.addAll(roomUserList.inviteList)
                    inviteMicUserAdapter.notifyDataSetChanged()
                }
                // This runs on success, on failure and on a discarded reply alike, so the refresh
                // spinner always stops once any reply arrives.
                refreshLayout.isRefreshing = false
            }
    }

}
