/*
 * When run, calls startAnimatorSet on the listener's view with img_guang3 and donghuaLayout3,
 * throwing if either is null.
 */
package com.torvalia.qingshu.modules.room.widgets

class SmashNineEggAnimationViewInit3StartRunnable(private val listener: SmashNineEggAnimationViewInit3Listener):Runnable{
    override fun run() {
        listener.view.startAnimatorSet(listener.view.img_guang3!!, listener.view.donghuaLayout3!!)
    }
}
