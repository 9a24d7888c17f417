package com.torvalia.qingshu.modules.room

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.room.sendgiftdialog.IGift
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog
import com.torvalia.qingshu.modules.room.widgets.RoomGroupInfoView
import com.torvalia.qingshu.util.SendGiftHelper
import com.torvalia.qingshu.util.StartBlindDateUtil
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.model.RoomStateInfo
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.modules.widgets.BSheetDialog
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.yixin.qingshu.R

class BlindDateRoomFragment : Fragment() {
    lateinit var femaleToMicButton: TextView
    lateinit var maleToMicButton: TextView
    private var isAnchor: Boolean = false
    var roomStateInfo: RoomStateInfo? = null
    private lateinit var contentView: View

    private lateinit var roomGroupInfoView: RoomGroupInfoView
    var maleGuestInfo: TalkUserList.SeatData.User? = null
    var femaleGuestInfo: TalkUserList.SeatData.User? = null
    private var inviteMicDialog: InviteMicDialog? = null
    private var switchFemaleGuestDialog: SelectDialog? = null
    private lateinit var sendGiftDialog: SendGiftDialog

    private fun onLiveRectClick(v: View) {
        if (v.id == R.id.anchorLiveRect) {
            if (!isAnchor) {
                // Only non-anchors get the gift dialog for the anchor. The anchor tapping their
                // own picture does nothing. roomStateInfo must already be set.
                RoomController.getInstance().baseRoomHelper.liveRoomPresenter.widgetsHelper.showSendGiftDialog(roomStateInfo!!.id.toInt(), roomStateInfo!!.nickname, roomStateInfo!!.avatar, false, false)
            }
        } else {
            // Any rect other than the anchor's and the male guest's is treated as the female
            // guest's.
            val guestInfo = if (v.id == R.id.maleGuestLiveRect) maleGuestInfo else femaleGuestInfo
            if (guestInfo != null) {
                // The sheet opens for the anchor on any occupied seat, or for a guest tapping
                // their own seat. Anyone else gets the gift dialog for that guest.
                if (isAnchor || guestInfo.id == PreferenceManager.getInstance().getUserId()) {
                    val builder = BSheetDialog.Builder(context)
                            .addItem(1, "下麦")
                    if (isAnchor) {
                        builder.addItem(2, "踢出房间")
                                .addItem(3, "个人主页")
                    }
                    builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                                override fun onItemClick(view: View, index: Int, tag: Int, data: Any?) {
                                    // Tags 1 and 2 both remove that seat's user through doDownMic.
                                    when (tag) {
                                        // Takes the guest off the seat
                                        1, 2 -> RoomController.getInstance().baseRoomHelper.doDownMic(guestInfo.id.toInt())
                                    }
                                }
                            })
                            .build().show()
                } else {
                    RoomController.getInstance().baseRoomHelper.liveRoomPresenter.widgetsHelper.showSendGiftDialog(guestInfo.id.toInt(), guestInfo.nickname, guestInfo.avatar, false, false)
                }
            }
        }
    }

    private fun onMicListButtonClicked() {
        // A non-anchor whose gender seat is empty takes that seat directly. Anchors, and users
        // whose seat is taken, get the request list.
        if (!isAnchor && PreferenceManager.getInstance().getUserGender() == 1 && maleGuestInfo == null) {
            maleToMicButton.performClick()
        } else if (!isAnchor && PreferenceManager.getInstance().getUserGender() == 2 && femaleGuestInfo == null) {
            femaleToMicButton.performClick()
        } else {
            WantTalkListDialog(context!!).show()
        }
    }

    private fun onMicButtonClick(buttonId: Int) {
        if (isAnchor) {
            // The anchor invites into the tapped seat (1 for male, otherwise 2). uid is the guest
            // on the opposite seat, or 0 when that seat is empty.
            var to = 2
            var uid = 0
            if (buttonId == R.id.maleToMicButton) {
                to = 1
                uid = femaleGuestInfo?.id?.toInt() ?: 0
            } else {
                uid = maleGuestInfo?.id?.toInt() ?: 0
            }
            // Built on first use and reused for later invites.
            if (inviteMicDialog == null) {
                inviteMicDialog = InviteMicDialog(context!!)
            }
            inviteMicDialog!!.show(RoomController.getInstance().roomManager.roomId.toInt(), to, uid)
        } else {
            // Gender 2 maps to the female seat. Every other gender value maps to the male seat. An
            // occupied seat ends the call silently.
            if (PreferenceManager.getInstance().getUserGender() == 2 && femaleGuestInfo != null) {
                return
            }
            if (PreferenceManager.getInstance().getUserGender() != 2 && maleGuestInfo != null) {
                return
            }
            RoomController.getInstance().baseRoomHelper.doUpMic(PreferenceManager.getInstance().getUserId())
        }
    }

    private fun changeBlindProgress(progress: Int) {
        RequestUtil.getInstance().post("room/blind-date-progress")
                .addParam("room_id", RoomController.getInstance().getRoomManager().getRoomId())
                .addParam("progress", progress)
                .start()
    }

    fun checkIn(toUid: Int, appId: String, ticket: String, randStr: String, route: String, key: String) {
        RequestUtil.getInstance()["/room/check-in"].addParam("c_id", appId)
                .addParam("c_route", route)
                .addParam("c_key", key)
                .addParam("id", toUid)
                .addParam("c_ticket", ticket)
                .addParam("c_rand", randStr)
                .start { _, _ -> }
    }

    private fun onChatMsgListHeightChanged() {
        // 找到派对房资料高度 如果为GONE 就是相亲房 显示第一个为男嘉宾
        val relativeView = if (roomGroupInfoView.visibility == View.VISIBLE) roomGroupInfoView else contentView.findViewById<View>(R.id.maleGuestLiveRect)
        // Posted so the view has been laid out before it is measured. For example, a view at
        // screen y 300 with height 400 sends top 700.
        relativeView.post {
            val location = IntArray(2)
            relativeView.getLocationOnScreen(location)
            val intent = Intent("com.yixin.qingshu.action.roomChatMsgListSizeChanged")
            // The visibility is sent along so receivers can tell a party room from a blind-date
            // room.
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent.putExtra("top", location[1] + relativeView.height).putExtra("visibility", roomGroupInfoView.visibility))
        }
    }

    private fun switchRoom() {
        switchRoom(false)
    }

    private fun switchFemaleGuest() {
        if (isAnchor) {
            startActivityForResult(Intent(context, DatingListActivity::class.java).putExtra("roomId", roomStateInfo!!.id.toInt()), 1)
        } else {
            // The dialog is built once. Its message and listener are reset on every call, so the
            // coin price shown follows the current roomStateInfo.
            if (switchFemaleGuestDialog == null) {
                switchFemaleGuestDialog = SelectDialog.Builder(context)
                        .setTitle("更换女嘉宾")
                        .build()
            }
            switchFemaleGuestDialog!!.setMessage("是否要更换当前女嘉宾？（" + roomStateInfo!!.start_talk_coin + "金币）")
            switchFemaleGuestDialog!!.setOnSelectedListener { position, which ->
                if (position == 1) {
                    changeFemaleGuest(0)
                }
            }
            // Avoids calling show() on a dialog that is already visible.
            if (!switchFemaleGuestDialog!!.isShowing) {
                switchFemaleGuestDialog!!.show()
            }
        }
    }

    private fun changeFemaleGuest(guestId: Int) {
        RequestUtil.getInstance()["room/change-date-user"].addParam("room_id", roomStateInfo!!.id)
                .addParam("dating_uid", guestId)
                .start { _, _ -> }
    }

    private fun randomBlindDate() {
        SelectDialog.Builder(context!!).setTitle("随缘相亲")
                .setMessage("智能匹配缘分，开启视频相亲" + if (PreferenceManager.getInstance().getUserGender() == 2) "" else ("\n(" + roomStateInfo!!.start_talk_coin + "金币)"))
                .setOnSelectedListener { position: Int, which: Boolean ->
                    if (position == 1) {
                        switchRoom(true)
                    }
                }.build().show()
    }

    private fun switchRoom(isRandomBlindDate: Boolean) {
        // Only the seat matching the user's own gender is checked. The guest uid is widened to
        // Long to compare with getUserId().
        val currentGuest = if (PreferenceManager.getInstance().getUserGender() == 2) femaleGuestInfo else maleGuestInfo
        val guestUid = currentGuest?.uid?.toInt() ?: 0
        val myUid = PreferenceManager.getInstance().getUserId()
        if (guestUid.toLong() == myUid) {
            AlertDialog.Builder(context!!).setTitle("您当前正在相亲")
                    .setMessage("请先离开嘉宾位再使用" + (if (isRandomBlindDate) "随缘相亲" else "切换房间") + "功能")
                    .setButtonText(R.string.iknow).build().show()
        } else {
            StartBlindDateUtil.startBlindDate(activity!!, roomStateInfo!!.id.toInt())
        }
    }

    private fun sendGift(gift: IGift, toUid: List<Int>, sendNumber: Int) {
        val roomId = roomStateInfo!!.id.toInt()
        SendGiftHelper.sendGift(sendGiftDialog, gift, toUid, sendNumber, roomId, { })

    }

}
