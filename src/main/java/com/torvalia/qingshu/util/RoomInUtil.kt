/*
 * Routes a request to enter a voice room through the current room state, a server seat
 * application, optional confirmation or password dialogs, and finally RoomController's room
 * launch. roomIn chooses between reopening the current room, handling the user's own room, or
 * calling applyIn. applyIn branches on the server's JSON flags, and innerRoomIn does the launch
 * steps that every entry path shares. Each network step shows the shared PopLoading before its
 * request and hides it in the callback. All state lives in the RoomController and
 * PreferenceManager singletons, and this object keeps none of its own.
 */
package com.torvalia.qingshu.util

import android.content.Context
import android.text.InputType
import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.modules.chatroom.model.RoomStateType
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.InputDialog
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject

object RoomInUtil {
    fun roomIn(
        context: Context,
        roomId: Any,
        isAutoMic: Boolean
    ) {
        // Ids are compared through toString, so a numeric 42 and the string "42" match; when the
        // user is already in that room, the room screen is reopened instead of entering again.
        if (RoomController.getInstance().isInRoom && roomId.toString() == RoomController.getInstance().roomManager
                .roomId.toString()
        ) {
            RoomController.getInstance().startActivityFromFloat(context)
            return
        }
        // A roomId equal to the user's own id means their own room: if some room is active it
        // relaunches directly with no auto mic and no password, otherwise it starts the blind date
        // flow on the top activity.
        if (PreferenceManager.getInstance().userId.toString() == roomId.toString()) {
            if (RoomController.getInstance().isInRoom) {
                innerRoomIn(context, roomId, false, null)
            } else {
                StartBlindDateUtil.startBlindDate(ActivityList.top()!!, 0)
            }
        } else {
            // An anchor may not switch rooms, so only a toast is shown and nothing else happens.
            if (RoomController.getInstance().isAnchor) {
                ToastUtils.getInstance().showToast(context, "您当前正在主持交友,不允许更换房间")
                return
            }
            // While the user is in the talk state, leaving needs confirmation; only choice 1
            // closes the current room helper and continues to applyIn.
            if (RoomStateType.ROOM_TALK == RoomController.getInstance().roomManager?.roomStateType) {
                SelectDialog.Builder(context)
                    .setTitle("当前正在连麦中")
                    .setMessage("确定要退出离开?")
                    .setOnSelectedListener(object : SelectDialog.OnSelectedListener {
                        override fun onSelected(
                            which: Int,
                            isChecked: Boolean
                        ) {
                            if (which == 1) {
                                if (RoomController.getInstance().baseRoomHelper != null) {
                                    RoomController.getInstance().baseRoomHelper.onClose()
                                }
                                applyIn(context, roomId, isAutoMic)
                            }
                        }
                    })
                    .build()
                    .show()
            } else {
                // Outside the talk state, the current helper's speaker toggle is set to true
                // before applying for the new room.
                if (RoomController.getInstance().baseRoomHelper != null) {
                    RoomController.getInstance().baseRoomHelper.setUserSpeakerToggle(true)
                }
                applyIn(context, roomId, isAutoMic)
            }
        }
    }

    fun roomIn(
        context: Context,
        roomId: Any
    ) {
        // Convenience overload that enters without requesting auto mic.
        roomIn(context, roomId, false)
    }

