/*
 * Lists a room's administrators in an undimmed, full-width bottom dialog, loading them from the
 * server for the room id passed to show. One click listener serves every row: tapping a row opens
 * that user's homepage, and tapping its cancel button asks the server to revoke the admin and
 * removes the row on success. Adapter positions travel to the listener through view tags set at
 * bind time. The datas list backs the adapter and is replaced in full on every fetch, and the
 * list's load-status callback triggers a new fetch.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.RoomAdminList
import com.torvalia.qingshu.util.PressEffectUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class RoomAdminListDialog(context: Context) : AppCompatDialog(context) {

    private val adminListView: RecyclerView2
    /**
     * The tag is the adapter position written in onBindViewHolder; the cancel button is told apart
     * by its id, and any other clicked view (the row itself) opens HomepageActivity with that
     * entry's uid.
     */
    private val onItemClickListener = View.OnClickListener {
        val position = it.tag as Int
        if (it.id != R.id.cancelAdmin)
            context.startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", datas[position].uid))
        else
            cancelAdmin(position)
    }

    private inner class RoomAdminViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatarView: SimpleDraweeView
        val nicknameView: TextView
        val vipFlagView: View
        val cancelAdminButton: View


        init {
            avatarView = itemView.findViewById(R.id.avatar)
            nicknameView = itemView.findViewById(R.id.nickname)
            vipFlagView = itemView.findViewById(R.id.vipFlag)
            cancelAdminButton = itemView.findViewById(R.id.cancelAdmin)
            // Row and cancel button share the single dialog-level listener, so no handler is
            // created per holder or per bind.
            itemView.setOnClickListener(onItemClickListener)
            cancelAdminButton.setOnClickListener(onItemClickListener)
        }
    }

    private inner class RoomAdminAdapter : RecyclerView.Adapter<RoomAdminViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RoomAdminViewHolder(inflater.inflate(R.layout.room_admin_list_item, parent, false))

        override fun getItemCount() = datas.size

        override fun onBindViewHolder(holder: RoomAdminViewHolder, position: Int) {
            datas[position].run {
                holder.avatarView.setImageURI(OtherUtils.getFileUrl(avatar))
                holder.nicknameView.text = nickname
                // The VIP flag shows only when vipData exists and its level string is not "0"; a
                // null vipData hides it.
                holder.vipFlagView.visibility = if (vipData != null && vipData?.level != "0") View.VISIBLE else View.GONE
            }
            // Tags are rewritten on each bind so they follow positions after removals; the range
            // change in cancelAdmin forces that rebind.
            holder.itemView.tag = position
            holder.cancelAdminButton.tag = position
        }

        override fun onViewAttachedToWindow(holder: RoomAdminViewHolder) {
            super.onViewAttachedToWindow(holder)
            // The press effect is added on attach and removed on detach, so it is paired with the
            // holder's time on screen.
            PressEffectUtil.addPressEffect(holder.cancelAdminButton)
        }

        override fun onViewDetachedFromWindow(holder: RoomAdminViewHolder) {
            super.onViewDetachedFromWindow(holder)
            PressEffectUtil.removePressEffect(holder.cancelAdminButton)
        }
    }

    /**
     * Read by the click listener and adapter; changed only in the request callbacks.
     */
    private val datas = ArrayList<RoomAdminList.RoomAdmin>()
    private val adapter = RoomAdminAdapter()
    /**
     * Stays 0 until show(roomId) sets it, and every later fetch or cancel uses the last value set.
     */
    private var roomId = 0

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.run {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            setDimAmount(0f)
        }
        setContentView(R.layout.dialog_room_admin_list)
        adminListView = findViewById(R.id.adminList)!!
        initView()
    }

    fun show(roomId: Int) {
        this.roomId = roomId
        // roomId is stored before fetching so the request carries it, and the list shows
        // refreshing until the callback marks it no-more-data or failed.
        adminListView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
        getDataFromServer()
        this.show()
    }

    private fun initView() {
        adminListView.setLayoutManager(LinearLayoutManager(context, RecyclerView.VERTICAL, false))
        // One request returns the whole list, so paging is off and success marks
        // STATUS_NO_MORE_DATA.
        adminListView.setEnableLoadMore(false)
        adminListView.setOnLoadStatusChangedListener {
            getDataFromServer()
        }
        adminListView.setAdapter(adapter)
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("room_admin")).addParam("id", roomId).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // Clearing before addAll keeps repeated refreshes from duplicating rows; on
                // failure the old rows stay and only the status changes.
                datas.clear()
                datas.addAll(JSONUtil.fromJSON(response, RoomAdminList::class.java).roomAdmin)
                adapter.notifyDataSetChanged()
                adminListView.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
            } else
                adminListView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
        }
    }

    private fun cancelAdmin(position: Int) {
        // The entry is captured now because the position may be stale by the time the response
        // arrives.
        val admin = datas[position]
        RequestUtil.getInstance().get("room/set-admin").addParam("uid", admin.uid).addParam("id", roomId).start { _, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast(context, "取消管理员成功！")
                // The row is found again by uid in case the list was reloaded or shifted
                // meanwhile; if it is gone, nothing is removed. A failed request shows no toast
                // and leaves the list unchanged.
                val index = datas.indexOfFirst { it.uid == admin.uid }
                if (index < 0) return@start
                datas.removeAt(index)
                adapter.notifyItemRemoved(index)
                // Example: removing index 1 of 4 rows leaves itemCount 3, so positions 1 and 2 (3
                // - 1 = 2 items) are rebound and get correct tags.
                adapter.notifyItemRangeChanged(index, adapter.itemCount - index)
            }
        }
    }
}
