package com.torvalia.qingshu.modules.room

import android.animation.Animator
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pelvonor.chat.modules.room.manager.RoomController
import com.yixin.qingshu.R

class BlindDateRoomFragment : Fragment() {
    // Shows or hides the hint over a stream's avatar view according to the stream's state code (0 = normal).
    private fun updateStateHint(
        code: Int,
        isPusher: Boolean,
        avatarView: View,
        tvStateHint: TextView,
        streamId: String
    ) {
        // Cancel any running fade first, so a fade-out's end callback cannot hide the avatar after
        // the error branch makes it visible.
        avatarView.animate().cancel()

        if (code == 0) {
            avatarView.animate().alpha(0f).setDuration(600).setListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    // Restore full opacity before hiding, so the avatar is opaque the next time it
                    // is shown.
                    avatarView.alpha = 1f
                    avatarView.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            }).start()
            tvStateHint.visibility = View.GONE

        } else {
            avatarView.visibility = View.VISIBLE
            tvStateHint.visibility = View.VISIBLE
            if (isPusher) {
                // The pusher sees only the hint, not the avatar.
                avatarView.visibility = View.GONE
                tvStateHint.setTextColor(0xFFFF2C55.toInt())
                val icon = ContextCompat.getDrawable(context!!, R.drawable.rz_error)!!
                // setCompoundDrawables draws nothing without bounds.
                icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
                tvStateHint.setCompoundDrawables(null, icon, null, null)
                tvStateHint.text = "其它用户可能看不见你，请检查摄像头和网络是否正常！"
            } else {
                tvStateHint.setTextColor(0xFFFFFFFF.toInt())
                tvStateHint.setCompoundDrawables(null, null, null, null)
                tvStateHint.text = buildString {
                    // A null anchor stream info gives the guest label.
                    append(
                        if (streamId == RoomController.getInstance().roomManager.anchorStreamInfo?.streamId) "红娘"
                        else "嘉宾"
                    )
                    append("网络不稳定")
                }
            }
        }
    }
}
