/*
 * When run, calls startAnimatorSet on the listener's view with img_guang8 and donghuaLayout8,
 * throwing if either is null.
 */
package com.torvalia.qingshu.modules.room.widgets

class SmashNineEggAnimationViewInit8StartRunnable(private val listener: SmashNineEggAnimationViewInit8Listener):Runnable{
    override fun run() {
        listener.view.startAnimatorSet(listener.view.img_guang8!!, listener.view.donghuaLayout8!!)
    }
}
