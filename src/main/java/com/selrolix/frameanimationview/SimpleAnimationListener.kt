/*
 * Gives each AnimationListener callback an empty body, so a subclass of this open class overrides
 * only the events it needs.
 */
package com.selrolix.frameanimationview

open class SimpleAnimationListener : AnimationListener {
    override fun onAnimationStart(animation: FrameAnimation) {}
    override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {}
    override fun onAnimationEnd(animation: FrameAnimation) {}
    override fun onAnimationCancel(animation: FrameAnimation) {}
    override fun onError(animation: FrameAnimation, tr: Throwable) {}
}
