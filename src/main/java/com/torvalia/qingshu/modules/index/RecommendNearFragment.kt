/*
 * Hosts a two-page ViewPager of IndexNearByFragment2 pages under a TabLayout with custom TextView
 * tabs. Page 0 follows the current city, and page 1 is built with the argument type "new". Views
 * and child fragments are built only on the first onCreateView, and later calls return the same
 * contentView. Tab 0 shows the city name with an arrow. Tapping it toggles a city selector popup,
 * and a selection updates city, notifies page 0 and relabels the tab. A local login broadcast
 * re-reads the city and is registered and unregistered alongside each view lifetime.
 */
package com.torvalia.qingshu.modules.index

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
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
import com.google.android.material.tabs.TabLayout
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.modules.index.IndexNearByFragment2
import com.yixin.qingshu.R

class RecommendNearFragment : BaseLazyLoadFragment() {

    /**
     * The order is the tab order: index 0 is the city page and index 1 the "new" page.
     * getPageTitle, CITY_TAB_INDEX and the tab-0 checks all rely on this.
     */
    private val fragments = ArrayList<BaseLazyLoadFragment>()
    private lateinit var citySelectorPopupWindow: CitySelectorPopupWindow
    private lateinit var viewPager: ViewPager
    private lateinit var tabLayout: TabLayout
    /**
     * Set on the first onCreateView so the inflate, fragment creation and popup setup happen only
     * once per fragment instance.
     */
    private var isInit = false

    companion object {
        private const val CITY_TAB_INDEX = 0
    }

    /**
     * Read once at construction. It is replaced later by popup selections and by login broadcasts
     * for non-guest users.
     */
    var city = PreferenceManager.getInstance().city


