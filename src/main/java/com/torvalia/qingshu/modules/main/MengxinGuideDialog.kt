/*
 * Shows a full-screen, non-cancelable guide dialog that drops in from the top with a short bounce,
 * pages through three images with dot indicators, and slides back up before closing. The
 * constructor measures the display height, sizes a transparent window to it, inflates the layout
 * and calls initView to wire the pager and buttons. show runs a chain of three view animations on
 * contentLayout and starts pager auto-scrolling only at the end of the bounce. dismiss stops
 * scrolling, runs the reverse slide and calls the real dismiss from that animation's end callback.
 * The confirm button opens AnchorSalaryActivity.
 */
package com.torvalia.qingshu.modules.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatDialog
import androidx.viewpager.widget.ViewPager

import com.torvalia.qingshu.modules.room.AnchorSalaryActivity
import com.torvalia.qingshu.util.PressEffectUtil
import com.selrolix.recyclerviewpager.util.ViewPagerAutoScrollHelper
import com.selrolix.recyclerviewpager.widget.RecyclerViewPager
import com.pelvonor.chat.common.util.ScreenUtil
import com.yixin.qingshu.R

class MengxinGuideDialog(activity: Activity) : AppCompatDialog(activity, 0) {

    /**
     * Null until the bounce in show finishes its upward step, so dismissing before then has no
     * scroller to stop.
     */
    internal var autoScrollHelper: ViewPagerAutoScrollHelper? = null

    /**
     * Display height in pixels, used both as the window height and as the distance the content
     * travels when it slides in and out.
     */
    internal val screenHeight: Int
    internal val contentLayout: View
    internal val viewPager: RecyclerViewPager
    private val indicatorLayout: LinearLayout
    private val makeMoneyButton: View
    private val closeButton: View

    private val indicatorParams = LinearLayout.LayoutParams(ScreenUtil.dip2px(6f), ScreenUtil.dip2px(6f))
    private val indicatorBg = GradientDrawable()

