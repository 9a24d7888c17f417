package com.torvalia.qingshu.modules.room

import android.net.Uri
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torvalia.qingshu.model.InviteSeat
import com.torvalia.qingshu.modules.room.widgets.ForceShareDialog
import com.torvalia.qingshu.modules.room.widgets.RoomGroupInfoView
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.model.RoomStateInfo
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class BlindDateRoomFragment : Fragment() {
    private lateinit var anchorAvatarView: SimpleDraweeView
    private lateinit var anchorStateHintView: TextView
    private lateinit var femaleGuestAvatarView: SimpleDraweeView
    private lateinit var femaleGuestStateHintView: TextView
    private lateinit var maleGuestAvatarView: SimpleDraweeView
    private lateinit var maleGuestStateHintView: TextView
    private lateinit var micListButton: TextView
    private lateinit var micListButtonBg: SimpleDraweeView
    private lateinit var roomGroupInfoView: RoomGroupInfoView

    private var forceShareDialog: ForceShareDialog? = null
    private var isAnchor = false //是否为房主
    private var roomStateInfo: RoomStateInfo? = null

    private var lockCouplePromptDialog: SelectDialog? = null
    private var prevTalkUserList: TalkUserList? = null

    // 按消息类型处理房间消息
    private fun handleMsg(type: String, msg: String) {
        val roomController = RoomController.getInstance()
        // Voice rooms ignore every message here, so none of the views below are touched for them.
        if (roomController.isVoice) return
        // Throws JSONException if msg is not a JSON object; each branch then reads its fields from
        // "data".
        val jsonObject = JSONObject(msg)
        when (type) {
            // 接收当前排麦用户个数等排麦信息
            MsgTypeEnum.ROOM_MIC_LIST.key -> {
                val userList = JSONUtil.fromJSON(
                    jsonObject.optString("data"),
                    TalkUserList::class.java
                )
                prevTalkUserList = userList
                //如果排麦大于0, 文本显示排麦人数
                //且抢麦背景变为动画背景
                if (userList.getWant_talk_user_count() > 0) {
                    micListButton.text =
                        getString(
                            R.string.mic_list_,
                            userList.getWant_talk_user_count().toString()
                        )
                    // The tag records which background is shown: missing or 0 is static, 1 is
                    // animated. Checking it means the Fresco controller is built only on the
                    // change from empty to non-empty, not on every mic list update.
                    if ((micListButtonBg.tag as? Int ?: 0) == 0) {
                        val controller = Fresco.newDraweeControllerBuilder()
                            .setUri(
                                Uri.Builder()
                                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                                    .path(R.drawable.zjj_sm_anim.toString())
                                    .build()
                            )
                            .setAutoPlayAnimations(true)
                            .setOldController(micListButtonBg.controller).build()
                        micListButtonBg.controller = controller
                        micListButtonBg.tag = 1
                    }
                } else {
                    micListButton.text =
                        getString(R.string.request_mic)
                    //否则恢复抢麦文本, 且抢麦背景变为静态背景
                    if ((micListButtonBg.tag as? Int ?: 0) == 1) {
                        // The controller is cleared first so the animated controller no longer
                        // drives the view once the static drawable is set.
                        micListButtonBg.controller = null
                        micListButtonBg.setImageResource(R.drawable.zjj_sm)
                        micListButtonBg.tag = 0
                    }
                }
                updateGuestInfo(userList)
                roomController.getBaseRoomHelper().refreshMicList(userList)
            }
            // A missing to_user id becomes 0, so only the user whose id matches reacts to being
            // removed from the mic.
            MsgTypeEnum.ROOM_MIC_FORCE_OFF.key ->
                if ((jsonObject.optJSONObject("data")?.optJSONObject("to_user")?.optInt("id")
                        ?: 0) == PreferenceManager.getInstance().userId) {
                    // In a private room, being removed also logs out of the live room.
                    if (roomStateInfo!!.getIs_private() == 1) RoomController.getInstance()
                        .getBaseRoomHelper().getLiveRoomPresenter().logout()
                    ToastUtils.getInstance().showToast(context!!, "您已被下麦!")
                }
            // 接收创建群消息, 更新群信息
            MsgTypeEnum.CREATE_GROUP.key -> {
                // A missing gc_id is stored as 0. Only the anchor is marked as already joined to
                // the new group.
                roomStateInfo!!.setGc_id(jsonObject.optJSONObject("data")?.optInt("gc_id") ?: 0)
                roomStateInfo!!.setIs_join_group(if (isAnchor) 1 else 0)
                roomGroupInfoView.initData(
                    roomStateInfo!!.getGc_id(),
                    roomStateInfo!!.getId().toInt(),
                    roomStateInfo!!.getIs_join_group()
                )
            }

            MsgTypeEnum.LIVE_HEART.key -> {
                // A heartbeat without data is ignored. A missing flag defaults to 0, which maps to
                // state -1; any other value maps to 0.
                val jsonObj = jsonObject.optJSONObject("data") ?: return
                val matchmakerOnlineState = jsonObj.optInt("matchmaker", 0)
                val maleOnlineState = jsonObj.optInt("male", 0)
                val femaleOnlineState = jsonObj.optInt("female", 0)
                // Only a stream that has been played gets its hint updated. The self flag is
                // isAnchor for the anchor and a user id match for each guest.
                if (roomController.getRoomManager()!!.anchorStreamInfo != null && roomController.getRoomManager()!!.anchorStreamInfo.isPlayed())
                    updateStateHint(
                        if (matchmakerOnlineState == 0) -1 else 0,
                        isAnchor,
                        anchorAvatarView,
                        anchorStateHintView,
                        roomController.getRoomManager()!!.anchorStreamInfo?.streamId ?: ""
                    )
                if (roomController.getRoomManager()!!.maleGuestStreamInfo != null && roomController.getRoomManager()!!.maleGuestStreamInfo.isPlayed())
                    updateStateHint(
                        if (maleOnlineState == 0) -1 else 0,
                        PreferenceManager.getInstance().userId == roomController.getRoomManager()!!.maleGuestStreamInfo?.uid,
                        maleGuestAvatarView,
                        maleGuestStateHintView,
                        roomController.getRoomManager()!!.maleGuestStreamInfo?.streamId ?: ""
                    )
                if (roomController.getRoomManager()!!.femaleGuestStreamInfo != null && roomController.getRoomManager()!!.femaleGuestStreamInfo.isPlayed())
                    updateStateHint(
                        if (femaleOnlineState == 0) -1 else 0,
                        PreferenceManager.getInstance().userId == roomController.getRoomManager()!!.femaleGuestStreamInfo?.uid,
                        femaleGuestAvatarView,
                        femaleGuestStateHintView,
                        roomController.getRoomManager()!!.femaleGuestStreamInfo?.streamId ?: ""
                    )
            }
            MsgTypeEnum.LOCK_COUPLE_NOTICE.key -> {
                val data = jsonObject.optJSONObject("data")!!
                val maleUid = data.optInt("male_uid", 0)
                val femaleUid = data.optInt("female_uid", 0)
                // One prompt dialog is created and reused. It cannot be cancelled, so the user has
                // to pick an option.
                if (lockCouplePromptDialog == null) {
                    lockCouplePromptDialog = SelectDialog.Builder(context!!)
                        .setTitle("系统消息")
                        .setCancelable(false)
                        .build()
                }
                // An older prompt is closed so the newest notice replaces its message and its
                // listener, which holds this notice's uids.
                if (lockCouplePromptDialog!!.isShowing) {
                    lockCouplePromptDialog!!.dismiss()
                }
                lockCouplePromptDialog!!.setMessage(data.optString("ask_msg", ""))
                // Index 1 is sent as 1 and any other index as 0.
                lockCouplePromptDialog!!.setOnSelectedListener { index, _ ->
                    handleLockCouple(if (index == 1) 1 else 0, maleUid, femaleUid)
                }
                lockCouplePromptDialog!!.show()
            }
            MsgTypeEnum.REJECT_LOCK_COUPLE.key -> {
                // The anchor only gets a toast. Others have any pending lock prompt closed, then
                // see the reason in a dialog.
                if (isAnchor) {
                    ToastUtils.getInstance()
                        .showToast(context, jsonObject.optJSONObject("data")!!.optString("memo", ""))
                } else {
                    if (lockCouplePromptDialog?.isShowing == true) {
                        lockCouplePromptDialog!!.dismiss()
                    }
                    AlertDialog.Builder(context)
                        .setTitle("温馨提示")
                        .setMessage(jsonObject.optJSONObject("data")!!.optString("memo", ""))
                        .build().show()
                }
            }
            MsgTypeEnum.ACCEPT_LOCK_COUPLE.key -> {
                ToastUtils.getInstance()
                    .showToast(context, jsonObject.optJSONObject("data")!!.optString("memo", ""))
            }
            MsgTypeEnum.APPLY_SEAT.key -> {
                val model = JSONUtil.fromJSON(
                    jsonObject.optJSONObject("data"),
                    InviteSeat::class.java
                )
                // The dialog is given the message type through the model.
                model.type = MsgTypeEnum.APPLY_SEAT.key
                BlindDateInviteDialog.show(model)
            }
            MsgTypeEnum.FORCE_SHARE.key -> {
                // Created once and reused. A force-share message that arrives while the dialog is
                // showing is dropped.
                if (forceShareDialog == null) {
                    forceShareDialog = ForceShareDialog(activity!!)
                }
                if (!forceShareDialog!!.isShowing) {
                    forceShareDialog!!.show(jsonObject.optJSONObject("data")?.optString("title")?:"")
                }
            }
        }
    }

    private companion object
}
