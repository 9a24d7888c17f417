/*
 * When run, calls startAnimatorSet on the listener's view with img_guang2 and donghuaLayout2,
 * throwing if either is null.
 */
package com.torvalia.qingshu.modules.room.widgets

class SmashNineEggAnimationViewInit2StartRunnable(private val listener: SmashNineEggAnimationViewInit2Listener):Runnable{
    override fun run() {
        listener.view.startAnimatorSet(listener.view.img_guang2!!, listener.view.donghuaLayout2!!)
    }
}
