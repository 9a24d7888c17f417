package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.modules.room.manager.RoomController
import com.torvalia.qingshu.modules.groupchat.GroupInfoActivity
import com.torvalia.qingshu.modules.room.ActiveGroupMemberListDialog
import com.torvalia.qingshu.mqtt.MqttConnector
import com.yixin.qingshu.R
import org.json.JSONObject

/**
 * The bar of a room's group chat: the group's avatar, name and member count and a button to join
 * it. It shows only while the room has a group (gc_id > 0) that the user has not joined; joining
 * hides it. A tap on the bar opens the group's page, a tap on the member count its active members.
 */
class RoomGroupInfoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Declared before init, so it exists (null) whenever setVisibility runs.
     */
    private var onVisibilityChangedListener: (() -> Unit)? = null

    private val avatarView: SimpleDraweeView
    private val nameView: TextView
    private val memberCountView: TextView
    private val joinButton: TextView

    private var groupId = 0
    private var roomId = 0
    private var isJoining = false

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_room_group_info, this, true)
        avatarView = findViewById(R.id.groupAvatar)
        nameView = findViewById(R.id.groupName)
        memberCountView = findViewById(R.id.groupMemberCount)
        joinButton = findViewById(R.id.joinGroupButton)

        setOnClickListener {
            if (groupId > 0) {
                GroupInfoActivity.to(context, groupId)
            }
        }
        joinButton.setOnClickListener { joinGroup() }
        // The member count lists the group's active members.
        memberCountView.setOnClickListener {
            if (groupId > 0) {
                ActiveGroupMemberListDialog(context, RoomController.getInstance().isAnchor).show(groupId)
            }
        }
        super.setVisibility(View.GONE)
    }

    /**
     * Shows the group gcId of room roomId, unless there is none (0) or the user is in it already
     * (isJoinGroup != 0), in which case the bar hides.
     */
    fun initData(gcId: Int, roomId: Int, isJoinGroup: Int) {
        groupId = gcId
        this.roomId = roomId
        isJoining = false
        if (gcId <= 0 || isJoinGroup != 0) {
            visibility = View.GONE
            return
        }
        nameView.text = ""
        memberCountView.text = ""
        avatarView.setImageURI(null as String?)
        visibility = View.VISIBLE
        loadGroupInfo(gcId)
    }

    /**
     * Called each time the bar is shown or hidden.
     */
    fun setOnVisibilityChangedListener(listener: () -> Unit) {
        onVisibilityChangedListener = listener
    }

    override fun setVisibility(visibility: Int) {
        val changed = visibility != getVisibility()
        super.setVisibility(visibility)
        if (changed) {
            onVisibilityChangedListener?.invoke()
        }
    }

    private fun loadGroupInfo(gcId: Int) {
        RequestUtil.getInstance()
            .get(Apis.getApiUserInfo("group_chat_info", "group_chat_count"))
            .addParam("gc_id", gcId)
            .start { response, errorCode ->
                // A late answer for a group this bar no longer shows is dropped.
                if (errorCode == Request.ErrorCode.NO_ERROR && gcId == groupId) {
                    val json = JSONObject(response)
                    json.optJSONObject("group_chat_info")?.let { info ->
                        nameView.text = info.optString("name")
                        avatarView.setImageURI(OtherUtils.getFileUrl(info.optString("avatar")))
                    }
                    memberCountView.text = context.getString(
                        R.string.widgets_extra_group_member_count,
                        json.optString("group_chat_count", "0")
                    )
                }
            }
    }

    private fun joinGroup() {
        if (groupId <= 0 || isJoining) {
            return
        }
        isJoining = true
        val gcId = groupId
        RequestUtil.getInstance().post("group-chat/join")
            .addParam("uid", PreferenceManager.getInstance().userId)
            .addParam("gc_id", gcId)
            .addParam("room_id", roomId)
            .start { _, errorCode ->
                if (gcId != groupId) {
                    return@start
                }
                isJoining = false
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    // The group's messages come on its own topic from now on.
                    MqttConnector.instance.subscribe("qingshu/group_chat/$gcId")
                    ToastUtils.getInstance().showToast(context, context.getString(R.string.widgets_extra_group_joined))
                    visibility = View.GONE
                }
            }
    }
}
