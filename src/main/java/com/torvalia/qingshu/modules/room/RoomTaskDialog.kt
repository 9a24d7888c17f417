/*
 * Bottom dialog that lists tasks and shows the user's money balance. The init block styles the
 * window at full width, inflates the layout, loads the number font, binds the views and fetches
 * "task_list" and "money" in one request. The dialog registers itself as the task adapter's
 * listener, so a callback with a task id posts the reward claim; on success it shows a toast and
 * re-runs the fetch to refresh both list and balance. The withdraw label opens ExchargeActivity.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.groupchat.adapter.AdapterReceiveClickListener
import com.torvalia.qingshu.modules.me.NewTaskActivity.NewTaskAdapter
import com.torvalia.qingshu.modules.me.NewTaskActivity.NewTaskBean
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.modules.me.ExchargeActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class RoomTaskDialog(context: Context) : AppCompatDialog(context, 0), AdapterReceiveClickListener {

    private lateinit var mProfitNum: TextView
    private lateinit var tvWithDraw: TextView
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mTypeface: Typeface
    private lateinit var mAdapter: NewTaskAdapter

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        setContentView(R.layout.room_task_dialog_layout)
        // Loaded before initView, which assigns it to mProfitNum; reading the lateinit field
        // earlier would throw.
        mTypeface = Typeface.createFromAsset(context.assets, "DINCondensedBold.woff.ttf")
        initView()
        // Runs after initView, because its callback uses mAdapter and mRecyclerView.
        initData()
    }

    /**
     * Called by NewTaskAdapter through the listener set in initView; the id it passes is used to
     * claim that task's reward.
     */
    override fun setAvatarClickListener(taskId: String) {
        getEncourage(taskId)
    }

    private fun initView() {
        mProfitNum = findViewById(R.id.profitNum)!!
        tvWithDraw = findViewById(R.id.tvWithDraw)!!
        mRecyclerView = findViewById(R.id.recycler)!!
        mRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        mProfitNum.typeface = mTypeface
        mAdapter = NewTaskAdapter()
        mRecyclerView.adapter = mAdapter
        mAdapter.setAdapterReceiveClickListener(this)

        tvWithDraw.setOnClickListener { context.startActivity(Intent(context, ExchargeActivity::class.java)) }
    }

    private fun initData() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("task_list", "money")).start { data, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val taskBean = JSONUtil.fromJSON(data, NewTaskBean::class.java)
                // A null or empty list only hides the RecyclerView. setNewData is skipped, so the
                // adapter keeps its earlier items.
                if (!taskBean.taskList.isNullOrEmpty()) {
                    mRecyclerView.visibility = View.VISIBLE
                    mAdapter.setNewData(taskBean.taskList)
                } else {
                    mRecyclerView.visibility = View.GONE
                }
                // The balance is updated even when the task list is empty.
                setUpView(taskBean)
            }
            // Runs for every response, including failed ones.
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun setUpView(model: NewTaskBean) {
        mProfitNum.text = OtherUtils.format3Num(model.money)
    }

    /**
     * Failures are silent. On success, initData is called again, so the claimed task's new state
     * and the balance are reloaded from the server rather than changed locally.
     */
    private fun getEncourage(taskId: String) {
        RequestUtil.getInstance().get("task-log/create").addParam("task_id", taskId)
                .start { _, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        ToastUtils.getInstance().showToast(context, context.getString(R.string.task_accept_award_success), Toast.LENGTH_SHORT).show()
                        initData()
                    }
                }
    }
}
