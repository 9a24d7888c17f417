/*
 * When run, calls startAnimatorSet on the listener's view with img_guang6 and donghuaLayout6,
 * throwing if either is null.
 */
package com.torvalia.qingshu.modules.room.widgets

class SmashNineEggAnimationViewInit6StartRunnable(private val listener: SmashNineEggAnimationViewInit6Listener):Runnable{
    override fun run() {
        listener.view.startAnimatorSet(listener.view.img_guang6!!, listener.view.donghuaLayout6!!)
    }
}
