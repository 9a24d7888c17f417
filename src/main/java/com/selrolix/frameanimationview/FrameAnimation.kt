package com.selrolix.frameanimationview

import android.graphics.Bitmap
import android.net.Uri

/**
 * A sequence of bitmap frames that [FrameAnimationView] plays.
 *
 * [prepare], [getFrameCount], [getFrameDuration], [getFrame] and [recycle] are called on the
 * view's playback thread; [onFrameDrew] is called on the main thread.
 */
interface FrameAnimation {

    /**
     * How playback goes on after the last frame when the animation repeats.
     */
    enum class RepeatMode {
        /** Every repeat starts again from frame 0. */
        RESTART
    }

    /**
     * Loads whatever the frames need. Called once before any other frame method; may throw, which
     * the view reports through [AnimationListener.onError].
     */
    fun prepare()

    fun getFrameCount(): Int

    /**
     * How long frame [position] stays on screen, in milliseconds.
     */
    fun getFrameDuration(position: Int): Int

    fun getFrame(position: Int): Bitmap

    /**
     * The view no longer shows [frame] (it was replaced by the next frame or cleared), so the
     * animation may reuse or free it.
     */
    fun onFrameDrew(position: Int, frame: Bitmap)

    /**
     * How many times the frames play again after the first pass: 0 plays once, a negative value
     * repeats until the animation is stopped.
     */
    fun getRepeatCount(): Int

    fun getRepeatMode(): RepeatMode

    /**
     * Sound played along with the frames, or null for a silent animation.
     */
    fun getAudioUri(): Uri?

    /**
     * Playback has finished with this animation; release what [prepare] loaded.
     */
    fun recycle()
}
