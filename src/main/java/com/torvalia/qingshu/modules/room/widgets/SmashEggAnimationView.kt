/*
 * Plays a zipped frame animation of an egg being smashed and, partway through, raises a prize
 * picture with a spinning glow behind it. startAnim tints the bubble image, loads the frames from
 * assets, starts the frame view and sets the prize picture. When the frames begin, a runnable is
 * posted to run startAnimatorSet 1800 ms later. The end, cancel and error callbacks remove that
 * runnable, cancel the glow spin held in mGuangAnimator and ask the room animation fragment to
 * stop the effect.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.torvalia.qingshu.util.AssetsHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.frameanimationview.AnimationListener
import com.selrolix.frameanimationview.FrameAnimation
import com.selrolix.frameanimationview.FrameAnimationView
import com.selrolix.frameanimationview.animation.ZipFrameAnimation
import com.pelvonor.chat.model.SmashOneEggPrize
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class SmashEggAnimationView : ConstraintLayout {

    private var mSurFrame: FrameAnimationView? = null
    private var img_guang: ImageView? = null
    private var img_qipao: ImageView? = null
    private var img_prize: SimpleDraweeView? = null
    private var donghuaLayout: RelativeLayout? = null
    private var mGuangAnimator: ObjectAnimator? = null
    /**
     * One shared instance, so removeCallbacks in the listener removes exactly the runnable posted
     * in onAnimationStart.
     */
    private val mPrizeRunnable = Runnable { startAnimatorSet() }

    constructor(context: Context) : super(context) {
        // Being clickable makes the view consume touches, so taps while it is shown do not reach
        // the views beneath it.
        isFocusable = true
        isClickable = true
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isFocusable = true
        isClickable = true
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isFocusable = true
        isClickable = true
        initView()
    }

    private fun initView() {
        val inflater = LayoutInflater.from(context)
        val mView = inflater.inflate(R.layout.layout_egg_prize, this, true)
        mSurFrame = mView.findViewById(R.id.suv_frame);
        img_guang = mView.findViewById(R.id.guang);
        img_qipao = mView.findViewById(R.id.qipao);
        img_prize = mView.findViewById(R.id.prize_img);
        donghuaLayout = mView.findViewById(R.id.donghua);

        // Full screen width, keeping the 540x1080 aspect ratio of the frames
        val layoutParams = mSurFrame!!.layoutParams
        layoutParams.width = context!!.resources.displayMetrics.widthPixels
        // For example, a 1080-pixel-wide screen gives a height of 1080 / 540 * 1080 = 2160 pixels.
        layoutParams.height = (layoutParams.width.toFloat() / 540f * 1080f).toInt()

        mSurFrame!!.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationStart")
                // The prize pops up 1800 ms into the frames; if the frames end or fail sooner, the
                // callbacks below remove this runnable and the prize never shows.
                mSurFrame!!.postDelayed(mPrizeRunnable, 1800)

            }

            override fun onAnimationEnd(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationEnd")
                mSurFrame!!.removeCallbacks(mPrizeRunnable)
                mGuangAnimator?.cancel()
                donghuaLayout!!.visibility = View.INVISIBLE
                img_guang!!.clearAnimation()
                mSurFrame!!.stopAnimation()
                // Here the fragment is told to stop 10 ms later, after this callback returns,
                // while cancel tells it at once.
                postDelayed({
                    RoomController.getInstance().baseRoomHelper.roomAnimationFragment.stopSmashEggAnimation()
                }, 10L);
            }

            override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
                Log.d("MainActivity", "onAnimationRepeat, repeatCount:" + repeatCount)
            }

            override fun onAnimationCancel(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationCancel")
                mSurFrame!!.removeCallbacks(mPrizeRunnable)
                mGuangAnimator?.cancel()
                donghuaLayout!!.visibility = View.INVISIBLE
                img_guang!!.clearAnimation()
                mSurFrame!!.stopAnimation()
                RoomController.getInstance().baseRoomHelper.roomAnimationFragment.stopSmashEggAnimation()

            }

            override fun onError(animation: FrameAnimation, tr: Throwable) {
                // The cleanup is queued on the UI thread; unlike end and cancel, this path neither
                // hides the prize layout nor stops the frame view.
                post {
                    mSurFrame!!.removeCallbacks(mPrizeRunnable)
                    mGuangAnimator?.cancel()
                    RoomController.getInstance().baseRoomHelper.roomAnimationFragment.stopSmashEggAnimation()
                }

            }
        })
    }

    fun startAnim(type: String, prizes: SmashOneEggPrize) {
        // With an empty prize list nothing happens at all, not even the frame animation.
        if (prizes.data.isNotEmpty()) {
            // Type "1" turns the bubble grey by setting saturation to 0, and "2" clears the
            // filter; any other value keeps whatever filter an earlier call left.
            if (type == "1") {
                var matrix = ColorMatrix() //创建灰度矩阵
                matrix.setSaturation(0f) //0-1.0，饱和度 0-1表示，1返回原型，0返回灰度

                var filter = ColorMatrixColorFilter(matrix) //创建颜色矩阵过滤器
                img_qipao!!.colorFilter = filter //给imageView设置颜色矩阵过滤器
            } else
                if (type == "2") {
                    img_qipao!!.colorFilter = null //去掉颜色矩阵过滤器
                }
            // If no asset comes back, neither the frames nor the prize picture are started or set.
            AssetsHelper.getAssets(prizes.asset) {
                if (it != null) {
                    val mFrameAnimation = ZipFrameAnimation(
                            context!!,
                            it
                    )
                    mSurFrame!!.startAnimation(mFrameAnimation);
                    // Only the first prize's file is shown, even when the list holds more.
                    img_prize!!.setImageURI(OtherUtils.getFileUrl(prizes.data[0].filename))
                }
            }

        }
    }

    private fun startAnimatorSet() {
        (context as Activity).runOnUiThread {
            val animatorGuang: ObjectAnimator =
                    ObjectAnimator.ofFloat(img_guang, "rotation", 365f);
            animatorGuang.setInterpolator(LinearInterpolator())
            // An INFINITE repeat count loops forever, so the glow turns 365 degrees every 2000 ms
            // until it is stopped.
            animatorGuang.repeatCount = ObjectAnimator.INFINITE
            animatorGuang.duration = 2000
            animatorGuang.start()
            mGuangAnimator = animatorGuang

            val animator1: ObjectAnimator =
                    ObjectAnimator.ofFloat(donghuaLayout, "translationY", 100f, -250f);
            animator1.duration = 500L

            val animator2: ObjectAnimator =
                    ObjectAnimator.ofFloat(donghuaLayout, "translationY", -250f, -600f);
            animator2.duration = 500L

            val animator3: ObjectAnimator =
                    ObjectAnimator.ofFloat(donghuaLayout, "translationY", -600f, -550f);
            animator3.duration = 1500L


            val animator4: ObjectAnimator =
                    ObjectAnimator.ofFloat(donghuaLayout, "scaleX", 0f, 1f);
            animator4.duration = 500L
            val animator5: ObjectAnimator =
                    ObjectAnimator.ofFloat(donghuaLayout, "scaleY", 0.0f, 1.0f);
            animator5.duration = 500L

            // Timeline: from 0 to 500 ms the layout scales from 0 to 1 while moving from 100 to
            // -250; from 500 to 1000 ms it rises to -600; from 1000 to 2500 ms it eases back to
            // -550. The set's linear interpolator applies to every child.
            val animatorSet = AnimatorSet()
            animatorSet.interpolator = LinearInterpolator()
            animatorSet.play(animator4).with(animator5).with(animator1)
            animatorSet.play(animator2).after(animator5)
            animatorSet.play(animator3).after(animator2)
            animatorSet.start()
            // End and cancel set the layout back to INVISIBLE.
            donghuaLayout!!.visibility = View.VISIBLE
        }

    }

    fun stopAnimation() {
        // This only stops the frame view; it does not itself remove the pending prize runnable or
        // cancel the glow spin.
        mSurFrame!!.stopAnimation()
    }
}
