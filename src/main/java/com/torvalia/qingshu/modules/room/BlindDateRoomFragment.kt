package com.torvalia.qingshu.modules.room

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.room.sendgiftdialog.ActiveGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.BackpackGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.LuckyBagGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.RoomDefaultGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog
import com.torvalia.qingshu.modules.room.widgets.ForceShareDialog
import com.torvalia.qingshu.modules.room.widgets.GuestInfoView
import com.torvalia.qingshu.modules.room.widgets.RoomGroupInfoView
import com.torvalia.qingshu.modules.room.widgets.RoomTaskFloatingView
import com.torvalia.qingshu.mqtt.MqttConnector
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.customview.CircleTextProgressbar
import com.pelvonor.chat.model.RoomStateInfo
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class BlindDateRoomFragment : Fragment() {

    private companion object {
        /**
         * Matched in onActivityResult to pick out the result of the dating list screen.
         */
        private const val TO_DATING_LIST_ACTIVITY_REQUEST_CODE = 1
    }

    private var isInit = false
    private lateinit var contentView: View
    private lateinit var roomGroupInfoView: RoomGroupInfoView
    private lateinit var maleGuestStateHintView: TextView
    private lateinit var femaleGuestStateHintView: TextView
    private lateinit var maleGuestNicknameView: TextView
    private lateinit var femaleGuestNicknameView: TextView
    private lateinit var maleGuestAvatarView: SimpleDraweeView
    private lateinit var femaleGuestAvatarView: SimpleDraweeView
    private lateinit var maleToMicButton: TextView
    private lateinit var femaleToMicButton: TextView
    private lateinit var maleGuestEmptyLayout: View
    private lateinit var femaleGuestEmptyLayout: View
    private lateinit var randomBlindDateButton: View
    private lateinit var countDownView: CircleTextProgressbar
    private lateinit var sendGiftDialog: SendGiftDialog
    private lateinit var fastSendGiftToMaleButton: SimpleDraweeView
    private lateinit var fastSendGiftToFemaleButton: SimpleDraweeView
    private lateinit var fastSendGiftToAnchorButton: SimpleDraweeView
    private lateinit var angelRankButton: SimpleDraweeView
    private lateinit var sendGiftToFemaleGuestButton: View
    private lateinit var sendGiftToMaleGuestButton: View
    private lateinit var sendGiftToAnchorButton: View
    private lateinit var inviteMicDialog: InviteMicDialog
    private lateinit var switchRoomButton: View
    private lateinit var femaleGuestDatingCountDownLayout: View
    private lateinit var anchorAvatarView: SimpleDraweeView
    private lateinit var anchorFlagView: ImageView
    private lateinit var anchorNicknameView: TextView
    private lateinit var anchorStateHintView: TextView
    private lateinit var femaleGuestInfoView: GuestInfoView
    private lateinit var maleGuestInfoView: GuestInfoView
    private lateinit var micListButton: TextView
    private lateinit var pauseTaskShareButton: View
    private lateinit var lockCouplePromptDialog: SelectDialog
    private lateinit var forceShareDialog: ForceShareDialog
    private lateinit var pauseTaskHintView: TextView
    private lateinit var roomTaskView: RoomTaskFloatingView
    private lateinit var checkInButton: SimpleDraweeView
    private lateinit var micListButtonBg: SimpleDraweeView

    private var isAnchor: Boolean = false
    private var prevTalkUserList: TalkUserList? = null
    private var roomStateInfo: RoomStateInfo? = null
    private var maleGuestInfo: TalkUserList.SeatData.User? = null
    private var femaleGuestInfo: TalkUserList.SeatData.User? = null
    private var switchFemaleGuestDialog: SelectDialog? = null

    /**
     * This receiver gets only the message types listed in onCreateView. It returns false after
     * handling each one.
     */
    private val msgReceiver = { type: String, _: String, msg: String ->
        handleMsg(type, msg)
        false
    }

    private val roomInReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onRoomIn(RoomController.getInstance().roomManager.roomStateInfo)
        }
    }

    private val pullStreamStateChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Push and pull stream callbacks apply only to rooms whose room_type is "live". Until
            // a room state arrives, roomStateInfo is null and every callback is ignored.
            if (roomStateInfo?.room_type != "live") {
                return
            }
            // The filter only matches the two stream callback actions, so action is always set. A
            // missing stateCode reads as -1 and a missing streamId as an empty string.
            onStreamStateChanged(intent.action!!, intent.getIntExtra("stateCode", -1), intent.getStringExtra("streamId") ?: "")
        }
    }

    private val taskIncomeStatusChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            onTaskIncomeStatusChanged(intent.getIntExtra("isIncome", 0), intent.getStringExtra("text") ?: "")
        }
    }

    private val handler = Handler(Handler.Callback { false })

    private val tempPleayedStreamIds = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view, gift dialog and widgets are built only on the first call and reused on later
        // view creations, because this fragment instance keeps them across onDestroyView. The
        // receivers below are registered on every call and removed in onDestroyView, so the two
        // must stay paired.
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_blind_date_room, container, false)
            sendGiftDialog = SendGiftDialog.Builder(context!!)
                    .addGiftListView(RoomDefaultGiftListView(context!!))
                    .addGiftListView(LuckyBagGiftListView(context!!))
                    .addGiftListView(BackpackGiftListView(context!!))
                    .addGiftListView(ActiveGiftListView(context!!))

                    .build()

            initSendGiftDialog()
            initView()
        }
        // Registered on every view creation and removed in onDestroyView, so messages only reach a
        // live view.
        MqttConnector.getInstance().registerMsgReceiver(msgReceiver, MsgTypeEnum.ROOM_MIC_LIST.key
                , MsgTypeEnum.ROOM_MIC_FORCE_OFF.key
                , MsgTypeEnum.CREATE_GROUP.key
                , MsgTypeEnum.FEMALE_FIRST_REWARD.key
                , MsgTypeEnum.LIVE_HEART.key
                , MsgTypeEnum.RAND_DATING.key
                , MsgTypeEnum.END_TALK_NOTICE.key
                , MsgTypeEnum.RECOMMEND_DATING.key
                , MsgTypeEnum.LOCK_COUPLE_NOTICE.key
                , MsgTypeEnum.REJECT_LOCK_COUPLE.key
                , MsgTypeEnum.ACCEPT_LOCK_COUPLE.key
                , MsgTypeEnum.APPLY_SEAT.key
                , MsgTypeEnum.FORCE_SHARE.key)

        LocalBroadcastManager.getInstance(context!!).registerReceiver(roomInReceiver, IntentFilter("com.yixin.qingshu.action.roomInSuccess"))
        // If the room was entered before roomInReceiver was registered, the broadcast has already
        // passed, so the current state is applied right away. A failure here is only logged, so
        // the stream and task receivers below still get registered.
        if (RoomController.getInstance().roomManager.roomStateInfo != null) {
            try {
                onRoomIn(RoomController.getInstance().roomManager.roomStateInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        LocalBroadcastManager.getInstance(context!!).registerReceiver(pullStreamStateChangedReceiver,
                IntentFilter("com.yixin.qingshu.action.PushStreamCallback").apply {
                    addAction("com.yixin.qingshu.action.PullStreamCallback")
                })
        LocalBroadcastManager.getInstance(context!!).registerReceiver(taskIncomeStatusChangedReceiver,
                IntentFilter("com.yixin.qingshu.action.taskIncomeStatusChanged"))
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        MqttConnector.getInstance().unRegisterMsgReceiver(msgReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(roomInReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(pullStreamStateChangedReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(taskIncomeStatusChangedReceiver)
        // Pending messages with what 200 and 201 are dropped so they cannot reach a destroyed
        // view.
        handler.removeMessages(200)
        handler.removeMessages(201)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result counts only when it has RESULT_OK and carries data.
        if (requestCode == TO_DATING_LIST_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // A uid of 0 is the default for a missing extra, so it is treated as no selection.
            data.getIntExtra("uid", 0).takeIf { it != 0 }?.let {
                RequestUtil.getInstance()["room/recommend-female"]
                        .addParam("dating_uid", it)
                        .addParam("uid", maleGuestInfo?.uid?.toLong() ?: 0)
                        .start { _, errorCode ->
                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                ToastUtils.getInstance().showToast(context, "推荐女嘉宾成功，等待男嘉宾确认")
                            }
                        }
            }
        }
    }

    private fun initSendGiftDialog() {
        sendGiftDialog.setOnSendGiftListener { gift, toUid, sendNumber ->
            if (gift.giftType == "gift" || gift.giftType == "backpack") {
                sendGift(gift, toUid, sendNumber)
            }
        }
    }

}
