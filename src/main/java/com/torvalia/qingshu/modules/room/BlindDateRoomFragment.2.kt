package com.torvalia.qingshu.modules.room

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.torvalia.qingshu.model.GiftList
import com.torvalia.qingshu.modules.room.widgets.GuestInfoView
import com.torvalia.qingshu.modules.room.widgets.RoomGroupInfoView
import com.torvalia.qingshu.modules.room.widgets.RoomTaskFloatingView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.CircleTextProgressbar
import com.pelvonor.chat.customview.webview.MyWebView
import com.pelvonor.chat.model.RoomStateInfo
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.room.manager.RoomController
import com.yixin.qingshu.R
import org.json.JSONObject

/**
 * Screen for a blind-date room with one anchor seat and two guest seats, male and female. Click
 * handlers read the nullable seat and room state when tapped, not when they are bound.
 */
class BlindDateRoomFragment : Fragment() {

    private var isAnchor = false

    internal var roomStateInfo: RoomStateInfo? = null
    internal var maleGuestInfo: TalkUserList.SeatData.User? = null
    internal var femaleGuestInfo: TalkUserList.SeatData.User? = null

    private lateinit var contentView: View
    private lateinit var roomGroupInfoView: RoomGroupInfoView //房间玩法和标签
    private lateinit var micListButton: TextView //申请麦序
    private lateinit var micListButtonBg: SimpleDraweeView
    private lateinit var anchorNicknameView: TextView //主播昵称
    private lateinit var anchorFlagView: ImageView
    private lateinit var maleGuestNicknameView: TextView
    internal lateinit var maleToMicButton: TextView
    private lateinit var femaleGuestNicknameView: TextView
    internal lateinit var femaleToMicButton: TextView
    private lateinit var sendGiftToAnchorButton: View
    private lateinit var sendGiftToMaleGuestButton: View
    private lateinit var sendGiftToFemaleGuestButton: View
    private lateinit var fastSendGiftToAnchorButton: SimpleDraweeView // 相亲配置的快速送礼物按钮
    private lateinit var fastSendGiftToMaleButton: SimpleDraweeView
    private lateinit var fastSendGiftToFemaleButton: SimpleDraweeView
    private lateinit var roomTaskView: RoomTaskFloatingView
    internal lateinit var checkInButton: SimpleDraweeView
    private lateinit var angelRankButton: SimpleDraweeView

    private lateinit var countDownView: CircleTextProgressbar

    private lateinit var pauseTaskShareButton: View // 分享房间按钮
    private lateinit var pauseTaskHintView: TextView
    private lateinit var randomBlindDateButton: View
    private lateinit var switchRoomButton: View

    private lateinit var anchorAvatarView: SimpleDraweeView
    private lateinit var anchorStateHintView: TextView

    private lateinit var maleGuestInfoView: GuestInfoView
    private lateinit var maleGuestEmptyLayout: View
    private lateinit var maleGuestAvatarView: SimpleDraweeView
    private lateinit var maleGuestStateHintView: TextView

    private lateinit var femaleGuestInfoView: GuestInfoView
    private lateinit var femaleGuestEmptyLayout: View
    private lateinit var femaleGuestAvatarView: SimpleDraweeView
    private lateinit var femaleGuestStateHintView: TextView
    private lateinit var femaleGuestDatingCountDownLayout: View

    /**
     * Requires contentView to be inflated first. Binds every lateinit view, so no view field may
     * be read before this runs.
     */
    private fun initView() {
        val topLineLayout = contentView.findViewById<View>(R.id.liveLayoutTopLine).layoutParams as ConstraintLayout.LayoutParams
        topLineLayout.topMargin = ScreenUtil.dip2px(40F) + ScreenUtil.getStatusBarHeight(context)
        contentView.findViewById<View>(R.id.liveLayoutTopLine).layoutParams = topLineLayout

        val anchorFullLiveRect = contentView.findViewById<View>(R.id.anchorLiveRect)
        val maleGuestFullLiveRect = contentView.findViewById<View>(R.id.maleGuestLiveRect)
        val femaleGuestFullLiveRect = contentView.findViewById<View>(R.id.femaleGuestLiveRect)
        anchorFullLiveRect.setOnClickListener(::onLiveRectClick)
        maleGuestFullLiveRect.setOnClickListener(::onLiveRectClick)
        femaleGuestFullLiveRect.setOnClickListener(::onLiveRectClick)
        val screenWidth = resources.displayMetrics.widthPixels
        // Each guest video area is a square half the screen wide. A 1080px screen gives 540x540,
        // and integer division turns 1081 into 540.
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
        // Gender codes used in this screen are 1 for the male seat and 2 for the female seat. Code
        // 2 is also what the user's gender is compared with below.
        maleGuestInfoView.setGender(1)
        maleGuestInfoView.setOnSwitchPreChangeListener { canSwitched: Boolean ->
        }


        femaleGuestInfoView = contentView.findViewById(R.id.femaleGuestInfoView)
        femaleGuestInfoView.setGender(2)
        femaleGuestInfoView.setOnSwitchPreChangeListener { canSwitched: Boolean ->
        }

        maleGuestEmptyLayout = contentView.findViewById(R.id.maleGuestEmptyLayout)
        femaleGuestEmptyLayout = contentView.findViewById(R.id.femaleGuestEmptyLayout)

        // 申请上麦按钮
        maleToMicButton = contentView.findViewById(R.id.maleToMicButton)
        femaleToMicButton = contentView.findViewById(R.id.femaleToMicButton)
        // One listener serves both seats, and onMicButtonClick tells them apart by view id.
        val micButtonClickListener = View.OnClickListener { onMicButtonClick(it.id) }
        maleToMicButton.setOnClickListener(micButtonClickListener)
        femaleToMicButton.setOnClickListener(micButtonClickListener)
        val isHoster: Boolean = RoomController.getInstance().isAnchor
        // A viewer sees only the mic button for their own gender's seat. Any gender value other
        // than 2, including an unset one, gets the male button. For the anchor, visibility is left
        // as the layout set it and only the label changes.
        if (!isHoster) {
            maleToMicButton.setText(R.string.click_to_mic)
            femaleToMicButton.setText(R.string.click_to_mic)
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
        // The controller is cleared before a local drawable is shown on this Drawee view.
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
        sendGiftToAnchorButton.setOnClickListener {
            // Does nothing until roomStateInfo is set.
            roomStateInfo?.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, false, false) }
        }

