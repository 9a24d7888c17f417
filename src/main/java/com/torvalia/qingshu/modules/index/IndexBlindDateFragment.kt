/*
 * Builds a home tab with a collapsing header, an ad banner and a three-page ViewPager whose child
 * fragments load lazily. onCreateView inflates the layout, fills the fragment list once, wires the
 * views, and then registers two local broadcast receivers; onDestroyView unregisters them. When
 * this tab lazy-loads, it fetches banner ads and loads the middle page, which initView also
 * selects once the current setup has run. A tab-reselect broadcast refreshes whichever page is
 * showing, and a room-closed broadcast opens the room-end screen.
 */
package com.torvalia.qingshu.modules.index

import android.animation.ArgbEvaluator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.torvalia.qingshu.base.BaseLazyLoadFragment
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.room.ReRankActivity
import com.torvalia.qingshu.modules.room.RoomEndActivity
import com.torvalia.qingshu.util.GuestChecker
import com.bigkoo.convenientbanner.ConvenientBanner
import com.google.android.material.appbar.AppBarLayout
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.XiaMiTabLayout
import com.pelvonor.chat.model.Ad_list
import com.pelvonor.chat.modules.index.ADHelper
import com.pelvonor.chat.modules.search.SearchActivity
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class IndexBlindDateFragment : BaseLazyLoadFragment() {
    private val fragments = ArrayList<BaseLazyLoadFragment>()
    private lateinit var contentView: View
    private lateinit var header: ConstraintLayout
    private lateinit var viewPager: ViewPager
    private lateinit var banner: ConvenientBanner<Any>
    private lateinit var tabLayout: XiaMiTabLayout

    /**
     * Picks the status-bar icon style from prevRange. A value above 0.5 passes true and anything
     * up to 0.5 passes false, so 0.6 gives true and 0.5 gives false.
     */
    fun visibleCallback() {
        if (prevRange > 0.5) {
            OtherUtils.updateStatusBarIconStyle(activity, true)
        } else {
            OtherUtils.updateStatusBarIconStyle(activity, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Each time the view is created, this sets the false icon style without consulting
        // prevRange.
        OtherUtils.updateStatusBarIconStyle(activity, false)
        contentView = inflater.inflate(R.layout.fragment_index_blind_date, container, false)
        initFragments()
        initView()
        // Both receivers are registered here and removed in onDestroyView, so each view lifetime
        // holds one registration of each.
        LocalBroadcastManager.getInstance(context!!)
                .registerReceiver(roomClosedReceiver,
                        IntentFilter("com.yixin.qingshu.action.roomClosed"))
        LocalBroadcastManager.getInstance(context!!)
                .registerReceiver(tabClickRefreshDataReceiver,
                        IntentFilter("com.yixin.qingshu.action.tabClickRefreshData"))
        return contentView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(roomClosedReceiver)
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(tabClickRefreshDataReceiver)
    }

    /**
     * Only index 1 (BlindDateVoiceFragment) is loaded here. The other pages load when
     * onPageSelected fires for them.
     */
    override fun onLazyLoad() {
        getDataFromServer()
        fragments[1].lazyLoad()
    }

    private fun getDataFromServer() {
        // Asks for the ads with code live_banner. Any error response is ignored, which leaves the
        // banner as it was.
        RequestUtil.getInstance()[Apis.getApiUserInfo("ad_list")].addParam("code", "live_banner")
                .start { response, errorCode ->
                    if (errorCode === Request.ErrorCode.NO_ERROR) {

                        val adList = JSONUtil.fromJSON(JSONObject(response), Ad_list::class.java)
                        val ad_list = adList.ad_list
                        val urls : ArrayList<String> = ArrayList()
                        // Adds one image URL per ad in the same order, so urls[i] belongs to
                        // ad_list[i] when both go to getBanner.
                        for (adListBean in ad_list) {
                            urls.add(OtherUtils.getIv(adListBean.content));
                        }
                        // When getBanner returns null, the banner's turning state is left
                        // untouched.
                        var convenientBanner = ADHelper.getInstance()
                                .getBanner(banner, context, ad_list as ArrayList<Ad_list.AdListBean>, urls  )
                        // Auto-scroll only when there is more than one banner
                        if (convenientBanner != null) {
                            if (ad_list.size > 1) {
                                // The isTurning check keeps startTurning from being called again
                                // on a banner that is already auto-scrolling every 3000 ms.
                                if (!convenientBanner.isTurning) {
                                    convenientBanner.startTurning(3000)
                                }
                            } else {
                                convenientBanner.stopTurning()
                            }
                        }
                    }
                }
    }

    private fun initFragments() {
        // fragments is a field that outlives the view, so without this guard a second onCreateView
        // would grow the list beyond three pages.
        if (fragments.isNotEmpty()) return
        // The insertion order fixes the page indices: 0 is RecommendILikeFragment, 1 is
        // BlindDateVoiceFragment and 2 is RecommendNearFragment. Both onLazyLoad and the posted
        // currentItem assignment depend on index 1.
        fragments.add(RecommendILikeFragment())
        fragments.add(BlindDateVoiceFragment())
        fragments.add(RecommendNearFragment())
    }

    private var prevRange = 0f
    val argbEvaluator = ArgbEvaluator()
    private val onOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset -> }

    private fun initView() {
        // On API 19 and above, the top line is pushed down by the status bar height. For example,
        // a 24 px status bar gives a 24 px top margin.
        if (Build.VERSION.SDK_INT >= 19) {
           val topLine = contentView.findViewById<View>(R.id.topLine)
            var layoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = ScreenUtil.getStatusBarHeight(context);
            topLine.layoutParams = layoutParams
        }
         banner = contentView.findViewById(R.id.banner)
        viewPager = contentView.findViewById(R.id.viewPager)
        // A limit of 8 exceeds the three pages, so every page stays attached once it has been
        // created.
        viewPager.offscreenPageLimit = 8
        // The adapter hands out the same instances held in fragments. Because getItemPosition
        // returns POSITION_NONE, every page is treated as changed whenever the adapter is
        // notified.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): BaseLazyLoadFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return fragments[position].getTitle()
            }

            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }
        }
        header = contentView.findViewById(R.id.index_header)
        tabLayout = contentView.findViewById(R.id.tabLayout)
        // Normal and selected text are both white, so text colour does not mark the selected tab.
        tabLayout.setNormalTextColor(Color.parseColor("#ffffff"))
        tabLayout.setSelectTextColor(Color.parseColor("#ffffff"))
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.notifyDataSetChanged()
        contentView.findViewById<View>(R.id.searchButton)
                .setOnClickListener { view ->
                    if (!GuestChecker.checkGuest()) {
                        activity!!.startActivity(Intent(activity, SearchActivity::class.java),
                                ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!,
                                        view, "HomeSearchTName").toBundle())
                    }
                }
        contentView.findViewById<View>(R.id.pkButton)
                .setOnClickListener { view ->
                    if (!GuestChecker.checkGuest()) {
                        activity!!.startActivity(Intent(activity, ReRankActivity::class.java),
                                ActivityOptionsCompat.makeSceneTransitionAnimation(activity!!,
                                        view, "IntegralRankTName").toBundle())
                    }
                }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Each selection calls lazyLoad on the chosen page. This is how pages 0 and 2 get
                // their data.
                fragments[position].lazyLoad()
            }
        })
        val collapsingToolbarLayout: View = contentView.findViewById(R.id.collapsingToolbarLayout)
        // The header cannot collapse below 45 dp plus the status bar height.
        collapsingToolbarLayout.minimumHeight =
                ScreenUtil.dip2px(45f) + ScreenUtil.getStatusBarHeight(context)
        val appBarLayout: AppBarLayout = contentView.findViewById(R.id.appbar)
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener)
        // Every page receives the same AppBarLayout, which works only because initFragments has
        // already filled the list.
        for (i in fragments.indices) {
            fragments[i].setAppBarLayout(appBarLayout)
        }
        // The switch is posted so it runs after the current setup finishes, which makes the tab
        // open on index 1 rather than index 0.
        viewPager.post { viewPager.currentItem = 1 }
    }

    // Opens the room-end screen when a room other than the user's own is closed; the broadcast's
    // context is the application's, so the screen starts from this fragment's activity.
    private val roomClosedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to 0, which the roomId > 0 test rejects.
            val roomId = intent.getIntExtra("roomId", 0)
            if (roomId > 0 && roomId != PreferenceManager.getInstance().userId)
                RoomEndActivity.to(requireActivity(), roomId)
        }
    }
    private val tabClickRefreshDataReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the home tab id triggers a refresh, and only the page currently shown is
            // refreshed; a missing tabId reads as 0.
            if (R.id.homeTab == intent.getIntExtra("tabId", 0)) {
                fragments[viewPager.currentItem].onTabClickRefreshData()
            }
        }
    }

}
