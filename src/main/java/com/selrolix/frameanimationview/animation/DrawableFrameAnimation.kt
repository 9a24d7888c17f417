/*
 * Adapts an AnimationDrawable to FrameAnimation, reading each frame's duration and bitmap straight
 * from the drawable by position. prepare must run before getFrameCount or getRepeatCount, since
 * both stay 0 until it copies the values in. The audio Uri is only passed through.
 */
package com.selrolix.frameanimationview.animation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.Uri

import com.selrolix.frameanimationview.FrameAnimation

class DrawableFrameAnimation(private val animationDrawable: AnimationDrawable, private val audioUri: Uri?) : FrameAnimation {

    private var frameCount = 0
    private var repeatCount = 0

    constructor(context: Context, resId: Int, audioUri: Uri?) : this((context.resources.getDrawable(resId) as AnimationDrawable), audioUri)

    override fun prepare() {
        frameCount = animationDrawable.numberOfFrames
        // A one-shot drawable plays once and maps to 0 repeats, while a looping drawable maps to
        // -1.
        repeatCount = if (animationDrawable.isOneShot) 0 else -1
    }

    override fun getFrameCount(): Int {
        return frameCount
    }

    override fun getFrameDuration(position: Int): Int {
        return animationDrawable.getDuration(position)
    }

    override fun getFrame(position: Int): Bitmap {
        // Each frame must be a BitmapDrawable holding a bitmap, or the cast or the !! throws here.
        return (animationDrawable.getFrame(position) as BitmapDrawable).bitmap!!
    }

    override fun onFrameDrew(position: Int, frame: Bitmap) {

    }

    override fun getRepeatCount(): Int {
        return repeatCount
    }

    override fun getRepeatMode(): FrameAnimation.RepeatMode {
        return FrameAnimation.RepeatMode.RESTART
    }

    override fun getAudioUri(): Uri? {
        return audioUri
    }

    override fun recycle() {

    }
}
