/*
 * Shows the task list for one room, fetched from "task-log/voice-task" with the room id kept in
 * the fragment's arguments. The view is inflated once and cached, and initView then wires the auth
 * button, the list and its adapter before starting the first load. refreshData stores the response
 * in model and datas, and the adapter reads both to draw a header row followed by one row per
 * task. The list's load-status listener calls refreshData again, so reloads go through that one
 * path.
 */
package com.torvalia.qingshu.modules.me

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.VoiceTask
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.tencent.qcloud.timchat.ui.ChatActivity
import com.yixin.qingshu.R

/**
 * Android recreates fragments through the no-argument constructor, so the room id goes into
 * arguments instead of a field.
 */
class HourRewardFragment() : TitleFragment() {
    constructor(roomId: Int) : this() {
        arguments = Bundle().apply { putInt("roomId", roomId) }
    }

    /** Kept in the arguments, so a fragment that the system makes again asks for the same room. */
    private val roomId get() = requireArguments().getInt("roomId")
    /**
     * Stays null until the first successful response, and the adapter shows no rows while it is
     * null.
     */
    private var model: VoiceTask.Data? = null
    private lateinit var recyclerView: RecyclerView2
    private lateinit var emptyView: View
    private lateinit var authView: TextView
    private lateinit var adapter: Adapter
    /**
     * Cleared and refilled on each successful load, so a reload replaces the rows instead of
     * adding to them.
     */
    private val datas = arrayListOf<VoiceTask.Data.Task>()
    /**
     * Cached so that a later onCreateView call returns the same view without repeating initView or
     * sending another request.
     */
    private var rootView: View? = null

