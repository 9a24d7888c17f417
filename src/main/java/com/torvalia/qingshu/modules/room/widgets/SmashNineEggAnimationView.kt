/*
 * Plays a prize animation in nine slots, all inflated from one layout. Each slot has a
 * frame-animation view, a glow image, a bubble image, a prize image and a container layout.
 * Construction looks up all nine slots, sizes each frame view from the screen width, and gives
 * each slot its own listener that holds a reference back to this view. A caller then passes the
 * prize result to startAnim, which stores the prize list and asks AssetsHelper to load the
 * animation asset, handing it a callback object that holds this view. Each startNAnim plays a
 * ZipFrameAnimation in slot N and shows the prize at index N-1 when the list is long enough, so
 * the list must be stored by startAnim before any of them runs.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.app.Activity
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.torvalia.qingshu.util.AssetsHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.frameanimationview.FrameAnimationView
import com.selrolix.frameanimationview.animation.ZipFrameAnimation
import com.pelvonor.chat.model.SmashOneEggPrize
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

/**
 * Description: <一般装砸蛋中奖后动画展示><br>
 */
class SmashNineEggAnimationView : ConstraintLayout {

    /**
     * Frame views for slots 1 to 9, assigned once during construction. They are internal rather
     * than private, so other classes in the module can read them.
     */
    internal var mSurFrame1: FrameAnimationView? = null
    internal var mSurFrame2: FrameAnimationView? = null
    internal var mSurFrame3: FrameAnimationView? = null
    internal var mSurFrame4: FrameAnimationView? = null
    internal var mSurFrame5: FrameAnimationView? = null
    internal var mSurFrame6: FrameAnimationView? = null
    internal var mSurFrame7: FrameAnimationView? = null
    internal var mSurFrame8: FrameAnimationView? = null
    internal var mSurFrame9: FrameAnimationView? = null
    /**
     * Container layouts for slots 1 to 9; like the glow images below, they are the kind of view
     * that startAnimatorSet takes as an argument.
     */
    internal var donghuaLayout1: RelativeLayout? = null
    internal var donghuaLayout2: RelativeLayout? = null
    internal var donghuaLayout3: RelativeLayout? = null
    internal var donghuaLayout4: RelativeLayout? = null
    internal var donghuaLayout5: RelativeLayout? = null
    internal var donghuaLayout6: RelativeLayout? = null
    internal var donghuaLayout7: RelativeLayout? = null
    internal var donghuaLayout8: RelativeLayout? = null
    internal var donghuaLayout9: RelativeLayout? = null
    /**
     * Bubble images for slots 1 to 9. startAnim only ever changes the color filter of the first
     * one.
     */
    private var img_qipao1: ImageView? = null
    private var img_qipao2: ImageView? = null
    private var img_qipao3: ImageView? = null
    private var img_qipao4: ImageView? = null
    private var img_qipao5: ImageView? = null
    private var img_qipao6: ImageView? = null
    private var img_qipao7: ImageView? = null
    private var img_qipao8: ImageView? = null
    private var img_qipao9: ImageView? = null
    /**
     * Glow images for slots 1 to 9; internal, like the frame views and containers.
     */
    internal var img_guang1: ImageView? = null
    internal var img_guang2: ImageView? = null
    internal var img_guang3: ImageView? = null
    internal var img_guang4: ImageView? = null
    internal var img_guang5: ImageView? = null
    internal var img_guang6: ImageView? = null
    internal var img_guang7: ImageView? = null
    internal var img_guang8: ImageView? = null
    internal var img_guang9: ImageView? = null
    /**
     * Prize images for slots 1 to 9, filled from the prize list by start1Anim to start9Anim.
     */
    private var img_prize1: SimpleDraweeView? = null
    private var img_prize2: SimpleDraweeView? = null
    private var img_prize3: SimpleDraweeView? = null
    private var img_prize4: SimpleDraweeView? = null
    private var img_prize5: SimpleDraweeView? = null
    private var img_prize6: SimpleDraweeView? = null
    private var img_prize7: SimpleDraweeView? = null
    private var img_prize8: SimpleDraweeView? = null
    private var img_prize9: SimpleDraweeView? = null
    /**
     * Prize list, set only by startAnim when the result has data. Reading it through a startNAnim
     * method before that throws UninitializedPropertyAccessException, because the property is
     * lateinit.
     */
    private lateinit var prizes:ArrayList<SmashOneEggPrize.PrizeData>

