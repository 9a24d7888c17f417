/*
 * Queues room animation entities and plays them one at a time, sending each by its concrete type
 * to one of three child animation views inflated from the layout. play appends to animationList
 * and starts the chain only when nothing is playing. Each child's completion callback pulls the
 * next entry, and an empty queue clears isPlaying. Attaching or detaching drops the queue and
 * resets the flag.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.torvalia.qingshu.model.AngleWardAnimationEntity
import com.torvalia.qingshu.model.LockCoupleAnimationEntity
import com.torvalia.qingshu.model.WardRoomAnimationEntity
import com.yixin.qingshu.R

class RoomAnimationView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Marker type; innerPlay matches entities by their concrete class.
     */
    interface RoomAnimationEntity

    interface AnimationPlayer {
        /**
         * The callback passed from innerPlay pulls the next queued entry.
         */
        fun play(roomAnimationEntity: RoomAnimationEntity, onPlaySuccessCallback: () -> Unit)
    }

    private val lockCoupleAnimationView: LockCoupleAnimationView
    private val angleWardAnimationView: AngelWardAnimationView
    private val wardAnimationView: WardAnimationView

    private val animationList = ArrayList<RoomAnimationEntity>()
    /**
     * True from the first queued play until playNextAnimation finds the queue empty.
     */
    private var isPlaying = false

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_room_animation_view, this, true)
        lockCoupleAnimationView = findViewById(R.id.lockCoupleAnimation)
        angleWardAnimationView = findViewById(R.id.angleWardAnimation)
        wardAnimationView = findViewById(R.id.wardAnimation)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animationList.clear()
        isPlaying = false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animationList.clear()
        isPlaying = false
    }

    fun play(roomAnimationEntity: RoomAnimationEntity) {
        animationList.add(roomAnimationEntity)
        // Example: three calls while idle; the first sets isPlaying and starts, the other two only
        // queue and later play in order through removeAt(0).
        if (!isPlaying) {
            isPlaying = true
            playNextAnimation()
        }
    }

    private fun innerPlay(roomAnimationEntity: RoomAnimationEntity) {
        when (roomAnimationEntity) {
            is AngleWardAnimationEntity ->
                angleWardAnimationView.play(roomAnimationEntity) {
                    playNextAnimation()
                }
            is LockCoupleAnimationEntity ->
                lockCoupleAnimationView.play(roomAnimationEntity) {
                    playNextAnimation()
                }
            is WardRoomAnimationEntity ->
                wardAnimationView.play(roomAnimationEntity) {
                    playNextAnimation()
                }
            else -> playNextAnimation()
        }
    }

    private fun playNextAnimation() {
        if (animationList.isNotEmpty())
            innerPlay(animationList.removeAt(0))
        else
            isPlaying = false
    }
}