    init {
        // On API 21 and above, getRealSize gives the whole display including system bars; the
        // older path reads displayMetrics, which can leave those bars out.
        screenHeight = if (Build.VERSION.SDK_INT >= 21) {
            Point().also {
                activity.windowManager.defaultDisplay.getRealSize(it)
            }.y
        } else {
            activity.resources.displayMetrics.heightPixels
        }

        window!!.let {
            // A transparent background with no decor padding lets contentLayout cover the window
            // edge to edge, and turning off window animations leaves only the slide animations in
            // this class.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.decorView.setPadding(0, 0, 0, 0)
            it.attributes = it.attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = screenHeight
            }
            it.setWindowAnimations(0)
        }
        setContentView(R.layout.dialog_mengxin_guide)
        setCancelable(false)
        // Every lookup is asserted non-null, so a layout missing any of these ids throws during
        // construction.
        contentLayout = findViewById(R.id.contentLayout)!!
        viewPager = findViewById(R.id.viewPager)!!
        indicatorLayout = findViewById(R.id.indicatorLayout)!!
        makeMoneyButton = findViewById(R.id.ok)!!
        closeButton = findViewById(R.id.close)!!
        ScreenUtil.dip2px(4f).let { margin ->
            indicatorParams.setMargins(margin, margin, margin, margin)
        }
        indicatorBg.apply {
            setColor(Color.WHITE)
            cornerRadius = 100f
        }
        initView()
    }

    override fun show() {
        PressEffectUtil.addPressEffect(makeMoneyButton)
        // Parks the content one screen height above its place before the window appears, so it
        // does not flash in its final position.
        contentLayout.translationY = -screenHeight.toFloat()
        super.show()
        // Drop the content in from above, bounce once, then start auto-scrolling
        contentLayout.post {
            contentLayout.animate().translationY(0f)
                    .setInterpolator(AccelerateInterpolator())
                    .setDuration(240)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            contentLayout.animate().translationY(-screenHeight.toFloat() / 24)
                                    .setInterpolator(DecelerateInterpolator())
                                    .setDuration(80)
                                    .setListener(object : AnimatorListenerAdapter() {
                                        override fun onAnimationEnd(animation: Animator) {
                                            contentLayout.animate().translationY(0f)
                                                    .setInterpolator(AccelerateInterpolator())
                                                    .setDuration(80)
                                                    .setListener(null)
                                                    .start()
                                            // Auto-scroll starts as the final settle begins; any
                                            // earlier helper is stopped first so repeated shows do
                                            // not stack scrollers on the pager.
                                            autoScrollHelper?.stopAutoScroll()
                                            autoScrollHelper = ViewPagerAutoScrollHelper.hold(viewPager, true)
                                            autoScrollHelper!!.startAutoScroll(3000)
                                        }
                                    })
                                    .start()
                        }
                    })
                    .start()
        }
    }

    override fun dismiss() {
        PressEffectUtil.removePressEffect(makeMoneyButton)
        autoScrollHelper?.stopAutoScroll()
        // The window stays open during the 240 ms slide upward and is closed only from the
        // animation's end callback.
        contentLayout.animate().translationY(-screenHeight.toFloat())
                .setInterpolator(DecelerateInterpolator())
                .setDuration(240)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        superDismiss()
                    }
                })
                .start()
    }

    /**
     * Inside the anonymous listener a bare super would refer to AnimatorListenerAdapter, so this
     * helper is how the end callback reaches the dialog's own dismiss.
     */
    private fun superDismiss() {
        super.dismiss()
    }

    private fun initView() {
        viewPager.apply {
            // Eight is more than the three pages, so every page stays attached.
            offscreenPageLimit = 8
            adapter = Adapter()
            setPageTransformer(false, ZoomOutPageTransformer())
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    updateIndicatorLayout()
                }
            })
        }
        makeMoneyButton.setOnClickListener {
            context.startActivity(Intent(context, AnchorSalaryActivity::class.java))
            dismiss()
        }
        closeButton.setOnClickListener {
            dismiss()
        }
        updateIndicatorLayout()
    }

    private fun updateIndicatorLayout() {
        indicatorLayout.removeAllViews()
        val position = viewPager.currentItem
        val count = viewPager.adapter!!.count
        for (i in 0 until count) {
            val view = View(context)
            // The selected dot is marked by a separate drawable rather than by alpha; with current
            // item 2 of 3, the first two dots get the plain shape and the last gets the focused
            // one.
            view.setBackgroundResource(
                    if (i == position) R.drawable.shape_mengxin_guide_indicator_focused
                    else R.drawable.shape_mengxin_guide_indicator
            )
            indicatorLayout.addView(view, indicatorParams)
        }
    }

    private inner class Adapter : RecyclerViewPager.Adapter<ItemViewHolder>() {

        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): ItemViewHolder {
            return ItemViewHolder(ImageView(container.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            })
        }

        /**
         * Positions 0 and 1 have their own images; position 2, the last of the three, takes the
         * else branch.
         */
        override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
            (viewHolder.itemView as ImageView).setImageResource(when (position) {
                0 -> R.drawable.mxzb_one
                1 -> R.drawable.mxzb_two
                else -> R.drawable.mxzb_four
            })
        }

        override fun getItemCount(): Int {
            return 3
        }

    }

    private inner class ItemViewHolder(itemView: View) : RecyclerViewPager.ViewHolder(itemView)

    // Shrinks pages as they move away from the center and nudges them toward it
    private inner class ZoomOutPageTransformer : ViewPager.PageTransformer {
        private val MIN_SCALE = 0.9375f
        private val MAX_SCALE = 1.0f
        override fun transformPage(page: View, position: Float) {
            // Pages more than one page width off to the left rest at MIN_SCALE and keep whatever
            // translationX they last had.
            if (position < -1) {
                page.scaleX = MIN_SCALE
                page.scaleY = MIN_SCALE
            } else if (position <= 1) {
                // At position −0.25 the scale is 0.9375 + 0.0625 × 0.75 = 0.984375, and the branch
                // below sets translationX to +1.96875 px, nudging the page right toward the
                // center.
                val scale = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1f - Math.abs(position))
                page.scaleX = scale
                when {
                    position > 0 -> { page.translationX = -scale * 2 }
                    position < 0 -> { page.translationX = scale * 2 }
                }
                page.scaleY = scale
            } else {
                page.scaleX = MIN_SCALE
                page.scaleY = MIN_SCALE
            }
        }
    }

}
