/*
 * Scales a view down while it is touched and back to full size on release, calling the view's
 * click only when the release was a finger lift. addPressEffect installs a touch listener whose
 * captured flags coordinate the two animations: if the finger lifts before the shrink ends, the
 * shrink's end callback starts the grow instead. After handling each event, the listener passes it
 * to any listener stored for that view through setOnTouchListener, and it consumes every event.
 */
package com.torvalia.qingshu.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

object PressEffectUtil {
    private const val PRESSED_SCALE = 0.8F
    private const val UP_SCALE = 1F
    private const val ANIMATION_DURATION = 64L

    private val interpolator = DecelerateInterpolator()
    private val onTouchListeners = hashMapOf<View, View.OnTouchListener>()

    fun addPressEffect(view: View) {
        // These flags are created on each call, so every view keeps its own press state.
        var isPressed = false
        var isPlayingPressAnimation = false
        var lastAction = 0
        view.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isPressed = true
                    isPlayingPressAnimation = true
                    // Cancelling first stops a running grow, so the shrink starts from the current
                    // scale.
                    v.animate().cancel()
                    v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE)
                        .setDuration(ANIMATION_DURATION).setInterpolator(interpolator)
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator?) {
                                isPlayingPressAnimation = false
                                // If the finger lifted during the shrink, the postponed grow
                                // starts here with the action recorded at release.
                                if (!isPressed) {
                                    playUpAnimation(v, lastAction)
                                }
                            }
                        }).start()

                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isPressed = false
                    // Storing the action lets a postponed grow still tell a lift, which clicks,
                    // from a cancel, which does not.
                    lastAction = event.action
                    if (!isPlayingPressAnimation) {
                        playUpAnimation(v, lastAction)
                    }
                }
            }
            onTouchListeners[v]?.onTouch(v, event)
            // Because every event is consumed, the view's click comes only from performClick in
            // playUpAnimation.
            true
        }
    }

    fun addPressEffect(vararg views: View) {
        views.forEach {
            addPressEffect(it)
        }
    }

    fun removePressEffect(view: View) {
        // This clears whatever touch listener the view has, not only the press effect.
        view.setOnTouchListener(null)
    }

    fun removePressEffect(vararg views: View) {
        views.forEach {
            removePressEffect(it)
        }
    }

    fun setOnTouchListener(view: View, listener: View.OnTouchListener) {
        onTouchListeners[view] = listener
    }

    fun removeOnTouchListener(view: View) = onTouchListeners.remove(view)


    private fun playUpAnimation(v: View, action: Int) {
        v.animate().scaleX(UP_SCALE).scaleY(UP_SCALE)
            .setDuration(ANIMATION_DURATION).setInterpolator(interpolator)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    // A cancel only restores the scale; only a lift fires the click.
                    if (action == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                }
            }).start()
    }
}