    init {
        setTitle("")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recyclerview2, container, false)
            initView()
        }
        return rootView
    }

    private fun initView() {
        recyclerView = rootView!!.findViewById(R.id.recyclerView)
        emptyView = rootView!!.findViewById(R.id.empty_layout)
        authView = rootView!!.findViewById(R.id.authView)
        authView.setOnClickListener {
            // A staff uid shorter than 9 characters opens the in-app chat with the customer label
            // and the asset-host logo, for example "12345"; one of 9 or more, such as "123456789",
            // goes to OtherUtils.openQQ; a null or empty uid does nothing.
            if (PreferenceManager.getInstance().staffUid != null && PreferenceManager.getInstance().staffUid.length > 0) {
                if (PreferenceManager.getInstance().staffUid.length < 9) {
                    ChatActivity.navToChat(getContext(), PreferenceManager.getInstance().staffUid, getString(R.string.customer),
                            ApiUtils.getAssetHost()!! + "assets/logo/128.png")
                } else {
                    OtherUtils.openQQ(getContext(), PreferenceManager.getInstance().staffUid)
                }
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.setEnablePullToRefresh(false)
        // With pull-to-refresh off, this listener is the only place that reloads after the first
        // request.
        recyclerView.setOnLoadStatusChangedListener {
            refreshData()
        }
        adapter = Adapter()
        recyclerView.adapter = adapter
        refreshData()
    }

    private fun refreshData() {
        // Set before the request so the list shows its loading state until the callback sets a
        // final status.
        recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING)
        RequestUtil.getInstance().get("task-log/voice-task")
                .addParam("room_id", roomId)
                .start { result, errorCode ->
                    run {
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            // On success, model and datas are both updated before
                            // notifyDataSetChanged, so the adapter never reads one without the
                            // other.
                            val voiceTask = JSONUtil.fromJSON(result, VoiceTask::class.java);
                            model = voiceTask.data
                            datas.clear()
                            // A null taskList leaves datas empty but model set, so only the header
                            // row appears, giving an item count of 1.
                            if (model!!.taskList != null)
                                datas.addAll(model!!.taskList)
                            // Depends only on show_auth, not on whether the task list is empty.
                            emptyView.visibility = if (model!!.show_auth == 1) View.VISIBLE else View.GONE
                            adapter.notifyDataSetChanged()
                            // The whole list comes in one response with no page parameter, so each
                            // success ends in the no-more-data state.
                            recyclerView.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
                        } else {
                            // On failure, model and datas keep their earlier contents, so the rows
                            // already shown stay on screen.
                            recyclerView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
                        }
                    }
                }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater = LayoutInflater.from(context)

        // One header row followed by the task rows, nothing until data has loaded
        override fun getItemCount(): Int {
            // The extra item is the header. For example, 3 tasks give 4 items, and positions 1 to
            // 3 map to datas[0] to datas[2].
            return if (model == null) 0 else datas.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                HeaderViewHolder(inflater.inflate(R.layout.anchor_salary_header_list_item, parent, false))
            } else {
                ViewHolder(inflater.inflate(R.layout.anchor_salary_list_item, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ViewHolder) {
                // Subtracts 1 because position 0 is always taken by the header.
                val data = datas[position - 1]
                holder.titleView.text = data.title
                holder.salaryView.text = "${data.income}${data.unit}"
                holder.hintView.text = data.progressStr
                holder.progressBar.setProgress(data.progressNo)
                holder.taskIconView.setImageURI(OtherUtils.getFileUrl(data.pic))
                holder.shixinIconView.visibility = View.VISIBLE

                holder.salaryView.setCompoundDrawables(null, null, null, null)
            } else if (holder is HeaderViewHolder) {
                holder.listTitle.text = "任务列表"
                holder.taskStatus.visibility = if (model != null && model!!.is_stop == 1)  View.VISIBLE else View.GONE
                // Stores the current model on the view so that the click listener set up once in
                // HeaderViewHolder reads the data from the latest bind.
                holder.taskStatus.tag = model
                holder.taskTips.visibility = View.GONE
                // The notice block is shown only when both its title and its text are non-empty.
                if (model != null && !model!!.notice_title.isNullOrEmpty() && !model!!.notice_text.isNullOrEmpty()) {
                    holder.noticeLayout.visibility = View.VISIBLE
                    holder.noticeTitle.text = model!!.notice_title
                    holder.noticeContent.text = model!!.notice_text
                } else {
                    holder.noticeLayout.visibility = View.GONE
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Only position 0 gets type 0, which onCreateViewHolder inflates as the header layout.
            return if (position == 0) 0 else 1
        }
    }

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val listTitle: TextView = itemView.findViewById(R.id.list_title)
        val taskStatus: TextView = itemView.findViewById(R.id.task_status)
        val taskTips: TextView = itemView.findViewById(R.id.task_tips)

        val noticeLayout: View = itemView.findViewById(R.id.noticeLayout)
        val noticeContent: TextView = itemView.findViewById(R.id.noticeContent)
        val noticeTitle: TextView = itemView.findViewById(R.id.noticeTitle)

        init {
            taskStatus.setOnClickListener {
                // The tag is null until the header has been bound, and a click then does nothing.
                if (it.tag != null) {
                    val task = it.tag as VoiceTask.Data
                    AlertDialog.Builder(context)
                            .setTitle(task.stop_title)
                            .setMessage(task.stop_text)
                            .setMessageGravity(Gravity.CENTER_HORIZONTAL)
                            .setButtonText("我知道了")
                            .build().show()
                }
            }
        }
    }

    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(androidx.media.R.id.title)
        val salaryView: TextView = itemView.findViewById(R.id.salary)
        val hintView: TextView = itemView.findViewById(R.id.hint)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progress)
        val shixinIconView: ImageView = itemView.findViewById(R.id.icon_shixin)
        val taskIconView: SimpleDraweeView = itemView.findViewById(R.id.task_icon)

        init {
            // Set once, when the holder is created, so recycled rows keep the font without setting
            // it again on each bind.
            salaryView.typeface = FontsUtil.getDINCondensedBoldWoff()
        }
    }
}
