/*
 * When run, calls startAnimatorSet on the listener's view with img_guang4 and donghuaLayout4,
 * throwing if either is null.
 */
package com.torvalia.qingshu.modules.room.widgets

class SmashNineEggAnimationViewInit4StartRunnable(private val listener: SmashNineEggAnimationViewInit4Listener):Runnable{
    override fun run() {
        listener.view.startAnimatorSet(listener.view.img_guang4!!, listener.view.donghuaLayout4!!)
    }
}
