/*
 * Shows a paged list of one group chat's members, fetched from the server by group id, page and a
 * gender filter. onCreate reads the extras that `to` puts in, leaves at once without a group id,
 * then initView wires pull-to-refresh to refreshData and load-more to getDataFromServer.
 * refreshData goes back to page 1 and bumps requestSeq, so replies to older requests are dropped.
 * Each accepted reply replaces (page 1) or extends datas, which the adapter reads directly.
 * MemberClickListener finds a row's member by the position kept in each view's tag, and chatKick
 * removes a member once the server confirms.
 */
package com.torvalia.qingshu.modules.groupchat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.GroupChatMember
import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.customview.LoadMoreRecyclerView
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import org.json.JSONObject

class GroupMemberListActivity : AppBarActivity() {
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var memberListView: LoadMoreRecyclerView
    private lateinit var adapter: MemberAdapter
    /**
     * One listener instance serves every clickable view in every row; it tells them apart by view
     * id and by the position stored in the view's tag.
     */
    private val onClickListener: View.OnClickListener = MemberClickListener(this)
    /**
     * Public so MemberClickListener can look up a member by row position; a page-1 reply clears
     * it, later pages append to it.
     */
    var datas: ArrayList<GroupChatMember> = ArrayList()
    private var groupId: Int = 0
    /**
     * 1-based page sent as "page"; load-more advances it, and a failed later page steps it back.
     */
    private var pageIndex: Int = 1
    /**
     * Each refreshData increments this. A request keeps the value it started with, and its
     * callback returns early when the two differ. For example, a page-2 reply started under seq 3
     * that arrives after a gender switch raised it to 4 is ignored.
     */
    private var requestSeq: Int = 0
    /**
     * Shown in the title and decremented after each successful kick.
     */
    private var groupNum: Int = 0
    /**
     * Sent as the "gender" param and copied into the adapter before each request;
     * MemberClickListener sets it to 1 or 2 before calling refreshData.
     */
    var gender: Int = 1
    /**
     * When 1, rows of members whose position is not 5 show the more button that leads to chatKick.
     */
    private var isSelf: Int = 0

    companion object {
        /**
         * groupId must be non-zero, or onCreate leaves the screen straight away.
         */
        fun to(context: Context, groupId: Int, groupNum: Int, isSelf: Int) {
            context.startActivity(Intent(context, GroupMemberListActivity::class.java)
                    .putExtra("groupId", groupId)
                    .putExtra("groupNum", groupNum)
                    .putExtra("isSelf", isSelf)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_list_layout)
        groupId = intent.getIntExtra("groupId", 0)
        // 0 is the getIntExtra default, so it means the extra is absent; returning here skips
        // initView, so the lateinit views are never set.
        if (groupId == 0) {
            onBackPressed()
            return
        }
        groupNum = intent.getIntExtra("groupNum", 0)
        isSelf = intent.getIntExtra("isSelf", 0)
        title = "群成员（$groupNum）"
        initView()
        refreshData()
    }

    private fun initView() {
        refreshLayout = findViewById(R.id.refreshLayout)
        refreshLayout.setColorSchemeColors(0xffff4d81.toInt(), 0xffffa940.toInt(), 0xff00ffff.toInt(), 0xff0000ff.toInt())
        refreshLayout.setOnRefreshListener { refreshData() }
        memberListView = findViewById(R.id.memberList)
        memberListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The page advances only once more than one member is loaded; with 0 or 1 rows the same
        // page is requested again.
        memberListView.setOnLoaMoreListener {
            if (datas.size > 1) pageIndex++
            getDataFromServer()
        }
        adapter = MemberAdapter()
        memberListView.adapter = adapter
    }

    /**
     * Called by pull-to-refresh and by the gender checkboxes through MemberClickListener.
     */
    fun refreshData() {
        pageIndex = 1
        requestSeq++
        refreshLayout.isRefreshing = true
        // Sets the list status to STATUS_NONE before the new request, so a STATUS_NO_MORE_DATA
        // left by the previous filter is replaced.
        memberListView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE)
        getDataFromServer()
    }

