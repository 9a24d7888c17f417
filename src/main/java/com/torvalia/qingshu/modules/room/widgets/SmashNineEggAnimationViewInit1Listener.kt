/*
 * Drives the pop-up effect for the first of the nine egg slots in SmashNineEggAnimationView,
 * following the slot's frame animation. When the frames start, it asks the view to run its
 * animator set on slot 1's light image and layout after 1800 ms. When the frames end, it only
 * stops the frame surface. On cancel it also hides the layout and clears the light image's
 * animation.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.util.Log
import android.view.View
import com.selrolix.frameanimationview.AnimationListener
import com.selrolix.frameanimationview.FrameAnimation

class SmashNineEggAnimationViewInit1Listener(val view: SmashNineEggAnimationView) : AnimationListener {
    override fun onAnimationStart(animation: FrameAnimation) {
        Log.d("MainActivity", "onAnimationStart")
        // The 1800 ms delay lets the frame sequence play for a while before the slot-1 layout pops
        // in.
        view.mSurFrame1!!.postDelayed({
            view.startAnimatorSet(view.img_guang1!!, view.donghuaLayout1!!)
        }, 1800)
    }

    override fun onAnimationEnd(animation: FrameAnimation) {
        Log.d("MainActivity", "onAnimationEnd")
        view.mSurFrame1!!.stopAnimation()
    }

    override fun onAnimationCancel(animation: FrameAnimation) {
        Log.d("MainActivity", "onAnimationCancel")
        view.donghuaLayout1!!.visibility = View.INVISIBLE
        view.img_guang1!!.clearAnimation()
        view.mSurFrame1!!.stopAnimation()
    }

    override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
        Log.d("MainActivity", "onAnimationRepeat, repeatCount:" + repeatCount)
    }

    override fun onError(animation: FrameAnimation, tr: Throwable) {

    }
}
