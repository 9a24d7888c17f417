/*
 * Hosts two pages of IndexNearByFragment2 under a TabLayout bound to a ViewPager, the second page
 * created with a "type" argument of "new". The first tab shows the current city and opens a city
 * selector popup. Picking a city stores it, passes it to the first page and relabels that tab.
 * View building runs once per instance, and later onCreateView calls return the same contentView.
 * A local login broadcast, registered in onCreateView and unregistered in onDestroyView, reloads
 * the city for non-guest users. Lazy loading and tab-click refreshes are forwarded to the page
 * that is currently selected.
 */
package com.torvalia.qingshu.modules.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.torvalia.qingshu.widgets.CitySelectorPopupWindow
import com.torvalia.qingshu.widgets.CitySelectorView
import com.google.android.material.tabs.TabLayout
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.modules.index.IndexNearByFragment2
import com.yixin.qingshu.R

/**
 * 推荐-排行榜
 */
class RecommendRankingFragment : BaseLazyLoadFragment() {

    companion object {
        private const val CITY_TAB_INDEX = 0
    }

    private lateinit var contentView: View

    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var citySelectorPopupWindow: CitySelectorPopupWindow

    private val fragments = ArrayList<BaseLazyLoadFragment>()
    /**
     * Keeps inflation, page creation and popup setup to one run per fragment instance, so the
     * fragments list is not refilled when the view is recreated.
     */
    private var isInit = false
    /**
     * Read once from preferences when the fragment is constructed, then used as the first page
     * title and as the popup's current choice.
     */
    var city = PreferenceManager.getInstance().city

    init {
        setTitle("排行榜")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_recommend_near, container, false)
            // Pages are created before initView, because the adapter's count and the currentItem
            // loop there both index into fragments.
            initFragments()
            initView()

