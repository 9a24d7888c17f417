/*
 * Shows a ranking screen for one live room with two pages, each built from a top pager page and a
 * bottom pager page that are linked to each other. initFragments pairs each TopViewPagerFragment
 * with a ViewPagerFragment. initView then gives each ViewPager a BaseLinkPageChangeListener, so
 * scrolling either pager moves the other and updates the tab indicator, the tab fonts and the
 * header gradient. An AppBarLayout offset listener fades in a white mask and switches text, icon
 * and status bar colours as the header collapses. A delayed handler message applies the "select"
 * extra after the pagers exist, and onDestroy removes the listeners and press effects that
 * initView added.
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
import com.torvalia.qingshu.util.PressEffectUtil
import com.google.android.material.appbar.AppBarLayout
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

import java.util.ArrayList

class IntegralRankActivity : RootActivity() {

    /**
     * Both lists are filled in pairs by initFragments, so index i of one belongs with index i of
     * the other; both adapters report a count of 2, so exactly these entries are shown.
     */
    private val topFragments = ArrayList<TopViewPagerFragment>()
    private val fragments = ArrayList<ViewPagerFragment>()
    private lateinit var viewPagerBaseLinkPageChangeListener: BaseLinkPageChangeListener
    private lateinit var topViewPagerBaseLinkPageChangeListener: BaseLinkPageChangeListener
    private val argbEvaluator: ArgbEvaluator = ArgbEvaluator()
    private lateinit var actionBarMaskView: View
    private lateinit var topBgView: View
    private lateinit var titleView: View
    private lateinit var rightView: TextView
    /**
     * Toggled between 0 and 1 by the right button and passed to both bottom fragments through
     * switchData.
     */
    private var isCurrent = 0
    private lateinit var backButton: ImageView
    private lateinit var volvoTabView: TextView
    private lateinit var integralTabView: TextView
    private lateinit var indicatorView: View
    private lateinit var topViewPager: ViewPager
    private lateinit var viewPager: ViewPager
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Pixels the indicator moves per page, set to 124dp in initView, so page 1 places it 124dp to
     * the right of page 0.
     */
    private var indicatorPositionOffset: Int = 0
    /**
     * Kept in a field so onDestroy can remove the same instance that initView added.
     */
    private val onOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
        this@IntegralRankActivity.onOffsetChanged(appBarLayout, verticalOffset)
    }
    /**
     * Starts at Int.MIN_VALUE so the first offset callback never matches it and is always
     * processed; appBarRange holds the last collapse fraction, starting at -1 before any callback.
     */
    private var appBarOffset: Int = Integer.MIN_VALUE
    private var appBarRange: Float = -1f

    /** 直播间id int */
    private var roomId: Int = 0

    /**
     * Pixel sizes for the selected (16dp, bold) and unselected (14dp) tab; they are applied with
     * COMPLEX_UNIT_PX so they are not scaled a second time.
     */
    private val mSelectTextSize = OtherUtils.dpToPx(16)
    private val mNormalTextSize = OtherUtils.dpToPx(14)

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Saved fragments are not restored; initFragments builds fresh, linked pages each time.
        super.onCreate(null)
        overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast)
        setContentView(R.layout.activity_integral_rank)
        // Keeps 0 when the intent has no "roomId" extra.
        roomId = intent.getIntExtra("roomId", roomId)
        // Must run before initView, because the adapters created there return list entries by
        // index.
        initFragments()
        initView()
    }

    public override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes exactly the listeners and press effects that initView registered.
        topViewPager.removeOnPageChangeListener(topViewPagerBaseLinkPageChangeListener)
        viewPager.removeOnPageChangeListener(viewPagerBaseLinkPageChangeListener)
        appBarLayout.removeOnOffsetChangedListener(onOffsetChangedListener)
        PressEffectUtil.removePressEffect(*arrayOf(backButton, volvoTabView, integralTabView))
    }

    private fun initFragments() {
        // Each top fragment gets its page index and each bottom fragment gets the room, its list
        // key and its top partner; the top side then receives the back-reference, so the two
        // halves of a page can reach each other.
        topFragments.add(TopViewPagerFragment(0))
        topFragments.add(TopViewPagerFragment(1))
        fragments.add(ViewPagerFragment())
        fragments.add(ViewPagerFragment())
        fragments[0].initData(roomId, "rich_list", topFragments[0])
        fragments[1].initData(roomId, "room_income", topFragments[1])
        topFragments[0].setBottomFrag(fragments[0])
        topFragments[1].setBottomFrag(fragments[1])
    }

    private fun initView() {

        val statusBarHeight: Int = ScreenUtil.getStatusBarHeight(this)

        actionBarMaskView = findViewById<View>(R.id.actionBarMask)

        topBgView=findViewById<View>(R.id.topBgView)
        // Starts with page 0's gradient; the delayed handler message later applies the selected
        // page's colours.
        setBgViewColor(colors[0][0],colors[0][1])

        titleView = findViewById<View>(R.id.title)
        val titleLayoutParams = titleView.layoutParams as ConstraintLayout.LayoutParams
        titleLayoutParams.topMargin = statusBarHeight

        val collapsingToolbarLayout = findViewById<View>(R.id.collapsingToolbarLayout)
        // When collapsed, the toolbar keeps the status bar plus a 44dp bar visible.
        collapsingToolbarLayout.minimumHeight = statusBarHeight + ScreenUtil.dip2px(44f)

        rightView = findViewById(R.id.rightButton)
        // Each click flips isCurrent, updates the label and sends the new mode to both bottom
        // pages, so the two pages always stay in the same mode.
        rightView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (isCurrent == 0) {
                    isCurrent = 1
                    rightView.text = "切换历史"
                } else {
                    isCurrent = 0
                    rightView.text = "切换实时"
                }

                fragments[0].switchData(isCurrent)
                fragments[1].switchData(isCurrent)

            }
        })

        backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        volvoTabView = findViewById<TextView>(R.id.volvoTab)
        volvoTabView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                topViewPager.currentItem = 0
            }
        })
        integralTabView = findViewById<TextView>(R.id.integralTab)
        integralTabView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                topViewPager.currentItem = 1
            }
        })

        indicatorView = findViewById<View>(R.id.indicator_top)
        val indicatorDrawable = GradientDrawable()
        // -0x1 is opaque white; the large corner radius rounds the ends of the bar.
        indicatorDrawable.setColor(-0x1)
        indicatorDrawable.setCornerRadius(100f)
        indicatorView.background = indicatorDrawable
        indicatorPositionOffset = ScreenUtil.dip2px(124f)

        topViewPager = findViewById(R.id.topViewPager)
        viewPager = findViewById<ViewPager>(R.id.viewPager)

        // A limit of 5 is more than the two pages, so both pages of each pager stay attached.
        topViewPager.offscreenPageLimit = 5
        // Each pager gets its own listener with itself as self and the other pager as link, so
        // whichever pager is dragged drives the other.
        topViewPagerBaseLinkPageChangeListener = BaseLinkPageChangeListener(this.topViewPager, this.viewPager)
        topViewPager.addOnPageChangeListener(topViewPagerBaseLinkPageChangeListener)

        viewPagerBaseLinkPageChangeListener = BaseLinkPageChangeListener(this.viewPager, this.topViewPager)
        viewPager.offscreenPageLimit = 5
        viewPager.addOnPageChangeListener(viewPagerBaseLinkPageChangeListener)

        topViewPager.setAdapter(object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): TopViewPagerFragment {
                return topFragments[position]
            }

            override fun getCount(): Int {
                return 2
            }
        })
        viewPager.setAdapter(object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): ViewPagerFragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return 2
            }
        })

        appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener)

        PressEffectUtil.addPressEffect(*arrayOf(backButton, volvoTabView, integralTabView))

        //延迟初始化顶部选中效果
        mHandler.sendEmptyMessageDelayed(1, 100)

    }

    /**
     * Created as the activity is constructed, so it already exists when onCreate reaches initView,
     * even though it is declared further down.
     */
    private val mHandler: Handler = object : Handler() {
        @SuppressWarnings("ResourceType")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {//init top select fragment
                    if(null!=intent){
                        // The index is also used to read colors, so only 0 or 1 fit; the
                        // companion's type argument supplies it.
                        val index = intent.getIntExtra("select", 0)
                        topViewPager.currentItem=index
                        setBgViewColor(colors[index][0],colors[index][1])
                    }
                }
            }
        }
    }

    /**
     * One top-to-bottom gradient pair per page, indexed by page number.
     */
    private val colors:Array<IntArray> = arrayOf(
        intArrayOf(0xFF000000.toInt(),0xFF332C19.toInt()),
        intArrayOf(0xFFFF7FD1.toInt(),0xFFA05FED.toInt())
    )

    private fun setBgViewColor(color1:Int,color2:Int){
        topBgView.setBackground(GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(color1, color2)))
    }

    /**
     * Copies its own pager's scroll onto the linked pager and animates the shared header.
     * isMainActionListener is true only while its pager is dragging or settling. As a result, only
     * the pager the user moves pushes its selection across, and the linked pager's listener stays
     * idle and ignores the selection event that this causes, which prevents a feedback loop.
     */
    private inner class BaseLinkPageChangeListener(private val selfViewPager: ViewPager, private val linkViewPager: ViewPager) : ViewPager.OnPageChangeListener {
        private var isMainActionListener = false
        /**
         * pagerIndex is never reassigned here, so colour blends are always measured against page
         * 0's pair.
         */
        private var pagerIndex: Int = 0
        private var pos: Int = 0

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Worked example: self width 1000 with no margin, position 0 and 400 offset pixels
            // give 400; a link width of 500 gives 400*500/1000 = 200. Multiplying before dividing
            // keeps integer precision.
            val topViewPagerScrollX = (selfViewPager.width + selfViewPager.pageMargin) * position + positionOffsetPixels
            val linkScrollX = topViewPagerScrollX * (linkViewPager.width + linkViewPager.pageMargin) / (selfViewPager.width + selfViewPager.pageMargin)
            if (linkViewPager.scrollX != linkScrollX) {
                linkViewPager.scrollTo(linkScrollX, 0)
            }

            // The end values 0 and 1 are skipped, so the indicator's resting position is left to
            // onPageSelected.
            if (positionOffset > 0f && positionOffset < 1f) {
                // For example, position 0 with positionOffset 0.5 puts the indicator at 62dp.
                indicatorView.translationX = indicatorPositionOffset * position + indicatorPositionOffset * positionOffset

                val color1 = colors[pagerIndex][0]
                val color2 = colors[pagerIndex][1]
                // With two colour pairs and pagerIndex 0, position 0 takes this branch and blends
                // from page 0 toward page 1; an offset of 0.25 moves a quarter of the way toward
                // colors[1].
                if (position < colors.size - 1 && position >= pagerIndex) {//如果当前位置在pagerIndex的右边
                    val nextColor1 = colors[position + 1][0]
                    val nextColor2 = colors[position + 1][1]
                    val updateColor1: Int = argbEvaluator.evaluate(positionOffset, color1, nextColor1) as Int
                    val updateColor2: Int = argbEvaluator.evaluate(positionOffset, color2, nextColor2) as Int
                    setBgViewColor(updateColor1,updateColor2)
                } else {//如果当前位置在pagerIndex的左边
                    // Reached when position is the last index or lies left of pagerIndex; the
                    // blend runs from colors[position] toward colors[pagerIndex].
                    val lastColor1 = colors[position][0]
                    val lastColor2 = colors[position][1]
                    val updateColor1: Int = argbEvaluator.evaluate(positionOffset, lastColor1, color1) as Int
                    val updateColor2: Int = argbEvaluator.evaluate(positionOffset, lastColor2, color2) as Int
                    setBgViewColor(updateColor1,updateColor2)
                }
            }
        }

        override fun onPageSelected(position: Int) {
            this.pos = position
            if (isMainActionListener) {
                // Jumps without animation, because onPageScrolled has already moved the linked
                // pager into place.
                linkViewPager.setCurrentItem(position, false)
                indicatorView.translationX = (position * indicatorPositionOffset).toFloat()
                if (position == 0) {
                    volvoTabView.typeface = Typeface.DEFAULT_BOLD
                    volvoTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mSelectTextSize.toFloat())
                    integralTabView.typeface = Typeface.DEFAULT
                    integralTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mNormalTextSize.toFloat())
                } else if (position == 1) {
                    volvoTabView.typeface = Typeface.DEFAULT
                    volvoTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mNormalTextSize.toFloat())
                    integralTabView.typeface = Typeface.DEFAULT_BOLD
                    integralTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mSelectTextSize.toFloat())
                }
            }
            // Reset after every selection, so a later selection counts as user-driven only after a
            // new drag or settle.
            isMainActionListener = false
        }

        override fun onPageScrollStateChanged(state: Int) {
            // Any state other than dragging or settling, such as idle, clears the flag.
            isMainActionListener = state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING
        }

    }

    private fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // The callback fires often, and each pass replaces images and drawables, so repeated
        // offsets are skipped.
        if (verticalOffset == appBarOffset) {
            return
        }
        appBarOffset = verticalOffset
        // The offset is 0 when expanded and minus the total scroll range when collapsed, so range
        // runs from 0 to 1; for example, -150 out of 300 gives 0.5.
        val range: Float = Math.abs(verticalOffset * 1f / appBarLayout.getTotalScrollRange())
        appBarRange = range
        // Fades from fully transparent white to opaque white.
        actionBarMaskView.setBackgroundColor(argbEvaluator.evaluate(range, 0x00FFFFFF, -0x1) as Int)
        // Past the midpoint the bar is mostly white, so the dark back icon and dark status bar
        // icons are used; exactly 0.5 still counts as light.
        if (range > 0.5f) {
            backButton.setImageResource(R.drawable.icon_back_hei)
            setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.DARK)
        } else {
            backButton.setImageResource(R.drawable.icon_back_bai)
            setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.LIGHT)
        }
        // Tab and button text fade from white when expanded to 0xFF333333 when collapsed.
        val updateColor: Int = argbEvaluator.evaluate(range, -0x1, 0xFF333333.toInt()) as Int
        volvoTabView.setTextColor(updateColor)
        integralTabView.setTextColor(updateColor)
        rightView.setTextColor(updateColor)
        // A new drawable is built so the indicator always matches the tab text colour.
        val indicatorDrawable = GradientDrawable()
        indicatorDrawable.setColor(updateColor)
        indicatorDrawable.setCornerRadius(100f)
        indicatorView.background = indicatorDrawable
    }

    companion object {

        /**
         * type becomes the "select" extra that the delayed handler message reads to choose the
         * starting page and its gradient.
         */
        fun to(context: Context, roomId: Int, type: Int) {
            context.startActivity(Intent(context, IntegralRankActivity::class.java).putExtra("roomId", roomId).putExtra("select", type))
        }
    }

}
