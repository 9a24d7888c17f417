/*
 * Sends a gift from the current user to one or more recipients through an HTTP GET request, then
 * reports the result. It first rejects empty recipient lists, lists that include the current user,
 * and gift kinds it cannot map to an id, showing a toast each time. On a successful response it
 * reads the remaining coin balance and builds a gift chat entity from the raw body. It then passes
 * the balance and the gift sequence to the dialog, and the raw body to the caller's callback.
 */
package com.torvalia.qingshu.util

import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.BagList
import com.torvalia.qingshu.model.GiftList
import com.torvalia.qingshu.modules.room.sendgiftdialog.IGift
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject

object SendGiftHelper {
    fun sendGift(
        sendGiftDialog: SendGiftDialog?,
        gift: IGift,
        toUidList: List<Int>,
        sendNumber: Int,
        roomId: Int,
        onSendSuccessCallback: (String) -> Unit
    ) {
        // Throws if no activity is on top; the activity is needed only to show toasts and read
        // strings.
        val activity = ActivityList.top()!!
        if (toUidList.isNullOrEmpty()) {
            ToastUtils.getInstance()
                .showToast(activity, activity.resources.getString(R.string.send_gift_no_to_uid))
            return
        }

        val currentUserId = PreferenceManager.getInstance().userId
        // Rejects the whole send if the current user appears anywhere in the list, even among
        // several recipients.
        if (toUidList.contains(currentUserId)) {
            ToastUtils.getInstance().showToast(
                activity,
                activity.resources.getString(R.string.send_gift_to_own_tips)
            )
            return
        }

        var toUids = StringBuilder()
        for (toUid in toUidList) {
            toUids.append(toUid)
            toUids.append(",")
        }
        // More than one recipient selects the group endpoint and changes which response field
        // holds the balance.
        var isAll = toUidList.size > 1

        var url = if (isAll) "gift-log/group" else "gift-log/create"
        var giftId = ""
        var createdFrom = ""
        // Only "gift" and "backpack" items yield an id; any other kind leaves giftId empty and is
        // rejected below.
        if ("gift".equals(gift.giftType)) {
            giftId = (gift as GiftList.Gift).id
            createdFrom = ""
        } else if ("backpack" == gift.giftType) {
            giftId = (gift as BagList.BagItem).typeId
            createdFrom = "bag"
        }
        if (giftId.isNullOrEmpty()) {
            ToastUtils.getInstance().showToast(activity, "这个类型不支持送出")
            return
        }

        // Drops the trailing comma, e.g. [12, 34] gives "12,34,", which becomes "12,34"; the list
        // is known to be non-empty here.
        val toUidArray = toUids.substring(0, toUids.length - 1)
        RequestUtil.getInstance().get(url)
            .addParam("gift_id", giftId)
            .addParam("to_uid", toUidArray)
            .addParam("number", sendNumber)
            .addParam(
                "created_in", (if (roomId > 0) CreateInType.ROOM else CreateInType.UNKNOWN).value
            )
            .addParam("created_in_id", roomId).addParam("roomid", roomId)
            .addParam("created_from", createdFrom)
            .start { data, code ->
                if (Request.ErrorCode.NO_ERROR == code) {
                    // Runs only for NO_ERROR; any other code produces no toast and no callback.
                    val resObj = JSONObject(data)
                    var has_coins = "0"
                    // A single send reads coin_log.has_coins, while a group send reads user.coins;
                    // both default to "0".
                    if (!isAll) {
                        val coinLogInfo = resObj.optJSONObject("coin_log")
                        has_coins = coinLogInfo?.optString("has_coins", "0") ?: "0"
                    } else {
                        val userInfo = resObj.optJSONObject("user")
                        has_coins = userInfo?.optString("coins", "0") ?: "0"
                    }
                    var chatEntity = if (!isAll) {
                        // The audio or video UI type is chosen only for single sends; group
                        // entities are always AUDIO with the extra flag set.
                        val uiType = if (RoomController.getInstance().isVoice) {
                            CommonChatEntity.UIType.AUDIO
                        } else {
                            CommonChatEntity.UIType.VIDEO
                        }
                        GiftChatEntity(uiType, roomId.toString() + "", data)
                    } else {
                        GiftChatEntity(CommonChatEntity.UIType.AUDIO, roomId.toString() + "", data, true)
                    }
                    // Passes -1 as the sequence when the entity has no gift model.
                    sendGiftDialog?.onSendGiftSuccess(has_coins, chatEntity.giftModel?.seq ?: -1)

                    if (gift.giftType!="gift" || (gift as GiftList.Gift).type!="3") {
                        if (roomId > 0 && chatEntity.giftModel != null) {
                            chatEntity.giftModel
                        }
                    }
                    onSendSuccessCallback(data)
                }
            }
    }

}
