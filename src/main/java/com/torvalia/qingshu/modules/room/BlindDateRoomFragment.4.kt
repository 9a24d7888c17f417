package com.torvalia.qingshu.modules.room

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torvalia.qingshu.model.StreamInfo
import com.torvalia.qingshu.modules.room.widgets.GuestInfoView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.OtherUtils
import java.util.ArrayList

/**
 * Shows the two guest seats of the room: seat 1 drives the male guest views and seat 2 the female
 * guest views.
 */
class BlindDateRoomFragment : Fragment() {

    private lateinit var maleGuestAvatarView: SimpleDraweeView
    private lateinit var maleGuestInfoView: GuestInfoView
    private lateinit var femaleGuestAvatarView: SimpleDraweeView
    private lateinit var femaleGuestInfoView: GuestInfoView

    var maleGuestInfo: TalkUserList.SeatData.User? = null
    var femaleGuestInfo: TalkUserList.SeatData.User? = null

    private lateinit var maleGuestNicknameView: TextView
    private lateinit var femaleGuestNicknameView: TextView

    private lateinit var maleGuestEmptyLayout: View
    private lateinit var femaleGuestEmptyLayout: View

    private lateinit var sendGiftToMaleGuestButton: View
    private lateinit var fastSendGiftToMaleButton: SimpleDraweeView
    private lateinit var sendGiftToFemaleGuestButton: View
    private lateinit var fastSendGiftToFemaleButton: SimpleDraweeView

    /**
     * Stream ids that are matched against the seat data below; each one is removed the first time
     * its seat is seen, so it takes effect once.
     */
    private val tempPleayedStreamIds = ArrayList<String>()

    // Refreshes the male (seat 1) and female (seat 2) guest views from the seat list.
    private fun updateGuestInfo(talkUserList: TalkUserList) {
        // seat_list_data must hold at least three entries, or these lookups throw.
        maleGuestInfo = talkUserList.seat_list_data[1].user
        femaleGuestInfo = talkUserList.seat_list_data[2].user

        if (maleGuestInfo != null) {
            val streamId = talkUserList.seat_list_data[1].stream_id
            // When this stream id was queued, the guest's StreamInfo is marked played and the tag
            // is set to the current avatar, so the avatar-change branch below is skipped and the
            // avatar stays hidden.
            if (tempPleayedStreamIds.contains(streamId)) {
                tempPleayedStreamIds.remove(streamId)
                RoomController.getInstance().roomManager.maleGuestStreamInfo = StreamInfo(maleGuestInfo!!.uid.toInt(), streamId, true)
                maleGuestAvatarView.tag = maleGuestInfo!!.avatar
                maleGuestAvatarView.animate().cancel()
                maleGuestAvatarView.visibility = View.GONE
            }

            // The view's tag holds the last avatar loaded into it, so the image is reloaded only
            // when the avatar value changes.
            if (maleGuestInfo!!.avatar != maleGuestAvatarView.tag) {
                val user_id = maleGuestInfo!!.uid.toInt()
                // A StreamInfo for the same uid is kept as is, which preserves its isPlayed flag
                // across refreshes.
                if (RoomController.getInstance().roomManager.maleGuestStreamInfo == null || user_id != RoomController.getInstance().roomManager.maleGuestStreamInfo.uid) {
                    RoomController.getInstance().roomManager.maleGuestStreamInfo = StreamInfo(user_id, streamId)
                }
                maleGuestAvatarView.tag = maleGuestInfo!!.avatar
                // Clearing the bitmap first keeps the previous guest's picture from showing while
                // the new one loads.
                maleGuestAvatarView.setImageBitmap(null)
                maleGuestAvatarView.setImageURI(OtherUtils.getFileUrl(maleGuestInfo!!.avatar))

                // The avatar is made visible only while no stream for this seat is marked played.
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

            // Gift buttons are hidden on the seat held by the current user.
            val visibility = if (maleGuestInfo!!.uid.toInt() == PreferenceManager.getInstance().userId) View.GONE else View.VISIBLE
            sendGiftToMaleGuestButton.visibility = visibility
            fastSendGiftToMaleButton.visibility = visibility

        } else {
            // A non-null tag means a guest was shown here, so leaving the seat resets the stream
            // info and avatar only once.
            if (maleGuestAvatarView.tag != null) {
                RoomController.getInstance().roomManager.maleGuestStreamInfo = null
                maleGuestAvatarView.tag = null
                maleGuestAvatarView.setImageBitmap(null)
                maleGuestAvatarView.visibility = View.GONE
            }
            maleGuestInfoView.setGuestInfo("秘密", "秘密", "秘密", "秘密", "秘密", "秘密")
            maleGuestEmptyLayout.visibility = View.VISIBLE
            maleGuestInfoView.hideGuestInfo()
        }

        // Mirrors the male branch for seat 2 and femaleGuestStreamInfo.
        if (femaleGuestInfo != null) {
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

            val visibility = if (femaleGuestInfo!!.uid.toInt() == PreferenceManager.getInstance().userId) View.GONE else View.VISIBLE
            sendGiftToFemaleGuestButton.visibility = visibility
            fastSendGiftToFemaleButton.visibility = visibility

        } else {
            if (femaleGuestAvatarView.tag != null) {
                RoomController.getInstance().roomManager.femaleGuestStreamInfo = null
                femaleGuestAvatarView.tag = null
                femaleGuestAvatarView.setImageBitmap(null)
                femaleGuestAvatarView.visibility = View.GONE
            }
            femaleGuestInfoView.setGuestInfo("秘密", "秘密", "秘密", "秘密", "秘密", "秘密")
            femaleGuestEmptyLayout.visibility = View.VISIBLE
            femaleGuestInfoView.hideGuestInfo()
        }
    }
}
