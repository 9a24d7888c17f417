/*
 * Plays the light-and-pop effect for one egg slot. A light image spins without end while its
 * layout grows from nothing and rises, then settles slightly lower.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

class SmashNineEggAnimationViewStartAnimatorSetRunnable(val img_guang : ImageView, val donghuaLayout : RelativeLayout) : Runnable{
    override fun run() {
        // The image turns to 365 degrees every 2000 ms at a steady rate and repeats indefinitely.
        // It is started on its own, outside the set below.
        val animator1 = ObjectAnimator.ofFloat(img_guang, "rotation", 365f)
        animator1.interpolator = LinearInterpolator()
        animator1.repeatCount = ObjectAnimator.INFINITE
        animator1.duration = 2000
        animator1.start()
        val animator2 = ObjectAnimator.ofFloat(donghuaLayout, "translationY", 90f, 20f)
        animator2.duration = 500
        val animator3 = ObjectAnimator.ofFloat(donghuaLayout, "translationY", 20f, -70f)
        animator3.duration = 500
        val animator4 = ObjectAnimator.ofFloat(donghuaLayout, "translationY", -70f, -60f)
        animator4.duration = 1500
        val animator5 = ObjectAnimator.ofFloat(donghuaLayout, "scaleX", 0f, 1f)
        animator5.duration = 500
        val animator6 = ObjectAnimator.ofFloat(donghuaLayout, "scaleY", 0f, 1f)
        animator6.duration = 500
        val animatorSet = AnimatorSet()
        // The set's interpolator is applied to every child animator, so all of them move at a
        // constant rate.
        animatorSet.interpolator = LinearInterpolator()
        // The timeline runs as follows. From 0 to 500 ms the layout scales from 0 to 1 while
        // translationY goes from 90 to 20. From 500 to 1000 ms it rises from 20 to -70. From 1000
        // to 2500 ms it eases back from -70 to -60 px.
        animatorSet.play(animator5).with(animator6).with(animator2)
        animatorSet.play(animator3).after(animator6)
        animatorSet.play(animator4).after(animator3)
        animatorSet.start()
        // The layout is made visible only after the set has started, so it first appears at the
        // animators' starting scale.
        donghuaLayout.visibility = View.VISIBLE
    }
}