    private fun applyIn(
        context: Context,
        roomId: Any,
        isAutoMic: Boolean
    ) {
        // The loader stays up until the seat application answers, whatever the result.
        PopLoading.getInstance().setText(context.getString(R.string.pop_loading))
            .show(context)
        RequestUtil.getInstance()
            .post("user/apply-on-seat")
            .addParam("room_id", roomId)
            .addParam("type", "in_room")
            .start { response, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    val obj = JSONObject(response)
                    val isConfirm = obj.optInt("is_confirm", 0)
                    // Auto mic is on if either the caller or the server asks for it; for example,
                    // isAutoMic false and is_auto_mic 1 gives true.
                    val jsonIsAutoMic = isAutoMic || obj.optInt("is_auto_mic", 0) != 0
                    // When is_confirm is 1, the user only gets the chance to send a seat
                    // application through applyInPrivateRoom, and no room is entered here.
                    if (isConfirm == 1) {
                        SelectDialog.Builder(context)
                            .setTitle("进入3人相亲房")
                            .setMessage(obj.optString("vip_talk_text", ""))
                            .setOnSelectedListener(object : SelectDialog.OnSelectedListener {
                                override fun onSelected(
                                    which: Int,
                                    isChecked: Boolean
                                ) {
                                    if (which == 1) {
                                        applyInPrivateRoom(context, roomId)
                                    }
                                }
                            })
                            .build()
                            .show()
                    } else {
                        // A non-zero is_password asks for a numeric key of at most 6 digits; empty
                        // input only shows a toast, and entry happens only after the server
                        // accepts the key.
                        if (obj.optInt("is_password", 0) != 0) {
                            InputDialog.Builder(context)
                                .setTitle("房间已加密")
                                .setInputHint(R.string.room_speek_dialog_set_room_key_hint)
                                .setInputType(InputType.TYPE_CLASS_NUMBER)
                                .setMaxLines(1)
                                .setMaxLength(6)
                                .setOnSelectedListener(object : InputDialog.OnSelectedListener {
                                    override fun onSelected(
                                        which: Int,
                                        inputString: String
                                    ) {
                                        if (which == 1) {
                                            if (inputString.isEmpty()) {
                                                ToastUtils.getInstance().showToast(context, "密码不能为空")
                                            } else {
                                                checkRoomPassword(context, roomId, inputString) { isOk ->
                                                    if (isOk) {
                                                        innerRoomIn(context, roomId, jsonIsAutoMic, inputString)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                })
                                .build()
                                .show()
                        } else {
                            innerRoomIn(context, roomId, jsonIsAutoMic, null)
                        }
                    }
                }
                // Runs after the error check as well, so a failed request also dismisses the
                // loader.
                PopLoading.getInstance().hide(context)
            }
    }

    private fun innerRoomIn(
        context: Context,
        roomId: Any,
        isAutoMic: Boolean,
        password: String?
    ) {
        // The logout step runs before the auto mic flag and the password are stored; the password
        // is stored only when one was given.
        RoomController.getInstance().logoutBeforeRoom()
        RoomController.getInstance().setAutoMic(isAutoMic)
        if (password != null) {
            RoomController.getInstance().setRoomInPassword(password)
        }
        // Always launches as "audience" in "voice" mode, with the room id passed as a string.
        RoomController.getInstance().startActivity(context, roomId.toString(), "voice", "audience", null)
    }

    /**
     * Sends a seat application and on success only shows a toast to wait for confirmation; it
     * never enters the room itself.
     */
    private fun applyInPrivateRoom(
        context: Context,
        roomId: Any
    ) {
        PopLoading.getInstance().setText(context.getString(R.string.pop_loading))
            .show(context)
        RequestUtil.getInstance()
            .get("user/apply-seat")
            .addParam("room_id", roomId)
            .start { response, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(context, "申请成功，请等待红娘确认")
                }
                PopLoading.getInstance().hide(context)
            }
    }

    /**
     * The callback gets true only for NO_ERROR, so any error code, a rejected password included,
     * yields false; a null password is sent as an empty string, and the callback runs before the
     * loader is hidden.
     */
    private fun checkRoomPassword(context: Context, roomId: Any, password: String?, callback:(isOk:Boolean) -> Unit) {
        PopLoading.getInstance().setText(context.getString(R.string.pop_loading))
            .show(context)
        RequestUtil.getInstance()
            .get("room/voice-check-pwd")
            .addParam("id", roomId)
            .addParam("password", password ?: "")
            .start { response, errorCode ->
                if (errorCode === Request.ErrorCode.NO_ERROR) {
                    callback(true)
                } else {
                    callback(false)
                }
                PopLoading.getInstance().hide(context)
            }
    }
}
