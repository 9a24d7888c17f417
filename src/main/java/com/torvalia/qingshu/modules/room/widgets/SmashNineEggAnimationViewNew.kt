/*
 * Plays a full-screen nine-prize egg effect: a zipped frame sequence runs in mSurFrame while nine
 * prize bubbles fly out over it into a three-by-three spread. startAnim tints the bubbles by type,
 * fetches the frames through AssetsHelper, starts them and loads up to nine prize images. The
 * frame listener's start callback schedules startAnimatorSet 1800 ms later, which launches one
 * AnimatorSet per bubble at 100 ms steps and records each in mBubbleAnimators. When the frames end
 * (after a further 1000 ms hold) or are cancelled, the listener hides every bubble, cancels the
 * recorded sets, stops the frames and asks the room's animation fragment to stop this effect.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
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

/**
 * Holds nine bubble slots. Slot n is reached through donghuaLayoutN, img_guangN, img_qipaoN and
 * img_prizeN, and it shows prize list entry n-1. Every view field is set once in initView and read
 * with !!, so the layout must contain all of these ids.
 */
class SmashNineEggAnimationViewNew : ConstraintLayout {

    /**
     * Plays the zipped frame sequence. Its listener drives the whole timeline: the bubble launch,
     * the hold after the last frame and the final teardown.
     */
    private var mSurFrame: FrameAnimationView? = null

    /**
     * The bubble nodes that startAnimatorSet translates and scales. Each becomes VISIBLE once its
     * set starts, and both teardown paths make it INVISIBLE again.
     */
    private var donghuaLayout1: RelativeLayout? = null
    private var donghuaLayout2: RelativeLayout? = null
    private var donghuaLayout3: RelativeLayout? = null
    private var donghuaLayout4: RelativeLayout? = null
    private var donghuaLayout5: RelativeLayout? = null
    private var donghuaLayout6: RelativeLayout? = null
    private var donghuaLayout7: RelativeLayout? = null
    private var donghuaLayout8: RelativeLayout? = null
    private var donghuaLayout9: RelativeLayout? = null

    /**
     * Glow images given an endlessly repeating rotation, one per slot, each starting with its
     * slot's bubble.
     */
    private var img_guang1: ImageView? = null
    private var img_guang2: ImageView? = null
    private var img_guang3: ImageView? = null
    private var img_guang4: ImageView? = null
    private var img_guang5: ImageView? = null
    private var img_guang6: ImageView? = null
    private var img_guang7: ImageView? = null
    private var img_guang8: ImageView? = null
    private var img_guang9: ImageView? = null

    /**
     * Bubble images whose color filter startAnim sets from the type argument before the frames
     * start.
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
     * Fresco views filled by setImageURI from the prize list, one entry per slot in list order.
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
     * Kept as a single instance so that removeCallbacks can match and drop the pending post if the
     * frames end or are cancelled before the 1800 ms delay runs out.
     */
    private val startBubblesRunnable = Runnable { startAnimatorSet() }

    /**
     * Every set started by startAnimatorSet, up to nine per run. Each set contains an infinitely
     * repeating rotation, so none finishes by itself; this list is the only handle for stopping
     * them.
     */
    private val mBubbleAnimators = ArrayList<AnimatorSet>()

    /**
     * cancel leaves each view at whatever transform it had reached. Clearing the list afterwards
     * means the next run cancels only its own sets.
     */
    private fun cancelBubbleAnimators() {
        for (set in mBubbleAnimators) set.cancel()
        mBubbleAnimators.clear()
    }


