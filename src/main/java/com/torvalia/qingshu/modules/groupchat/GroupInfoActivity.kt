/*
 * Shows one group chat's details and lets the current user join, quit or dissolve it. Each
 * onResume sends one GET request asking for four fields, maps the JSON into GroupInfo, refills the
 * two lists behind the member-preview and member-analysis adapters, then calls refreshView to set
 * the header and the action button. onClick reads the groupInfo property, which only refreshView
 * assigns, so the join button depends on a load that has succeeded. Join, quit and dissolve are
 * POST requests. When they succeed they subscribe to or unsubscribe from a per-group MQTT topic,
 * and quit and dissolve close the screen with RESULT_OK.
 */
package com.torvalia.qingshu.modules.groupchat

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.GroupChatInfo
import com.torvalia.qingshu.model.GroupChatMember
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.widgets.AnnularStatisticsView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.annotations.SerializedName
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import org.json.JSONObject

class GroupInfoActivity : RootActivity(), View.OnClickListener {

    /**
     * uid and mUserId both come from the stored user id. uid is sent as a request parameter, and
     * mUserId is compared with the group owner's uid.
     */
    private var uid: Int = 0
    private var groupId: Int = 0
    private var groupChatCount: Int = 0
    private var mUserId: Int = 0
    private var userGender: Int = 0
    /**
     * Set to 1 when the current user owns the group and 0 otherwise, then passed on to the full
     * member list screen.
     */
    private var isSelf: Int = 0
    private lateinit var editButton: View
    private lateinit var avatarView: SimpleDraweeView
    private lateinit var tvGroupId: TextView
    private lateinit var tvGroupMsg: TextView
    private lateinit var tvGroupName: TextView
    private lateinit var tvJoinGroup: TextView
    private lateinit var memberListView: RecyclerView
    private lateinit var groupMemberCountView: TextView
    private lateinit var memberAnalysisListView: RecyclerView
    private lateinit var groupInfo: GroupInfo
    /**
     * Backs MemberAnalysisAdapter. initData clears and refills it in place, then notifies the
     * adapter, so the adapter never holds a stale copy.
     */
    private val memberOverviewList = mutableListOf<GroupChatInfo.MemberOverview>()
    /**
     * Backs MemberListAdapter and holds at most five members, which initData fills.
     */
    private val members = mutableListOf<GroupChatMember>()
    /**
     * Built on first use for the current user's id. Only unSubscribe uses it, to clear the stored
     * messages of the group being left.
     */
    private val databaseHelper by lazy {
        GroupChatDatabaseHelper.getInstance(
            this,
            PreferenceManager.getInstance().userId.toString()
        )
    }

    private lateinit var memberListAdapter: MemberListAdapter
    private lateinit var memberAnalysisAdapter: MemberAnalysisAdapter

    /**
     * Reads the preferences once, when the activity is constructed. A user change after that does
     * not reach this instance. userGender 2 selects the join label that shows no coin cost.
     */
    init {
        userGender = PreferenceManager.getInstance().userGender
        uid = PreferenceManager.getInstance().userId
        mUserId = PreferenceManager.getInstance().userId
    }

    companion object {
        /**
         * Starts the screen with the group id as the "groupId" extra, which checkIntent reads
         * back.
         */
        fun to(context: Context, groupId: Int) {
            context.startActivity(
                Intent(
                    context,
                    GroupInfoActivity::class.java
                ).putExtra("groupId", groupId)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_info)
        // Must run before onResume, because initData sends groupId. Its Boolean result is ignored,
        // so a missing extra leaves groupId at 0 and the screen still loads.
        checkIntent(intent)
        initView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so edits made in the screen opened by editButton show up when
        // the user comes back.
        initData()
    }

    fun initView() {
        val topLine = findViewById<View>(R.id.topLine)!!
        val topLineLayoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
        // Gives the spacer the status bar's height, so the content below sits under the status
        // bar.
        topLineLayoutParams.height = OtherUtils.getStatusBarHeight(this@GroupInfoActivity)
        topLine.layoutParams = topLineLayoutParams
        findViewById<View>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }
        editButton = findViewById(R.id.editButton)
        avatarView = findViewById(R.id.avatar)
        val avatarLayoutParams = avatarView.layoutParams
        // Scales the avatar height to 300/360 of the screen width. For example, 1080 px wide gives
        // 900 px.
        avatarLayoutParams.height =
            (resources.displayMetrics.widthPixels / 360f * 300f).toInt()
        tvGroupId = findViewById(R.id.userId)
        tvGroupId.typeface = FontsUtil.getDINCondensedBoldWoff()
        tvGroupName = findViewById<TextView>(R.id.group_name)
        tvJoinGroup = findViewById<TextView>(R.id.tv_join_group)
        tvGroupMsg = findViewById<TextView>(R.id.notice)
        memberListView = findViewById(R.id.memberList)
        memberListView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        memberListAdapter = MemberListAdapter()
        memberListView.adapter = memberListAdapter

        groupMemberCountView = findViewById(R.id.groupMemberCount)
        memberAnalysisListView = findViewById(R.id.memberAnalysisList)
        memberAnalysisListView.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false
        )
        memberAnalysisAdapter = MemberAnalysisAdapter()
        memberAnalysisListView.adapter = memberAnalysisAdapter

