package com.torvalia.qingshu.modules.room.widgets

import android.util.Log
import android.view.View
import com.selrolix.frameanimationview.AnimationListener
import com.selrolix.frameanimationview.FrameAnimation

/**
 * Drives slot 8's frame animation. Every callback reaches the slot-8 views through !!, so they
 * must be set before this listener fires.
 */
class SmashNineEggAnimationViewInit8Listener(val view: SmashNineEggAnimationView):AnimationListener{
    override fun onAnimationStart(animation: FrameAnimation) {
        Log.d("MainActivity","onAnimationStart")
        // Delays the img_guang8 and donghuaLayout8 animation by 1800 ms, so it begins once the
        // frame animation has run that long.
        // The spinning light and pop-up layout start 1800 ms after the frames begin, queued on
        // mSurFrame8.
        view.mSurFrame8!!.postDelayed(SmashNineEggAnimationViewInit8StartRunnable(this),1800)
    }

    override fun onAnimationEnd(animation: FrameAnimation) {
        Log.d("MainActivity","onAnimationEnd")
        view.mSurFrame8!!.stopAnimation()
    }

    override fun onAnimationCancel(animation: FrameAnimation) {
        Log.d("MainActivity","onAnimationCancel")
        // Cancel hides donghuaLayout8 and clears img_guang8 before stopping frames; end only stops
        // frames.
        // Hides the layout and stops slot 8 only. Other slots and the room animation keep running.
        view.donghuaLayout8!!.visibility = View.INVISIBLE
        view.img_guang8!!.clearAnimation()
        view.mSurFrame8!!.stopAnimation()
    }

    override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
        Log.d("MainActivity","onAnimationRepeat, repeatCount:" + repeatCount)
    }

    override fun onError(animation: FrameAnimation, tr: Throwable) {

    }

}
