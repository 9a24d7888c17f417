/*
 * Shows the user's task list from the user-info API as one header row followed by one row per
 * task, and lets the user claim a task's reward by tapping its amount. onCreateView inflates the
 * layout once, and initView wires the list and starts the first fetch. initData parses the
 * response into model and replaces datas, which the adapter reads directly, so no rows appear
 * until a response has parsed. A claim goes through getEncourage, which refetches the list on
 * success so each row's button state is redrawn from fresh data.
 */
package com.torvalia.qingshu.modules.me

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.recyclerview2.LoadStatus
import com.selrolix.recyclerview2.RecyclerView2
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import java.util.ArrayList

class TaskRewardFragment : TitleFragment() {

    private var recyclerView: RecyclerView2? = null
    /**
     * Mirrors model's taskList; the adapter reads it with an offset of one because adapter
     * position 0 is the header.
     */
    private val datas: ArrayList<NewTaskActivity.Task> = ArrayList()
    private var model: NewTaskActivity.NewTaskBean? = null
    private var adapter: Adapter? = null

    init {
        title = "任务收益"
    }

    private var rootView: View? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is cached, so a later onCreateView returns it without running initView
        // or fetching again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_recyclerview2, container, false)
            initView()
        }
        return rootView
    }

    private fun initView() {
        recyclerView = rootView!!.findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView!!.setEnablePullToRefresh(false)
        // Pull-to-refresh is disabled, but any switch of the widget into STATUS_REFRESHING still
        // reloads the whole list.
        recyclerView!!.setOnLoadStatusChangedListener { loadStatus ->
            if (loadStatus == LoadStatus.STATUS_REFRESHING) {
                initData()
            }
        }
        adapter = Adapter()
        recyclerView!!.setAdapter(adapter)
        initData()
    }

    private fun initData() {
        // Asks the user-info endpoint for the task_list, money and exchange_rate fields in one
        // request.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("task_list", "money", "exchange_rate"))
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        model = JSONUtil.fromJSON(response, NewTaskActivity.NewTaskBean::class.java)
                        // Clearing before adding replaces the rows, so repeated loads after claims
                        // do not duplicate tasks.
                        datas.clear()
                        datas.addAll(model!!.taskList)
                        adapter!!.notifyDataSetChanged()
                        // The full list arrives in one response, so paging is marked finished; on
                        // failure, model and datas keep their previous contents.
                        recyclerView!!.setLoadStatus(LoadStatus.STATUS_NO_MORE_DATA)
                    } else {
                        recyclerView!!.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED)
                    }
                }
    }

    /**
     * Posts the task id to task-log/create; on failure nothing happens and the row stays as it
     * was.
     */
    fun getEncourage(taskId: String) {
        RequestUtil.getInstance().get("task-log/create")
                .addParam("task_id", taskId)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // The toast needs context and getString, which require the fragment to
                        // still be attached when the response arrives.
                        if (isAdded) {
                            ToastUtils.getInstance().showToast(context, getString(R.string.task_accept_award_success), 0).show()
                        }
                        initData()
                    }
                }
    }

    /**
     * Row holder for one task; the second progress row is shown only for tasks with two progress
     * entries.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView
        val salaryView: TextView
        val hintView: TextView
        val progressBar: ProgressBar
        val taskTwoView: View
        val hint2View: TextView
        val progressBar2: ProgressBar
        val shixinIconView: ImageView
        val taskIconView: SimpleDraweeView

        init {
            titleView = itemView.findViewById(androidx.media.R.id.title)
            salaryView = itemView.findViewById(R.id.salary)
            hintView = itemView.findViewById(R.id.hint)
            progressBar = itemView.findViewById(R.id.progress)
            taskTwoView = itemView.findViewById(R.id.task_two_layout)
            hint2View = itemView.findViewById(R.id.hint_two)
            progressBar2 = itemView.findViewById(R.id.progress_two)
            shixinIconView = itemView.findViewById(R.id.icon_shixin)
            taskIconView = itemView.findViewById(R.id.task_icon)

            salaryView.typeface = FontsUtil.DINCondensedBoldWoff
            // The tag carries the task id set in onBindViewHolder
            salaryView.setOnClickListener { view -> getEncourage(view.tag as String) }
        }
    }

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val listTitle: TextView
        val taskStatus: TextView
        val taskTips: TextView

        init {
            listTitle = itemView.findViewById(R.id.list_title)
            taskStatus = itemView.findViewById(R.id.task_status)
            taskTips = itemView.findViewById(R.id.task_tips)
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val inflater: LayoutInflater

        init {
            inflater = LayoutInflater.from(context)
        }

        override fun getItemCount(): Int {
            // Header plus one row per task, but nothing until the first successful parse; e.g. 3
            // tasks give 4 items, and an empty taskList gives only the header.
            return if (model != null) datas.size + 1 else 0
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder
            // Type 0 comes from getItemViewType for position 0 only.
            if (viewType == 0) {
                val itemView = inflater.inflate(R.layout.anchor_salary_header_list_item, viewGroup, false)
                holder = HeaderViewHolder(itemView)
            } else {
                val itemView = inflater.inflate(R.layout.anchor_salary_list_item, viewGroup, false)
                holder = ViewHolder(itemView)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ViewHolder) {
                // Skips the header: position 1 maps to datas[0].
                val task = datas[position - 1]
                holder.titleView.setText(task.intro)
                holder.salaryView.setText("+" + task.money)
                // percent is a fractional string scaled by 100 for the bar, e.g. "0.35" gives 35;
                // "0.00" is matched as a string and set to 0 directly.
                when (task.progress.size) {
                    1 -> {

                        if (task.progress[0].percent == "0.00") {
                            holder.progressBar.progress = 0;
                        } else {
                            holder.progressBar.progress = (task.progress[0].percent.toFloat() * 100).toInt()
                        }
                        holder.hintView.text = task.progress[0]
                                .percentText


                        // Recycled holders may have shown a two-part task, so the second row is
                        // hidden explicitly.
                        holder.taskTwoView.visibility = View.GONE
                    }
                    2 -> {
                        // Entry 1 fills the second row and entry 0 the first, in the same way as
                        // the single-entry case.
                        holder.taskTwoView.visibility = View.VISIBLE
                        if (task.progress[1].percent == "0.00") {
                            holder.progressBar2.progress = 0;
                        } else {
                            holder.progressBar2.progress = (task.progress[1].percent.toFloat() * 100).toInt()
                        }
                        holder.hint2View.text = task.progress[1]
                                .percentText


                        if (task.progress[0].percent == "0.00") {
                            holder.progressBar.progress = 0;
                        } else {
                            holder.progressBar.progress = (task.progress[0].percent.toFloat() * 100).toInt()
                        }
                        holder.hintView.text = task.progress[0]
                                .percentText


                    }
                }

                holder.taskIconView.setImageURI(OtherUtils.getFileUrl(task.pic))

                // setCompoundDrawables draws a drawable at its own bounds, so they are set to the
                // minimum size first or nothing would show.
                val drawable = ContextCompat.getDrawable(this@TaskRewardFragment.context!!, R.drawable.jf_min)
                drawable!!.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                holder.shixinIconView.visibility = View.GONE
                holder.salaryView.setCompoundDrawables(drawable, null, null, null)
                // Read back by the click listener in ViewHolder to pass the task id to
                // getEncourage.
                holder.salaryView.tag = task.id
                holder.salaryView.visibility = View.VISIBLE
                // Claiming is allowed only when showButton is 1 and isFinish is the string "1";
                // e.g. showButton 1 with isFinish "0" leaves the amount disabled.
                holder.salaryView.isEnabled = task.showButton == 1 && task.isFinish == "1"
            } else if (holder is HeaderViewHolder) {
                // The header always shows a fixed list title, hides the status text and shows the
                // tips.
                holder.listTitle.text = "奖励列表"
                holder.taskStatus.visibility = View.GONE
                holder.taskTips.visibility = View.VISIBLE
            }
        }

        override fun getItemViewType(position: Int): Int {
            // Only the first position is the header; every other position is a task row.
            return if (position == 0) 0 else 1
        }
    }
}
