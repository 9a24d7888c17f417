/*
 * Shows a single room speaker announcement as a clickable banner and hides it when the
 * announcement's end time passes. setSpeaker fills the icon, avatar, VIP flag, nickname and text,
 * stores the room id and end time, and queues a delayed message whose handler callback runs
 * hideSpeaker. Detaching cancels that message and reattaching requeues it from the stored end
 * time, so the hide still happens after the view leaves and rejoins the window. A click enters the
 * stored room only when its id is positive.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.torvalia.qingshu.model.RoomSpeaker
import com.torvalia.qingshu.util.RoomInUtil
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class SpeakerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Every message on this handler, whatever its code, hides the banner; returning true marks it
     * handled.
     */
    private val autoHideHandler = Handler(Handler.Callback {
        hideSpeaker()
        true
    })

    private val speakerIcon: SimpleDraweeView
    private val avatarView: SimpleDraweeView
    private val vipFlagView: View
    private val nicknameView: TextView
    private val speakerContentView: TextView

    private var roomId = 0

    /**
     * Absolute end time in milliseconds, kept so onAttachedToWindow can recompute the remaining
     * delay; 0 means nothing was ever shown.
     */
    private var hideAtMs = 0L

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_speaker_view, this, true)
        speakerIcon = findViewById<SimpleDraweeView>(R.id.speakerIcon)
        avatarView = findViewById<SimpleDraweeView>(R.id.avatar)
        vipFlagView = findViewById(R.id.vipFlag)
        nicknameView = findViewById(R.id.nickname)
        speakerContentView = findViewById(R.id.speakerContent)

        isFocusable = true
        isClickable = true
        setOnClickListener {
            if (roomId > 0) RoomInUtil.roomIn(context, roomId)
        }

        visibility = GONE
    }

    fun setSpeaker(speaker: RoomSpeaker) {
        // endAt is in seconds, so endAt 100 gives endTs 100000 ms; an announcement that has
        // already expired is ignored and leaves the current banner untouched.
        val endTs = speaker.data.msg.endAt * 1000
        if (endTs > System.currentTimeMillis()) {
            roomId = speaker.data.user.inRoom.toInt()

            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(SPEAKER_ICON)
                .setAutoPlayAnimations(true)
                .setOldController(speakerIcon.controller)
                .build()
            speakerIcon.controller = controller

            avatarView.setImageURI(OtherUtils.getFileUrl(speaker.data.user.avatar))
            val vipData = speaker.data.user.vipData
            vipFlagView.visibility =
                if (vipData != null && vipData.level > 0) VISIBLE else GONE
            nicknameView.text = speaker.data.user.nickname + ":"

            speakerContentView.text = speaker.data.msg.content
            speakerContentView.isSelected = true

            // Hide the speaker automatically once its end time is reached
            val showDuration = endTs - System.currentTimeMillis()
            // Drops any hide queued by an earlier announcement so only this end time applies.
            autoHideHandler.removeMessages(200)
            hideAtMs = endTs
            autoHideHandler.sendEmptyMessageDelayed(200, showDuration)

            visibility = VISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A past end time gives a negative delay, which Handler treats as zero, so the banner
        // hides at once.
        if (visibility == VISIBLE && hideAtMs > 0) {
            autoHideHandler.removeMessages(200)
            autoHideHandler.sendEmptyMessageDelayed(200, hideAtMs - System.currentTimeMillis())
        }
    }

    override fun onDetachedFromWindow() {
        autoHideHandler.removeMessages(200)
        super.onDetachedFromWindow()
    }

    private fun hideSpeaker() {
        speakerIcon.controller = null
        speakerIcon.setImageBitmap(null)

        speakerContentView.isSelected = false

        visibility = GONE
    }

    private companion object {
        private val SPEAKER_ICON = Uri.Builder()
            .scheme("res")
            .path(R.drawable.laba.toString())
            .build()
    }
}
