/*
 * Handles frame-animation callbacks for slot 7 of SmashNineEggAnimationView. Start schedules
 * SmashNineEggAnimationViewInit7StartRunnable on mSurFrame7 for 1800 ms later. End only stops
 * mSurFrame7. Cancel also hides donghuaLayout7 and clears img_guang7's animation.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.util.Log
import android.view.View
import com.selrolix.frameanimationview.AnimationListener
import com.selrolix.frameanimationview.FrameAnimation

class SmashNineEggAnimationViewInit7Listener(val view: SmashNineEggAnimationView):AnimationListener{
    override fun onAnimationStart(animation: FrameAnimation) {
        Log.d("MainActivity","onAnimationStart")
        // The runnable keeps this listener and reads img_guang7 and donghuaLayout7 through its
        // view property only when it fires.
        view.mSurFrame7!!.postDelayed(SmashNineEggAnimationViewInit7StartRunnable(this),1800)
    }

    override fun onAnimationEnd(animation: FrameAnimation) {
        Log.d("MainActivity","onAnimationEnd")
        view.mSurFrame7!!.stopAnimation()
    }

    override fun onAnimationCancel(animation: FrameAnimation) {
        Log.d("MainActivity","onAnimationCancel")
        // Each !! here throws NullPointerException if that field of view is still null when the
        // callback arrives.
        view.donghuaLayout7!!.visibility = View.INVISIBLE
        view.img_guang7!!.clearAnimation()
        view.mSurFrame7!!.stopAnimation()
    }

    override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
        Log.d("MainActivity","onAnimationRepeat, repeatCount:" + repeatCount)
    }

    override fun onError(animation: FrameAnimation, tr: Throwable) {

    }

}
