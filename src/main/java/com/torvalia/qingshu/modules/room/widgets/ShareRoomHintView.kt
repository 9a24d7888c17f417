/*
 * Shows a bouncing hint above the room's share button until the user has pressed that button once,
 * which is recorded in PreferenceManager. attachShareRoomView places this view at the bottom of
 * the activity's content frame, first removing any earlier hint. When the view is attached, it
 * hooks layout-change and touch listeners onto the button. One second later it reveals and
 * animates the hint. Each layout change of the button re-centres the hint over it. A touch release
 * records the preference and removes the hint.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.pelvonor.chat.PreferenceManager
import com.yixin.qingshu.R

class ShareRoomHintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * The preference is read once at construction, so changing it later does not affect an
     * existing instance.
     */
    private val isClickedRoomShareButton: Boolean = PreferenceManager.getInstance().isClickedRoomShareButton()
    /**
     * The animation moves from 0 up to -0.24 of the hint's own height. With 800 ms, infinite
     * repeat and REVERSE mode, the hint bobs up and down.
     */
    private val animation: TranslateAnimation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, 0f,
        Animation.RELATIVE_TO_SELF, -0.24f
    )
    private val shareHintView: View
    private var shareRoomView: View? = null
    private val onLayoutChangeListener = OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> updateViewLocation() }
    private val onTouchListener = OnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_UP) {
            PreferenceManager.getInstance().isClickedRoomShareButton = true
            contentLayout?.removeView(this@ShareRoomHintView)
        }
        // Returning false leaves the touch unconsumed, so the button still handles its own click.
        false
    }

    private var contentLayout: FrameLayout? = null
    /**
     * Reused as the output buffer for getLocationOnScreen.
     */
    private val location = IntArray(2)

    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_share_room_hint_view, this, true)
        animation.duration = 800
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.repeatCount = Animation.INFINITE
        animation.repeatMode = Animation.REVERSE
        shareHintView = findViewById(R.id.shareHint)
        // INVISIBLE keeps the hint in layout, so it has a measured width by the time
        // updateViewLocation centres it.
        shareHintView.visibility = INVISIBLE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        shareRoomView?.addOnLayoutChangeListener(onLayoutChangeListener)
        shareRoomView?.setOnTouchListener(onTouchListener)
        // After a 1000 ms delay, the hint is revealed, positioned and animated.
        postDelayed({
            shareHintView.visibility = VISIBLE
            updateViewLocation()
            shareHintView.startAnimation(animation)
        }, 1000)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        shareRoomView?.removeOnLayoutChangeListener(onLayoutChangeListener)
        shareRoomView?.setOnTouchListener(null)
        shareHintView.clearAnimation()
    }

    fun attachShareRoomView(view: View) {
        // Nothing happens once the button has been pressed. shareRoomView must be set before
        // addView, because attaching reads it to install the listeners.
        if (!isClickedRoomShareButton) {
            shareRoomView = view
            val activity = findActivity(view)
            contentLayout = activity?.findViewById(android.R.id.content)
            val count = contentLayout?.childCount ?: 0
            // Removes any ShareRoomHintView already in the content frame so that only one hint is
            // shown.
            for (i in 0 until count) {
                if (contentLayout!!.getChildAt(i) is ShareRoomHintView)
                    contentLayout!!.removeViewAt(i)
            }
            val layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.BOTTOM
            contentLayout?.addView(this, layoutParams)
        }
    }

    private fun findActivity(view: View): Activity? {
        var context: Context = view.context
        // Unwraps the ContextWrapper chain until it reaches an Activity, and returns null if it
        // finds none.
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    private fun updateViewLocation() {
        shareRoomView!!.getLocationOnScreen(location)
        val layoutParams = shareHintView.layoutParams as LayoutParams
        // The margin is the button's screen x plus half the button width, minus half the hint
        // width. For example, x=600, button width 80 and hint width 200 give 600+40-100=540.
        layoutParams.leftMargin = (location[0] + shareRoomView!!.width / 2f - shareHintView.width / 2f).toInt()
        shareHintView.layoutParams = layoutParams
        // a room whose bar holds no share button (the blind-date room) shows no hint
        visibility = if (shareRoomView!!.isShown) VISIBLE else INVISIBLE
    }
}
