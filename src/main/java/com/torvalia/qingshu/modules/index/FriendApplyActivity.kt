/*
 * Shows two tabs in a ViewPager: friend applications the user has received and the user's own
 * applications. Each tab is backed by a fragment that is created once in initView.
 * setupWithViewPager ties the tabs to the pager and takes their titles from getPageTitle. A
 * selection listener gives the selected tab a pink, bold, 14sp label and removes that label when
 * the tab is deselected.
 */
package com.torvalia.qingshu.modules.index

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.torvalia.qingshu.base.AppBarActivity
import com.google.android.material.tabs.TabLayout
import com.yixin.qingshu.R

class FriendApplyActivity : AppBarActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_apply)
        setTitle(R.string.friend_apply)
        initView()
    }

    private fun initView() {
        val applyFragment = FriendApplyFragment()
        val myApplyFragment = MyFriendApplyFragment()

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Position 0 maps to the received applications and any other position to the user's own;
        // getCount limits the positions to 0 and 1.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return if (position == 0) {
                    applyFragment
                } else {
                    myApplyFragment
                }
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return getString(if (position == 0)R.string.friend_apply else R.string.my_friend_apply)
            }

            override fun getCount(): Int {
                return 2
            }
        }
        tabLayout.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                // Clearing the custom view puts the tab back to its default look, so only the
                // selected tab keeps the pink styling.
                tab.customView = null
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.apply {
                    val tabView = TextView(this@FriendApplyActivity)
                    tabView.gravity = Gravity.CENTER
                    // Copies the tab's own title, which comes from getPageTitle, so the custom
                    // label shows the same text.
                    tabView.text = this.text
                    tabView.setTextColor(0xFFff4d81.toInt())
                    tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP,14f)
                    tabView.paint.isFakeBoldText = true
                    this.customView = tabView
                }
            }


        })
        // Creates one tab per adapter page, titled from getPageTitle, and keeps the tab selection
        // and the pager page in step.
        tabLayout.setupWithViewPager(viewPager)
    }

}