    /**
     * Focusable and clickable, so the view handles touches itself and taps do not reach views
     * beneath it while the effect is showing.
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

    /**
     * Same setup as the other two constructors; every construction path ends in initView, so the
     * fields are bound before any public method can run.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        isFocusable = true
        isClickable = true
        initView()
    }

    /**
     * Inflates with attachToRoot true, so the returned view is this layout itself and the lookups
     * search its new children. It then binds the nine slots, sizes the frame view and installs the
     * listener that sequences the rest.
     */
    private fun initView() {
        val view =
            LayoutInflater.from(context).inflate(R.layout.layout_egg_nine_prize, this, true)

        mSurFrame = view.findViewById(R.id.suv_frame)

        img_guang1 = view.findViewById(R.id.guang1)
        img_qipao1 = view.findViewById(R.id.qipao1)
        img_prize1 = view.findViewById(R.id.prize_img1)

        donghuaLayout1 = view.findViewById(R.id.donghua1)

        img_guang2 = view.findViewById(R.id.guang2)
        img_qipao2 = view.findViewById(R.id.qipao2)
        img_prize2 = view.findViewById(R.id.prize_img2)

        donghuaLayout2 = view.findViewById(R.id.donghua2)

        img_guang3 = view.findViewById(R.id.guang3)
        img_qipao3 = view.findViewById(R.id.qipao3)
        img_prize3 = view.findViewById(R.id.prize_img3)

        donghuaLayout3 = view.findViewById(R.id.donghua3)

        img_guang4 = view.findViewById(R.id.guang4)
        img_qipao4 = view.findViewById(R.id.qipao4)
        img_prize4 = view.findViewById(R.id.prize_img4)

        donghuaLayout4 = view.findViewById(R.id.donghua4)

        img_guang5 = view.findViewById(R.id.guang5)
        img_qipao5 = view.findViewById(R.id.qipao5)
        img_prize5 = view.findViewById(R.id.prize_img5)

        donghuaLayout5 = view.findViewById(R.id.donghua5)

        img_guang6 = view.findViewById(R.id.guang6)
        img_qipao6 = view.findViewById(R.id.qipao6)
        img_prize6 = view.findViewById(R.id.prize_img6)

        donghuaLayout6 = view.findViewById(R.id.donghua6)

        img_guang7 = view.findViewById(R.id.guang7)
        img_qipao7 = view.findViewById(R.id.qipao7)
        img_prize7 = view.findViewById(R.id.prize_img7)

        donghuaLayout7 = view.findViewById(R.id.donghua7)

        img_guang8 = view.findViewById(R.id.guang8)
        img_qipao8 = view.findViewById(R.id.qipao8)
        img_prize8 = view.findViewById(R.id.prize_img8)

        donghuaLayout8 = view.findViewById(R.id.donghua8)

        img_guang9 = view.findViewById(R.id.guang9)
        img_qipao9 = view.findViewById(R.id.qipao9)
        img_prize9 = view.findViewById(R.id.prize_img9)

        donghuaLayout9 = view.findViewById(R.id.donghua9)


        // Full screen width, keeping the 540x1080 aspect ratio of the frames
        val layoutPapam = mSurFrame!!.layoutParams
        // Worked example: a 1080 px wide screen gives 1080 / 540 * 1080 = 2160 px high, and 720 px
        // gives 1440. The float division keeps widths that are not multiples of 540 exact until
        // toInt truncates. The params are changed in place during construction, before the first
        // layout pass reads them.
        layoutPapam.width = context.resources.displayMetrics.widthPixels
        layoutPapam.height = (layoutPapam.width / 540f * 1080f).toInt()

        // The listener is the only place where the bubbles are launched or torn down; startAnim
        // only starts the frames.
        mSurFrame!!.setAnimationListener(object : AnimationListener {

            override fun onAnimationStart(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationStart")

                // Bubbles start 1800 ms into the frame sequence. The runnable is posted on
                // mSurFrame, which is the view the end and cancel paths call removeCallbacks on.
                mSurFrame!!.postDelayed(startBubblesRunnable, 1800)

            }

            override fun onAnimationEnd(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationEnd")
                // Drops the bubble launch if the sequence ends before 1800 ms have passed, so
                // bubbles do not appear after the frames are done.
                mSurFrame!!.removeCallbacks(startBubblesRunnable)

                // Holds the final state on screen for 1000 ms before teardown. For example,
                // bubbles launched at 1800 ms into a sequence ending at 5000 ms remain visible
                // until 6000 ms.
                postDelayed({
                    // Hiding the nodes first means that the cancelled sets, which freeze their
                    // views mid-motion, are never seen stopped in place.
                    donghuaLayout1!!.visibility = INVISIBLE
                    // clearAnimation only removes a view Animation. The glow rotation here is an
                    // ObjectAnimator, so cancelBubbleAnimators further down is what stops it.
                    img_guang1!!.clearAnimation()
                    donghuaLayout2!!.visibility = INVISIBLE
                    img_guang2!!.clearAnimation()
                    donghuaLayout3!!.visibility = INVISIBLE
                    img_guang3!!.clearAnimation()
                    donghuaLayout4!!.visibility = INVISIBLE
                    img_guang4!!.clearAnimation()
                    donghuaLayout5!!.visibility = INVISIBLE
                    img_guang5!!.clearAnimation()
                    donghuaLayout6!!.visibility = INVISIBLE
                    img_guang6!!.clearAnimation()
                    donghuaLayout7!!.visibility = INVISIBLE
                    img_guang7!!.clearAnimation()
                    donghuaLayout8!!.visibility = INVISIBLE
                    img_guang8!!.clearAnimation()
                    donghuaLayout9!!.visibility = INVISIBLE
                    img_guang9!!.clearAnimation()
                    cancelBubbleAnimators()
                    // Frames and bubbles are stopped here before the fragment is notified, so this
                    // view's own animations are already down when the fragment acts.
                    mSurFrame!!.stopAnimation()
                    val helper = RoomController.getInstance().baseRoomHelper
                    helper.roomAnimationFragment.stopSmashNineEggAnimation()

                }, 1000)

            }

            // Runs the same teardown as the end path, but at once, with no 1000 ms hold.
            override fun onAnimationCancel(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationCancel")
                mSurFrame!!.removeCallbacks(startBubblesRunnable)

                donghuaLayout1!!.setVisibility(INVISIBLE)
                img_guang1!!.clearAnimation()
                donghuaLayout2!!.setVisibility(INVISIBLE)
                img_guang2!!.clearAnimation()
                donghuaLayout3!!.setVisibility(INVISIBLE)
                img_guang3!!.clearAnimation()
                donghuaLayout4!!.setVisibility(INVISIBLE)
                img_guang4!!.clearAnimation()
                donghuaLayout5!!.setVisibility(INVISIBLE)
                img_guang5!!.clearAnimation()
                donghuaLayout6!!.setVisibility(INVISIBLE)
                img_guang6!!.clearAnimation()
                donghuaLayout7!!.setVisibility(INVISIBLE)
                img_guang7!!.clearAnimation()
                donghuaLayout8!!.setVisibility(INVISIBLE)
                img_guang8!!.clearAnimation()
                donghuaLayout9!!.setVisibility(INVISIBLE)
                img_guang9!!.clearAnimation()
                cancelBubbleAnimators()
                mSurFrame!!.stopAnimation()
                val helper = RoomController.getInstance().baseRoomHelper
                helper.roomAnimationFragment.stopSmashNineEggAnimation()

            }

            // Repeats only log; the bubbles and their schedule are not touched, so a repeat does
            // not launch a second set of bubbles.
            override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
                Log.d("MainActivity", "onAnimationRepeat, repeatCount:$repeatCount")

            }

            // No teardown runs on this path, so the bubbles keep their state and the fragment is
            // not told to stop through this callback.
            override fun onError(animation: FrameAnimation, tr: Throwable) {

            }
        })

    }


    /**
     * Type "1" greys the bubbles, "2" restores their colour, and any other type keeps the filter
     * left by the previous call. An empty prize list returns before anything changes. Nothing is
     * shown unless AssetsHelper yields a non-null path, because only then are the frames started
     * and the listener fired.
     */
    fun startAnim(type: String, prizes: SmashOneEggPrize) {
        val prizeList = prizes.data
        // With no prizes, no filter changes, no frames start and no bubbles are scheduled.
        if (prizeList.isEmpty()) {
            return
        }

        if (type == "1") {
            // Grey out the bubbles
            val saturation = ColorMatrix()
            // Saturation 0 maps every colour to grey. The single filter instance is shared by all
            // nine bubbles.
            saturation.setSaturation(0f)
            val mColorMatrixColorFilter = ColorMatrixColorFilter(saturation)

            img_qipao1!!.colorFilter = mColorMatrixColorFilter
            img_qipao2!!.colorFilter = mColorMatrixColorFilter
            img_qipao3!!.colorFilter = mColorMatrixColorFilter
            img_qipao4!!.colorFilter = mColorMatrixColorFilter
            img_qipao5!!.colorFilter = mColorMatrixColorFilter
            img_qipao6!!.colorFilter = mColorMatrixColorFilter
            img_qipao7!!.colorFilter = mColorMatrixColorFilter
            img_qipao8!!.colorFilter = mColorMatrixColorFilter
            img_qipao9!!.colorFilter = mColorMatrixColorFilter
        } else if (type == "2") {

            // The views persist across calls, so a bubble greyed by an earlier type "1" run stays
            // grey unless the filter is removed here.
            img_qipao1!!.colorFilter = null;
            img_qipao2!!.colorFilter = null;
            img_qipao3!!.colorFilter = null;
            img_qipao4!!.colorFilter = null;
            img_qipao5!!.colorFilter = null;
            img_qipao6!!.colorFilter = null;
            img_qipao7!!.colorFilter = null;
            img_qipao8!!.colorFilter = null;
            img_qipao9!!.colorFilter = null;
        }

        val frameUrl = prizes.asset
        // The callback gets a local path for the asset. A null path skips both the frames and the
        // prize images, leaving the view as it was.
        AssetsHelper.getAssets(frameUrl) { path ->
            if (path != null) {
                val zipFrameAnimation = ZipFrameAnimation(context, path)
                // Starting the frames fires onAnimationStart, which is what schedules the bubble
                // launch.
                mSurFrame!!.startAnimation(zipFrameAnimation)

                // Entry i goes to slot i+1. With four prizes, slots 1 to 4 are loaded and slots 5
                // to 9 keep any image set by an earlier call; entries past the ninth are ignored.
                if (prizes.data.size > 0)
                    img_prize1!!.setImageURI(OtherUtils.getFileUrl(prizes.data[0].filename))
                if (prizes.data.size > 1)
                    img_prize2!!.setImageURI(OtherUtils.getFileUrl(prizes.data[1].filename))
                if (prizes.data.size > 2)
                    img_prize3!!.setImageURI(OtherUtils.getFileUrl(prizes.data[2].filename))
                if (prizes.data.size > 3)
                    img_prize4!!.setImageURI(OtherUtils.getFileUrl(prizes.data[3].filename))
                if (prizes.data.size > 4)
                    img_prize5!!.setImageURI(OtherUtils.getFileUrl(prizes.data[4].filename))
                if (prizes.data.size > 5)
                    img_prize6!!.setImageURI(OtherUtils.getFileUrl(prizes.data[5].filename))
                if (prizes.data.size > 6)
                    img_prize7!!.setImageURI(OtherUtils.getFileUrl(prizes.data[6].filename))
                if (prizes.data.size > 7)
                    img_prize8!!.setImageURI(OtherUtils.getFileUrl(prizes.data[7].filename))
                if (prizes.data.size > 8)
                    img_prize9!!.setImageURI(OtherUtils.getFileUrl(prizes.data[8].filename))

            }
        }
    }


    /**
     * Reached only through startBubblesRunnable. runOnUiThread requires the context to be an
     * Activity, otherwise the cast throws ClassCastException. Slot 1 starts immediately and slots
     * 2 to 9 follow via postDelayed at 100 to 800 ms. Final offsets form three columns near -300,
     * 0 and +310 px and three rows near -750 to -840, -350 to -400 and 0 px.
     */
    private fun startAnimatorSet() {
        (context as Activity).runOnUiThread {


            // With a single value, rotation animates from the view's current rotation to 365
            // degrees over 2000 ms. An INFINITE repeatCount makes it loop until cancelled,
            // so the glow keeps turning for as long as the bubble is shown.
            val animGuang = ObjectAnimator.ofPropertyValuesHolder(
                img_guang1,
                PropertyValuesHolder.ofFloat("rotation", 365f)
            )
            // The glow turns at a constant speed, with no easing at the start or end of each 2000
            // ms loop.
            animGuang.interpolator = LinearInterpolator()
            animGuang.repeatCount = ObjectAnimator.INFINITE
            animGuang.duration = 2000

            // Bubble 1 grows from nothing while moving from offset (0, 100) to (-160, -250) px in
            // 500 ms.
            val animPrizeIn =
                ObjectAnimator.ofPropertyValuesHolder(
                    donghuaLayout1,
                    PropertyValuesHolder.ofFloat("translationX", 0f, -160f),
                    PropertyValuesHolder.ofFloat("translationY", 100f, -250f),
                    PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                )
            animPrizeIn.duration = 500

            // Continues along the same path to (-310, -760) in another 500 ms. It starts exactly
            // where animPrizeIn ends, so there is no jump between the two phases.
            val animPrizeMove1 =
                ObjectAnimator.ofPropertyValuesHolder(
                    donghuaLayout1,
                    PropertyValuesHolder.ofFloat("translationX", -160f, -310f),
                    PropertyValuesHolder.ofFloat("translationY", -250f, -760f)
                )
            animPrizeMove1.duration = 500

            // A slow 2500 ms drift of (-20, +10) px, which keeps the bubble moving gently after it
            // arrives.
            val animPrizeMove2 =
                ObjectAnimator.ofPropertyValuesHolder(
                    donghuaLayout1,
                    PropertyValuesHolder.ofFloat("translationX", -310f, -330f),
                    PropertyValuesHolder.ofFloat("translationY", -760f, -750f)
                )
            animPrizeMove2.duration = 2500
            animPrizeMove2.interpolator = LinearInterpolator()

            // Timeline: the entry phase and the glow run 0 to 500 ms, Move1 runs 500 to 1000 ms
            // and Move2 runs 1000 to 3500 ms. The glow keeps looping past 3500 ms, so the set
            // never ends. The set's interpolator is applied to every child, including the two
            // phases that set none themselves.
            val animatorPrizeSet1 = AnimatorSet()
            animatorPrizeSet1.interpolator = LinearInterpolator()
            animatorPrizeSet1.play(animPrizeIn).with(animGuang)
            animatorPrizeSet1.play(animPrizeMove1).after(animPrizeIn)
            animatorPrizeSet1.play(animPrizeMove2).after(animPrizeMove1)
            // The set is recorded before it starts, so a teardown can cancel it however far it has
            // run.
            mBubbleAnimators.add(animatorPrizeSet1)
            animatorPrizeSet1.start()
            // Made visible after start, whose first frame is scale 0, so the bubble grows from
            // nothing instead of appearing full-size.
            donghuaLayout1!!.visibility = VISIBLE


            // Slot 2 starts 100 ms after slot 1. These delayed posts go on this view, not on
            // mSurFrame.
            postDelayed({
                val animGuang1 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang2,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang1.interpolator = LinearInterpolator()
                animGuang1.repeatCount = ObjectAnimator.INFINITE
                animGuang1.duration = 2000


                // Centre column: the entry phase and Move1 leave translationX alone, so slot 2
                // rises straight up. Only its final drift moves X, from 0 to 20 px.
                val animPrizeIn1 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout2,
                        PropertyValuesHolder.ofFloat("translationY", 100f, -250f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn1.duration = 500

                val animPrizeMove12 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout2,
                        PropertyValuesHolder.ofFloat("translationY", -250f, -860f)
                    )
                animPrizeMove12.duration = 500

                // translationX starts at 0 because nothing earlier in this set changed it, which
                // keeps the drift from jumping.
                val animPrizeMove22 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout2,
                        PropertyValuesHolder.ofFloat("translationX", 0f, 20f),
                        PropertyValuesHolder.ofFloat("translationY", -860f, -840f)
                    )
                animPrizeMove22.duration = 2500
                animPrizeMove22.interpolator = LinearInterpolator()

                val animatorPrizeSet2 = AnimatorSet()
                animatorPrizeSet2.interpolator = LinearInterpolator()
                animatorPrizeSet2.play(animPrizeIn1).with(animGuang1)
                animatorPrizeSet2.play(animPrizeMove12).after(animPrizeIn1)
                animatorPrizeSet2.play(animPrizeMove22).after(animPrizeMove12)
                mBubbleAnimators.add(animatorPrizeSet2)
                animatorPrizeSet2.start()

                donghuaLayout2!!.visibility = VISIBLE

            }, 100)

            // Slot 3 mirrors slot 1 across the centre, ending near (317, -750) against slot 1's
            // (-330, -750).
            postDelayed({
                val animGuang2 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang3,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang2.interpolator = LinearInterpolator()
                animGuang2.repeatCount = ObjectAnimator.INFINITE
                animGuang2.duration = 2000


                val animPrizeIn2 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout3,
                        PropertyValuesHolder.ofFloat("translationX", 0f, 160f),
                        PropertyValuesHolder.ofFloat("translationY", 100f, -250f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn2.duration = 500

                val animPrizeMove13 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout3,
                        PropertyValuesHolder.ofFloat("translationX", 160f, 320f),
                        PropertyValuesHolder.ofFloat("translationY", -250f, -740f)
                    )
                animPrizeMove13.duration = 500

                val animPrizeMove23 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout3,
                        PropertyValuesHolder.ofFloat("translationX", 320f, 317f),
                        PropertyValuesHolder.ofFloat("translationY", -740f, -750f)
                    )
                animPrizeMove23.duration = 2500
                animPrizeMove23.interpolator = LinearInterpolator()

                val animatorPrizeSet3 = AnimatorSet()
                animatorPrizeSet3.interpolator = LinearInterpolator()
                animatorPrizeSet3.play(animPrizeIn2).with(animGuang2)
                animatorPrizeSet3.play(animPrizeMove13).after(animPrizeIn2)
                animatorPrizeSet3.play(animPrizeMove23).after(animPrizeMove13)
                mBubbleAnimators.add(animatorPrizeSet3)
                animatorPrizeSet3.start()

                donghuaLayout3!!.visibility = VISIBLE

            }, 200)

            // Slot 4 opens the middle row: it enters to (-140, -180), moves to (-290, -370) and
            // settles near (-275, -372).
            postDelayed({

                val animGuang3 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang4,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang3.interpolator = LinearInterpolator()
                animGuang3.repeatCount = ObjectAnimator.INFINITE
                animGuang3.duration = 2000


                val animPrizeIn3 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout4,
                        PropertyValuesHolder.ofFloat("translationX", 0f, -140f),
                        PropertyValuesHolder.ofFloat("translationY", 100f, -180f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn3.duration = 500

                val animPrizeMove14 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout4,
                        PropertyValuesHolder.ofFloat("translationX", -140f, -290f),
                        PropertyValuesHolder.ofFloat("translationY", -180f, -370f)
                    )
                animPrizeMove14.duration = 500

                val animPrizeMove24 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout4,
                        PropertyValuesHolder.ofFloat("translationX", -290f, -275f),
                        PropertyValuesHolder.ofFloat("translationY", -370f, -372f)
                    )
                animPrizeMove24.duration = 2500
                animPrizeMove24.interpolator = LinearInterpolator()

                val animatorPrizeSet4 = AnimatorSet()
                animatorPrizeSet4.interpolator = LinearInterpolator()
                animatorPrizeSet4.play(animPrizeIn3).with(animGuang3)
                animatorPrizeSet4.play(animPrizeMove14).after(animPrizeIn3)
                animatorPrizeSet4.play(animPrizeMove24).after(animPrizeMove14)
                mBubbleAnimators.add(animatorPrizeSet4)
                animatorPrizeSet4.start()

                donghuaLayout4!!.visibility = VISIBLE

            }, 300)

            // Slot 5, the middle centre, rises straight to -410 and drifts to (-5, -403).
            postDelayed({
                val animGuang4 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang5,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang4.interpolator = LinearInterpolator()
                animGuang4.repeatCount = ObjectAnimator.INFINITE
                animGuang4.duration = 2000

                val animPrizeIn4 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout5,
                        PropertyValuesHolder.ofFloat("translationY", 100f, -180f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn4.duration = 500

                val animPrizeMove15 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout5,
                        PropertyValuesHolder.ofFloat("translationY", -180f, -410f)
                    )
                animPrizeMove15.duration = 500

                val animPrizeMove25 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout5,
                        PropertyValuesHolder.ofFloat("translationX", 0f, -5f),
                        PropertyValuesHolder.ofFloat("translationY", -410f, -403f)
                    )
                animPrizeMove25.duration = 2500
                animPrizeMove25.interpolator = LinearInterpolator()

                val animatorPrizeSet5 = AnimatorSet()
                animatorPrizeSet5.interpolator = LinearInterpolator()
                animatorPrizeSet5.play(animPrizeIn4).with(animGuang4)
                animatorPrizeSet5.play(animPrizeMove15).after(animPrizeIn4)
                animatorPrizeSet5.play(animPrizeMove25).after(animPrizeMove15)
                mBubbleAnimators.add(animatorPrizeSet5)
                animatorPrizeSet5.start()

                donghuaLayout5!!.visibility = VISIBLE


            }, 400)

            // Slot 6, the middle right, ends near (308, -350), mirroring slot 4.
            postDelayed({
                val animGuang5 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang6,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang5.interpolator = LinearInterpolator()
                animGuang5.repeatCount = ObjectAnimator.INFINITE
                animGuang5.duration = 2000

                val animPrizeIn5 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout6,
                        PropertyValuesHolder.ofFloat("translationX", 0f, 150f),
                        PropertyValuesHolder.ofFloat("translationY", 100f, -180f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn5.duration = 500

                val animPrizeMove16 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout6,
                        PropertyValuesHolder.ofFloat("translationX", 150f, 310f),
                        PropertyValuesHolder.ofFloat("translationY", -180f, -360f)
                    )
                animPrizeMove16.duration = 500

                val animPrizeMove26 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout6,
                        PropertyValuesHolder.ofFloat("translationX", 310f, 308f),
                        PropertyValuesHolder.ofFloat("translationY", -360f, -350f)
                    )
                animPrizeMove26.duration = 2500
                animPrizeMove26.interpolator = LinearInterpolator()

                val animatorPrizeSet6 = AnimatorSet()
                animatorPrizeSet6.interpolator = LinearInterpolator()
                animatorPrizeSet6.play(animPrizeIn5).with(animGuang5)
                animatorPrizeSet6.play(animPrizeMove16).after(animPrizeIn5)
                animatorPrizeSet6.play(animPrizeMove26).after(animPrizeMove16)
                mBubbleAnimators.add(animatorPrizeSet6)
                animatorPrizeSet6.start()

                donghuaLayout6!!.visibility = VISIBLE


            }, 500)

            // Slot 7 opens the bottom row. Its Y goes from 100 to 50 and then 0, so it stays close
            // to its laid-out height while it moves left to about -315.
            postDelayed({
                val animGuang6 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang7,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang6.interpolator = LinearInterpolator()
                animGuang6.repeatCount = ObjectAnimator.INFINITE
                animGuang6.duration = 2000

                val animPrizeIn6 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout7,
                        PropertyValuesHolder.ofFloat("translationX", 0f, -150f),
                        PropertyValuesHolder.ofFloat("translationY", 100f, 50f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn6.duration = 500

                val animPrizeMove17 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout7,
                        PropertyValuesHolder.ofFloat("translationX", -150f, -310f),
                        PropertyValuesHolder.ofFloat("translationY", 50f, 0f)
                    )
                animPrizeMove17.duration = 500

                val animPrizeMove27 = ObjectAnimator.ofPropertyValuesHolder(
                    donghuaLayout7,
                    PropertyValuesHolder.ofFloat("translationX", -310f, -315f),
                    PropertyValuesHolder.ofFloat("translationY", 0f, -5f)
                )
                animPrizeMove27.duration = 2500
                animPrizeMove27.interpolator = LinearInterpolator()

                val animatorPrizeSet7 = AnimatorSet()
                animatorPrizeSet7.interpolator = LinearInterpolator()
                animatorPrizeSet7.play(animPrizeIn6).with(animGuang6)
                animatorPrizeSet7.play(animPrizeMove17).after(animPrizeIn6)
                animatorPrizeSet7.play(animPrizeMove27).after(animPrizeMove17)
                mBubbleAnimators.add(animatorPrizeSet7)
                animatorPrizeSet7.start()

                donghuaLayout7!!.visibility = VISIBLE

            }, 600)

            // Slot 8, the bottom centre, only rises from 100 to -20 and then settles back to -5,
            // with a 3 px sideways drift.
            postDelayed({

                val animGuang7 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang8,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang7.interpolator = LinearInterpolator()
                animGuang7.repeatCount = ObjectAnimator.INFINITE
                animGuang7.duration = 2000

                val animPrizeIn7 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout8,
                        PropertyValuesHolder.ofFloat("translationY", 100f, 60f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn7.duration = 500

                val animPrizeMove18 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout8,
                        PropertyValuesHolder.ofFloat("translationY", 60f, -20f)
                    )
                animPrizeMove18.duration = 500

                val animPrizeMove28 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout8,
                        PropertyValuesHolder.ofFloat("translationX", 0f, -3f),
                        PropertyValuesHolder.ofFloat("translationY", -20f, -5f)
                    )
                animPrizeMove28.duration = 2500
                animPrizeMove28.interpolator = LinearInterpolator()

                val animatorPrizeSet8 = AnimatorSet()
                animatorPrizeSet8.interpolator = LinearInterpolator()
                animatorPrizeSet8.play(animPrizeIn7).with(animGuang7)
                animatorPrizeSet8.play(animPrizeMove18).after(animPrizeIn7)
                animatorPrizeSet8.play(animPrizeMove28).after(animPrizeMove18)
                mBubbleAnimators.add(animatorPrizeSet8)
                animatorPrizeSet8.start()

                donghuaLayout8!!.visibility = VISIBLE

            }, 700)

            // Slot 9, the last, starts 800 ms after slot 1 and ends near (305, 36), mirroring slot
            // 7.
            postDelayed({

                val animGuang8 = ObjectAnimator.ofPropertyValuesHolder(
                    img_guang9,
                    PropertyValuesHolder.ofFloat("rotation", 365f)
                )
                animGuang8.interpolator = LinearInterpolator()
                animGuang8.repeatCount = ObjectAnimator.INFINITE
                animGuang8.duration = 2000

                val animPrizeIn8 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout9,
                        PropertyValuesHolder.ofFloat("translationX", 0f, 150f),
                        PropertyValuesHolder.ofFloat("translationY", 100f, 70f),
                        PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                        PropertyValuesHolder.ofFloat("scaleY", 0f, 1f)
                    )
                animPrizeIn8.duration = 500

                val animPrizeMove19 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout9,
                        PropertyValuesHolder.ofFloat("translationX", 150f, 315f),
                        PropertyValuesHolder.ofFloat("translationY", 70f, 40f)
                    )
                animPrizeMove19.duration = 500

                val animPrizeMove29 =
                    ObjectAnimator.ofPropertyValuesHolder(
                        donghuaLayout9,
                        PropertyValuesHolder.ofFloat("translationX", 315f, 305f),
                        PropertyValuesHolder.ofFloat("translationY", 40f, 36f)
                    )
                animPrizeMove29.duration = 2500
                animPrizeMove29.interpolator = LinearInterpolator()

                val animatorPrizeSet9 = AnimatorSet()
                animatorPrizeSet9.interpolator = LinearInterpolator()
                animatorPrizeSet9.play(animPrizeIn8).with(animGuang8)
                animatorPrizeSet9.play(animPrizeMove19).after(animPrizeIn8)
                animatorPrizeSet9.play(animPrizeMove29).after(animPrizeMove19)
                mBubbleAnimators.add(animatorPrizeSet9)
                animatorPrizeSet9.start()

                donghuaLayout9!!.visibility = VISIBLE

            }, 800)
        }


    }


    /**
     * Stops only the frame sequence. The bubble sets, mBubbleAnimators and any pending delayed
     * posts are not touched here. They are torn down only if the frame view reports the stop
     * through the listener's cancel or end callback.
     */
    fun stopAnimation() {
        mSurFrame!!.stopAnimation()
    }


}
