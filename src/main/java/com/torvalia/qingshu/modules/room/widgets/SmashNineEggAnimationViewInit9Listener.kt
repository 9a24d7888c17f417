/*
 * Handles the ninth and last egg slot in the same way as slot 1, with two differences. The delayed
 * light effect is kept in a field so a cancel can withdraw it. Both end and cancel then tell the
 * room's animation fragment to stop the whole smash-nine-egg animation.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.util.Log
import android.view.View
import com.selrolix.frameanimationview.AnimationListener
import com.selrolix.frameanimationview.FrameAnimation
import com.pelvonor.chat.modules.room.manager.RoomController

class SmashNineEggAnimationViewInit9Listener(val view: SmashNineEggAnimationView) : AnimationListener {
    /**
     * This is held as a field so the same instance can be passed to removeCallbacks in
     * onAnimationCancel.
     */
    private val mShowLightRunnable = Runnable {
        view.startAnimatorSet(view.img_guang9!!, view.donghuaLayout9!!)
    }

    override fun onAnimationStart(animation: FrameAnimation) {
        Log.d("MainActivity", "onAnimationStart")
        view.mSurFrame9!!.postDelayed(mShowLightRunnable, 1800)
    }

    override fun onAnimationEnd(animation: FrameAnimation) {
        Log.d("MainActivity", "onAnimationEnd")
        view.mSurFrame9!!.stopAnimation()
        // The stop call is posted 10 ms later rather than made directly, so it runs after this end
        // callback has returned.
        view.postDelayed({ RoomController.getInstance().baseRoomHelper.roomAnimationFragment.stopSmashNineEggAnimation() }, 10)
    }

    override fun onAnimationCancel(animation: FrameAnimation) {
        Log.d("MainActivity", "onAnimationCancel")
        // If cancel comes less than 1800 ms after start, removing the pending runnable here keeps
        // the light effect from starting afterwards.
        view.mSurFrame9!!.removeCallbacks(mShowLightRunnable)
        view.donghuaLayout9!!.visibility = View.INVISIBLE
        view.img_guang9!!.clearAnimation()
        view.mSurFrame9!!.stopAnimation()
        // Cancel stops the fragment's animation at once, without the 10 ms delay used on end.
        RoomController.getInstance().baseRoomHelper.roomAnimationFragment.stopSmashNineEggAnimation()
    }

    override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
        Log.d("MainActivity", "onAnimationRepeat, repeatCount:" + repeatCount)
    }

    override fun onError(animation: FrameAnimation, tr: Throwable) {

    }

}