    private lateinit var contentView : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        if (!isInit) {
            isInit = true
            contentView = inflater.inflate(R.layout.fragment_recommend_near,container,false)
            initFragments()
            initView()
            citySelectorPopupWindow = CitySelectorPopupWindow(context!!)
            // Both tab.text and the custom TextView are set because onTabSelected copies tab.text
            // into the custom view only when a tab is selected.
            citySelectorPopupWindow.setOnSelectedListener { _, city ->
                this.city = city.name
                (fragments[CITY_TAB_INDEX] as IndexNearByFragment2).onCityChanged(this.city)
                tabLayout.getTabAt(0)?.apply {
                    text = this@RecommendNearFragment.city
                    (customView as TextView).text = this@RecommendNearFragment.city
                }
            }
        }
        // The matching unregister is in onDestroyView, so each view lifetime holds one
        // registration even though creation is skipped later.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(loginReceiver, IntentFilter("com.yixin.qingshu.action.userLogin"))
        return contentView
    }


    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A guest keeps the previous city, but tab 0 is relabelled either way. The cast relies
            // on initView having given every tab a custom TextView.
            if (!PreferenceManager.getInstance().isGuest) {
                this@RecommendNearFragment.city = PreferenceManager.getInstance().city
            }
            tabLayout.getTabAt(0)?.apply {
                text = this@RecommendNearFragment.city
                (customView as TextView).text = this@RecommendNearFragment.city
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(loginReceiver)
    }



    override fun onLazyLoad() {
        // The listener is added here and not in initView, so the page switches made during
        // initView trigger no child loading. Page 0 is loaded directly because onPageSelected does
        // not fire for the page already shown.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                fragments[position].lazyLoad()
            }
        })
        fragments[0].lazyLoad()
    }


    override fun onTabClickRefreshData() {
        // Forwards the refresh to whichever page is visible.
        fragments[viewPager.currentItem].onTabClickRefreshData()
    }

    private fun initView() {
        tabLayout = contentView.findViewById(R.id.tabLayout)
        viewPager = contentView.findViewById(R.id.viewPager)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Converted to pixels once, when the listener is created, and shared by every custom
            // tab view.
            private val leftRightPadding = ScreenUtil.dip2px(16f)
            private val topBottomPadding = ScreenUtil.dip2px(6f)

            private val cityTabSelectedArrow: Drawable = ContextCompat.getDrawable(context!!,R.drawable.icon_tab_zhankai)!!
            private val cityTabUnSelectedArrow: Drawable = ContextCompat.getDrawable(context!!,R.drawable.icon_tab_zhankai_default)!!

            init {
                // Bounds are required because setCompoundDrawables draws with the drawable's own
                // bounds. Without them the arrow would be drawn at zero size.
                cityTabSelectedArrow.setBounds(0, 0, cityTabSelectedArrow.minimumWidth, cityTabSelectedArrow.minimumHeight)
                cityTabUnSelectedArrow.setBounds(0, 0, cityTabUnSelectedArrow.minimumWidth, cityTabUnSelectedArrow.minimumHeight)
            }

            // Also used by onTabSelected as the shared "selected" style: pink, fake-bold text, and
            // the selected arrow on tab 0 only.
            override fun onTabReselected(tab: TabLayout.Tab) {
                val view = tab.customView as TextView
                view.setTextColor(0xFFFF4D81.toInt())
                val paint = view.paint
                paint.isFakeBoldText = true
                if (tabLayout.getTabAt(0) == tab) {
                    view.setCompoundDrawables(null, null, cityTabSelectedArrow, null)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                val view = tab.customView as TextView
                view.setTextColor(0xFF333333.toInt())
                // Text size is reset here, but the selected style leaves it unchanged, so both
                // states end up at 12dip.
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f)
                val paint = view.paint
                paint.isFakeBoldText = false
                if (tabLayout.getTabAt(0) == tab) {
                    view.setCompoundDrawables(null, null, cityTabUnSelectedArrow, null)
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The custom TextView is created the first time a tab is selected and reused on
                // later selections.
                val view: TextView = if (tab.customView == null) {
                    TextView(context).apply {
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f)
                        setBackgroundResource(R.drawable.tab_bg)
                        setPadding(leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding)
                        compoundDrawablePadding = ScreenUtil.dip2px(3f)
                        gravity = Gravity.CENTER
                    }
                } else {
                    tab.customView as TextView
                }
                view.text = tab.text
                if (tabLayout.getTabAt(0) == tab) {
                    view.isFocusable = true
                    view.isClickable = true
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // A tap on tab 0 toggles the popup only while page 0 is showing. From
                            // page 1 the first tap just switches back to page 0.
                            if (viewPager.currentItem == 0) {
                                if (citySelectorPopupWindow.isShowing) {
                                    citySelectorPopupWindow.dismiss()
                                } else {
                                    citySelectorPopupWindow.show(city, tabLayout)
                                }
                            } else {
                                viewPager.currentItem = 0
                            }
                        }
                    })
                }
                tab.customView = view
                onTabReselected(tab)
            }
        })
        // Tabs are filled from the adapter's page titles once the adapter is assigned below.
        tabLayout.setupWithViewPager(viewPager)
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): BaseLazyLoadFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                // The city tab's title is the current city value, and every other position gets
                // the fixed label.
                return if (position == 0) {
                    city
                } else {
                    "新人"
                }
            }
        }
        // Select every page once so each tab gets its custom TextView
        for (i in fragments.indices) {
            viewPager.currentItem = i
        }
        // Returning to 0 makes the city page the first visible page. Each of these switches also
        // fires onTabSelected for its tab.
        viewPager.currentItem = 0
    }

    private fun initFragments() {
        // Created without arguments, so it acts as the city page that receives onCityChanged.
        fragments.add(IndexNearByFragment2())
        val indexNearNewPeopleFragment = IndexNearByFragment2()
        val bundle = Bundle()
        bundle.putString("type", "new")
        indexNearNewPeopleFragment.arguments = bundle
        fragments.add(indexNearNewPeopleFragment)
        // When an app bar is present, it is passed to every child page before any page is
        // displayed.
        if (getAppBarLayout() != null) {
            for (i in fragments.indices) {
                fragments[i].setAppBarLayout(getAppBarLayout()!!)
            }
        }
    }

    init {
        // Runs at construction, before any view exists.
        setTitle("附近")
    }
}
