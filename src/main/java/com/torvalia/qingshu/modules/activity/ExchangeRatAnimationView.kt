/*
 * Plays a zip-packed frame animation across the full screen width and, partway through, reveals a
 * gradient-coloured coin result over it. startAnim sets the coin text and text shaders, then loads
 * the asset asynchronously and starts the animation. The listener schedules the result reveal 3800
 * ms after the animation starts. On end or cancel it hides the result, stops the animation and
 * tells the room's animation fragment to stop. Every method relies on the view references that
 * initView fills in once, so initView must run first.
 */
package com.torvalia.qingshu.modules.activity

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.torvalia.qingshu.util.AssetsHelper
import com.selrolix.frameanimationview.AnimationListener
import com.selrolix.frameanimationview.FrameAnimation
import com.selrolix.frameanimationview.FrameAnimationView
import com.selrolix.frameanimationview.animation.ZipFrameAnimation
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.FontsUtil
import com.yixin.qingshu.R

class ExchangeRatAnimationView : ConstraintLayout {

    private var mSurFrame: FrameAnimationView? = null
    private var resuleLayout: LinearLayout? = null
    private var resulePre: TextView? = null
    private var resuleCoin: TextView? = null
    private var resuleSuf: TextView? = null
    /**
     * Posted when the animation starts and removed on end or cancel, so the result shows only if
     * the animation runs for at least 3800 ms.
     */
    private val showResultRunnable = Runnable { resuleLayout!!.visibility = View.VISIBLE }

    /**
     * Each constructor marks the view clickable, so it consumes touches instead of passing them to
     * views beneath, and then builds the children.
     */
    constructor(context: Context) : super(context) {
        setFocusable(true)
        setClickable(true)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setFocusable(true)
        setClickable(true)
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setFocusable(true)
        setClickable(true)
        initView()
    }

    private fun initView(){
        // attachToRoot is true, so the inflated children are added to this ConstraintLayout and
        // the findViewById calls below search them.
        val view  = LayoutInflater.from(getContext()).inflate(R.layout.layout_exchange_rat, this, true)
        mSurFrame = view.findViewById(R.id.suv_frame)
        resuleLayout = view.findViewById(R.id.result_layout)
        resulePre = view.findViewById(R.id.result_pre)
        resuleCoin = view.findViewById(R.id.result_coin)
        resuleSuf = view.findViewById(R.id.result_suf)

        var layoutParams = mSurFrame!!.layoutParams
        var dm: DisplayMetrics = context!!.resources.displayMetrics;
        // For a screen 1080 px wide, the height becomes 1080 / 540 * 1080 = 2160 px.
        layoutParams.width =  dm.widthPixels
        // Keep the 540x1080 aspect ratio of the animation frames
        layoutParams.height = (layoutParams.width / 540.0f * 1080.0f).toInt()


        resuleCoin!!.typeface = FontsUtil.getDINCondensedBoldWoff()
        mSurFrame!!.setAnimationListener(object :AnimationListener{
            override fun onAnimationStart(animation: FrameAnimation) {
                mSurFrame!!.postDelayed(showResultRunnable, 3800)
            }

            override fun onAnimationEnd(animation: FrameAnimation) {
                mSurFrame!!.removeCallbacks(showResultRunnable)
                // Unlike cancel, cleanup after a normal end runs 10 ms later on this view's
                // message queue, after the callback has returned.
                postDelayed({
                    RoomController.getInstance().baseRoomHelper.roomAnimationFragment.stopExchangeRatAnimation()
                    resuleLayout!!.visibility = View.INVISIBLE
                    mSurFrame!!.stopAnimation()
                },10)
            }
            // Cancel does the same cleanup as end, but immediately, and it notifies the fragment
            // last.
            override fun onAnimationCancel(animation: FrameAnimation) {
                mSurFrame!!.removeCallbacks(showResultRunnable)
                resuleLayout!!.visibility = View.INVISIBLE
                mSurFrame!!.stopAnimation()
                RoomController.getInstance().baseRoomHelper.roomAnimationFragment.stopExchangeRatAnimation()
            }
            override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
            }
            override fun onError(animation: FrameAnimation, tr: Throwable) {
            }
        })
    }

    fun startAnim(coins: String, asset: String) {
        // An empty asset name does nothing: the coin text and the animation stay as they were.
        if (asset.length > 0) {
            resuleCoin!!.text = coins
            setTextViewStyles()
            // The animation starts only if the callback delivers a non-null value; otherwise
            // nothing plays and the result is never shown.
            AssetsHelper.getAssets(asset) {
                if (it != null) {
                    val zipFrameAnimation = ZipFrameAnimation(context!!, it)
                    mSurFrame!!.startAnimation(zipFrameAnimation)
                }
            }
        }
    }

    /**
     * Each label gets a vertical gradient from y 0 down to its own text size; CLAMP keeps the end
     * colour past that. For a 40 px text size, the gradient spans 0 to 40 px.
     */
    private fun setTextViewStyles(){
        val paint = resulePre!!.paint
        var gradientHeight =paint.textSize
        val textShader = LinearGradient(0f, 0f, 0f, gradientHeight, Color.parseColor("#FFF485"), Color.parseColor("#FFC002"), Shader.TileMode.CLAMP)
        resulePre!!.paint.shader =textShader
        resulePre!!.invalidate()

        val paint1 = resuleSuf!!.paint
        var gradientHeight1 =paint1.textSize
        val textShader1 =LinearGradient(0f, 0f, 0f, gradientHeight1, Color.parseColor("#FFF485"), Color.parseColor("#FFC002"), Shader.TileMode.CLAMP)
        resuleSuf!!.paint.shader =textShader1
        resuleSuf!!.invalidate()

        val paint2 = resuleCoin!!.paint
        var gradientHeight2 =paint2.textSize
        val textShader2 = LinearGradient(0f, 0f, 0f, gradientHeight2, Color.parseColor("#FFF485"), Color.parseColor("#FFC002"), Shader.TileMode.CLAMP)
        resuleCoin!!.paint.shader = textShader2
        resuleCoin!!.invalidate()
    }
}
