/*
 * Runs the blind-date room screen. It inflates one layout once, wires up the seat, gift, mic and
 * room buttons, then keeps the views in step with room state arriving from three sources. Room
 * entry comes from RoomController's stored state or a local broadcast and lands in onRoomIn. MQTT
 * messages of the registered types land in handleMsg, whose mic-list message feeds
 * updateGuestInfo. Push and pull stream callbacks land in onStreamStateChanged. Anchor, male and
 * female StreamInfo slots on RoomController's room manager are shared state, and their isPlayed
 * flags decide whether an avatar covers the video. Receivers are registered in onCreateView and
 * released in onDestroyView, which also drops the handler's pending messages.
 */
package com.torvalia.qingshu.modules.room

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.GiftList
import com.torvalia.qingshu.model.InviteSeat
import com.torvalia.qingshu.model.RoomTask
import com.torvalia.qingshu.model.StreamInfo
import com.torvalia.qingshu.modules.room.sendgiftdialog.ActiveGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.BackpackGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.IGift
import com.torvalia.qingshu.modules.room.sendgiftdialog.LuckyBagGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.RoomDefaultGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog
import com.torvalia.qingshu.modules.room.widgets.ForceShareDialog
import com.torvalia.qingshu.modules.room.widgets.GuestInfoView
import com.torvalia.qingshu.modules.room.widgets.LockCoupleDialog
import com.torvalia.qingshu.modules.room.widgets.RoomGroupInfoView
import com.torvalia.qingshu.modules.room.widgets.RoomTaskFloatingView
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.ResUtil
import com.torvalia.qingshu.util.SendGiftHelper
import com.torvalia.qingshu.util.StartBlindDateUtil
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.CircleTextProgressbar
import com.pelvonor.chat.customview.webview.MyWebView
import com.pelvonor.chat.model.RoomStateInfo
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.AlertDialog
import com.pelvonor.chat.modules.widgets.BSheetDialog
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject
import java.util.ArrayList

/**
 * Screen for a blind-date room with one anchor seat and two guest seats, male and female. Click
 * handlers read the nullable seat and room state when tapped, not when they are bound.
 *
 * Shows the two guest seats of the room: seat 1 drives the male guest views and seat 2 the female
 * guest views.
 */
class BlindDateRoomFragment : Fragment() {

    /**
     * onRoomIn posts the two handler codes as message what-values, and onRoomIn and onDestroyView
     * remove them.
     */
    internal companion object {
        /**
         * Only this request code is handled in onActivityResult; switchFemaleGuest starts its
         * request with the literal value 1, which matches it.
         */
        private const val TO_DATING_LIST_ACTIVITY_REQUEST_CODE = 1
        internal const val HANDLER_AUTO_SWITCH_ROOM = 200
        internal const val HANDLER_POST_ROOM_IN = 201
    }

    /**
     * Guards one-time inflation. Once set, later onCreateView calls return the same contentView
     * with all its bound views and listeners, and only receivers are registered again.
     */
    private var isInit = false
    private lateinit var contentView: View
    private lateinit var roomGroupInfoView: RoomGroupInfoView //房间玩法和标签
    private lateinit var micListButton: TextView //申请麦序
    private lateinit var micListButtonBg: SimpleDraweeView
    private lateinit var randomBlindDateButton: View
    private lateinit var countDownView: CircleTextProgressbar
    /**
     * Built once in onCreateView with four gift tabs, and shared by every gift button and the
     * fast-gift path through sendGift.
     */
    private lateinit var sendGiftDialog: SendGiftDialog
    /**
     * Created on first use and reused, so repeated invitations show the same dialog instance.
     */
    private var inviteMicDialog: InviteMicDialog? = null
    /**
     * Created lazily in the LOCK_COUPLE_NOTICE branch as a non-cancelable dialog; its message and
     * listener are replaced for every notice.
     */
    private var lockCouplePromptDialog: SelectDialog? = null
    private var forceShareDialog: ForceShareDialog? = null
    private var switchFemaleGuestDialog: SelectDialog? = null
    private lateinit var pauseTaskShareButton: View // 分享房间按钮
    private lateinit var pauseTaskHintView: TextView
    private lateinit var roomTaskView: RoomTaskFloatingView

    // ----------------------------------------- Anchor ------------------------------------------
    private lateinit var anchorAvatarView: SimpleDraweeView
    private lateinit var anchorFlagView: ImageView
    private lateinit var anchorNicknameView: TextView //主播昵称
    private lateinit var anchorStateHintView: TextView

    // ----------------------------------------- Send gift ---------------------------------------
    private lateinit var sendGiftToAnchorButton: View
    private lateinit var sendGiftToMaleGuestButton: View
    private lateinit var sendGiftToFemaleGuestButton: View
    private lateinit var switchRoomButton: View
    internal lateinit var checkInButton: SimpleDraweeView

    // ----------------------------------------- Male guest --------------------------------------
    internal lateinit var maleToMicButton: TextView
    /**
     * User on seat 1, replaced on every mic-list message and null while the seat is empty. The
     * male gift buttons dereference it with !!, and updateGuestInfo hides those buttons whenever
     * the seat is empty.
     */
    internal var maleGuestInfo: TalkUserList.SeatData.User? = null
    private lateinit var maleGuestInfoView: GuestInfoView
    private lateinit var maleGuestNicknameView: TextView
    private lateinit var maleGuestEmptyLayout: View
    private lateinit var maleGuestAvatarView: SimpleDraweeView
    private lateinit var maleGuestStateHintView: TextView

    // ----------------------------------------- Female guest ------------------------------------
    internal lateinit var femaleToMicButton: TextView
    /**
     * User on seat 2, kept the same way as maleGuestInfo but for the female seat and its buttons.
     */
    internal var femaleGuestInfo: TalkUserList.SeatData.User? = null
    private lateinit var femaleGuestInfoView: GuestInfoView
    private lateinit var femaleGuestNicknameView: TextView
    private lateinit var femaleGuestEmptyLayout: View
    private lateinit var femaleGuestAvatarView: SimpleDraweeView
    private lateinit var femaleGuestStateHintView: TextView
    private lateinit var femaleGuestDatingCountDownLayout: View

    private lateinit var angelRankButton: SimpleDraweeView
    private lateinit var fastSendGiftToAnchorButton: SimpleDraweeView // 相亲配置的快速送礼物按钮
    private lateinit var fastSendGiftToMaleButton: SimpleDraweeView
    private lateinit var fastSendGiftToFemaleButton: SimpleDraweeView

    /**
     * Set in onRoomIn from RoomController and false until then. initView reads RoomController
     * directly instead, because it runs before any room state exists.
     */
    private var isAnchor: Boolean = false //是否为房主
    private var prevTalkUserList: TalkUserList? = null
    /**
     * Assigned at the start of onRoomIn even for non-live rooms. Handlers that use !! on it depend
     * on onRoomIn having run.
     */
    internal var roomStateInfo: RoomStateInfo? = null

