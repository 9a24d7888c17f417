/*
 * Shows a pull-to-refresh list of users who can be invited to the mic, lets the viewer pick some
 * or all of them, and sends one invite for the picked uids. onAttachToParent and the refresh
 * gesture load the list. The row click handler, the select-all box and each reload share
 * selectCount and the isSelected flags in datas, which keeps the select-all box and the ok button
 * in step. setParent must be called before an invite succeeds, because success dismisses that
 * dialog.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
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
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class InviteMicRecommendUserListFragment @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayoutFragment(context, attrs, defStyleAttr) {
    private var gender = 0
    private var guestId = 0
    private var roomId = 0
    /**
     * Counts the rows in datas whose isSelected is true. Every path that changes those flags
     * updates this count, and it drives both the select-all state and okButton.
     */
    private var selectCount = 0
    private lateinit var parent: InviteMicDialog

    private val datas = ArrayList<InviteMicUser>()
    /**
     * The adapter gets this same list, so rows refresh by changing datas and then calling a notify
     * method.
     */
    private val inviteMicUserAdapter = InviteMicUserAdapter(context, datas, true)

    /**
     * Must come before the view properties below. Kotlin runs initializers in declaration order,
     * and findViewById needs the inflated layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_invite_mic_recommend_user_list, this, true)
    }

    private val refreshLayout: SwipeRefreshLayout = findViewById(R.id.refreshLayout)
    private val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
    private val selectAllCheckBox: CheckBox = findViewById(R.id.selectAll)
    private val okButton: TextView = findViewById(R.id.okButton)

    /**
     * Placed after the view lookups so that initView sees assigned views.
     */
    init {
        initView()
    }

    override fun onAttachToParent(roomId: Int, gender: Int, guestId: Int) {
        // Skips the request when the same room, gender and guest are attached again. Zeroing them
        // after a successful invite makes the next attach reload.
        if (this.gender != gender || this.guestId != guestId || this.roomId != roomId) {
            this.gender = gender
            this.guestId = guestId
            this.roomId = roomId

            getDataFromServer()
        }
    }

    fun setParent(parent: InviteMicDialog) {
        this.parent = parent
    }

    private fun initView() {
        // These ARGB values are Long literals above Int.MAX_VALUE, so toInt is needed to pass them
        // as color ints.
        refreshLayout.setColorSchemeColors(0xFFFF4D81.toInt(), 0xFFFFA940.toInt(), Color.CYAN, Color.BLUE)
        refreshLayout.setOnRefreshListener { getDataFromServer() }

        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = inviteMicUserAdapter
        inviteMicUserAdapter.setOnClickListener(View.OnClickListener { v ->
            val index: Int = v.tag as Int
            datas[index].isSelected = !datas[index].isSelected
            if (datas[index].isSelected) selectCount++ else selectCount--
            inviteMicUserAdapter.notifyItemChanged(index)

            // For example, with 3 rows, selecting the third after the other two makes selectCount
            // 3 and ticks select-all. Unselecting any row makes it 2 and clears the box.
            selectAllCheckBox.isChecked = (selectCount == datas.size)
            okButton.isEnabled = (selectCount > 0)
        })

        // Uses a click listener, so the setChecked calls elsewhere do not reselect or clear rows.
        selectAllCheckBox.setOnClickListener(View.OnClickListener {
            val isChecked: Boolean = selectAllCheckBox.isChecked
            if (isChecked) {
                for (user in datas) user.isSelected = true
                selectCount = datas.size
            } else {
                for (user in datas) user.isSelected = false
                selectCount = 0
            }
            inviteMicUserAdapter.notifyDataSetChanged()
            okButton.isEnabled = (selectCount > 0)
        })
        selectAllCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

            }
        })

        okButton.setOnClickListener(View.OnClickListener {
            // Builds a list such as 12,34, from the selected rows. This code enables okButton only
            // while selectCount is above zero.
            val uids = StringBuilder()
            for (user in datas) {
                if (user.isSelected) {
                    uids.append(user.uid).append(",")
                }
            }
            // drop the trailing comma
            invite(roomId, "all", guestId, uids.substring(0, uids.length - 1)) { _, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(context.getString(R.string.invited))

                    // Clears the selection and the list and zeroes the ids, so the next
                    // onAttachToParent fetches again.
                    selectAllCheckBox.setChecked(false)
                    okButton.setEnabled(false)
                    selectCount = 0
                    datas.clear()
                    inviteMicUserAdapter.notifyDataSetChanged()

                    roomId = 0
                    gender = 0
                    guestId = 0
                    parent.dismiss()
                }
            }
        })
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("invite_list"))
                .addParam("menu_type", "all")
                .addParam("gender", gender)
                .addParam("room_id", roomId)
                .addParam("guest_id", guestId)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // A fresh list starts with nothing selected.
                        selectCount = 0
                        okButton.setEnabled(false)
                        selectAllCheckBox.setChecked(false)

                        val data: RoomUserList = JSONUtil.fromJSON(response, RoomUserList::class.java)
                        datas.clear()
                        datas.addAll(data.inviteList)
                        inviteMicUserAdapter.notifyDataSetChanged()
                    }
                    // Stops the pull spinner on failure as well as on success.
                    refreshLayout.setRefreshing(false)
                }
    }
}
