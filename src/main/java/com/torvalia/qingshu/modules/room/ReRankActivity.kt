/*
 * Shows a ranking screen with a header pager and a content pager that scroll in lock step, a
 * gradient header background that blends between colour pairs while swiping, and a collapsing app
 * bar that fades in a white mask. onCreate builds the fragment lists before the views, because the
 * adapters created in initView read those lists by position. The content fragment is handed the
 * header fragment and this activity, and updatePaiMingData is public so rank results can be pushed
 * in from outside. After setup, a delayed handler message moves the header pager to the page given
 * by the "select" extra. Each pager's listener mirrors its scroll onto the other, and the app bar
 * listener drives the mask, back icon, status bar style and tab text colour from the collapse
 * fraction.
 */
package com.torvalia.qingshu.modules.room

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.model.IntegralRank
import com.torvalia.qingshu.util.PressEffectUtil
import com.google.android.material.appbar.AppBarLayout
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

class ReRankActivity : RootActivity() {
    private lateinit var topBgView: View
    private lateinit var titleView: View
    private lateinit var topViewPager: ViewPager
    private lateinit var viewPager: ViewPager
    private lateinit var topViewPagerBaseLinkPageChangeListener: BaseLinkPageChangeListener
    private lateinit var viewPagerBaseLinkPageChangeListener: BaseLinkPageChangeListener
    private lateinit var volvoTabView:TextView
    private lateinit var backButton:ImageView
    private var indicatorPositionOffset:Int = 0
    private lateinit var actionBarMaskView:View
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var relPaiMing: View
    private lateinit var tvShow: TextView
    private lateinit var receive: TextView
    private val topFragments = ArrayList<TopViewRankPagerFragment>()
    private val fragments = ArrayList<RankViewPagerFragment>()
    private val argbEvaluator = ArgbEvaluator()
    private val onOffsetChangedListener =
        object :
            AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout, i: Int) {
                this@ReRankActivity.onOffsetChanged(layout, i)
            }
        }
    /**
     * Starts at Int.MIN_VALUE so the first offset callback always gets past the equality check in
     * onOffsetChanged.
     */
    private var appBarOffset = Int.MIN_VALUE
    /**
     * Collapse fraction from 0 (expanded) to 1 (collapsed); it stays -1 until the first offset
     * callback.
     */
    private var appBarRange = -1f
    private val mSelectTextSize = OtherUtils.dpToPx(16)
    private val mNormalTextSize = OtherUtils.dpToPx(14)
    private var isCurrent = 0
    /**
     * Each row is a top/bottom gradient pair for one page index, so row 0 belongs to page 0 and
     * row 1 to page 1.
     */
    private val colors = arrayOf(
        intArrayOf(0xFF000000.toInt(), 0xFF332C19.toInt()),
        intArrayOf(0xFFFF7FD1.toInt(), 0xFFA05FED.toInt())
    )

    /**
     * Handles the 0x01 message posted by initView; the "select" value is used both as the page
     * index and as the row in colors.
     */
    private val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0x01) {
                if (intent != null) {
                    // Falls back to page 0 when the extra is absent.
                    var select = intent.getIntExtra("select", 0)
                    topViewPager.currentItem = select
                    setBgViewColor(colors[select][0], colors[select][1])
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same animation pair is applied on open and in finish, so entry and exit use
        // identical transitions.
        overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast)
        setContentView(R.layout.activity_integral_rerank)
        // Must run before initView, since both adapters report a count of 1 and fetch index 0 from
        // these lists.
        initFragments()
        initView()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast)
    }


    /**
     * Detaches every listener registered in initView; it relies on the lateinit fields set there.
     */
    override fun onDestroy() {
        super.onDestroy()
        topViewPager.removeOnPageChangeListener(topViewPagerBaseLinkPageChangeListener)
        viewPager.removeOnPageChangeListener(viewPagerBaseLinkPageChangeListener)
        appBarLayout.removeOnOffsetChangedListener(onOffsetChangedListener)
        PressEffectUtil.removePressEffect(backButton, volvoTabView)
    }

    /**
     * Creates one fragment per pager at index 0 and links them both ways: the content fragment
     * gets the header fragment, and the header fragment gets the content fragment.
     */
    private fun initFragments() {
        topFragments.add(TopViewRankPagerFragment(0))
        fragments.add(RankViewPagerFragment())
        val fragment = fragments[0]
        fragment.initData("xingguang", "income", topFragments[0], this)
        topFragments[0].setBottomFrag(fragments[0])
    }

    /**
     * Shows or hides the receive button based on the rank; INVISIBLE keeps its layout space.
     * tvShow receives the rank text in both cases.
     */
    fun updatePaiMingData(integralRank: IntegralRank) {
        if (integralRank.my?.rank == "未上榜") {
            receive.visibility = View.INVISIBLE
        } else {
            receive.visibility = View.VISIBLE
            // Each call replaces the earlier click listener, so only one receive request is wired
            // at a time.
            receive.setOnClickListener {
                topFragments[0].getReceiveServer()
            }
            receive.text = integralRank.my?.button_text
            // An isReceive of 0 gets the disabled text colour and its drawable; any other value
            // gets white text and the other drawable.
            if (integralRank.my.isReceive == 0) {
                receive.setTextColor(resources.getColor(R.color.button_disabled_bg))
                receive.setBackgroundResource(R.drawable.btn_ff4d81_to_1ffa360)
            } else {
                receive.setTextColor(resources.getColor(R.color.white))
                receive.setBackgroundResource(R.drawable.btn_ff4d81_to_ffa360)
            }
        }
        tvShow.text = integralRank.my?.rank
    }

    private fun initView() {
        val statusBarHeight = ScreenUtil.getStatusBarHeight(this)
        actionBarMaskView = findViewById(R.id.actionBarMask)
        topBgView = findViewById(R.id.topBgView)
        setBgViewColor(colors[0][0], colors[0][1])
        titleView = findViewById(R.id.title)
        (titleView.layoutParams as ConstraintLayout.LayoutParams).topMargin = statusBarHeight
        // The collapsed height is the status bar plus 44dp, so the title row stays visible when
        // the bar is fully collapsed.
        findViewById<View>(R.id.collapsingToolbarLayout).minimumHeight =
            statusBarHeight + ScreenUtil.dip2px(44f)
        backButton = findViewById(R.id.backButton)
        relPaiMing = findViewById(R.id.relPaiMing)
        tvShow = findViewById(R.id.tvShow)
        receive = findViewById(R.id.receive)
        backButton.setOnClickListener(View.OnClickListener {
            onBackPressed()
        })
        volvoTabView = findViewById(R.id.volvoTab)
        volvoTabView.setOnClickListener(View.OnClickListener {
            topViewPager.currentItem = 0
        })
        indicatorPositionOffset = ScreenUtil.dip2px(124f)
        topViewPager = findViewById(R.id.topViewPager)
        viewPager = findViewById(R.id.viewPager)
        topViewPager.setOffscreenPageLimit(5)
        // There is one listener per direction: each scrolls its link pager when its own pager
        // moves.
        topViewPagerBaseLinkPageChangeListener = BaseLinkPageChangeListener(topViewPager, viewPager)
        topViewPager.addOnPageChangeListener(topViewPagerBaseLinkPageChangeListener)
        viewPagerBaseLinkPageChangeListener = BaseLinkPageChangeListener(viewPager, topViewPager)
        viewPager.setOffscreenPageLimit(5)
        viewPager.addOnPageChangeListener(viewPagerBaseLinkPageChangeListener)
        // Both adapters share supportFragmentManager and expose exactly one page each.
        topViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {

            override fun getItem(position: Int): TopViewRankPagerFragment {
                return topFragments[position]
            }

            override fun getCount(): Int {
                return 1
            }
        }
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): RankViewPagerFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return 1
            }
        }
        appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener)

        PressEffectUtil.addPressEffect(backButton, volvoTabView)
        // Deferred by 100 ms, so the page jump and background colour run after onCreate has
        // finished setting up the pagers.
        mHandler.sendEmptyMessageDelayed(0x01, 100)
    }

    companion object {
        /**
         * Starts the screen with "roomId" and "select" extras; only "select" is read back in this
         * class, by mHandler.
         */
        fun to(context: Context, roomId: Int, type: Int) {
            context.startActivity(
                Intent(
                    context,
                    ReRankActivity::class.java
                ).putExtra("roomId", roomId).putExtra("select", type)
            )
        }
    }

    /**
     * Builds a new top-to-bottom gradient on each call and replaces the header background with it.
     */
    private fun setBgViewColor(colorStart:Int, colorEnd:Int){
        var gradientDrawable =
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
                    colorStart,
                    colorEnd
                )
            )
        topBgView.background = gradientDrawable
    }

    /**
     * The offset is 0 when expanded and falls to -totalScrollRange when collapsed. For example,
     * with a range of 300 and an offset of -150 the fraction is 0.5, and the mask is half-way from
     * transparent white to opaque white. Because 0.5 is not greater than 0.5, the white back icon
     * and light status bar remain; an offset of -180 (0.6) switches them to dark.
     */
    private fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
        // Repeated offsets are ignored, so views are not restyled when nothing moved.
        if (offset == appBarOffset) {
            return
        }
        appBarOffset = offset
        appBarRange = Math.abs(offset / appBarLayout.totalScrollRange.toFloat()).also {
            appBarRange = it
        }
        actionBarMaskView.setBackgroundColor(argbEvaluator.evaluate(appBarRange, 0x00FFFFFF, 0xFFFFFFFF.toInt()) as Int)
        if (appBarRange > 0.5f) {
            backButton.setImageResource(R.drawable.icon_back_hei)
            setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.DARK)
        } else {
            backButton.setImageResource(R.drawable.icon_back_bai)
            setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.LIGHT)
        }
        // The tab text moves from white toward dark grey as the bar collapses, matching the
        // whitening mask.
        volvoTabView.setTextColor(argbEvaluator.evaluate(appBarRange, 0xFFFFFFFF.toInt(), 0xFF333333.toInt()) as Int)
    }

    /**
     * Mirrors one pager onto another. isMainActionListener is true only while this listener's own
     * pager is dragged or settling, so only the pager the user moved pushes its selection across.
     */
    private  inner class BaseLinkPageChangeListener : ViewPager.OnPageChangeListener {
        private var pos = 0
        private var linkViewPager: ViewPager
        private var selfViewPager: ViewPager
        private var isMainActionListener = false
        /**
         * Never changes from 0 here, so every blend starts from row 0 of colors.
         */
        private var pagerIndex: Int = 0

        constructor(selfViewPager: ViewPager,linkViewPager: ViewPager) {
            this.linkViewPager = linkViewPager
            this.selfViewPager = selfViewPager
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Maps this pager's absolute scroll onto the link pager's page width. For example,
            // with self width 1080, position 0 and offsetPixels 540, a link width of 1080 gives
            // 540 and a link width of 540 gives 270. The multiplication runs before the integer
            // division.
            var scrollX: Int =
                ((selfViewPager.getWidth() + selfViewPager.getPageMargin()) * position + positionOffsetPixels) * (linkViewPager.getWidth() + linkViewPager.getPageMargin()) / (selfViewPager.getWidth() + selfViewPager.getPageMargin())
            // The link pager is only moved when its position differs, which avoids redundant
            // scrollTo calls.
            if (linkViewPager.getScrollX() != scrollX) {
                linkViewPager.scrollTo(
                    scrollX,
                    0
                )
            }
            // Only runs mid-transition; a page at rest reports an offset of 0 and keeps its
            // current colours.
            if (positionOffset > 0 && positionOffset < 1.0) {// 动态改变颜色值
                var startColor0 = colors[pagerIndex][0]
                var startColor1 = colors[pagerIndex][1]
                // Moving forward from pagerIndex toward a later row blends toward row position+1.
                // Otherwise the target is row position and start and end are swapped. For example,
                // position 0 at offset 0.3 blends 30% from row 0 toward row 1.
                var endColor0: Int
                var endColor1: Int
                // 向后滑
                if (position < colors.size - 1 && position >= pagerIndex) {
                    endColor0 = colors[position + 1][0]
                    endColor1 = colors[position + 1][1]

                } else {// 向前滑
                    endColor0 = colors[position][0]
                    endColor1 = colors[position][1]

                    val temp0 = startColor0
                    startColor0 = endColor0
                    endColor0 = temp0

                    val temp1 = startColor1
                    startColor1 = endColor1
                    endColor1 = temp1
                }

                // ArgbEvaluator interpolates each channel separately, so both gradient stops move
                // together at the same fraction.
                val blendedStartColor = argbEvaluator.evaluate(positionOffset, startColor0, endColor0) as Int
                val blendedEndColor = argbEvaluator.evaluate(positionOffset, startColor1, endColor1) as Int

                setBgViewColor(blendedStartColor, blendedEndColor)
            }

        }

        /**
         * Only the pager the user moved syncs the other without animation and restyles the tab:
         * page 0 gets bold 16dp text, and page 1 gets normal 14dp text.
         */
        override fun onPageSelected(position: Int) {
            pos = position
            if (isMainActionListener) {
                linkViewPager.setCurrentItem(position, false)
                if (position == 0){
                    volvoTabView.typeface = Typeface.DEFAULT_BOLD
                    volvoTabView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        mSelectTextSize.toFloat()
                    )
                }else if (position == 1){
                    volvoTabView.typeface = Typeface.DEFAULT
                    volvoTabView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        mNormalTextSize.toFloat()
                    )
                }

            }
            // Cleared after every selection, so a setCurrentItem driven by the link pager does not
            // echo back.
            isMainActionListener = false
        }

        override fun onPageScrollStateChanged(state: Int) {
            // States 1 and 2 are ViewPager's dragging and settling states; idle (0) clears the
            // flag.
            this.isMainActionListener = state == 1 || state == 2
        }

    }
}
