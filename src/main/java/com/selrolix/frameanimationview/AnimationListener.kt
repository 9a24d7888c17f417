package com.selrolix.frameanimationview

/**
 * Receives the playback events of a [FrameAnimationView]. Every callback runs on the main thread.
 */
interface AnimationListener {

    /** The animation is prepared and its first frame is about to be shown. */
    fun onAnimationStart(animation: FrameAnimation)

    /** The last frame of the last pass has been shown for its full duration. */
    fun onAnimationEnd(animation: FrameAnimation)

    /** [FrameAnimationView.stopAnimation] stopped the animation before it ended. */
    fun onAnimationCancel(animation: FrameAnimation)

    /** A new pass starts; [repeatCount] is 1 for the first repeat, 2 for the second, and so on. */
    fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int)

    /** Preparing or decoding the animation failed, and playback has stopped. */
    fun onError(animation: FrameAnimation, tr: Throwable)
}