            citySelectorPopupWindow = CitySelectorPopupWindow(context!!)
            citySelectorPopupWindow.setOnSelectedListener { _: CitySelectorView.Province, city: CitySelectorView.Province.City ->
                this@RecommendRankingFragment.city = city.name
                (fragments[0] as IndexNearByFragment2).onCityChanged(this@RecommendRankingFragment.city)
                // Both labels are set because onTabSelected copies tab.text into the custom view;
                // without the first line, a later selection would bring back the old city name.
                val tab = tabLayout.getTabAt(0)
                if (tab != null) {
                    tab.text = this@RecommendRankingFragment.city
                    (tab.customView as TextView).text = this@RecommendRankingFragment.city
                }
            }
        }
        // Runs on every onCreateView and is paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(loginReceiver, IntentFilter("com.yixin.qingshu.action.userLogin"))
        return contentView
    }


    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(loginReceiver)
    }

    override fun onLazyLoad() {
        // Each page loads only when it becomes selected; the first page is loaded directly because
        // it is already current when this listener is attached.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                fragments[position].lazyLoad()
            }
        })
        fragments[0].lazyLoad()
    }

    override fun onTabClickRefreshData() {
        // The refresh goes only to the page that is showing.
        fragments[viewPager.currentItem].onTabClickRefreshData()
    }

    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Guests keep whatever city is already held, and only logged-in users take the stored
            // one.
            if (!PreferenceManager.getInstance().isGuest) {
                city = PreferenceManager.getInstance().city
            }
            // The cast relies on onTabSelected having given this tab a TextView custom view.
            val tab = tabLayout.getTabAt(CITY_TAB_INDEX)
            if (tab != null) {
                tab.text = city
                (tab.customView as TextView).text = city
            }
        }

    }

    private fun initView() {
        tabLayout = contentView.findViewById(R.id.tabLayout)
        viewPager = contentView.findViewById(R.id.viewPager)

        // Tabs are styled through custom TextViews. onTabReselected doubles as "apply the selected
        // style" and onTabUnselected reverts it.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            private val leftRightPadding = ScreenUtil.dip2px(16F)
            private val topBottomPadding = ScreenUtil.dip2px(6F)
            private val cityTabSelectedArrow = ContextCompat.getDrawable(context!!, R.drawable.icon_tab_zhankai)!!
            private val cityTabUnSelectedArrow = ContextCompat.getDrawable(context!!, R.drawable.icon_tab_zhankai_default)!!

            init {
                // Bounds are required because setCompoundDrawables, unlike the intrinsic-bounds
                // variant, draws nothing without them.
                cityTabSelectedArrow.setBounds(0, 0, cityTabSelectedArrow.minimumWidth, cityTabSelectedArrow.minimumHeight)
                cityTabUnSelectedArrow.setBounds(0, 0, cityTabUnSelectedArrow.minimumWidth, cityTabUnSelectedArrow.minimumHeight)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
                val textView = tab.customView as TextView
                textView.setTextColor(-0xb27f)
                val paint = textView.paint
                paint.isFakeBoldText = true
                if (tabLayout.getTabAt(CITY_TAB_INDEX) == tab) {
                    textView.setCompoundDrawables(null, null, cityTabSelectedArrow, null)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val textView = tab.customView as TextView
                // Restores the unselected colour, the 12dp size, regular weight and, on the city
                // tab, the unselected arrow.
                textView.setTextColor(-0xcccccd)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
                val paint = textView.paint
                paint.isFakeBoldText = false
                if (tabLayout.getTabAt(CITY_TAB_INDEX) == tab) {
                    textView.setCompoundDrawables(null, null, cityTabUnSelectedArrow, null)
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val textView: TextView
                // A TextView is built only on a tab's first selection; later selections reuse it.
                if (tab.customView == null) {
                    textView = TextView(context)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F)
                    textView.setBackgroundResource(R.drawable.tab_bg)
                    textView.setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding)
                    textView.compoundDrawablePadding = ScreenUtil.dip2px(3F)
                    textView.gravity = Gravity.CENTER
                } else {
                    textView = tab.customView as TextView
                }
                textView.text = tab.text
                // Tapping the city tab toggles the popup, anchored to tabLayout, when the city
                // page is showing; from another page, the tap only switches back to it.
                if (tabLayout.getTabAt(CITY_TAB_INDEX) == tab) {
                    textView.isFocusable = true
                    textView.isClickable = true
                    textView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            if (viewPager.currentItem == CITY_TAB_INDEX) {
                                if (citySelectorPopupWindow.isShowing) {
                                    citySelectorPopupWindow.dismiss()
                                } else {
                                    citySelectorPopupWindow.show(city, tabLayout)
                                }
                            } else {
                                viewPager.currentItem = CITY_TAB_INDEX
                            }
                        }

                    })
                }
                tab.customView = textView
                // Applies the selected colour, bold text and city arrow right after the view is
                // installed.
                onTabReselected(tab)
            }
        })

        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int) = fragments[position]
            override fun getCount() = fragments.size
            // setupWithViewPager builds the tab labels from these titles, so the first tab starts
            // out showing the city.
            override fun getPageTitle(position: Int): CharSequence? {
                return when (position) {
                    0 -> city
                    else -> "新人"
                }
            }
        }
        // Selecting every page in turn gives every tab its custom TextView, which the casts
        // elsewhere depend on. After that, the city page is made current again.
        for (i in fragments.indices) {
            viewPager.currentItem = i
        }
        viewPager.currentItem = CITY_TAB_INDEX
    }

    private fun initFragments() {
        fragments.add(IndexNearByFragment2())

        // The same page class is reused for the second tab, and the "type" argument set to "new"
        // is what sets it apart from the first.
        val newNearByFragment = IndexNearByFragment2()
        val argument = Bundle()
        argument.putString("type", "new")
        newNearByFragment.arguments = argument
        fragments.add(newNearByFragment)

        // Each page receives the host's app bar layout only when one is set.
        if (getAppBarLayout() != null) {
            for (i in 0 until fragments.size) {
                fragments[i].setAppBarLayout(getAppBarLayout()!!)
            }
        }
    }
}