        // All three views share onClick. Member preview avatars also route there through their
        // view holders.
        tvJoinGroup.setOnClickListener(this)
        editButton.setOnClickListener(this)
        groupMemberCountView.setOnClickListener(this)
    }

    fun initData() {
        // The loading popup is hidden after the callback's if block, so it closes on failure as
        // well as on success.
        PopLoading.getInstance()
            .setText(getString(R.string.pop_loading)).show(this)
        RequestUtil.getInstance().get(
            Apis.getApiUserInfo(
                "group_chat_info", "group_chat_member_list", "group_chat_count",
                "group_chat_is_join"
            )
        ).addParam("gc_id", groupId)
            .start { result, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    // This local shadows the groupInfo property. The property is only set later,
                    // inside refreshView.
                    val groupInfo = JSONUtil.fromJSON(
                        JSONObject(result),
                        GroupInfo::class.java
                    )
                    memberOverviewList.clear()
                    memberOverviewList.addAll(groupInfo.groupChatInfo.memberOverview)
                    memberAnalysisAdapter.notifyDataSetChanged()

                    members.clear()
                    // Only the first five members are previewed
                    if (!groupInfo.groupChatMemberList.isNullOrEmpty()) {
                        // Keeps at most five members. With 8 members, subList(0, 5) adds indices
                        // 0–4. A null or empty list leaves members empty.
                        if (groupInfo.groupChatMemberList.size <= 5) {
                            members.addAll(groupInfo.groupChatMemberList)
                        } else {
                            members.addAll(groupInfo.groupChatMemberList.subList(0, 5))
                        }
                    }
                    memberListAdapter.notifyDataSetChanged()

                    // The server sends the count as a string. It is parsed here for
                    // GroupMemberListActivity.
                    groupChatCount = groupInfo.groupChatCount.toInt()
                    val spannableString =
                        SpannableString("群成员(${groupInfo.groupChatCount})")
                    // The span starts at index 3, just past the three-character label, so only
                    // "(count)" is pink and bold. A count of "12" gives "群成员(12)", length 7,
                    // styled over 3..7.
                    spannableString.setSpan(
                        object : ForegroundColorSpan(0xFFFF4D81.toInt()) {
                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isFakeBoldText = true
                            }
                        },
                        3, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    groupMemberCountView.text = spannableString
                    refreshView(groupInfo)
                }
                PopLoading.getInstance().hide(this@GroupInfoActivity)
            }
    }

    private fun refreshView(model: GroupInfo) {
        // Storing the model here is what makes groupInfo readable in onClick.
        groupInfo = model
        avatarView.setImageURI(OtherUtils.getFileUrl(model.groupChatInfo.avatar))
        isSelf = if (model.groupChatInfo.uid == mUserId) 1 else 0
        // The owner gets the edit button and the button turns to dissolving. Other members get a
        // visible button that leads to the quit dialog.
        if (model.groupChatIsJoin != 0) {
            if (model.groupChatInfo.uid == mUserId) {
                editButton.visibility = View.VISIBLE
                tvJoinGroup.setBackgroundResource(R.drawable.pink_round_checkbox_bg)
                tvJoinGroup.setTextColor(0xFFFF4D81.toInt())
                tvJoinGroup.visibility = View.VISIBLE
                tvJoinGroup.text = "解散群组"
            } else {
                editButton.visibility = View.GONE
                tvJoinGroup.setBackgroundResource(R.drawable.pink_round_checkbox_bg)
                tvJoinGroup.setTextColor(0xFFFF4D81.toInt())
                tvJoinGroup.visibility = View.VISIBLE
                tvJoinGroup.text = "退出群组"
            }

        } else {
            // Non-members always see the filled join button and never the edit button. Any
            // userGender other than 2 gets the label that mentions a coin cost.
            if (userGender != 2) {
                tvJoinGroup.visibility = View.VISIBLE
                editButton.visibility = View.GONE
                tvJoinGroup.setTextColor(0xFFffffff.toInt())
                tvJoinGroup.setBackgroundResource(R.drawable.pink_round_button_bg)
                tvJoinGroup.text = "加入群组（消耗100金币）"
            } else {
                tvJoinGroup.visibility = View.VISIBLE
                editButton.visibility = View.GONE
                tvJoinGroup.setTextColor(0xFFffffff.toInt())
                tvJoinGroup.setBackgroundResource(R.drawable.pink_round_button_bg)
                tvJoinGroup.text = "加入群组"
            }
        }
        // Shows the id from the intent, not a value from the server response.
        tvGroupId.text = groupId.toString()
        tvGroupMsg.text = model.groupChatInfo.affiche
        tvGroupName.text = model.groupChatInfo.name
    }

    override fun onClick(v: View?) {
        // R.id.avatar clicks come from the member preview avatars, whose holders register this
        // activity as their listener. Those clicks, like clicks on the member count, open the full
        // member list.
        when (v!!.id) {
            R.id.avatar, R.id.groupMemberCount -> {
                GroupMemberListActivity.to(this, groupId, groupChatCount, isSelf)
            }

            R.id.editButton -> {
                // Opens the group editor with type 1 for this group. Only the owner can reach
                // this, because refreshView hides editButton for everyone else.
                startActivity(
                    Intent(this, CreatGroupActivity::class.java).putExtra("type", 1)
                        .putExtra("groupId", groupId)
                )
            }

            R.id.tv_join_group -> {
                when {
                    // Membership and ownership are read from the last loaded model, not fetched
                    // again. The owner gets a dissolve confirmation, a member gets a quit
                    // confirmation, and a non-member joins at once with no dialog.
                    groupInfo.groupChatIsJoin != 0 -> {
                        if (groupInfo.groupChatInfo.uid == mUserId) {
                            SelectDialog.Builder(this).setTitle(groupInfo.groupChatInfo.name)
                                .setMessage(R.string.sure_dissolution_group).setOnSelectedListener(
                                    object : SelectDialog.OnSelectedListener {
                                        override fun onSelected(position: Int, isForce: Boolean) {
                                            // Only position 1 carries out the action. Any other
                                            // choice just closes the dialog.
                                            if (position == 1) {
                                                dissolutionGroup()
                                            }
                                        }

                                    }
                                ).build().show()
                        } else {
                            SelectDialog.Builder(this).setTitle(groupInfo.groupChatInfo.name)
                                .setMessage(R.string.sure_quit_group).setOnSelectedListener(
                                    object : SelectDialog.OnSelectedListener {
                                        override fun onSelected(position: Int, isForce: Boolean) {
                                            if (position == 1) {
                                                quitGroup()
                                            }
                                        }

                                    }
                                ).build().show()
                        }
                    }

                    else -> {
                        joinGroup()
                    }
                }
            }
        }
    }

    private fun checkIntent(intent: Intent): Boolean {
        // A missing extra gives 0. subscribe and unSubscribe treat 0 as "no group" and return
        // early.
        groupId = intent.getIntExtra("groupId", 0)
        return groupId > 0
    }

    private fun subscribe() {
        if (groupId == 0) return
        // Each group has its own topic, built from the group id.
        val topics = mutableListOf("qingshu/group_chat/" + groupId)
        MqttConnector.getInstance().subscribe(*topics.toTypedArray())
    }

    private fun unSubscribe() {
        if (groupId == 0) return
        val topics = mutableListOf("qingshu/group_chat/" + groupId)
        MqttConnector.getInstance().unSubscribe(*topics.toTypedArray())
        // Besides dropping the topic, this also deletes the group's stored messages for the
        // current user.
        databaseHelper.cleanMsg(groupId)
    }

    /**
     * On success it subscribes first and then reloads, so refreshView switches the button to the
     * member or owner state. On failure nothing is shown and the loading state is not touched.
     */
    private fun joinGroup() {
        val request = RequestUtil.getInstance().post("group-chat/join")
            .addParam("uid", uid).addParam("gc_id", groupId)
        request.start { result, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                subscribe()
                initData()
            }
        }
    }

    /**
     * On success it shows a toast, returns RESULT_OK to the caller, finishes, and then
     * unsubscribes and clears stored messages. Failure is silent.
     */
    private fun dissolutionGroup() {
        val request = RequestUtil.getInstance().post("group-chat/dissolve")
            .addParam("uid", uid).addParam("gc_id", groupId)

        request.start { result, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast(this, "相亲群已解散", 1).show()
                setResult(Activity.RESULT_OK, Intent())
                finish()
                unSubscribe()
            }
        }
    }

    /**
     * Does the same cleanup as dissolve, but unsubscribes before finishing.
     */
    private fun quitGroup() {
        val request = RequestUtil.getInstance().post("group-chat/quit")
            .addParam("uid", uid).addParam("gc_id", groupId)

        request.start { result, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast(this, "退出成功", 1).show()
                unSubscribe()
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        }
    }

    /**
     * Binds the five-or-fewer preview members held in members.
     */
    private inner class MemberListAdapter : RecyclerView.Adapter<MemberListViewHolder>() {
        private val inflater = LayoutInflater.from(this@GroupInfoActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberListViewHolder {
            val inflate =
                inflater.inflate(R.layout.group_info_member_list_item, parent, false)
            return MemberListViewHolder(inflate)
        }

        override fun getItemCount(): Int {
            return members.size
        }

        override fun onBindViewHolder(holder: MemberListViewHolder, position: Int) {
            val member = members[position]
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(member.avatar))
            // The VIP badge is shown only when isVip is exactly 1. Any other value hides it.
            holder.vipFlagView.visibility =
                if (member.isVip == 1) View.VISIBLE else View.GONE
        }
    }

    /**
     * Gson fills these fields from the keys named in SerializedName. They match the four fields
     * requested in initData.
     */
    data class GroupInfo(
        @SerializedName("group_chat_count")
        val groupChatCount: String,
        @SerializedName("group_chat_info")
        val groupChatInfo: GroupChatInfo,
        @SerializedName("group_chat_is_join")
        val groupChatIsJoin: Int,
        @SerializedName("group_chat_member_list")
        val groupChatMemberList: List<GroupChatMember>
    )

    /**
     * The avatar click goes to the activity's onClick, which opens the full member list.
     */
    private inner class MemberListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: SimpleDraweeView
        val vipFlagView: View

        init {
            avatarView = itemView.findViewById(R.id.avatar)
            vipFlagView = itemView.findViewById(R.id.vipFlag)
            avatarView.setOnClickListener(this@GroupInfoActivity)
        }
    }

    /**
     * Binds memberOverviewList: one ring, one percentage and one name per entry.
     */
    private inner class MemberAnalysisAdapter : RecyclerView.Adapter<MemberAnalysisViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(this@GroupInfoActivity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberAnalysisViewHolder {
            val root = inflater.inflate(R.layout.group_member_analysis_list_item, parent, false)
            return MemberAnalysisViewHolder(root)
        }

        override fun getItemCount(): Int {
            return memberOverviewList.size
        }

        override fun onBindViewHolder(holder: MemberAnalysisViewHolder, position: Int) {
            val memberOverview = memberOverviewList[position]
            holder.nameView.text = memberOverview.name
            setProgressViewText(holder.progressView, memberOverview.progress)
            // The two ring segments add up to 100: the member's share in its own color and the
            // rest in light grey. color must be a string Color.parseColor accepts, or it
            // throws.
            holder.annularStatisticsView.setItems(
                AnnularStatisticsView.Item(
                    Color.parseColor(memberOverview.color),
                    memberOverview.progress
                ),
                AnnularStatisticsView.Item(0xFFF7F7F7.toInt(), 100 - memberOverview.progress)
            )
        }

        /**
         * The view's tag holds the animator currently running on it. When a recycled view is bound
         * again, the old animator is cancelled first, so two animators never write to the same
         * TextView. For example, num 60 counts from "0%" to "60%" over 800 ms and slows down near
         * the end.
         */
        private fun setProgressViewText(progressView: TextView, num: Int) {
            (progressView.tag as? ValueAnimator)?.cancel()

            val animator = ValueAnimator.ofInt(0, num).setDuration(800)
            animator.interpolator = DecelerateInterpolator()
            animator.addUpdateListener { animation ->
                progressView.text = "${animation.animatedValue}%"
            }
            animator.start()
            // Stored after start, so the next bind of this view can find the animator and cancel
            // it.
            progressView.tag = animator
        }

    }

    private inner class MemberAnalysisViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val annularStatisticsView: AnnularStatisticsView = itemView.findViewById(R.id.annularStatistics)
        val progressView: TextView = itemView.findViewById(R.id.progress)
        val nameView: TextView = itemView.findViewById(R.id.name)

        init {
            // Each item is a quarter of the screen width, so four fit across. For example, 1080 px
            // gives 270 px per item.
            itemView.layoutParams = RecyclerView.LayoutParams(
                resources.displayMetrics.widthPixels / 4,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Sets the ring's start angle to 270. How the view reads that angle is up to
            // AnnularStatisticsView.
            annularStatisticsView.setStartAngle(270)
        }

    }

}
