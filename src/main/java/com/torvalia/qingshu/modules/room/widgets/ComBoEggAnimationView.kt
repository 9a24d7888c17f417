/*
 * Plays a repeating combo prize animation for a room. startAnim loads a zipped frame sequence from
 * an asset and plays it across the full screen width, and 1800 ms after the sequence starts, a
 * property animation pops up the prize overlay and spins img_guang. When the sequence ends,
 * getPrize claims one prize at prize/add and merges the returned gift into prizeDataList. getData
 * then reads prize/index, shows the coin balance, increments comboNumber and calls startAnim again
 * with the stored type and data. A failed request ends the cycle; a cancel or a tap hides the
 * overlay and notifies the room's animation fragment.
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
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.util.AssetsHelper
import com.facebook.drawee.view.SimpleDraweeView
import com.selrolix.frameanimationview.AnimationListener
import com.selrolix.frameanimationview.FrameAnimation
import com.selrolix.frameanimationview.FrameAnimationView
import com.selrolix.frameanimationview.animation.ZipFrameAnimation
import com.pelvonor.chat.model.SmashEggBean
import com.pelvonor.chat.model.SmashEggModel
import com.pelvonor.chat.model.SmashOneEggPrize
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.smashegg.ThrowingEggsGiftDialog
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

class ComBoEggAnimationView : ConstraintLayout {
    /**
     * Plays the zipped frame sequence, and its listener drives each step of the combo cycle.
     */
    private lateinit var mSurFrame: FrameAnimationView

    private lateinit var img_suspended: ImageView

    private lateinit var img_guang: ImageView

    private lateinit var img_qipao: ImageView

    private lateinit var img_prize: SimpleDraweeView

    private lateinit var donghuaLayout: RelativeLayout

    private lateinit var coinView: TextView
    /**
     * type and data keep the arguments of the last startAnim call so getData can replay the same
     * animation after each prize.
     */
    private var type: String? = null
    private var data: SmashOneEggPrize? = null
    private var model: SmashEggModel? = null
    /**
     * Counts completed prize rounds. It rises only after prize/index succeeds and is not reset
     * here, so it also sets the count shown for a repeated gift.
     */
    var comboNumber = 0

    private lateinit var mThrowingEggsGiftDialog: ThrowingEggsGiftDialog

    /**
     * Gifts won in this view, at most one entry per gift id, with num kept as text.
     */
    private lateinit var prizeDataList: ArrayList<SmashEggBean>

    constructor(context: Context) : super(context) {
        mThrowingEggsGiftDialog = ThrowingEggsGiftDialog(getContext()!!)
        prizeDataList = ArrayList()
        // Being clickable, the view takes taps on its whole area, and the listener set in initView
        // turns a tap into a stop of the combo.
        isFocusable = true
        isClickable = true
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mThrowingEggsGiftDialog = ThrowingEggsGiftDialog(getContext()!!)
        prizeDataList = ArrayList()
        isFocusable = true
        isClickable = true
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mThrowingEggsGiftDialog = ThrowingEggsGiftDialog(getContext()!!)
        prizeDataList = ArrayList()
        isFocusable = true
        isClickable = true
        initView()
    }

    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_combo_egg_prize, this, true)
        mSurFrame = view.findViewById(R.id.suv_frame)
        img_suspended = view.findViewById(R.id.suspended)
        img_guang = view.findViewById(R.id.guang)
        img_qipao = view.findViewById(R.id.qipao)
        img_prize = view.findViewById(R.id.prize_img)
        donghuaLayout = view.findViewById(R.id.donghua)
        coinView = view.findViewById(R.id.smash_egg_coin)
        //设置全屏动画
        val layoutParams = mSurFrame.layoutParams
        layoutParams.width = resources.displayMetrics.widthPixels
        // Keeps the frame view at twice its width in height, a 540:1080 ratio. For example, a 1080
        // px wide screen gives 2160 px.
        layoutParams.height = (layoutParams.width / 540f * 1080).toInt()
        mSurFrame.setAnimationListener(object : AnimationListener {
            override fun onAnimationStart(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationStart")
                // The overlay pop-up is delayed 1800 ms from the start of the sequence, so it
                // overlaps the frames instead of waiting for them to end.
                mSurFrame.postDelayed({
                    startAnimatorSet()
                }, 1800)
            }

            override fun onAnimationEnd(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationEnd")
                // Ending a sequence is what advances the combo: one prize is claimed, and the
                // follow-up requests start the next sequence.
                getPrize(1)
                Log.d("MainActivity", "onAnimationCancel comboNumber  $comboNumber")
            }

            override fun onAnimationCancel(animation: FrameAnimation) {
                Log.d("MainActivity", "onAnimationCancel ")
                // Same teardown as a tap: hide the overlay, stop the spin and the frames, then
                // notify the room's animation fragment.
                donghuaLayout.visibility = View.INVISIBLE
                img_guang.clearAnimation()
                mSurFrame.stopAnimation()
                RoomController.getInstance().getBaseRoomHelper().roomAnimationFragment.stopComBoEggAnimation()
            }

            override fun onAnimationRepeat(animation: FrameAnimation, repeatCount: Int) {
                Log.d("MainActivity", "onAnimationRepeat, repeatCount:$repeatCount")
            }

            override fun onError(animation: FrameAnimation, t: Throwable) {}
        })

        if (img_suspended != null) {
            // The click listener is set on this view itself
            setOnClickListener {
                donghuaLayout.visibility = View.INVISIBLE
                img_guang.clearAnimation()
                mSurFrame.stopAnimation()
                RoomController.getInstance().getBaseRoomHelper().roomAnimationFragment.stopComBoEggAnimation()
            }
        }
    }

    fun startAnim(type: String, prizes: SmashOneEggPrize) {
        this.data = prizes
        this.type = type

        // An empty prize list does nothing, which also ends a running combo because no new
        // sequence starts.
        if (prizes.data.size > 0) {
            // Type "1" shows img_qipao in grayscale (saturation 0), type "2" restores its colors,
            // and any other type keeps the current filter.
            if (type == "1") {
                val saturation = ColorMatrix()
                saturation.setSaturation(0f)
                val colorFilter = ColorMatrixColorFilter(saturation)
                img_qipao.colorFilter = colorFilter
            } else if (type == "2") {
                img_qipao.colorFilter = null
            }
            val asset = prizes.asset
            // The asset loads through a callback. A null result skips the sequence, so
            // onAnimationEnd never fires and the cycle stops.
            AssetsHelper.getAssets(asset) {
                if (it != null) {
                    val zipFrameAnimation: ZipFrameAnimation = ZipFrameAnimation(context, it)
                    mSurFrame.startAnimation(zipFrameAnimation)
                }
            }
        }
    }

    /**
     * number is the count of prizes claimed, and the frame listener always passes 1. The request
     * also carries the type from the last startAnim call and the current room id.
     */
    fun getPrize(number: Int) {
        RequestUtil.getInstance().get("prize/add")
                .addParam("type", type + "")
                .addParam("number", number)
                .addParam("room_id", RoomController.getInstance().getRoomManager().getRoomId())
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val prize: SmashOneEggPrize? = JSONUtil.fromJSON(response, SmashOneEggPrize::class.java)
                        if (prize != null) {
                            // An entry with the same gift id is updated; otherwise a new one is added.
                            // Only the first entry of the response is compared.
                            var found = false
                            for (i in 0 until prizeDataList.size) {
                                // Example: with comboNumber at 2, a repeated gift id gets num "3",
                                // while a new gift id is added with num "1".
                                if (prizeDataList.get(i).id == prize.data.get(0).gift_id) {
                                    prizeDataList.get(i).num = (comboNumber + 1).toString()
                                    found = true
                                }
                            }
                            if (!found) {
                                val eggItem: SmashEggBean = SmashEggBean()
                                eggItem.name = (prize.data.get(0).name)
                                eggItem.id = (prize.data.get(0).gift_id)
                                eggItem.filename = (prize.data.get(0).filename)
                                eggItem.num = ("1")
                                prizeDataList.add(eggItem)
                            }
                        }
                        // getData runs on any successful response, even one that does not parse,
                        // so the combo continues. On an error code, neither the list nor the loop
                        // advances.
                        getData()
                    }
                }
    }

    private fun getData() {
        RequestUtil.getInstance().get("prize/index")
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        model = JSONUtil.fromJSON(response, SmashEggModel::class.java)
                        // The coins come from the fresh prize/index model, so the label shows the
                        // balance after this round.
                        coinView.text = (model!!.data.coins)
                        comboNumber = comboNumber + 1

                        // Replays with the stored arguments. startAnim sets both, so this is
                        // skipped only if startAnim was never called.
                        if (type != null && data != null) {
                            startAnim(type!!, data!!)
                        }
                    }
                }
    }


    fun startAnimatorSet() {
        (getContext() as Activity).runOnUiThread(Runnable {
            // With a single value, the rotation runs from img_guang's current angle to 365 degrees
            // over 2 s.
            val animator: ObjectAnimator = ObjectAnimator.ofFloat(img_guang, "rotation", 365f)
            animator.interpolator = LinearInterpolator()
            animator.duration = 2000
            animator.start()

            val animator1: ObjectAnimator = ObjectAnimator.ofFloat(donghuaLayout, "translationY", 100f, -250f)
            animator1.duration = 500
            val animator2: ObjectAnimator = ObjectAnimator.ofFloat(donghuaLayout, "translationY", -250f, -600f)
            animator2.duration = 500
            val animator3: ObjectAnimator = ObjectAnimator.ofFloat(donghuaLayout, "translationY", -600f, -550f)
            animator3.duration = 1500
            val animator5: ObjectAnimator = ObjectAnimator.ofFloat(donghuaLayout, "scaleX", 0f, 1f)
            animator5.duration = 500
            val animator6: ObjectAnimator = ObjectAnimator.ofFloat(donghuaLayout, "scaleY", 0f, 1f)
            animator6.duration = 500

            val animatorSet: AnimatorSet = AnimatorSet()
            animatorSet.interpolator = LinearInterpolator()
            // Timeline: from 0 to 500 ms the layout scales from 0 to 1 while moving from 100 to
            // -250 px. From 500 to 1000 ms it rises to -600, then from 1000 to 2500 ms it settles
            // to -550. The set's linear interpolator applies to every child.
            animatorSet.play(animator5).with(animator6).with(animator1)
            animatorSet.play(animator2).after(animator6)
            animatorSet.play(animator3).after(animator2)
            animatorSet.start()
            // The layout is shown once its animators have started and stays visible until a cancel
            // or a tap hides it.
            donghuaLayout.visibility = View.VISIBLE
        })
    }

    fun stopAnimation() {
        // Stops only the frame sequence and leaves the overlay and its animators as they are.
        mSurFrame.stopAnimation()
    }
}