    /**
     * All three constructors make the view focusable and clickable, so a clickable view consumes
     * touches that land on it instead of letting them reach views underneath. Each one then builds
     * the nine slots.
     */
    constructor(context: Context) : super(context) {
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

    /**
     * Binds and sizes slot 1, then calls init2View through init9View in order. If any ID is
     * missing from the layout, the !! operators throw during construction.
     */
    private fun initView() {
        // With a root given and attachToRoot true, inflate returns this view itself. That is why
        // init2View and later methods can call findViewById directly on this.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_nine_egg_prize, this, true)
        mSurFrame1 = view.findViewById(R.id.suv_frame1)
        img_guang1 = view.findViewById(R.id.guang1)
        img_qipao1 = view.findViewById(R.id.qipao1)
        img_prize1 = view.findViewById(R.id.prize_img1)
        donghuaLayout1 = view.findViewById(R.id.donghua1)
        // The existing params object is changed in place and is not set again. Width is one third
        // of the screen width in whole pixels, and height keeps a 180:270 ratio, which is 1.5
        // times the width. Example: for 1080 px, width is 360 and height is (360 / 180f *
        // 270f).toInt() = 540. For 1081 px, integer division still gives 360.
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame1!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        // The same canvas setting and sizing are repeated for every slot, so all nine frame views
        // share one size.
        mSurFrame1!!.setCleanCanvas(false)
        mSurFrame1!!.setAnimationListener(SmashNineEggAnimationViewInit1Listener(this))

        init2View()
        init3View()
        init4View()
        init5View()
        init6View()
        init7View()
        init8View()
        init9View()
    }

    /**
     * Binds slot 2 and gives it the same size and settings as slot 1, with its own listener class.
     * init3View to init8View follow this pattern for their numbered IDs.
     */
    private fun init2View() {
        mSurFrame2 = findViewById(R.id.suv_frame2)
        img_guang2 = findViewById(R.id.guang2)
        img_qipao2 = findViewById(R.id.qipao2)
        img_prize2 = findViewById(R.id.prize_img2)
        donghuaLayout2 = findViewById(R.id.donghua2)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame2!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame2!!.setCleanCanvas(false)
        mSurFrame2!!.setAnimationListener(SmashNineEggAnimationViewInit2Listener(this))
    }

    private fun init3View() {
        mSurFrame3 = findViewById(R.id.suv_frame3)
        img_guang3 = findViewById(R.id.guang3)
        img_qipao3 = findViewById(R.id.qipao3)
        img_prize3 = findViewById(R.id.prize_img3)
        donghuaLayout3 = findViewById(R.id.donghua3)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame3!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame3!!.setCleanCanvas(false)
        mSurFrame3!!.setAnimationListener(SmashNineEggAnimationViewInit3Listener(this))
    }

    private fun init4View() {
        mSurFrame4 = findViewById(R.id.suv_frame4)
        img_guang4 = findViewById(R.id.guang4)
        img_qipao4 = findViewById(R.id.qipao4)
        img_prize4 = findViewById(R.id.prize_img4)
        donghuaLayout4 = findViewById(R.id.donghua4)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame4!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame4!!.setCleanCanvas(false)
        mSurFrame4!!.setAnimationListener(SmashNineEggAnimationViewInit4Listener(this))
    }

    private fun init5View() {
        mSurFrame5 = findViewById(R.id.suv_frame5)
        img_guang5 = findViewById(R.id.guang5)
        img_qipao5 = findViewById(R.id.qipao5)
        img_prize5 = findViewById(R.id.prize_img5)
        donghuaLayout5 = findViewById(R.id.donghua5)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame5!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame5!!.setCleanCanvas(false)
        mSurFrame5!!.setAnimationListener(SmashNineEggAnimationViewInit5Listener(this))
    }

    private fun init6View() {
        mSurFrame6 = findViewById(R.id.suv_frame6)
        img_guang6 = findViewById(R.id.guang6)
        img_qipao6 = findViewById(R.id.qipao6)
        img_prize6 = findViewById(R.id.prize_img6)
        donghuaLayout6 = findViewById(R.id.donghua6)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame6!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame6!!.setCleanCanvas(false)
        mSurFrame6!!.setAnimationListener(SmashNineEggAnimationViewInit6Listener(this))
    }

    private fun init7View() {
        mSurFrame7 = findViewById(R.id.suv_frame7)
        img_guang7 = findViewById(R.id.guang7)
        img_qipao7 = findViewById(R.id.qipao7)
        img_prize7 = findViewById(R.id.prize_img7)
        donghuaLayout7 = findViewById(R.id.donghua7)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame7!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame7!!.setCleanCanvas(false)
        mSurFrame7!!.setAnimationListener(SmashNineEggAnimationViewInit7Listener(this))
    }

    private fun init8View() {
        mSurFrame8 = findViewById(R.id.suv_frame8)
        img_guang8 = findViewById(R.id.guang8)
        img_qipao8 = findViewById(R.id.qipao8)
        img_prize8 = findViewById(R.id.prize_img8)
        donghuaLayout8 = findViewById(R.id.donghua8)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame8!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame8!!.setCleanCanvas(false)
        mSurFrame8!!.setAnimationListener(SmashNineEggAnimationViewInit8Listener(this))
    }

    /**
     * Slot 9 looks up IDs ending in _nine rather than 9. Any change to these layout IDs must keep
     * that difference.
     */
    private fun init9View() {
        mSurFrame9 = findViewById(R.id.suv_frame_nine)
        img_guang9 = findViewById(R.id.guang_nine)
        img_qipao9 = findViewById(R.id.qipao_nine)
        img_prize9 = findViewById(R.id.prize_img_nine)
        donghuaLayout9 = findViewById(R.id.donghua_nine)
        var layoutParams: ViewGroup.LayoutParams? = mSurFrame9!!.layoutParams
        layoutParams!!.width = context!!.resources.displayMetrics.widthPixels / 3
        layoutParams!!.height = (layoutParams!!.width / 180f * 270f).toInt()
        mSurFrame9!!.setCleanCanvas(false)
        mSurFrame9!!.setAnimationListener(SmashNineEggAnimationViewInit9Listener(this))
    }

    /**
     * Nothing happens when the prize list is empty: the list is not stored and no asset is
     * requested. The type only affects bubble 1. "1" turns it gray, "2" removes any filter, and
     * any other value leaves its current filter as it is.
     */
    fun startAnim(type: String, prizes: SmashOneEggPrize) {
        if (!prizes.data.isEmpty()) {
            this.prizes = prizes.data
            if (type == "1") {
                // A saturation of 0 removes all color, so the bubble keeps only its brightness.
                var cm = ColorMatrix()
                cm.setSaturation(0f) // 灰度
                val grayColorFilter = ColorMatrixColorFilter(cm)
                img_qipao1!!.colorFilter = grayColorFilter
            } else if (type == "2") {
                img_qipao1!!.colorFilter = null
            }
            // Assets are requested only after the list is stored, so the callback's work on this
            // view finds prizes already set.
            AssetsHelper.getAssets(prizes.asset, SmashNineEggAnimationViewStartAnimFunction(this))
        }
    }

    /**
     * Starts the slot's frame animation first, then sets the prize image only when index 0 exists.
     * The other startNAnim methods do the same with index N-1. Example: with four prizes, slots 1
     * to 4 show images and slots 5 to 9 play their animation without one.
     */
    internal fun start1Anim(animation: ZipFrameAnimation) {
        mSurFrame1!!.startAnimation(animation)
        if (prizes.size > 0) {
            img_prize1!!.setImageURI(OtherUtils.getFileUrl(prizes[0].filename))
        }
    }

    /**
     * Same pattern as start1Anim, using index 1.
     */
    internal fun start2Anim(animation: ZipFrameAnimation) {
        mSurFrame2!!.startAnimation(animation)
        if (prizes.size > 1) {
            img_prize2!!.setImageURI(OtherUtils.getFileUrl(prizes[1].filename))
        }
    }

    /**
     * Same pattern, using index 2.
     */
    internal fun start3Anim(animation: ZipFrameAnimation) {
        mSurFrame3!!.startAnimation(animation)
        if (prizes.size > 2) {
            img_prize3!!.setImageURI(OtherUtils.getFileUrl(prizes[2].filename))
        }
    }

    /**
     * Same pattern, using index 3.
     */
    internal fun start4Anim(animation: ZipFrameAnimation) {
        mSurFrame4!!.startAnimation(animation)
        if (prizes.size > 3) {
            img_prize4!!.setImageURI(OtherUtils.getFileUrl(prizes[3].filename))
        }
    }

    /**
     * Same pattern, using index 4.
     */
    internal fun start5Anim(animation: ZipFrameAnimation) {
        mSurFrame5!!.startAnimation(animation)
        if (prizes.size > 4) {
            img_prize5!!.setImageURI(OtherUtils.getFileUrl(prizes[4].filename))
        }
    }

    /**
     * Same pattern, using index 5.
     */
    internal fun start6Anim(animation: ZipFrameAnimation) {
        mSurFrame6!!.startAnimation(animation)
        if (prizes.size > 5) {
            img_prize6!!.setImageURI(OtherUtils.getFileUrl(prizes[5].filename))
        }
    }

    /**
     * Same pattern, using index 6.
     */
    internal fun start7Anim(animation: ZipFrameAnimation) {
        mSurFrame7!!.startAnimation(animation)
        if (prizes.size > 6) {
            img_prize7!!.setImageURI(OtherUtils.getFileUrl(prizes[6].filename))
        }
    }

    /**
     * Same pattern, using index 7.
     */
    internal fun start8Anim(animation: ZipFrameAnimation) {
        mSurFrame8!!.startAnimation(animation)
        if (prizes.size > 7) {
            img_prize8!!.setImageURI(OtherUtils.getFileUrl(prizes[7].filename))
        }
    }

    /**
     * Slot 9 reads index 8, so a list with more than nine entries shows only its first nine.
     */
    internal fun start9Anim(animation: ZipFrameAnimation) {
        mSurFrame9!!.startAnimation(animation)
        if (prizes.size > 8) {
            img_prize9!!.setImageURI(OtherUtils.getFileUrl(prizes[8].filename))
        }
    }

    /**
     * Posts the runnable built from one slot's glow image and container to the UI thread, so it
     * can be called from any thread. The cast requires the view's context to be an Activity; any
     * other context throws ClassCastException.
     */
    internal fun startAnimatorSet(img_guang: ImageView, donghuaLayout:RelativeLayout) {
        (context as Activity).runOnUiThread(SmashNineEggAnimationViewStartAnimatorSetRunnable(img_guang, donghuaLayout))
    }


    /**
     * Stops only the first slot's frame view; slots 2 to 9 are not touched here.
     */
    fun stopAnimation() {
        mSurFrame1!!.stopAnimation()
    }
}
