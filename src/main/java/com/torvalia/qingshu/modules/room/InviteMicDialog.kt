/*
 * Bottom dialog that shows three invite pages in a ViewPager, under a row of three tabs with a
 * sliding indicator. The page views are built once and kept in fragments. The adapter adds a
 * stored view when a page is instantiated and hands it the current room, gender and guest values
 * through onAttachToParent. Each show call stores fresh values and forces every page to be rebuilt
 * so it reloads with them. Tab clicks move the pager, and pager callbacks move the indicator and
 * restyle the tabs.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.yixin.qingshu.R

class InviteMicDialog(context: Context): AppCompatDialog(context, 0) {
    private val inRoomTabView: TextView
    private val myGroupTabView: TextView
    private val systemRecommendTabView: TextView
    private val viewPager: ViewPager
    private val tabSize: Int
    private val fragments: ArrayList<ConstraintLayoutFragment> = ArrayList()


    init {
        // Each tab is a third of the screen width, so 1080 px gives 360; the indicator placement
        // and sliding below depend on it.
        tabSize = context.resources.displayMetrics.widthPixels / 3

        setWindowAttributes(DialogStyle.STYLE_BOTTOM_DIALOG)
        // MATCH_PARENT makes the bottom dialog span the full width.
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_invite_mic)

        inRoomTabView = findViewById<TextView>(R.id.inRoomTab)!!
        myGroupTabView = findViewById<TextView>(R.id.myGroupTab)!!
        systemRecommendTabView = findViewById<TextView>(R.id.systemRecommendTab)!!

        viewPager = findViewById<ViewPager>(R.id.viewPager)!!

        initFragments()
        initView()
    }

    private var roomId = 0

    private var gender = 0

    private var guestId = 0

    fun show(roomId: Int, gender: Int, guestId: Int) {
        this.roomId = roomId
        this.gender = gender
        this.guestId = guestId
        viewPager.currentItem = 0
        // 清空后重新添加，让ViewPager重新创建所有页面
        val tempList = ArrayList<ConstraintLayoutFragment>()
        fragments.forEach { tempList.add(it) }
        fragments.clear()
        // With the list empty, getCount is 0 and getItemPosition returns POSITION_NONE, so the
        // pager destroys every page and calls onDetachedFromParent on each; the second notify
        // re-instantiates them with the new values.
        viewPager.adapter!!.notifyDataSetChanged()
        fragments.addAll(tempList)
        viewPager.adapter!!.notifyDataSetChanged()
        (fragments[2] as InviteMicRecommendUserListFragment).setParent(this)
        super.show()
    }

    private fun initView() {
        val indicatorView = findViewById<View>(R.id.indicator)!!
        indicatorView.layoutParams = (indicatorView.layoutParams as ConstraintLayout.LayoutParams).also {
            // Puts the indicator's left edge 5 dp left of the first tab's centre; translationX
            // then keeps the same offset within each tab.
            it.leftMargin = tabSize / 2 - ScreenUtil.dip2px(5f)
        }

        val pager = findViewById<ViewPager>(R.id.viewPager)!!
        pager.offscreenPageLimit = 0
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Follows the drag: position 1 at offset 0.5 with a 360 px tab gives 540 px.
                indicatorView.translationX = tabSize * position + (tabSize * positionOffset)
            }

            override fun onPageSelected(position: Int) {
                // Resets all three tabs to grey 14 dp before the selected one is bolded.
                inRoomTabView.run {
                    setTextColor(0xff999999.toInt())
                    paint.isFakeBoldText = false
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                }
                myGroupTabView.run {
                    setTextColor(0xff999999.toInt())
                    paint.isFakeBoldText = false
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                }
                systemRecommendTabView.run {
                    setTextColor(0xff999999.toInt())
                    paint.isFakeBoldText = false
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                }

                // Any position past 1 highlights the recommend tab.
                when (position) {
                    0 -> inRoomTabView
                    1 -> myGroupTabView
                    else -> systemRecommendTabView
                }.run {
                    setTextColor(0xFF333333.toInt())
                    paint.isFakeBoldText = true
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                }
            }
        })
        pager.adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return fragments.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Reuses the stored view instead of inflating a new one, so the view must be
                // removed from the container before it can be added again.
                val itemView = fragments[position]
                container.addView(itemView)
                itemView.onAttachToParent(roomId, gender, guestId)
                return itemView
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as ConstraintLayoutFragment)
                `object`.onDetachedFromParent()
            }

            override fun getItemPosition(`object`: Any): Int {
                // Returning POSITION_NONE makes every notifyDataSetChanged drop and recreate all
                // pages, and show relies on this.
                return PagerAdapter.POSITION_NONE
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                // Each page is its own key, so identity compares the view with the returned
                // object.
                return view === `object`
            }
        }

        // Moving to another page triggers onPageSelected, which restyles the tabs.
        val listener = View.OnClickListener { v ->
            when (v.id) {
                R.id.inRoomTab -> pager.currentItem = 0
                R.id.myGroupTab -> pager.currentItem = 1
                R.id.systemRecommendTab -> pager.currentItem = 2
            }
        }
        inRoomTabView.setOnClickListener(listener)
        myGroupTabView.setOnClickListener(listener)
        systemRecommendTabView.setOnClickListener(listener)
    }

    private fun initFragments() {
        // This index order matches the tab order and the page positions used by the click
        // listener.
        fragments.add(InviteMicInRoomUserListFragment(context))
        fragments.add(InviteMicGroupListFragment(context))
        fragments.add(InviteMicRecommendUserListFragment(context))
    }
}
