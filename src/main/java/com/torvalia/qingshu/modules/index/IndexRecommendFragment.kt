/*
 * Shows the recommend tab as a three-page pager of recommendation lists, with tab titles taken
 * from string resources. Pages load lazily: the first page loads when the view is built, and each
 * other page loads when it is selected. While the view exists, a local broadcast receiver listens
 * for repeat clicks on the recommend menu tab and asks the page on screen to refresh its data. The
 * view and pages are built once per fragment instance, while the receiver registration follows the
 * view lifecycle.
 */
package com.torvalia.qingshu.modules.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.XiaMiTabLayout
import com.yixin.qingshu.R

import java.util.ArrayList

/**
 * 首页“推荐”
 */
class IndexRecommendFragment : Fragment() {

    /**
     * Guards inflation so later onCreateView calls return the cached contentView.
     */
    private var isInit = false

    private lateinit var contentView: View

    private lateinit var viewPager: ViewPager

    /**
     * 点击菜单重复刷新数据的监听
     */
    private val tabClickRefreshDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Broadcasts for other tabs are ignored. viewPager is initialized by this point, because
        // registration happens after initView.
        override fun onReceive(context: Context?, intent: Intent) {
            if ("recommend" == intent.getStringExtra("tabId")) {
                fragments[viewPager.currentItem].onTabClickRefreshData()
            }
        }
    }

    /**
     * Pager order is couple, near, then I-like, and getPageTitle maps titles by the same
     * positions.
     */
    private val fragments = ArrayList<BaseLazyLoadFragment>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_index_recommend, container, false)

            initFragments()
            initView()
        }

        // The receiver is registered on every onCreateView, even when the view is reused, and
        // unregistered in onDestroyView. This gives one registration per view lifetime.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            tabClickRefreshDataReceiver,
            IntentFilter("com.yixin.qingshu.action.tabClickRefreshData")
        )
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(tabClickRefreshDataReceiver)
    }

    private fun initFragments() {
        fragments.add(RecommendCoupleFragment())
        fragments.add(RecommendNearFragment())
        fragments.add(RecommendILikeFragment())
    }

    private fun initView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val topLine = contentView.findViewById<View>(R.id.topLine)
            val layoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = ScreenUtil.getStatusBarHeight(context)
            topLine.layoutParams = layoutParams
        }


        viewPager = contentView.findViewById(R.id.viewPager)
        // A limit of 8 is more than the three pages, so all created pages are kept.
        viewPager.offscreenPageLimit = 8
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {

            override fun getItem(position: Int): BaseLazyLoadFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                var title = ""
                // For example, position 0 gives R.string.couple and 1 gives index_label_second.
                // Position 2, or any higher one, falls through to index_label_first.
                when (position) {
                    0 -> {
                        title = getString(R.string.couple)
                    }
                    1 -> {
                        title = getString(R.string.index_label_second)
                    }
                    else -> {
                        title = getString(R.string.index_label_first)
                    }
                }
                return title
            }

            // POSITION_NONE makes the pager request every page again whenever the adapter reports
            // a data change.
            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }
        }
        val tabLayout = contentView.findViewById(R.id.tabLayout) as XiaMiTabLayout
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.notifyDataSetChanged()
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                fragments[position].lazyLoad()
            }
        })
        // ViewPager does not call onPageSelected for its initial page, so page 0 is loaded here
        // directly.
        fragments[0].lazyLoad()
    }



}
