/*
 * When the avatar's animation ends, this hides the avatar and resets its alpha to 1, so the next
 * time it is shown it starts opaque.
 */
package com.torvalia.qingshu.modules.room

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class BlindDateRoomFragmentHideAvatarListener(private val avatarView: View) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        avatarView.visibility = View.GONE
        avatarView.alpha = 1.0f
    }
}
