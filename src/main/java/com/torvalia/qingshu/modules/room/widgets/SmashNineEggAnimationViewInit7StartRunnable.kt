/*
 * When run, calls startAnimatorSet on the listener's view with img_guang7 and donghuaLayout7,
 * throwing if either is null.
 */
package com.torvalia.qingshu.modules.room.widgets

class SmashNineEggAnimationViewInit7StartRunnable(private val listener: SmashNineEggAnimationViewInit7Listener):Runnable{
    override fun run() {
        listener.view.startAnimatorSet(listener.view.img_guang7!!, listener.view.donghuaLayout7!!)
    }
}
