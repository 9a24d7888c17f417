/*
 * Stacks a dragon image over an animated wave image and slides the wave vertically to show a
 * progress value from 0 to 100. Both images load through Fresco, and each view's tag keeps the
 * last path so repeat calls skip reloading. setProgress clamps its input, cancels any running
 * animation and animates the wave's top margin from its current value to a target derived from two
 * density-scaled margins. The nested layout clips its children to a centred circle built once the
 * view is sized.
 */
package com.pelvonor.chat.modules.chatroom.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.R
import com.pelvonor.chat.utils.OtherUtils

class DragonBall @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val waterWaveView: SimpleDraweeView
    private val dragonView: SimpleDraweeView

    /**
     * Starts at -1 so the init call setProgress(0) passes the equality guard.
     */
    private var progress = -1
    private val startMargin: Int
    private val totalMargin: Int

    private var progressAnimator: ValueAnimator? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.dragon_ball, this, true)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)//关闭硬件加速
        }
        waterWaveView = findViewById(R.id.waterWave)
        dragonView = findViewById(R.id.dragon)

        // Converts dp to pixels, rounding half up; at density 2 this gives 82 and 94.
        startMargin = (41 * resources.displayMetrics.density + 0.5f).toInt()
        totalMargin = (47 * resources.displayMetrics.density + 0.5f).toInt()

        setProgress(0)
    }

    fun setImage(dragon: String,waterWave: String){
        Log.d(javaClass.simpleName, "dragon:${OtherUtils.getFileUrl(dragon)}")
        // The tag holds the raw path, not the resolved URL, so the comparison matches what the
        // previous call stored.
        if (dragon != dragonView.tag) {
            dragonView.setImageURI(OtherUtils.getFileUrl(dragon))
            dragonView.tag = dragon
        }
        if (waterWave != waterWaveView.tag) {
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(OtherUtils.getFileUrl(waterWave))
                .setAutoPlayAnimations(true)
                .setOldController(waterWaveView.controller)
                .build()
            waterWaveView.controller = controller
            waterWaveView.tag = waterWave
        }
    }

    fun setProgress(progress: Int) {
        if (this.progress == progress) return
        // Cancels first so two animators never write topMargin at once; the new one starts from
        // wherever the old one stopped.
        progressAnimator?.cancel()

        val targetMargin: Int
        if (progress >= 100) {
            this.progress = 100
            targetMargin = startMargin - totalMargin

        } else if (progress <= 0) {
            this.progress = 0
            targetMargin = startMargin

        } else {
            this.progress = progress
            // With 82 and 94, progress 50 gives 82 - 47 = 35, between 82 at 0 and -12 at 100.
            targetMargin = startMargin - (totalMargin * progress / 100f).toInt()
        }

        // The cast needs the wave view's parent to be a FrameLayout; any other parent throws
        // ClassCastException.
        progressAnimator = ValueAnimator.ofInt((waterWaveView.layoutParams as FrameLayout.LayoutParams).topMargin, targetMargin)
        progressAnimator?.run {
            interpolator = DecelerateInterpolator()
            duration = 200
            addUpdateListener { animator ->
                (waterWaveView.layoutParams as FrameLayout.LayoutParams).also {
                    it.topMargin = animator.animatedValue as Int
                    // Reassigning layoutParams requests a new layout, so the margin change shows
                    // on screen.
                    waterWaveView.layoutParams = it
                }
            }
            start()
        }
    }

    class ClipCircleLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : ConstraintLayout(context, attrs, defStyleAttr) {

        private lateinit var clipPath: Path

        init {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)//关闭硬件加速
            }
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            // The circle is centred in the view with r taken from the shorter side, so it stays round
            // and fits even on a non-square view.
            val r = Math.min(w, h) / 2f
            clipPath = Path()
            clipPath.addCircle(w / 2f, h / 2f, r, Path.Direction.CCW)
            clipPath.close()
        }

        override fun dispatchDraw(canvas: Canvas) {
            // clipPath is set only in onSizeChanged, so drawing before the first size pass would
            // throw.
            canvas.clipPath(clipPath)
            super.dispatchDraw(canvas)
        }
    }

}
