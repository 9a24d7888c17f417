/*
 * A bottom dialog that shows one group chat's members, loaded page by page from the server.
 * show(groupId) stores the id and resets to page 1, and pull-to-refresh does the same reset. The
 * load-more listener moves pageIndex forward and then requests the next page. Each successful
 * response replaces (on page 1) or extends the shared datas list, sets the list's load-more status
 * and refreshes the adapter. Tapping a row opens HomepageActivity with that member's uid, looked
 * up through the position stored in the row's tag.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.GroupMemberList
import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.customview.LoadMoreRecyclerView
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class ActiveGroupMemberListDialog(context: Context, val isAnchor: Boolean) :
    AppCompatDialog(context) {

    private val refreshLayout: SwipeRefreshLayout
    private val recyclerView: LoadMoreRecyclerView
    /**
     * Stays 0 until show(groupId) sets it, and every request sends it as gc_id, so the dialog
     * should be opened through show(groupId) rather than the plain show().
     */
    private var groupId = 0
    /**
     * Shared by the adapter, the click listener and the response callback, which clears it only
     * after a successful page-1 response.
     */
    private val datas = ArrayList<GroupMemberList.GroupChatMember>()
    private val adapter = GroupMemberAdapter()
    /**
     * The position comes from the tag set in onBindViewHolder and indexes datas directly.
     */
    private val onItemClickListener = View.OnClickListener { v ->
        val pos = v.tag as Int
        val member = datas[pos]
        context.startActivity(Intent(context, HomepageActivity::class.java)
            .putExtra("uid", member.uid))
    }

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        // Set after the bottom-dialog style is applied so the dialog spans the full screen width.
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        // The layout must be set before the findViewById calls below, which assume both views
        // exist.
        setContentView(R.layout.dialog_active_group_member_list)
        refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)!!
        recyclerView = findViewById<LoadMoreRecyclerView>(R.id.recyclerView)!!
        initView()
    }

    private fun initView() {
        refreshLayout.setColorSchemeColors(
            0xFFFF4D81.toInt(),
            0xFFFFA940.toInt(),
            0xFF00FFFF.toInt(),
            0xFF0000FF.toInt()
        )
        refreshLayout.setOnRefreshListener { initData() }
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.setOnLoaMoreListener {
            // The page only moves forward when more than one member is loaded, so with 0 or 1 rows
            // the current page is requested again. For example, 20 rows after page 1 leads to a
            // request for page 2.
            if (datas.size > 1) {
                pageIndex++
            }
            getDataFromServer()
        }
    }

    /**
     * Kotlin initialises this after the init block runs, and initView only registers listeners
     * that read it later.
     */
    private var pageIndex = 1
    private fun initData() {
        pageIndex = 1
        // Clears any status left over from earlier paging before page 1 is fetched again.
        recyclerView.status = LoadMoreRecyclerView.Status.STATUS_NONE
        refreshLayout.isRefreshing = true
        getDataFromServer()
    }

    fun show(groupId: Int) {
        // Stored before initData so the first request already carries the new group id.
        this.groupId = groupId
        initData()
        super.show()
    }

    private fun getDataFromServer() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("group_chat_member_list"))
            .addParam("gc_id", groupId).addParam("page", pageIndex)
            .start { response: String, errorCode: Request.ErrorCode ->
                var status = LoadMoreRecyclerView.Status.STATUS_NORMAL
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val res = JSONUtil.fromJSON(response, GroupMemberList::class.java)
                    // The clear happens only on success, so a failed refresh keeps the rows
                    // already shown.
                    if (pageIndex == 1) {
                        datas.clear()
                    }
                    if (res.groupChatMemberList == null || res.groupChatMemberList.isEmpty()) {
                        status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA
                    } else {
                        datas.addAll(res.groupChatMemberList)
                        // A page with fewer than 20 items is treated as the last. For example, 13
                        // items ends paging, while exactly 20 keeps it open until a later empty
                        // page sets no-more.
                        if (res.groupChatMemberList.size < 20) {
                            status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA
                        }
                    }
                    adapter.notifyDataSetChanged()
                } else if (pageIndex > 1) {
                    // Undoes the forward step on failure, so the next load-more asks for the same
                    // page again; page 1 is never decremented.
                    pageIndex--
                }
                // Runs on both success and failure to stop the spinner and close the load-more
                // state.
                refreshLayout.isRefreshing = false
                recyclerView.status = status
                recyclerView.loadingComplete()
            }
    }

    private inner class GroupMemberAdapter : RecyclerView.Adapter<GroupMemberViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupMemberViewHolder {
            return GroupMemberViewHolder(
                inflater.inflate(
                    R.layout.active_group_member_list_item,
                    parent,
                    false
                )
            )
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: GroupMemberViewHolder, position: Int) {
            val member = datas[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(member.avatar))
            holder.nicknameView.text = member.nickname
            holder.genderView.setGenderAngAge(member.gender, member.age)
            // Height is hidden when it equals the literal "秘密". Otherwise it is shown with "cm"
            // appended, so "170" becomes "170cm".
            if ("秘密" == member.height) {
                holder.heightView.visibility = View.GONE
            } else {
                holder.heightView.visibility = View.VISIBLE
                holder.heightView.text = member.height + "cm"
            }
            holder.locationView.text = member.city
            holder.vipFlagView.visibility = if (member.isVip > 0) View.VISIBLE else View.GONE
            holder.coupleFlagView.visibility =
                if (member.coupleInfo != null) View.VISIBLE else View.GONE
            // Read back by onItemClickListener to find the tapped member.
            holder.itemView.tag = position
        }
    }

    private inner class GroupMemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val vipFlagView: ImageView = itemView.findViewById(R.id.vipFlag)
        val nicknameView: TextView = itemView.findViewById(R.id.nickname)
        val genderView: GenderView = itemView.findViewById(R.id.genderView)
        val heightView: TextView = itemView.findViewById(R.id.height)
        val locationView: TextView = itemView.findViewById(R.id.location)
        val coupleFlagView: View = itemView.findViewById(R.id.coupleFlag)

        init {
            // One shared listener is attached once per holder, and it resolves the member from the
            // tag at click time.
            itemView.setOnClickListener(onItemClickListener)
        }
    }

}
