/*
 * Shows a floating room-task badge in one of two layouts: the in-progress task, or a task ready to
 * be claimed with a claim button. Task state comes from onRoomTaskChanged, which is called from
 * outside and also by handleMsg for each ROOM_TASK message received while the view is attached.
 * Claiming either opens ExchargeActivity or sends a task-log/create request. Once the claim is
 * made, the stored next task is shown as the current one.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.RoomTask
import com.torvalia.qingshu.modules.room.RoomTaskDialog
import com.torvalia.qingshu.mqtt.MqttConnector
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.me.ExchargeActivity
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class RoomTaskFloatingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Both task fields are set only through onRoomTaskChanged. After a claim, nextTask becomes the
     * current task and gets no next task of its own.
     */
    private var currentTask: RoomTask.Task? = null
    private var nextTask: RoomTask.Task? = null
    private val taskLayout: View
    private val receiveLayout: View

    private val taskNameView: TextView
    private val taskMoneyView: TextView
    private val taskMoneyNameView: TextView

    private val receiveButton: TextView
    private val receiveMoneyView: TextView
    private val receiveMoneyNameView: TextView

    /**
     * Stored in a field so the same lambda instance is passed to both register and unregister. Its
     * return value is always false.
     */
    private val receiver = { _: String, _: String, msg: String ->
        handleMsg(msg)
        false
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_room_task_floating_view, this, true)
        taskLayout = findViewById(R.id.taskLayout)
        receiveLayout = findViewById(R.id.receiveLayout)

        taskNameView = findViewById(R.id.taskName)
        taskMoneyView = findViewById(R.id.taskMoney)
        taskMoneyNameView = findViewById(R.id.taskMoneyName)

        receiveButton = findViewById(R.id.receiveButton)
        receiveMoneyView = findViewById(R.id.receiveMoney)
        receiveMoneyNameView = findViewById(R.id.receiveMoneyName)

        initView()

        // The view stays hidden until onRoomTaskChanged receives a non-null task.
        visibility = View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration follows attach and detach, so MQTT task updates reach this view only while
        // it is in a window.
        MqttConnector.getInstance().registerMsgReceiver(receiver, MsgTypeEnum.ROOM_TASK.key)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MqttConnector.getInstance().unRegisterMsgReceiver(receiver)
    }

    private fun initView() {
        taskMoneyView.typeface = FontsUtil.DINCondensedBoldWoff
        receiveMoneyView.typeface = FontsUtil.DINCondensedBoldWoff

        // The task layout and the more-tasks button share this listener, so both open the same
        // RoomTaskDialog.
        val listener = OnClickListener {
            RoomTaskDialog(context).show()
        }
        taskLayout.setOnClickListener(listener)
        findViewById<View>(R.id.moreTaskButton).setOnClickListener(listener)

        receiveButton.setOnClickListener {
            // When toExcharge is 1, the view opens the exchange screen and advances locally
            // without a server request. Any other value claims through receiveMoney.
            if (currentTask!!.toExcharge == 1) {
                context.startActivity(Intent(context, ExchargeActivity::class.java))
                onRoomTaskChanged(nextTask, null)
            } else {
                receiveMoney()
            }
        }
    }

    /**
     * A status of 0 shows the task layout. Any other status shows the receive layout, and the
     * button label depends on toExcharge. For example, status 1, money 50 and toExcharge 0 shows
     * "50" with the claim label. A null task hides the whole view.
     */
    fun onRoomTaskChanged(currentTask: RoomTask.Task?, nextTask: RoomTask.Task?) {
        this.currentTask = currentTask
        this.nextTask = nextTask
        if (currentTask != null) {
            if (currentTask.status == 0) {
                taskNameView.text = currentTask.name
                taskMoneyView.text = currentTask.money.toString()
                taskMoneyNameView.text = currentTask.text
                taskLayout.visibility = View.VISIBLE
                receiveLayout.visibility = View.GONE
            } else {
                receiveMoneyView.text = currentTask.money.toString()
                receiveMoneyNameView.text = currentTask.text
                receiveButton.text = if (currentTask.toExcharge == 1) "提现" else "领取"
                taskLayout.visibility = View.GONE
                receiveLayout.visibility = View.VISIBLE
            }
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
    }

    private fun receiveMoney() {
        // The button is disabled while the request is in flight so repeated taps cannot send
        // duplicate claims. The callback re-enables it whatever the error code.
        receiveButton.isEnabled = false
        RequestUtil.getInstance().get("task-log/create")
            .addParam("task_id", currentTask!!.taskId)
            .start { _, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(context, context.getString(R.string.task_accept_award_success), Toast.LENGTH_SHORT).show()
                    // Only a NO_ERROR result advances to the next task. Any other result leaves
                    // the current task showing so the user can try again.
                    onRoomTaskChanged(nextTask, null)
                }
                receiveButton.isEnabled = true
            }
    }

    private fun handleMsg(msg: String) {
        // The message is expected to be JSON with a data.room_task object, which JSONUtil maps
        // onto RoomTask.
        val room_task = JSONObject(msg).optJSONObject("data").optJSONObject("room_task")
        val task = JSONUtil.fromJSON(room_task, RoomTask::class.java)
        onRoomTaskChanged(task.currentTask, task.nextTask)
    }
}