        // 礼物按钮
        contentView.findViewById<View>(R.id.giftButton).setOnClickListener {
            // Same target as the anchor gift button. Only the fourth flag differs, and it is true
            // here.
            roomStateInfo?.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, true, false) }
        }

        // 嘉宾礼物按钮
        sendGiftToMaleGuestButton = contentView.findViewById(R.id.sendGiftToMaleGuestButton)
        sendGiftToMaleGuestButton.setOnClickListener {
            // Requires maleGuestInfo to be set. With null, the !! throws.
            maleGuestInfo!!.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, false, false) }
        }

        sendGiftToFemaleGuestButton = contentView.findViewById(R.id.sendGiftToFemaleGuestButton)
        sendGiftToFemaleGuestButton.setOnClickListener {
            femaleGuestInfo!!.let { sendGiftDialog.show(it.id.toInt(), it.nickname, it.avatar, false, false) }
        }

        // 快速礼物按钮 （送主播xx）
        fastSendGiftToAnchorButton = contentView.findViewById(R.id.fastSendGiftToAnchorButton)
        fastSendGiftToAnchorButton.setOnClickListener {
            // Requires roomStateInfo. Only the fast gift id is filled in, as the sixth field, and
            // every other gift field is blank or zero. One gift goes to one recipient.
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
            // Also requires maleGuestInfo, besides roomStateInfo for the gift id.
            sendGift(gift, mutableListOf(maleGuestInfo!!.id.toInt()), 1)
        }
        fastSendGiftToFemaleButton = contentView.findViewById(R.id.fastSendGiftToFemaleButton)
        fastSendGiftToFemaleButton.setOnClickListener {
            val gift = roomStateInfo!!.fast_gift_id.toString().let {
                GiftList.Gift("", 0, 0, "", "", it, "", "", "", "", "", "", mutableListOf(), "", "", 0, arrayListOf(), 0)
            }
            // Also requires femaleGuestInfo, besides roomStateInfo for the gift id.
            sendGift(gift, mutableListOf(femaleGuestInfo!!.id.toInt()), 1)
        }

        // 房间玩法和标签
        roomGroupInfoView = contentView.findViewById(R.id.roomGroupInfoView)

        checkInButton = contentView.findViewById(R.id.checkInButton)
        checkInButton.setOnClickListener {
            // Check-in passes only the room id. The other five arguments are always empty.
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
        pauseTaskShareButton.setOnClickListener {
        }

        femaleGuestDatingCountDownLayout = contentView.findViewById(R.id.femaleGuestDatingCountDownLayout)
        countDownView = contentView.findViewById(R.id.countDown)
        anchorAvatarView = contentView.findViewById(R.id.anchorAvatar)
        anchorStateHintView = contentView.findViewById(R.id.anchorStateHint)
        maleGuestAvatarView = contentView.findViewById(R.id.maleGuestAvatar)
        maleGuestStateHintView = contentView.findViewById(R.id.maleGuestStateHint)
        femaleGuestAvatarView = contentView.findViewById(R.id.femaleGuestAvatar)
        femaleGuestStateHintView = contentView.findViewById(R.id.femaleGuestStateHint)

        angelRankButton = contentView.findViewById(R.id.angelRankButton)
        angelRankButton.setOnClickListener {
            // angel_rank holds a JSON object string. A malformed string makes the JSONObject
            // constructor throw JSONException. A missing "title" or "link" key becomes an empty
            // string.
            val linkString = roomStateInfo!!.angel_rank
            val jsonObject = JSONObject(linkString)
            MyWebView.getInstance().setTitle(jsonObject.optString("title", "")).setUrl(jsonObject.optString("link", "")).show(activity)
        }
    }

}
