/*
 * Shows a non-cancelable guide dialog with a pager of four full-bleed images, a zoom-out page
 * effect and a row of dot indicators, plus a button that opens TradeUnionGetActivity and a close
 * button. The constructor inflates the layout, looks up the views, styles the dots and calls
 * initView, which wires the adapter, transformer and button listeners. Every page selection
 * rebuilds the dots from the pager's current item. Auto-scrolling and the button press effect are
 * attached in show and removed in dismiss, so these two methods must stay paired.
 */
package com.torvalia.qingshu.modules.main

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatDialog
import androidx.viewpager.widget.ViewPager

import com.torvalia.qingshu.modules.me.TradeUnionGetActivity
import com.torvalia.qingshu.util.PressEffectUtil
import com.selrolix.recyclerviewpager.util.ViewPagerAutoScrollHelper
import com.selrolix.recyclerviewpager.widget.RecyclerViewPager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.yixin.qingshu.R

class MakeMoneyGuideDialog(context: Context) : AppCompatDialog(context, 0) {

    /**
     * Null until the first show; a new helper is made on each show and stopped on dismiss.
     */
    private var autoScrollHelper: ViewPagerAutoScrollHelper? = null

    private val viewPager: RecyclerViewPager
    private val indicatorLayout: LinearLayout
    private val makeMoneyButton: View
    private val closeButton: View

    /**
     * One 6dp square LayoutParams object is reused for every dot, and it gets 4dp margins on all
     * sides in the constructor.
     */
    private val indicatorParams = LinearLayout.LayoutParams(ScreenUtil.dip2px(6f), ScreenUtil.dip2px(6f))
    /**
     * A single white shape is the background of every dot; a 100f corner radius is more than half
     * the 6dp dot size, so each dot is drawn round.
     */
    private val indicatorBg = GradientDrawable()

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        setContentView(R.layout.dialog_make_money_guide)
        // Back presses and outside touches do not close the dialog; only the two buttons call
        // dismiss.
        setCancelable(false)
        // The non-null assertions make construction throw if the layout lacks any of these ids.
        viewPager = findViewById(R.id.viewPager)!!
        indicatorLayout = findViewById(R.id.indicatorLayout)!!
        makeMoneyButton = findViewById(R.id.makeMoney)!!
        closeButton = findViewById(R.id.closeButton)!!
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
        // Stops a helper left from an earlier show so that showing twice does not leave two
        // auto-scrollers driving the same pager.
        autoScrollHelper?.stopAutoScroll()
        autoScrollHelper = ViewPagerAutoScrollHelper.hold(viewPager, true)
        autoScrollHelper!!.startAutoScroll(3000)
        super.show()
    }

    override fun dismiss() {
        PressEffectUtil.removePressEffect(makeMoneyButton)
        autoScrollHelper?.stopAutoScroll()
        super.dismiss()
    }

    private fun initView() {
        viewPager.apply {
            // With four pages, a limit of 8 keeps every page attached.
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
            context.startActivity(Intent(context, TradeUnionGetActivity::class.java))
            dismiss()
        }
        closeButton.setOnClickListener {
            dismiss()
        }
        // Draws the dots once for the starting page, since the listener above only reacts to later
        // page selections.
        updateIndicatorLayout()
    }

    private fun updateIndicatorLayout() {
        // Rebuilds every dot on each call instead of updating alpha in place; with current item 1
        // and count 4, the dots get alpha 0.5, 1, 0.5, 0.5.
        indicatorLayout.removeAllViews()
        val position = viewPager.currentItem
        val count = viewPager.adapter!!.count
        for (i in 0 until count) {
            val view = View(context)
            view.background = indicatorBg
            view.alpha = if (i == position) 1f else 0.5f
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
         * Positions 0 to 2 have their own images, and any other position, here only 3, takes the
         * else branch.
         */
        override fun onBindViewHolder(viewHolder: ItemViewHolder, position: Int) {
            (viewHolder.itemView as ImageView).setImageResource(when (position) {
                0 -> R.drawable.yq
                1 -> R.drawable.hy
                2 -> R.drawable.td
                else -> R.drawable.gh
            })
        }

        override fun getItemCount(): Int {
            return 4
        }

    }

    private inner class ItemViewHolder(itemView: View) : RecyclerViewPager.ViewHolder(itemView)

    // Shrinks pages as they move away from the center and nudges them toward it
    private inner class ZoomOutPageTransformer : ViewPager.PageTransformer {
        private val MIN_SCALE = 0.9375f
        private val MAX_SCALE = 1.0f
        override fun transformPage(page: View, position: Float) {
            if (position < -1) {
                page.scaleX = MIN_SCALE
                page.scaleY = MIN_SCALE
            } else if (position <= 1) {
                // Scale falls linearly from 1 at the center to MIN_SCALE one page away; at
                // position 0.5 it is 0.9375 + 0.0625 × 0.5 = 0.96875.
                val scale = MIN_SCALE + (MAX_SCALE - MIN_SCALE) * (1f - Math.abs(position))
                page.scaleX = scale
                when {
                    // Pages right of center move left and pages left of center move right by twice
                    // the scale in pixels (−1.9375 px at position 0.5); at exactly 0, translationX
                    // keeps its last value.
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