    private fun getDataFromServer() {
        // The adapter's checkbox highlight follows the gender value at the moment the request is
        // sent, before any reply arrives.
        adapter.setGender(gender)
        val seq = requestSeq
        RequestUtil.getInstance().get(Apis.getApiUserInfo("group_chat_member_list"))
                .addParam("gc_id", groupId)
                .addParam("page", pageIndex)
                .addParam("gender", gender)
                .start { response, errorCode ->
                    if (seq != requestSeq) return@start
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val memberList: GroupMemberList = JSONUtil.fromJSON(JSONObject(response), GroupMemberList::class.java)
                        // Page 1 replaces the list, so a refresh or a new gender filter never
                        // mixes with rows loaded before it.
                        if (pageIndex == 1) {
                            datas.clear()
                        }
                        var status: LoadMoreRecyclerView.Status = LoadMoreRecyclerView.Status.STATUS_NORMAL
                        if (memberList.memberList.isNullOrEmpty()) {
                            status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA
                        } else {
                            datas.addAll(memberList.memberList)
                            // A page shorter than 20 rows is taken as the last one. For example,
                            // 20 rows keeps STATUS_NORMAL so load-more can fire again, while 13
                            // rows sets STATUS_NO_MORE_DATA. An empty or null list ends paging the
                            // same way.
                            if (memberList.memberList.size < 20) {
                                status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA
                            }
                        }
                        memberListView.setStatus(status)
                        refreshLayout.isRefreshing = false
                        memberListView.loadingComplete()
                        adapter.notifyDataSetChanged()
                    } else {
                        // Undoes the increment made by load-more, so the next attempt asks for the
                        // same page; page 1 is never lowered.
                        if (pageIndex > 1) pageIndex--
                        refreshLayout.isRefreshing = false
                        memberListView.loadingComplete()
                    }
                }
    }

    private inner class MemberAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@GroupMemberListActivity)
        /**
         * Copy of the activity's gender, set through setGender before each request; it picks the
         * checkbox text colors in onBindViewHolder.
         */
        var getGender = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val view: View = inflater.inflate(R.layout.group_member_list_item, parent, false)
            return MemberViewHolder(view)
        }

        override fun getItemCount(): Int {
            return datas.size
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val member: GroupChatMember = datas[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(member.avatar))
            holder.nicknameView.text = member.nickname
            holder.genderView.setGenderAngAge(member.gender, member.age.toInt())
            // Holders are recycled, so both hints start hidden and at most one is shown again
            // below; room status takes precedence over the online flag.
            holder.blindDateHintView.visibility = View.GONE
            holder.onlineFlagView.visibility = View.GONE

            // 1 highlights gender_boy, 2 highlights gender_girl, and any other value grays both.
            when (getGender) {
                1 -> {
                    holder.gender_boy.setTextColor(ContextCompat.getColor(this@GroupMemberListActivity, R.color.pink_1))
                    holder.gender_girl.setTextColor(ContextCompat.getColor(this@GroupMemberListActivity, R.color.gray_3))
                }

                2 -> {
                    holder.gender_girl.setTextColor(ContextCompat.getColor(this@GroupMemberListActivity, R.color.pink_1))
                    holder.gender_boy.setTextColor(ContextCompat.getColor(this@GroupMemberListActivity, R.color.gray_3))
                }

                else -> {
                    holder.gender_girl.setTextColor(ContextCompat.getColor(this@GroupMemberListActivity, R.color.gray_3))
                    holder.gender_boy.setTextColor(ContextCompat.getColor(this@GroupMemberListActivity, R.color.gray_3))
                }
            }

            if (member.inRoom != 0) {
                holder.blindDateHintView.text = member.inRoomText
                holder.blindDateHintView.visibility = View.VISIBLE

            } else if (member.isOnline == 1) {
                holder.onlineFlagView.visibility = View.VISIBLE
            }

            holder.vipFlagView.visibility = if (member.isVip == 1) View.VISIBLE else View.GONE
            // Height is hidden when it equals the literal "秘密"; otherwise it gets a "cm" suffix,
            // e.g. "170" becomes "170cm".
            if ("秘密" == member.height) {
                holder.heightView.visibility = View.GONE
            } else {
                holder.heightView.visibility = View.VISIBLE
                holder.heightView.text = java.lang.String.format("%1\$scm", member.height)
            }
            holder.cityView.text = member.city
            // Income is shown only when it is non-empty and not that same literal.
            if (!member.monthIncome.isEmpty() && "秘密" != member.monthIncome) {
                holder.salaryView.visibility = View.VISIBLE
                holder.salaryView.text = java.lang.String.format("%1\$s", member.monthIncome)
            } else {
                holder.salaryView.visibility = View.GONE
            }
            // position 5 marks the owner's row: the anchor flag with "群主", qunzhu and shuaixuan
            // are shown or hidden together.
            holder.anchorFlagView.visibility = if (member.position == 5) View.VISIBLE else View.GONE
            holder.anchorFlagView.setText("群主")
            holder.qunzhu.visibility = if (member.position == 5) View.VISIBLE else View.GONE
            holder.shuaixuan.visibility = if (member.position == 5) View.VISIBLE else View.GONE

            // The more button appears only when isSelf is 1, and never on a position-5 row.
            if (isSelf == 1 && member.position != 5) {
                holder.moreButton.visibility = View.VISIBLE
            } else {
                holder.moreButton.visibility = View.GONE
            }

            // Each bind rewrites the tags with the current adapter position, which
            // MemberClickListener reads back; this keeps them right after removals.
            holder.item_constraint.tag = position
            holder.avatarView.tag = position
            holder.moreButton.tag = position
            holder.gender_boy.tag = position
            holder.gender_girl.tag = position
            // Couple info takes precedence over guard info. Guard type 1 hides the flag icon, type
            // 2 shows the guard icon, and both set the text to the guard title.
            if (member.coupleInfo != null) {
                holder.coupleFlagView.setImageURI(OtherUtils.getFileUrl(member.coupleInfo!!.avatar_frame))
                holder.coupleFlagView.visibility = View.VISIBLE
                holder.coupleInfoView.text = java.lang.String.format("%1\$s的情侣", member.coupleInfo!!.nickname)
                holder.coupleInfoView.visibility = View.VISIBLE
                holder.coupleInfoView.setTextColor(ContextCompat.getColor(this@GroupMemberListActivity, R.color.white))
                holder.coupleInfoView.setBackgroundResource(R.drawable.couple_flag_bg)
            } else if (member.guardInfo != null) {
                if (member.guardInfo!!.type == 1) {
                    holder.coupleFlagView.visibility = View.GONE
                    holder.coupleInfoView.setTextColor(Color.WHITE)
                    holder.coupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg2)
                } else if (member.guardInfo!!.type == 2) {
                    holder.coupleFlagView.setImageResource(R.drawable.icon_tx_shouhu)
                    holder.coupleFlagView.visibility = View.VISIBLE
                    holder.coupleInfoView.setTextColor(0xff723700.toInt())
                    holder.coupleInfoView.setBackgroundResource(R.drawable.guard_flag_bg1)
                }
                holder.coupleInfoView.text = member.guardInfo!!.title
                holder.coupleInfoView.visibility = View.VISIBLE
            } else {
                holder.coupleFlagView.visibility = View.GONE
                holder.coupleInfoView.visibility = View.GONE
            }
            if (member.is_angel == 1) {
                holder.angleInfoView.visibility = View.VISIBLE
            } else {
                holder.angleInfoView.visibility = View.GONE
            }
        }

        fun setGender(gender: Int) {
            getGender = gender
        }
    }

    /**
     * Looks up each row view once per holder; init attaches the shared listener to the five
     * clickable views.
     */
    private inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView = itemView.findViewById(R.id.avatar)
        val nicknameView: TextView = itemView.findViewById(R.id.nickname)
        val genderView: GenderView = itemView.findViewById(R.id.gender)
        val anchorFlagView: TextView = itemView.findViewById(R.id.anchorFlag)
        val blindDateHintView: TextView = itemView.findViewById(R.id.blindDateHint)
        val onlineFlagView: View = itemView.findViewById(R.id.onlineFlag)
        val vipFlagView: View = itemView.findViewById(R.id.vipFlag)
        val heightView: TextView = itemView.findViewById(R.id.height)
        val cityView: TextView = itemView.findViewById(R.id.city)
        val salaryView: TextView = itemView.findViewById(R.id.salary)
        val moreButton: View = itemView.findViewById(R.id.moreButton)
        val qunzhu: TextView = itemView.findViewById<TextView>(R.id.qunzhu)
        val item_constraint: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.item_constraint)
        val shuaixuan: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.shuaixuan)

        val gender_boy: CheckBox = itemView.findViewById<CheckBox>(R.id.gender_boy)
        val gender_girl: CheckBox = itemView.findViewById<CheckBox>(R.id.gender_girl)

        //情侣
        val coupleFlagView: SimpleDraweeView = itemView.findViewById(R.id.coupleFlag)
        val coupleInfoView: TextView = itemView.findViewById(R.id.coupleInfo)
        val angleInfoView: ImageView = itemView.findViewById(R.id.angleInfo)

        init {
            item_constraint.setOnClickListener(onClickListener)
            avatarView.setOnClickListener(onClickListener)
            moreButton.setOnClickListener(onClickListener)
            gender_boy.setOnClickListener(onClickListener)
            gender_girl.setOnClickListener(onClickListener)
        }
    }

    /**
     * is_back goes out as "is_black": MoreItemClickListener passes 1 to remove and blacklist, or 0
     * to remove only. On success the row at position is dropped, groupNum and the title go down by
     * one, and the adapter is notified; on failure nothing changes.
     */
    fun chatKick(is_back: Int, position: Int) {
        RequestUtil.getInstance().get("group-chat/kick")
                .addParam("is_black", is_back)
                .addParam("uid", datas[position].uid)
                .addParam("gc_id", groupId)
                .start { result, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        ToastUtils.getInstance().showToast(this, "移除群成员成功")
                        datas.removeAt(position)
                        groupNum--
                        title = "群成员（" + groupNum + "）"
                        adapter.notifyItemRemoved(position)
                        // Rebinds the rows after the removed one so their tags shift down; e.g.
                        // removing position 2 when 6 rows existed rebinds 3 rows (5 − 2),
                        // positions 2 to 4.
                        adapter.notifyItemRangeChanged(position, datas.size - position)

                    }
                }

    }

    /**
     * Maps the reply's "group_chat_member_list" array; getDataFromServer checks it with
     * isNullOrEmpty before use.
     */
    data class GroupMemberList(
            @SerializedName("group_chat_member_list") val memberList: List<GroupChatMember>
    )
}
