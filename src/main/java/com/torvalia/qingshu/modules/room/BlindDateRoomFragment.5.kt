package com.torvalia.qingshu.modules.room

import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.RoomTask
import com.torvalia.qingshu.model.StreamInfo
import com.torvalia.qingshu.modules.room.widgets.LockCoupleDialog
import com.torvalia.qingshu.modules.room.widgets.RoomGroupInfoView
import com.torvalia.qingshu.modules.room.widgets.RoomTaskFloatingView
import com.torvalia.qingshu.util.ResUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.model.RoomStateInfo
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class BlindDateRoomFragment : Fragment() {

    companion object {
        private const val HANDLER_AUTO_SWITCH_ROOM = 200
        private const val HANDLER_POST_ROOM_IN = 201
    }

    private lateinit var contentView: View

    private var roomStateInfo: RoomStateInfo? = null

    private val handler = Handler()

    private var isAnchor = false

    // ----------------------------------------- Anchor ------------------------------------------
    private lateinit var anchorAvatarView: SimpleDraweeView
    private lateinit var anchorFlagView: ImageView
    private lateinit var anchorNicknameView: TextView
    private lateinit var anchorStateHintView: TextView

    // ----------------------------------------- Send gift ---------------------------------------
    private lateinit var sendGiftToAnchorButton: View
    private lateinit var switchRoomButton: View
    private lateinit var checkInButton: SimpleDraweeView

    // ----------------------------------------- Male guest --------------------------------------
    private lateinit var maleToMicButton: TextView
    private var maleGuestInfo: TalkUserList.SeatData.User? = null
    private lateinit var maleGuestEmptyLayout: View
    private lateinit var maleGuestAvatarView: SimpleDraweeView
    private lateinit var maleGuestStateHintView: TextView

    // ----------------------------------------- Female guest ------------------------------------
    private var femaleGuestInfo: TalkUserList.SeatData.User? = null
    private lateinit var femaleGuestEmptyLayout: View
    private lateinit var femaleGuestAvatarView: SimpleDraweeView
    private lateinit var femaleGuestStateHintView: TextView

    private lateinit var angelRankButton: SimpleDraweeView
    private lateinit var fastSendGiftToAnchorButton: SimpleDraweeView
    private lateinit var fastSendGiftToMaleButton: SimpleDraweeView
    private lateinit var fastSendGiftToFemaleButton: SimpleDraweeView

    private lateinit var roomTaskView: RoomTaskFloatingView
    private val tempPleayedStreamIds: ArrayList<String> = ArrayList()

    private lateinit var pauseTaskHintView: TextView
    private lateinit var roomGroupInfoView: RoomGroupInfoView
    private lateinit var pauseTaskShareButton: View

    fun lockCouple() {
        // Throws if the fragment is not attached, because context is null then.
        LockCoupleDialog(context!!).show(maleGuestInfo, femaleGuestInfo)
    }

    /**
     * Needs onRoomIn to have run first, since roomStateInfo is force-unwrapped. The response is
     * ignored.
     */
    private fun handleLockCouple(accept: Int, maleUid: Int, femaleUid: Int) {
        RequestUtil.getInstance().get("user/handle-lock-couple")
                .addParam("accept", accept)
                .addParam("male_uid", maleUid)
                .addParam("room_id", roomStateInfo!!.id)
                .addParam("female_uid", femaleUid)
                .start { _, _ -> }
    }

    private fun onRoomIn(roomStateInfo: RoomStateInfo) {
        // Stored before the room-type check so that handleLockCouple can read the room id even for
        // rooms that return early.
        this.roomStateInfo = roomStateInfo
        if ("live" != roomStateInfo.room_type) return

        tempPleayedStreamIds.clear()

        anchorAvatarView.setImageURI(OtherUtils.getFileUrl(roomStateInfo.avatar))
        // Replace the anchor stream only when none exists or it has not started playing, so a
        // stream that is already playing survives a repeated room-in.
        if (RoomController.getInstance().roomManager.anchorStreamInfo == null || !RoomController.getInstance().roomManager.anchorStreamInfo.isPlayed) {
            // toInt throws if the room id is not numeric.
            RoomController.getInstance().roomManager.anchorStreamInfo = StreamInfo(roomStateInfo.id.toInt(), roomStateInfo.room_stream_id)
            anchorAvatarView.animate().cancel()
            anchorAvatarView.visibility = View.VISIBLE
        }
        maleGuestEmptyLayout.visibility = View.VISIBLE
        femaleGuestEmptyLayout.visibility = View.VISIBLE
        isAnchor = RoomController.getInstance().isAnchor
        sendGiftToAnchorButton.visibility = if (isAnchor) View.GONE else View.VISIBLE
        fastSendGiftToAnchorButton.visibility = if (isAnchor) View.GONE else View.VISIBLE
        anchorNicknameView.text = roomStateInfo.nickname
        anchorFlagView.setImageResource(ResUtil.getMatchmakerLevelResId(roomStateInfo.matchmaker_user.matchmaker_level))

        roomGroupInfoView.initData(roomStateInfo.gc_id, roomStateInfo.id.toInt(), roomStateInfo.is_join_group)
        // The listener also re-runs the height update, since showing or hiding the group view
        // changes the space left for chat.
        roomGroupInfoView.setOnVisibilityChangedListener {
            // A hidden group view means the user has joined the group
            if (roomGroupInfoView.visibility == View.GONE) {
                RoomController.getInstance().roomManager.roomStateInfo.is_join_group = 1
            }
            onChatMsgListHeightChanged()
        }

        // Deferred 200 ms so the chat list height is recomputed after this layout pass, not before
        // it.
        contentView.postDelayed({ onChatMsgListHeightChanged() }, 200)

        // The flag is compared as the string "1". Any other value, including null, hides the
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
            // A start_talk_coin of 0 shows the plain label. Otherwise the coin count is formatted
            // into it, for example 10 gives the male variant with "10".
            maleToMicButton.text = if (roomStateInfo.start_talk_coin == 0) getString(R.string.click_to_mic) else getString(R.string.click_to_mic_male, roomStateInfo.start_talk_coin.toString())
        }

        if (roomStateInfo.room_task != null) {
            val roomTask = JSONUtil.fromJSON(roomStateInfo.room_task, RoomTask::class.java)
            roomTaskView.onRoomTaskChanged(roomTask.currentTask, roomTask.nextTask)
        }

        // Drop pending messages first so that repeated room-ins never stack up several
        // post-room-in or auto-switch timers.
        handler.removeMessages(HANDLER_AUTO_SWITCH_ROOM)
        handler.removeMessages(HANDLER_POST_ROOM_IN)
        handler.sendEmptyMessage(HANDLER_POST_ROOM_IN)
        if (isAnchor) {
            switchRoomButton.visibility = View.GONE
        } else {
            switchRoomButton.visibility = View.VISIBLE
            // Only viewers get the auto-switch, which fires after 15000 ms unless another room-in
            // cancels it.
            handler.sendEmptyMessageDelayed(HANDLER_AUTO_SWITCH_ROOM, 15000)
        }

        val iconUrl = OtherUtils.getFileUrl(roomStateInfo.fast_gift_icon)
        fastSendGiftToAnchorButton.setImageURI(iconUrl)
        fastSendGiftToMaleButton.setImageURI(iconUrl)
        fastSendGiftToFemaleButton.setImageURI(iconUrl)

        pauseTaskHintView.visibility = View.GONE
        pauseTaskShareButton.visibility = View.GONE

        if (roomStateInfo.angel_rank != null) {
            val angelRankJson = roomStateInfo.angel_rank
            // angel_rank is a JSON string. A missing "icon" gives an empty string to getFileUrl.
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
        if (streamId == roomManager.anchorStreamInfo?.streamId) {
            avatarView = anchorAvatarView
            stateHintView = anchorStateHintView
            // anchorStreamInfo cannot be null here: a null would give null, which never equals the
            // non-null streamId. A state code of 0 means the stream is playing.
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
            // The push flag is true only for the push-stream callback action. Every other action
            // counts as playback.
            updateStateHint(stateCode, "com.yixin.qingshu.action.PushStreamCallback" == action, avatarView, stateHintView, streamId)
        }
    }

    private fun onTaskIncomeStatusChanged(isIncome: Int, msg: String) {
        // Only 1 counts as earning. Any other value shows msg with the share button.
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
}