    /**
     * Forwards every message of the registered types to handleMsg. The value returned to
     * MqttConnector is false for every message.
     */
    private val msgReceiver = { type: String, _: String, msg: String ->
        handleMsg(type, msg)
        false
    }

    /**
     * Runs on the room-in-success local broadcast and applies whatever state RoomController holds
     * at that moment.
     */
    private val roomInReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onRoomIn(RoomController.getInstance().roomManager.roomStateInfo)
        }
    }

    /**
     * Handles both push and pull stream actions. Before onRoomIn, roomStateInfo is null, the
     * comparison with "live" fails and the event is dropped. A missing stateCode becomes -1, which
     * counts as not playing.
     */
    private val pullStreamStateChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (roomStateInfo?.room_type != "live") {
                return
            }
            onStreamStateChanged(intent.action!!, intent.getIntExtra("stateCode", -1), intent.getStringExtra("streamId") ?: "")
        }
    }

    /**
     * A missing isIncome extra becomes 0. onTaskIncomeStatusChanged treats 0 like any value other
     * than 1 and shows the pause hint.
     */
    private val taskIncomeStatusChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            onTaskIncomeStatusChanged(intent.getIntExtra("isIncome", 0), intent.getStringExtra("text") ?: "")
        }
    }

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment. Its
     * messages go to the callback object, which holds this fragment.
     */
    private val handler = Handler(BlindDateRoomFragmentHandlerCallback(this))

    /**
     * Stream ids reported as playing before any seat held them. When a seat with that stream id
     * appears, updateGuestInfo removes the id and marks the stream played, so video that started
     * early is not hidden behind the avatar.
     */
    private val tempPleayedStreamIds = ArrayList<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The layout, gift dialog and views are built only on the first call. Later calls skip
        // straight to registering receivers.
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_blind_date_room, container, false)
            // Tabs are added in this order; each list view gets the fragment's context, which must
            // be attached here.
            sendGiftDialog = SendGiftDialog.Builder(context!!)
                    .addGiftListView(RoomDefaultGiftListView(context!!))
                    .addGiftListView(LuckyBagGiftListView(context!!))
                    .addGiftListView(BackpackGiftListView(context!!))
                    .addGiftListView(ActiveGiftListView(context!!))

                    .build()

            // The send listener is set before initView so that any button shown afterwards already
            // sends through sendGift.
            initSendGiftDialog()
            initView()
        }
        // Registered on every view creation and unregistered in onDestroyView, so one active view
        // has one registration.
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

        // Registered before the stored-state check so that a room entry finishing after this point
        // still reaches onRoomIn.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(roomInReceiver, IntentFilter("com.yixin.qingshu.action.roomInSuccess"))
        // If the room was entered before this view existed, its state is applied at once. An
        // exception is printed and not rethrown, so view creation still returns contentView.
        if (RoomController.getInstance().roomManager.roomStateInfo != null) {
            try {
                onRoomIn(RoomController.getInstance().roomManager.roomStateInfo)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // One receiver covers both actions. onStreamStateChanged tells a local push from a remote
        // pull by comparing the action string.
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
        // Each receiver registered in onCreateView is released here, in the same set, so callbacks
        // stop reaching views of a destroyed layout.
        MqttConnector.getInstance().unRegisterMsgReceiver(msgReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(roomInReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(pullStreamStateChangedReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(taskIncomeStatusChangedReceiver)
        // Pending messages of both codes are dropped so they cannot reach a destroyed
        // view.
        handler.removeMessages(HANDLER_AUTO_SWITCH_ROOM)
        handler.removeMessages(HANDLER_POST_ROOM_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result carries the chosen female guest's uid. The takeIf drops a missing or zero
        // uid, so no request is sent without a selection.
        if (requestCode == TO_DATING_LIST_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            data.getIntExtra("uid", 0).takeIf { it != 0 }?.let {
                // Recommends the chosen user for the male seat, sending the male guest's uid or 0
                // when that seat is empty. Only success shows a toast; other error codes end
                // silently.
                RequestUtil.getInstance().get("room/recommend-female")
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
        // Only gifts of type "gift" or "backpack" go through sendGift here. Any other type chosen
        // in the dialog passes through this listener with no action.
        sendGiftDialog.setOnSendGiftListener { gift, toUid, sendNumber ->
            if (gift.giftType == "gift" || gift.giftType == "backpack") {
                sendGift(gift, toUid, sendNumber)
            }
        }
    }

    private fun initView() {
        // Pushes the top guide line below the status bar plus 40dp. For example, with dip2px
        // giving 120px and a 72px status bar, the margin is 192px.
        val topLineLayout = contentView.findViewById<View>(R.id.liveLayoutTopLine).layoutParams as ConstraintLayout.LayoutParams
        topLineLayout.topMargin = ScreenUtil.dip2px(40F) + ScreenUtil.getStatusBarHeight(context)
        contentView.findViewById<View>(R.id.liveLayoutTopLine).layoutParams = topLineLayout

        val anchorFullLiveRect = contentView.findViewById<View>(R.id.anchorLiveRect)
        val maleGuestFullLiveRect = contentView.findViewById<View>(R.id.maleGuestLiveRect)
        val femaleGuestFullLiveRect = contentView.findViewById<View>(R.id.femaleGuestLiveRect)
        anchorFullLiveRect.setOnClickListener(::onLiveRectClick)
        maleGuestFullLiveRect.setOnClickListener(::onLiveRectClick)
        femaleGuestFullLiveRect.setOnClickListener(::onLiveRectClick)
        // Each guest video rect is made a square of half the screen width, so on a 1080px-wide
        // screen both are 540 by 540 and fit side by side.
        val screenWidth = resources.displayMetrics.widthPixels
        maleGuestFullLiveRect.layoutParams.let {
            it.width = screenWidth / 2
            it.height = screenWidth / 2
            maleGuestFullLiveRect.layoutParams = it
        }
        femaleGuestFullLiveRect.layoutParams.let {
            it.width = screenWidth / 2
            it.height = screenWidth / 2
            femaleGuestFullLiveRect.layoutParams = it
        }


        // 嘉宾个人资料卡视图
        maleGuestInfoView = contentView.findViewById(R.id.maleGuestInfoView)
        // Gender 1 goes with seat 1 and gender 2 with seat 2, matching the seat indices that
        // updateGuestInfo reads.
        maleGuestInfoView.setGender(1)
        maleGuestInfoView.setOnSwitchPreChangeListener(BlindDateRoomFragmentMaleGuestInfoSwitchListener)


        femaleGuestInfoView = contentView.findViewById(R.id.femaleGuestInfoView)
        femaleGuestInfoView.setGender(2)
        femaleGuestInfoView.setOnSwitchPreChangeListener(BlindDateRoomFragmentFemaleGuestInfoSwitchListener)

        maleGuestEmptyLayout = contentView.findViewById(R.id.maleGuestEmptyLayout)
        femaleGuestEmptyLayout = contentView.findViewById(R.id.femaleGuestEmptyLayout)

        // 申请上麦按钮
        maleToMicButton = contentView.findViewById(R.id.maleToMicButton)
        femaleToMicButton = contentView.findViewById(R.id.femaleToMicButton)
        // Both mic buttons share one listener, and onMicButtonClick tells them apart by view id.
        val micButtonClickListener = View.OnClickListener { onMicButtonClick(it.id) }
        maleToMicButton.setOnClickListener(micButtonClickListener)
        femaleToMicButton.setOnClickListener(micButtonClickListener)
        // Read from RoomController at bind time because the isAnchor field is still false until
        // onRoomIn.
        val isHoster: Boolean = RoomController.getInstance().isAnchor
        if (!isHoster) {
            maleToMicButton.setText(R.string.click_to_mic)
            femaleToMicButton.setText(R.string.click_to_mic)
            // Only a user whose gender is 2 sees the female mic button. Every other value,
            // including an unset one, sees the male button.
            if (PreferenceManager.getInstance().userGender == 2) {
                maleToMicButton.visibility = View.GONE
                femaleToMicButton.visibility = View.VISIBLE
            } else {
                femaleToMicButton.visibility = View.GONE
                maleToMicButton.visibility = View.VISIBLE
            }
        } else {
            maleToMicButton.setText(R.string.invite_mic)
            femaleToMicButton.setText(R.string.invite_mic)
        }

        // 麦序列表
        micListButtonBg = contentView.findViewById(R.id.micListButtonBg)
        // Starts with the static background. Tag 0 marks the static state, and handleMsg switches
        // the controller only when the tag changes between 0 and 1.
        micListButtonBg.controller = null
        micListButtonBg.setImageResource(R.drawable.zjj_sm)
        micListButtonBg.tag = 0

        micListButton = contentView.findViewById(R.id.micListButton)
        micListButton.text = getString(R.string.request_mic)
        micListButton.setOnClickListener { onMicListButtonClicked() }

        // 主播昵称
        anchorNicknameView = contentView.findViewById(R.id.anchorNickname)
        anchorFlagView = contentView.findViewById(R.id.anchorFlag)
        // 男女嘉宾昵称
        maleGuestNicknameView = contentView.findViewById(R.id.maleGuestNickname)
        femaleGuestNicknameView = contentView.findViewById(R.id.femaleGuestNickname)

        sendGiftToAnchorButton = contentView.findViewById(R.id.sendGiftToAnchorButton)
        // Uses the room state's id as the recipient. Before onRoomIn the let block is skipped and
        // the tap does nothing.
        sendGiftToAnchorButton.setOnClickListener {
            roomStateInfo?.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, false, false) }
        }

        // 礼物按钮
        contentView.findViewById<View>(R.id.giftButton).setOnClickListener {
            // Opens the same dialog for the same target as the anchor button and differs only in
            // the fourth argument.
            roomStateInfo?.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, true, false) }
        }

        // 嘉宾礼物按钮
        sendGiftToMaleGuestButton = contentView.findViewById(R.id.sendGiftToMaleGuestButton)
        sendGiftToMaleGuestButton.setOnClickListener {
            // Uses !! on the seat user; updateGuestInfo hides this button while seat 1 is empty.
            maleGuestInfo!!.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, false, false) }
        }

        sendGiftToFemaleGuestButton = contentView.findViewById(R.id.sendGiftToFemaleGuestButton)
        sendGiftToFemaleGuestButton.setOnClickListener {
            femaleGuestInfo!!.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, false, false) }
        }

        // 快速礼物按钮 （送主播xx）
        fastSendGiftToAnchorButton = contentView.findViewById(R.id.fastSendGiftToAnchorButton)
        fastSendGiftToAnchorButton.setOnClickListener {
            // Builds a minimal Gift whose only set field is the sixth, filled with the room's
            // fast_gift_id as text, and sends one unit to the anchor's id.
            val gift = roomStateInfo!!.fast_gift_id.toString().let {
                GiftList.Gift("", 0, 0, "", "", it, "", "", "", "", "", "", mutableListOf(), "", "", 0, arrayListOf(), 0)
            }
            sendGift(gift, mutableListOf(roomStateInfo!!.id.toInt()), 1)
        }
        fastSendGiftToMaleButton = contentView.findViewById(R.id.fastSendGiftToMaleButton)
        fastSendGiftToMaleButton.setOnClickListener {
            val gift = roomStateInfo!!.fast_gift_id.toString().let {
                GiftList.Gift("", 0, 0, "", "", it, "", "", "", "", "", "", mutableListOf(), "", "", 0, arrayListOf(), 0)
            }
            // Sends the same one-unit fast gift to the male guest's id; the button is hidden while
            // the seat is empty or held by the current user.
            sendGift(gift, mutableListOf(maleGuestInfo!!.id.toInt()), 1)
        }
        fastSendGiftToFemaleButton = contentView.findViewById(R.id.fastSendGiftToFemaleButton)
        fastSendGiftToFemaleButton.setOnClickListener {
            val gift = roomStateInfo!!.fast_gift_id.toString().let {
                GiftList.Gift("", 0, 0, "", "", it, "", "", "", "", "", "", mutableListOf(), "", "", 0, arrayListOf(), 0)
            }
            // Same as the male path but for the female seat, which gets its button visibility from
            // the female branch of updateGuestInfo.
            sendGift(gift, mutableListOf(femaleGuestInfo!!.id.toInt()), 1)
        }

        // 房间玩法和标签
        roomGroupInfoView = contentView.findViewById(R.id.roomGroupInfoView)

        checkInButton = contentView.findViewById(R.id.checkInButton)
        checkInButton.setOnClickListener {
            // Checks in to the room's id with empty strings for the five c_ parameters;
            // BlindDateRoomFragmentCheckInCallback handles the reply.
            roomStateInfo!!.let { checkIn(it.id.toInt(), "", "", "", "", "") }
        }

        // 房间任务
        roomTaskView = contentView.findViewById(R.id.roomTaskView)

        // 随机相亲
        randomBlindDateButton = contentView.findViewById(R.id.randomBlindDateButton)
        randomBlindDateButton.setOnClickListener { randomBlindDate() }

        // 换房间
        switchRoomButton = contentView.findViewById(R.id.switchRoomButton)
        switchRoomButton.setOnClickListener { switchRoom() }

        // 主播休息中的布局和元素
        pauseTaskHintView = contentView.findViewById(R.id.pauseTaskHint)
        pauseTaskShareButton = contentView.findViewById(R.id.pauseTaskShareButton)
        // Shown together with pauseTaskHintView only while onTaskIncomeStatusChanged reports a
        // status other than 1.
        pauseTaskShareButton.setOnClickListener(BlindDateRoomFragmentShareClickListener)

        femaleGuestDatingCountDownLayout = contentView.findViewById(R.id.femaleGuestDatingCountDownLayout)
        countDownView = contentView.findViewById(R.id.countDown)
        anchorAvatarView = contentView.findViewById(R.id.anchorAvatar)
        anchorStateHintView = contentView.findViewById(R.id.anchorStateHint)
        maleGuestAvatarView = contentView.findViewById(R.id.maleGuestAvatar)
        maleGuestStateHintView = contentView.findViewById(R.id.maleGuestStateHint)
        femaleGuestAvatarView = contentView.findViewById(R.id.femaleGuestAvatar)
        femaleGuestStateHintView = contentView.findViewById(R.id.femaleGuestStateHint)

        angelRankButton = contentView.findViewById(R.id.angelRankButton)
        // angel_rank is JSON text with title and link fields; a missing field opens the web view
        // with an empty string in its place.
        angelRankButton.setOnClickListener {
            val linkString = roomStateInfo!!.angel_rank
            val jsonObject = JSONObject(linkString)
            MyWebView.getInstance().setTitle(jsonObject.optString("title", "")).setUrl(jsonObject.optString("link", "")).show(activity)
        }
    }

    private fun onLiveRectClick(v: View) {
        if (v.id == R.id.anchorLiveRect) {
            // A viewer tapping the anchor's video gets the gift dialog for the anchor. The anchor
            // tapping their own video gets nothing.
            if (!isAnchor) {
                RoomController.getInstance().baseRoomHelper.liveRoomPresenter.widgetsHelper.showSendGiftDialog(roomStateInfo!!.id.toInt(), roomStateInfo!!.nickname, roomStateInfo!!.avatar, false, false)
            }
        } else {
            // Any rect other than the anchor's is read as a guest seat; only the male rect id
            // selects seat 1 and everything else selects seat 2.
            val guestInfo = if (v.id == R.id.maleGuestLiveRect) maleGuestInfo else femaleGuestInfo
            if (guestInfo != null) {
                // The anchor, or the guest tapping their own seat, gets an action sheet. Item 1
                // appears for both, and items 2 and 3 only for the anchor. Other viewers get the
                // gift dialog, and a tap on an empty seat does nothing.
                if (isAnchor || guestInfo.id == PreferenceManager.getInstance().getUserId()) {
                    val builder = BSheetDialog.Builder(context)
                            .addItem(1, "下麦")
                    if (isAnchor) {
                        builder.addItem(2, "踢出房间")
                                .addItem(3, "个人主页")
                    }
                    builder.setOnItemClickListener(BlindDateRoomFragmentGuestActionListener(this, guestInfo))
                            .build().show()
                } else {
                    RoomController.getInstance().baseRoomHelper.liveRoomPresenter.widgetsHelper.showSendGiftDialog(guestInfo.id.toInt(), guestInfo.nickname, guestInfo.avatar, false, false)
                }
            }
        }
    }

    private fun onMicListButtonClicked() {
        // A viewer whose own-gender seat is empty is sent through that mic button, and so through
        // onMicButtonClick. For example, a gender-1 viewer with seat 1 free triggers
        // maleToMicButton; everyone else gets the waiting-list dialog.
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
            // For the anchor, the male button invites with to=1 and passes the female guest's id,
            // and the female button uses to=2 with the male guest's id. An empty opposite seat
            // passes uid 0.
            var to = 2
            var uid = 0
            if (buttonId == R.id.maleToMicButton) {
                to = 1
                uid = femaleGuestInfo?.id?.toInt() ?: 0
            } else {
                uid = maleGuestInfo?.id?.toInt() ?: 0
            }
            if (inviteMicDialog == null) {
                inviteMicDialog = InviteMicDialog(context!!)
            }
            inviteMicDialog!!.show(RoomController.getInstance().roomManager.roomId.toInt(), to, uid)
        } else {
            // A viewer whose own-gender seat is already taken gets no action. Any gender other
            // than 2 is checked against the male seat.
            if (PreferenceManager.getInstance().getUserGender() == 2 && femaleGuestInfo != null) {
                return
            }
            if (PreferenceManager.getInstance().getUserGender() != 2 && maleGuestInfo != null) {
                return
            }
            RoomController.getInstance().baseRoomHelper.doUpMic(PreferenceManager.getInstance().getUserId().toLong())
        }
    }

    private fun changeBlindProgress(progress: Int) {
        // Posts the given progress value for the current room without a callback, so the reply is
        // not examined.
        RequestUtil.getInstance().post("room/blind-date-progress")
                .addParam("room_id", RoomController.getInstance().getRoomManager().getRoomId())
                .addParam("progress", progress)
                .start()
    }

    fun checkIn(toUid: Int, appId: String, ticket: String, randStr: String, route: String, key: String) {
        // The recipient goes in as "id" and the five c_ values pass through unchanged. The
        // callback receives toUid so it knows which check-in finished.
        RequestUtil.getInstance().get("/room/check-in").addParam("c_id", appId)
                .addParam("c_route", route)
                .addParam("c_key", key)
                .addParam("id", toUid)
                .addParam("c_ticket", ticket)
                .addParam("c_rand", randStr)
                .start(BlindDateRoomFragmentCheckInCallback(this, toUid))
    }

    private fun onChatMsgListHeightChanged() {
        // 找到派对房资料高度 如果为GONE 就是相亲房 显示第一个为男嘉宾
        val relativeView = if (roomGroupInfoView.visibility == View.VISIBLE) roomGroupInfoView else contentView.findViewById<View>(R.id.maleGuestLiveRect)
        // Posted so the measurement runs after layout. The broadcast carries the bottom edge on
        // screen, e.g. a view at y=300 with height 540 gives top=840, plus the group view's
        // visibility.
        relativeView.post {
            val location = IntArray(2)
            relativeView.getLocationOnScreen(location)
            val intent = Intent("com.yixin.qingshu.action.roomChatMsgListSizeChanged")
            LocalBroadcastManager.getInstance(context!!).sendBroadcast(intent.putExtra("top", location[1] + relativeView.height).putExtra("visibility", roomGroupInfoView.visibility))
        }
    }

    private fun switchRoom() {
        switchRoom(false)
    }

    private fun switchFemaleGuest() {
        if (isAnchor) {
            // The anchor picks a replacement from DatingListActivity, whose result comes back
            // through onActivityResult with the chosen uid.
            startActivityForResult(Intent(context, DatingListActivity::class.java).putExtra("roomId", roomStateInfo!!.id.toInt()), 1)
        } else {
            if (switchFemaleGuestDialog == null) {
                switchFemaleGuestDialog = SelectDialog.Builder(context)
                        .setTitle("更换女嘉宾")
                        .build()
            }
            // Message and listener are reset on every call so the coin cost shown is the current
            // room's start_talk_coin. Position 1 confirms and requests a change with guest id 0.
            switchFemaleGuestDialog!!.setMessage("是否要更换当前女嘉宾？（" + roomStateInfo!!.start_talk_coin + "金币）")
            switchFemaleGuestDialog!!.setOnSelectedListener { position, which ->
                if (position == 1) {
                    changeFemaleGuest(0)
                }
            }
            // The isShowing check stops a second show of the same dialog while it is already up.
            if (!switchFemaleGuestDialog!!.isShowing) {
                switchFemaleGuestDialog!!.show()
            }
        }
    }

    private fun changeFemaleGuest(guestId: Int) {
        RequestUtil.getInstance().get("room/change-date-user").addParam("room_id", roomStateInfo!!.id)
                .addParam("dating_uid", guestId)
                .start(BlindDateRoomFragmentChangeFemaleGuestCallback)
    }

    private fun randomBlindDate() {
        // The coin cost line is left out for users whose gender is 2. Confirming with position 1
        // goes to switchRoom(true).
        SelectDialog.Builder(context!!).setTitle("随缘相亲")
                .setMessage("智能匹配缘分，开启视频相亲" + if (PreferenceManager.getInstance().getUserGender() == 2) "" else ("\n(" + roomStateInfo!!.start_talk_coin + "金币)"))
                .setOnSelectedListener { position: Int, which: Boolean ->
                    if (position == 1) {
                        switchRoom(true)
                    }
                }.build().show()
    }

    private fun switchRoom(isRandomBlindDate: Boolean) {
        // Looks at the seat of the user's own gender. An empty seat gives uid 0, which differs
        // from any nonzero user id and so passes the check.
        val currentGuest = if (PreferenceManager.getInstance().getUserGender() == 2) femaleGuestInfo else maleGuestInfo
        val guestUid = currentGuest?.uid?.toInt() ?: 0
        val myUid = PreferenceManager.getInstance().getUserId()
        // A user sitting in the seat is blocked with a dialog. Otherwise both the random date and
        // the room switch start a blind date from the current room id, and isRandomBlindDate only
        // changes the dialog text.
        if (guestUid.toLong() == myUid.toLong()) {
            AlertDialog.Builder(context!!).setTitle("您当前正在相亲")
                    .setMessage("请先离开嘉宾位再使用" + (if (isRandomBlindDate) "随缘相亲" else "切换房间") + "功能")
                    .setButtonText(R.string.iknow).build().show()
        } else {
            StartBlindDateUtil.startBlindDate(activity!!, roomStateInfo!!.id.toInt())
        }
    }

    private fun sendGift(gift: IGift, toUid: List<Int>, sendNumber: Int) {
        // The room id is read at send time and also given to the callback, so the callback sees
        // the room the gift was sent in.
        val roomId = roomStateInfo!!.id.toInt()
        SendGiftHelper.sendGift(sendGiftDialog, gift, toUid, sendNumber, roomId, BlindDateRoomFragmentGiftSentCallback(roomId))

    }
    // Refreshes the male (seat 1) and female (seat 2) guest views from the seat list.
    private fun updateGuestInfo(talkUserList: TalkUserList) {
        // Indices 1 and 2 must exist in seat_list_data; a shorter list throws here before any view
        // changes.
        maleGuestInfo = talkUserList.seat_list_data[1].user
        femaleGuestInfo = talkUserList.seat_list_data[2].user

        if (maleGuestInfo != null) {
            val streamId = talkUserList.seat_list_data[1].stream_id
            // The stream was reported playing before this seat held it. The id is taken off the
            // list, the stream is recorded as played, and the avatar is hidden. Setting the tag
            // makes the reload block below skip this avatar.
            if (tempPleayedStreamIds.contains(streamId)) {
                tempPleayedStreamIds.remove(streamId)
                RoomController.getInstance().roomManager.maleGuestStreamInfo = StreamInfo(maleGuestInfo!!.uid.toInt(), streamId, true)
                maleGuestAvatarView.tag = maleGuestInfo!!.avatar
                maleGuestAvatarView.animate().cancel()
                maleGuestAvatarView.visibility = View.GONE
            }

            // The tag holds the avatar URL last shown. The image is reloaded only when it changes,
            // so repeated mic-list messages for the same guest cause no flicker.
            if (maleGuestInfo!!.avatar != maleGuestAvatarView.tag) {
                val user_id = maleGuestInfo!!.uid.toInt()
                // An existing StreamInfo for the same uid is kept so its isPlayed flag survives. A
                // different uid gets a fresh StreamInfo whose played flag is left to its
                // constructor's default.
                if (RoomController.getInstance().roomManager.maleGuestStreamInfo == null || user_id != RoomController.getInstance().roomManager.maleGuestStreamInfo.uid) {
                    RoomController.getInstance().roomManager.maleGuestStreamInfo = StreamInfo(user_id, streamId)
                }
                maleGuestAvatarView.tag = maleGuestInfo!!.avatar
                maleGuestAvatarView.setImageBitmap(null)
                maleGuestAvatarView.setImageURI(OtherUtils.getFileUrl(maleGuestInfo!!.avatar))

                // The avatar is shown only while the stream is not playing, so it does not cover
                // video that is already running.
                if (RoomController.getInstance().roomManager.maleGuestStreamInfo == null || !RoomController.getInstance().roomManager.maleGuestStreamInfo.isPlayed) {
                    maleGuestAvatarView.animate().cancel()
                    maleGuestAvatarView.visibility = View.VISIBLE
                }
            }
            maleGuestInfoView.setGuestInfo(maleGuestInfo!!.height, maleGuestInfo!!.age, maleGuestInfo!!.marriage,
                    maleGuestInfo!!.city, maleGuestInfo!!.month_income, maleGuestInfo!!.job)
            maleGuestInfoView.showGuestInfo()

            maleGuestNicknameView.text = maleGuestInfo!!.nickname
            maleGuestEmptyLayout.visibility = View.GONE

            // Gift buttons are hidden when the seat holds the current user, so nobody is offered
            // gifts to themselves.
            val visibility = if (maleGuestInfo!!.uid.toInt() == PreferenceManager.getInstance().userId) View.GONE else View.VISIBLE
            sendGiftToMaleGuestButton.visibility = visibility
            fastSendGiftToMaleButton.visibility = visibility

        } else {
            // A non-null tag means a guest was shown before. Clearing the stream slot makes later
            // callbacks for the old stream id fall into the tempPleayedStreamIds branch of
            // onStreamStateChanged.
            if (maleGuestAvatarView.tag != null) {
                RoomController.getInstance().roomManager.maleGuestStreamInfo = null
                maleGuestAvatarView.tag = null
                maleGuestAvatarView.setImageBitmap(null)
                maleGuestAvatarView.visibility = View.GONE
            }
            // Placeholder text fills every field before the card is hidden, so an old guest's
            // details are not left behind.
            maleGuestInfoView.setGuestInfo("秘密", "秘密", "秘密", "秘密", "秘密", "秘密")
            maleGuestEmptyLayout.visibility = View.VISIBLE
            maleGuestInfoView.hideGuestInfo()
            sendGiftToMaleGuestButton.visibility = View.GONE
            fastSendGiftToMaleButton.visibility = View.GONE
        }

        if (femaleGuestInfo != null) {
            // Same steps as the male seat, using seat 2 and the female stream slot.
            val streamId = talkUserList.seat_list_data[2].stream_id
            if (tempPleayedStreamIds.contains(streamId)) {
                tempPleayedStreamIds.remove(streamId)
                RoomController.getInstance().roomManager.femaleGuestStreamInfo = StreamInfo(femaleGuestInfo!!.uid.toInt(), streamId, true)
                femaleGuestAvatarView.tag = femaleGuestInfo!!.avatar
                femaleGuestAvatarView.animate().cancel()
                femaleGuestAvatarView.visibility = View.GONE
            }

            if (femaleGuestInfo!!.avatar != femaleGuestAvatarView.tag) {
                val user_id = femaleGuestInfo!!.uid.toInt()
                if (RoomController.getInstance().roomManager.femaleGuestStreamInfo == null || user_id != RoomController.getInstance().roomManager.femaleGuestStreamInfo.uid) {
                    RoomController.getInstance().roomManager.femaleGuestStreamInfo = StreamInfo(user_id, streamId)
                }
                femaleGuestAvatarView.tag = femaleGuestInfo!!.avatar
                femaleGuestAvatarView.setImageBitmap(null)
                femaleGuestAvatarView.setImageURI(OtherUtils.getFileUrl(femaleGuestInfo!!.avatar))

                if (RoomController.getInstance().roomManager.femaleGuestStreamInfo == null || !RoomController.getInstance().roomManager.femaleGuestStreamInfo.isPlayed) {
                    femaleGuestAvatarView.animate().cancel()
                    femaleGuestAvatarView.visibility = View.VISIBLE
                }
            }
            femaleGuestInfoView.setGuestInfo(femaleGuestInfo!!.height, femaleGuestInfo!!.age, femaleGuestInfo!!.marriage,
                    femaleGuestInfo!!.city, femaleGuestInfo!!.month_income, femaleGuestInfo!!.job)
            femaleGuestInfoView.showGuestInfo()

            femaleGuestNicknameView.text = femaleGuestInfo!!.nickname
            femaleGuestEmptyLayout.visibility = View.GONE

            // Same self-check as the male seat: the current user sees no gift buttons on their own
            // seat.
            val visibility = if (femaleGuestInfo!!.uid.toInt() == PreferenceManager.getInstance().userId) View.GONE else View.VISIBLE
            sendGiftToFemaleGuestButton.visibility = visibility
            fastSendGiftToFemaleButton.visibility = visibility

        } else {
            // Clears the female stream slot only when a guest was shown before, as in the male
            // branch.
            if (femaleGuestAvatarView.tag != null) {
                RoomController.getInstance().roomManager.femaleGuestStreamInfo = null
                femaleGuestAvatarView.tag = null
                femaleGuestAvatarView.setImageBitmap(null)
                femaleGuestAvatarView.visibility = View.GONE
            }
            femaleGuestInfoView.setGuestInfo("秘密", "秘密", "秘密", "秘密", "秘密", "秘密")
            femaleGuestEmptyLayout.visibility = View.VISIBLE
            femaleGuestInfoView.hideGuestInfo()
            sendGiftToFemaleGuestButton.visibility = View.GONE
            fastSendGiftToFemaleButton.visibility = View.GONE
        }
    }

    fun lockCouple() {
        // Passes both seat users as they are, so either may be null when a seat is empty.
        LockCoupleDialog(context!!).show(maleGuestInfo, femaleGuestInfo)
    }

    private fun handleLockCouple(accept: Int, maleUid: Int, femaleUid: Int) {
        // accept is 1 or 0 as chosen in the notice dialog; the reply goes to
        // BlindDateRoomFragmentHandleLockCoupleCallback.
        RequestUtil.getInstance().get("user/handle-lock-couple")
                .addParam("accept", accept)
                .addParam("male_uid", maleUid)
                .addParam("room_id", roomStateInfo!!.id)
                .addParam("female_uid", femaleUid)
                .start(BlindDateRoomFragmentHandleLockCoupleCallback)
    }

    private fun onRoomIn(roomStateInfo: RoomStateInfo) {
        // Stored before the room type check, so handlers reading roomStateInfo work in any room
        // type while the view updates below run only for live rooms.
        this.roomStateInfo = roomStateInfo
        if ("live" != roomStateInfo.room_type) return

        // Early-played ids from a previous room are dropped, so they cannot match a seat in this
        // one.
        tempPleayedStreamIds.clear()

        anchorAvatarView.setImageURI(OtherUtils.getFileUrl(roomStateInfo.avatar))
        // An anchor stream already playing keeps its StreamInfo and the avatar stays as it is.
        // Otherwise a fresh StreamInfo is made for the room stream and the avatar is shown until
        // playback is reported.
        if (RoomController.getInstance().roomManager.anchorStreamInfo == null || !RoomController.getInstance().roomManager.anchorStreamInfo.isPlayed) {
            RoomController.getInstance().roomManager.anchorStreamInfo = StreamInfo(roomStateInfo.id.toInt(), roomStateInfo.room_stream_id)
            anchorAvatarView.animate().cancel()
            anchorAvatarView.visibility = View.VISIBLE
        }
        // Both seats show as empty until the next mic-list message fills them through
        // updateGuestInfo.
        maleGuestEmptyLayout.visibility = View.VISIBLE
        femaleGuestEmptyLayout.visibility = View.VISIBLE
        isAnchor = RoomController.getInstance().isAnchor
        sendGiftToAnchorButton.visibility = if (isAnchor) View.GONE else View.VISIBLE
        fastSendGiftToAnchorButton.visibility = if (isAnchor) View.GONE else View.VISIBLE
        anchorNicknameView.text = roomStateInfo.nickname
        anchorFlagView.setImageResource(ResUtil.getMatchmakerLevelResId(roomStateInfo.matchmaker_user.matchmaker_level))

        roomGroupInfoView.initData(roomStateInfo.gc_id, roomStateInfo.id.toInt(), roomStateInfo.is_join_group)
        // When the group view hides itself, the shared room state is marked as joined. The chat
        // list position is then measured again because the reference view has changed.
        roomGroupInfoView.setOnVisibilityChangedListener {
            // A hidden group view means the user has joined the group
            if (roomGroupInfoView.visibility == View.GONE) {
                RoomController.getInstance().roomManager.roomStateInfo.is_join_group = 1
            }
            onChatMsgListHeightChanged()
        }

        // A second measurement runs 200ms later to catch layout that settles after room entry.
        contentView.postDelayed({ onChatMsgListHeightChanged() }, 200)

        // room_show_check_in is compared as the string "1"; any other value hides the check-in
        // button.
        if ("1" == roomStateInfo.room_show_check_in) {
            val ctrl = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(ApiUtils.getAssetHost() + "big-image/qiandao.webp"))
                    .setAutoPlayAnimations(true)
                    .setOldController(checkInButton.controller)
                    .build()
            checkInButton.controller = ctrl
            checkInButton.visibility = View.VISIBLE
        } else {
            checkInButton.visibility = View.GONE
        }

        if (!RoomController.getInstance().isAnchor) {
            // A start_talk_coin of 0 shows the plain text; otherwise the coin amount is formatted
            // into the label.
            maleToMicButton.text = if (roomStateInfo.start_talk_coin == 0) getString(R.string.click_to_mic) else getString(R.string.click_to_mic_male, roomStateInfo.start_talk_coin.toString())
        }

        if (roomStateInfo.room_task != null) {
            // room_task is JSON text parsed into RoomTask, and its current and next tasks feed the
            // floating view.
            val roomTask = JSONUtil.fromJSON(roomStateInfo.room_task, RoomTask::class.java)
            roomTaskView.onRoomTaskChanged(roomTask.currentTask, roomTask.nextTask)
        }

        // Pending messages from an earlier entry are removed first, so entering again does not
        // queue duplicates. The post-room-in message is sent at once, and viewers also get the
        // auto-switch message 15000ms later.
        handler.removeMessages(HANDLER_AUTO_SWITCH_ROOM)
        handler.removeMessages(HANDLER_POST_ROOM_IN)
        handler.sendEmptyMessage(HANDLER_POST_ROOM_IN)
        if (isAnchor) {
            switchRoomButton.visibility = View.GONE
        } else {
            switchRoomButton.visibility = View.VISIBLE
            handler.sendEmptyMessageDelayed(HANDLER_AUTO_SWITCH_ROOM, 15000)
        }

        // All three fast-gift buttons share the one icon configured for the room.
        val iconUrl = OtherUtils.getFileUrl(roomStateInfo.fast_gift_icon)
        fastSendGiftToAnchorButton.setImageURI(iconUrl)
        fastSendGiftToMaleButton.setImageURI(iconUrl)
        fastSendGiftToFemaleButton.setImageURI(iconUrl)

        // The pause hint starts hidden on each room entry and is shown again only by a task-income
        // broadcast.
        pauseTaskHintView.visibility = View.GONE
        pauseTaskShareButton.visibility = View.GONE

        if (roomStateInfo.angel_rank != null) {
            val angelRankJson = roomStateInfo.angel_rank
            // angel_rank is parsed as JSON; a missing icon field gives an empty string to
            // getFileUrl.
            angelRankButton.setImageURI(OtherUtils.getFileUrl(JSONObject(angelRankJson).optString("icon", "")))
            angelRankButton.visibility = View.VISIBLE
        } else {
            angelRankButton.visibility = View.GONE
        }
    }

    private fun onStreamStateChanged(action: String, stateCode: Int, streamId: String) {
        var avatarView: View? = null
        var stateHintView: TextView? = null

        val roomManager = RoomController.getInstance().roomManager
        // The stream id is matched against the anchor, male and female slots in that order. The
        // first match sets that slot's isPlayed to whether stateCode is 0.
        if (streamId == roomManager.anchorStreamInfo?.streamId) {
            avatarView = anchorAvatarView
            stateHintView = anchorStateHintView
            roomManager.anchorStreamInfo!!.isPlayed = stateCode == 0
        } else if (streamId == roomManager.maleGuestStreamInfo?.streamId) {
            avatarView = maleGuestAvatarView
            stateHintView = maleGuestStateHintView
            roomManager.maleGuestStreamInfo!!.isPlayed = stateCode == 0
        } else if (streamId == roomManager.femaleGuestStreamInfo?.streamId) {
            avatarView = femaleGuestAvatarView
            stateHintView = femaleGuestStateHintView
            roomManager.femaleGuestStreamInfo!!.isPlayed = stateCode == 0
        } else if (stateCode == 0) {
            tempPleayedStreamIds.add(streamId)
        } else {
            tempPleayedStreamIds.remove(streamId)
        }

        if (avatarView != null && stateHintView != null) {
            // The hint is updated only for a matched slot. A push callback means the local user's
            // own outgoing stream.
            updateStateHint(stateCode, "com.yixin.qingshu.action.PushStreamCallback" == action, avatarView, stateHintView, streamId)
        }
    }

    private fun onTaskIncomeStatusChanged(isIncome: Int, msg: String) {
        // 1 hides the pause hint and share button. Every other value shows the message with the
        // share button.
        if (isIncome == 1) {
            pauseTaskHintView.visibility = View.GONE
            pauseTaskShareButton.visibility = View.GONE
            pauseTaskHintView.isSelected = false
        } else {
            pauseTaskHintView.text = msg
            pauseTaskHintView.visibility = View.VISIBLE
            pauseTaskShareButton.visibility = View.VISIBLE
            pauseTaskHintView.isSelected = true
        }
    }

    // Shows or hides the hint over a stream's avatar view according to the stream's state code (0 = normal).
    private fun updateStateHint(
        code: Int,
        isPusher: Boolean,
        avatarView: View,
        tvStateHint: TextView,
        streamId: String
    ) {
        // Any running fade is cancelled first, so a show that follows a fade is not undone when
        // the old animation ends.
        avatarView.animate().cancel()

        if (code == 0) {
            // Code 0 fades the avatar to alpha 0 over 600ms, and the listener acts on the view
            // when the fade ends.
            avatarView.animate().alpha(0f).setDuration(600).setListener(BlindDateRoomFragmentHideAvatarListener(avatarView)).start()
            tvStateHint.visibility = View.GONE

        } else {
            // A non-zero code shows the avatar and hint. The pusher branch hides the avatar again,
            // so the user's own preview stays visible under a warning.
            avatarView.visibility = View.VISIBLE
            tvStateHint.visibility = View.VISIBLE
            if (isPusher) {
                avatarView.visibility = View.GONE
                // Text colors are set explicitly in both branches because the same hint view is
                // reused for both kinds of message.
                tvStateHint.setTextColor(0xFFFF2C55.toInt())
                val icon = ContextCompat.getDrawable(context!!, R.drawable.rz_error)!!
                // setCompoundDrawables needs bounds, so they are set to the drawable's minimum
                // size before it is placed above the text.
                icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
                tvStateHint.setCompoundDrawables(null, icon, null, null)
                tvStateHint.text = "其它用户可能看不见你，请检查摄像头和网络是否正常！"
            } else {
                tvStateHint.setTextColor(0xFFFFFFFF.toInt())
                tvStateHint.setCompoundDrawables(null, null, null, null)
                // The label depends on whether the stream is the anchor's slot; any other stream
                // is labelled as a guest.
                tvStateHint.text = buildString {
                    append(
                        if (streamId == RoomController.getInstance().roomManager.anchorStreamInfo?.streamId) "红娘"
                        else "嘉宾"
                    )
                    append("网络不稳定")
                }
            }
        }
    }

    // 按消息类型处理房间消息
    fun handleMsg(type: String, msg: String) {
        val roomController = RoomController.getInstance()
        // Voice rooms skip all handling. The payload is parsed as JSON before the type is checked,
        // so malformed text throws here.
        if (roomController.isVoice) return
        val jsonObject = JSONObject(msg)
        when (type) {
            // 接收当前排麦用户个数等排麦信息
            MsgTypeEnum.ROOM_MIC_LIST.key -> {
                val userList = JSONUtil.fromJSON(
                    jsonObject.optString("data"),
                    TalkUserList::class.java
                )
                // The parsed list is kept in prevTalkUserList as the latest mic-list payload.
                prevTalkUserList = userList
                //如果排麦大于0, 文本显示排麦人数
                //且抢麦背景变为动画背景
                if (userList.getWant_talk_user_count() > 0) {
                    micListButton.text =
                        getString(
                            R.string.mic_list_,
                            userList.getWant_talk_user_count().toString()
                        )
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
                        micListButtonBg.controller = null
                        micListButtonBg.setImageResource(R.drawable.zjj_sm)
                        micListButtonBg.tag = 0
                    }
                }
                // Seat views are refreshed first, then the room helper gets the same list for its
                // own mic list.
                updateGuestInfo(userList)
                roomController.getBaseRoomHelper().refreshMicList(userList)
            }
            // Acts only when the target user id matches the current user; a missing field gives 0.
            // In a private room the user is also logged out before the toast.
            MsgTypeEnum.ROOM_MIC_FORCE_OFF.key ->
                if ((jsonObject.optJSONObject("data")?.optJSONObject("to_user")?.optInt("id")
                        ?: 0) == PreferenceManager.getInstance().userId) {
                    if (roomStateInfo!!.getIs_private() == 1) RoomController.getInstance()
                        .getBaseRoomHelper().getLiveRoomPresenter().logout()
                    ToastUtils.getInstance().showToast(context!!, "您已被下麦!")
                }
            // 接收创建群消息, 更新群信息
            MsgTypeEnum.CREATE_GROUP.key -> {
                // A missing gc_id becomes 0. The anchor is counted as already in the group and
                // everyone else as not joined.
                roomStateInfo!!.setGc_id(jsonObject.optJSONObject("data")?.optInt("gc_id") ?: 0)
                roomStateInfo!!.setIs_join_group(if (isAnchor) 1 else 0)
                roomGroupInfoView.initData(
                    roomStateInfo!!.getGc_id(),
                    roomStateInfo!!.getId().toInt(),
                    roomStateInfo!!.getIs_join_group()
                )
            }

            MsgTypeEnum.LIVE_HEART.key -> {
                // A message without a data object ends the handling with no change.
                val jsonObj = jsonObject.optJSONObject("data") ?: return
                val matchmakerOnlineState = jsonObj.optInt("matchmaker", 0)
                val maleOnlineState = jsonObj.optInt("male", 0)
                val femaleOnlineState = jsonObj.optInt("female", 0)
                // Only streams already playing are updated. An online state of 0 maps to code -1,
                // which shows the hint, and any other state maps to 0, which fades the avatar.
                if (roomController.getRoomManager()!!.anchorStreamInfo != null && roomController.getRoomManager()!!.anchorStreamInfo.isPlayed)
                    updateStateHint(
                        if (matchmakerOnlineState == 0) -1 else 0,
                        isAnchor,
                        anchorAvatarView,
                        anchorStateHintView,
                        roomController.getRoomManager()!!.anchorStreamInfo?.streamId ?: ""
                    )
                if (roomController.getRoomManager()!!.maleGuestStreamInfo != null && roomController.getRoomManager()!!.maleGuestStreamInfo.isPlayed)
                    // The male hint is the user's own warning only when the seat's uid is the
                    // current user.
                    updateStateHint(
                        if (maleOnlineState == 0) -1 else 0,
                        PreferenceManager.getInstance().userId == roomController.getRoomManager()!!.maleGuestStreamInfo?.uid,
                        maleGuestAvatarView,
                        maleGuestStateHintView,
                        roomController.getRoomManager()!!.maleGuestStreamInfo?.streamId ?: ""
                    )
                if (roomController.getRoomManager()!!.femaleGuestStreamInfo != null && roomController.getRoomManager()!!.femaleGuestStreamInfo.isPlayed)
                    updateStateHint(
                        if (femaleOnlineState == 0) -1 else 0,
                        PreferenceManager.getInstance().userId == roomController.getRoomManager()!!.femaleGuestStreamInfo?.uid,
                        femaleGuestAvatarView,
                        femaleGuestStateHintView,
                        roomController.getRoomManager()!!.femaleGuestStreamInfo?.streamId ?: ""
                    )
            }
            MsgTypeEnum.LOCK_COUPLE_NOTICE.key -> {
                // The notice must carry a data object; the !! throws without one.
                val data = jsonObject.optJSONObject("data")!!
                val maleUid = data.optInt("male_uid", 0)
                val femaleUid = data.optInt("female_uid", 0)
                if (lockCouplePromptDialog == null) {
                    lockCouplePromptDialog = SelectDialog.Builder(context!!)
                        .setTitle("系统消息")
                        .setCancelable(false)
                        .build()
                }
                // A dialog still open from an earlier notice is dismissed before its message and
                // listener are replaced.
                if (lockCouplePromptDialog!!.isShowing) {
                    lockCouplePromptDialog!!.dismiss()
                }
                lockCouplePromptDialog!!.setMessage(data.optString("ask_msg", ""))
                // Choice index 1 accepts with 1; any other index rejects with 0. Both carry the
                // uids from this notice.
                lockCouplePromptDialog!!.setOnSelectedListener { index, _ ->
                    handleLockCouple(if (index == 1) 1 else 0, maleUid, femaleUid)
                }
                lockCouplePromptDialog!!.show()
            }
            MsgTypeEnum.REJECT_LOCK_COUPLE.key -> {
                // The anchor only gets a toast. Others have any open lock prompt closed and see
                // the memo in a dialog.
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
                // The type is set on the parsed model before it is handed to
                // BlindDateInviteDialog.
                model.type = MsgTypeEnum.APPLY_SEAT.key
                BlindDateInviteDialog.show(model)
            }
            MsgTypeEnum.FORCE_SHARE.key -> {
                // Created on first use with the activity and reused. A message that arrives while
                // it is showing is ignored, and a missing title becomes an empty string.
                if (forceShareDialog == null) {
                    forceShareDialog = ForceShareDialog(activity!!)
                }
                if (!forceShareDialog!!.isShowing) {
                    forceShareDialog!!.show(jsonObject.optJSONObject("data")?.optString("title")?:"")
                }
            }
        }
    }
}
