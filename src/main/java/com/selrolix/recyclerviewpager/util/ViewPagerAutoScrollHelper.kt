package com.selrolix.recyclerviewpager.util

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Turns the pages of a ViewPager on its own. While auto-scroll runs, the pager moves to the next
 * page every interval; after the last page it goes back to the first when looping, or stops. A
 * drag by the user holds the timer, which starts again once the pager settles. Nothing moves
 * while the pager is detached from its window.
 *
 * Main thread only.
 */
class ViewPagerAutoScrollHelper private constructor(viewPager: ViewPager) {

    companion object {
        private val helpers = WeakHashMap<ViewPager, ViewPagerAutoScrollHelper>()

        /**
         * The helper held by [viewPager], made on first use. [loop] says whether the pages go
         * round again from the first after the last.
         */
        fun hold(viewPager: ViewPager, loop: Boolean): ViewPagerAutoScrollHelper {
            var helper = helpers[viewPager]
            if (helper == null) {
                helper = ViewPagerAutoScrollHelper(viewPager)
                helpers[viewPager] = helper
            }
            helper.loop = loop
            return helper
        }
    }

    private val viewPagerRef = WeakReference(viewPager)
    private val handler = Handler(Looper.getMainLooper())
    private var loop = true
    private var running = false
    private var dragging = false
    private var interval = 0L

    private val nextPage = Runnable {
        val pager = viewPagerRef.get() ?: return@Runnable
        if (!running) {
            return@Runnable
        }
        val count = pager.adapter?.count ?: 0
        if (count > 1) {
            val next = pager.currentItem + 1
            when {
                next < count -> pager.setCurrentItem(next, true)
                loop -> pager.setCurrentItem(0, true)
                else -> {
                    stopAutoScroll()
                    return@Runnable
                }
            }
        }
        schedule()
    }

    init {
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    dragging = true
                    handler.removeCallbacks(nextPage)
                } else if (state == ViewPager.SCROLL_STATE_IDLE && dragging) {
                    dragging = false
                    // A full interval on the page the user chose.
                    schedule()
                }
            }
        })
        viewPager.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                schedule()
            }

            override fun onViewDetachedFromWindow(v: View) {
                handler.removeCallbacks(nextPage)
            }
        })
    }

    /**
     * Moves to the next page every [intervalMillis] milliseconds, the first move one interval
     * from now.
     */
    fun startAutoScroll(intervalMillis: Long) {
        interval = Math.max(1L, intervalMillis)
        running = true
        schedule()
    }

    fun stopAutoScroll() {
        running = false
        handler.removeCallbacks(nextPage)
    }

    private fun schedule() {
        handler.removeCallbacks(nextPage)
        val pager = viewPagerRef.get() ?: return
        if (running && !dragging && pager.windowToken != null) {
            handler.postDelayed(nextPage, interval)
        }
    }
}
