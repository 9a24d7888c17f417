/*
 * When run, calls startAnimatorSet on the listener's view with img_guang5 and donghuaLayout5,
 * throwing if either is null.
 */
package com.torvalia.qingshu.modules.room.widgets

class SmashNineEggAnimationViewInit5StartRunnable(private val listener: SmashNineEggAnimationViewInit5Listener):Runnable{
    override fun run() {
        listener.view.startAnimatorSet(listener.view.img_guang5!!, listener.view.donghuaLayout5!!)
    }
}
