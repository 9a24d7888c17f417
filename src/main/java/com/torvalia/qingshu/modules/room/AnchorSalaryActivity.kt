/*
 * Shows an anchor's income screen with two tabs, hourly income (index 0) and task rewards (index
 * 1), each made of a header page in a top ViewPager and a fragment page in a bottom ViewPager. Two
 * BaseLinkPageChangeListener instances keep the pagers in step: scrolling either one scrolls the
 * other, and selecting a page updates pagerIndex, the tab styling and the header. Two GET requests
 * fill model and modelTask, and setData copies whichever one matches pagerIndex into its header
 * views. Tab clicks only change pagerIndex and post message 1 to mHandler, which resizes the top
 * pager and moves the bottom pager. An AppBarLayout offset listener fades the title bar from
 * transparent to white as the header collapses.
 */
package com.torvalia.qingshu.modules.room

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.TaskOverviewModel
import com.torvalia.qingshu.model.VoiceTask
import com.torvalia.qingshu.modules.me.HourRewardFragment
import com.torvalia.qingshu.modules.me.IncomeDetailActivity
import com.torvalia.qingshu.modules.me.TaskRewardFragment
import com.torvalia.qingshu.util.PressEffectUtil
import com.google.android.material.appbar.AppBarLayout
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

/**
 * pagerIndex is the shared tab selection: the click listeners, mHandler, onPageSelected and
 * setData all read or write it.
 */
class AnchorSalaryActivity : RootActivity() {

    /**
     * Holds the last voice-task payload for the hourly tab; it stays null until refreshData gets a
     * NO_ERROR response.
     */
    private var model: VoiceTask.Data? = null
    /**
     * Holds the last task-overview payload for the reward tab; it stays null until getTaskData
     * succeeds.
     */
    private var modelTask: TaskOverviewModel.Data? = null
    private var roomId = 0
    /**
     * Used as an index into heights and the pagers, so only 0 and 1 are valid; any other "tab"
     * extra would fail in heights[pagerIndex].
     */
    private var pagerIndex = 0

    private lateinit var bottomViewPager: ViewPager
    private lateinit var topViewPager: ViewPager
    private lateinit var actionBarLayout: View
    private lateinit var backButton: ImageView
    private lateinit var titleHourView: TextView
    private lateinit var titleTaskView: TextView
    private lateinit var titleBgView: View
    private lateinit var topLine: View
    private lateinit var detailView: TextView
    private lateinit var indicatorView: View
    private var statusBarHeight = 0
    private var animator: ValueAnimator? = null
    private var isTransparent = false

    /**
     * Header page 0 of the top pager, inflated by hand in initView and returned by
     * pagerAdapter.instantiateItem; its child views are written only when setData runs with index
     * 0.
     */
    private lateinit var incomeTaskTopLayout: View
    private lateinit var ruleView: TextView
    private lateinit var todayIncomeView: TextView
    private lateinit var todayIncomeUnitView: TextView
    private lateinit var todayIncomeTitleView: TextView
    private lateinit var todaySalaryView: TextView
    private lateinit var todaySalaryUnitView: TextView
    private lateinit var todaySalaryTitleView: TextView
    private lateinit var todayTimeLeftView: TextView
    private lateinit var todayTimeLeftUnitView: TextView
    private lateinit var todayTimeLeftTitleView: TextView
    private lateinit var tomorrowSalaryView: TextView
    private lateinit var tomorrowSalaryUnitView: TextView
    private lateinit var tomorrowSalaryTitleView: TextView
    private lateinit var hourShowView: View
    private lateinit var taskPauseView: View

    /**
     * Header page 1 of the top pager; its three text views are written by setData when index is 1.
     */
    private lateinit var incomeRewardTopLayout: View
    private lateinit var todayIncomeRewardView: TextView
    private lateinit var totalIncomeView: TextView
    private lateinit var ruleRewardView: TextView

    /**
     * initView must run before initCoordinatorLayout and both requests, because those touch
     * lateinit views that initView assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast)
        setContentView(R.layout.activity_anchor_salary)

        // roomId comes from the "roomId" extra unless the user is in a room with a non-empty id.
        // toInt throws NumberFormatException if that id is not numeric.
        roomId = intent.getIntExtra("roomId", 0)
        if (RoomController.getInstance().isInRoom) {
            if (RoomController.getInstance().roomManager.roomId != null) {
                val currentRoomId = RoomController.getInstance().roomManager.roomId
                if (currentRoomId.isNotEmpty()) {
                    roomId = currentRoomId.toInt()
                }
            }
        }
        // Missing "tab" extra defaults to 0, the hourly tab.
        pagerIndex = intent.getIntExtra("tab", 0)

        setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.LIGHT)

        initView()
        initCoordinatorLayout()
        refreshData()

        getTaskData()

        // Queued rather than handled inline, so the starting tab's height and bottom page are
        // applied after onCreate returns.
        mHandler.sendEmptyMessage(1)
    }

    /**
     * Requests the voice task for roomId; on any error code the old model stays as it is and
     * nothing is redrawn.
     */
    private fun refreshData() {
        RequestUtil.getInstance().get("task-log/voice-task").addParam("room_id", roomId).start { result, error_code ->
            if (error_code === Request.ErrorCode.NO_ERROR) {
                val response = JSONUtil.fromJSON(result, VoiceTask::class.java)
                model = response.data
                setData()
            }
        }
    }

    /**
     * Same pattern as refreshData but without parameters; a failed response leaves modelTask
     * unchanged.
     */
    private fun getTaskData() {

        RequestUtil.getInstance().get("user/task-overview").start { result, error_code ->
            if (error_code === Request.ErrorCode.NO_ERROR) {
                val response = JSONUtil.fromJSON(result, TaskOverviewModel::class.java)
                modelTask = response.data
                setData()
            }
        }
    }

    /**
     * Writes only the header of the selected tab. If the task overview arrives while tab 0 is
     * showing, nothing is drawn until onPageSelected calls this again for tab 1. The fields are
     * copied into locals first so each branch works on one snapshot.
     */
    fun setData() {
        val index = pagerIndex
        val model = model
        val data = modelTask
        if (index == 0) {
            if (model != null) {
                ruleView.text = model.exchange_rule
                todayIncomeView.text = model.todayIncome
                todayIncomeUnitView.text = model.todayIncomeUnit
                todayIncomeTitleView.text = model.todayIncomeTitle
                todaySalaryView.text = model.todayBase
                todaySalaryUnitView.text = model.todayBaseUnit
                todaySalaryTitleView.text = model.todayBaseTitle
                todayTimeLeftView.text = model.todaySurplus
                todayTimeLeftUnitView.text = model.todaySurplusUnit
                todayTimeLeftTitleView.text = model.todaySurplusTitle
                tomorrowSalaryView.text = model.tomorrowBase
                tomorrowSalaryUnitView.text = model.tomorrowBaseUnit
                tomorrowSalaryTitleView.text = model.tomorrowBaseTitle
                // The pause view is visible only when is_stop is exactly 1.
                taskPauseView.visibility = if (model.is_stop == 1) View.VISIBLE else View.GONE
            }
        } else if (index == 1) {
            if (data != null) {
                // The reward rule text is shown after a fixed label prefix.
                ruleRewardView.text = "兑换规则：${data.exchange_str}"
                todayIncomeRewardView.text = data.today_income
                totalIncomeView.text = data.total_income
            }
        }
    }

    /**
     * Plays the same slide animation pair on exit that onCreate uses on entry.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the press effect that initView attached to the back button.
        PressEffectUtil.removePressEffect(backButton)
    }

    /**
     * Must run after initView, since it reuses topLine and reads the views the offset listener
     * drives.
     */
    private fun initCoordinatorLayout() {
        statusBarHeight = ScreenUtil.getStatusBarHeight(this)
        topLine.layoutParams = (topLine.layoutParams as ConstraintLayout.LayoutParams).apply {
            // Sizes the spacer to the status bar so the title row sits below it while the window
            // is drawn fullscreen.
            height = ScreenUtil.getStatusBarHeight(this@AnchorSalaryActivity)
        }
        val collapsingToolbarLayout = findViewById<View>(R.id.collapsingToolbarLayout)
        // Collapsed height is 44dp plus the status bar, so the pinned bar never slides under the
        // status bar.
        collapsingToolbarLayout.minimumHeight = ScreenUtil.dip2px(44f) + statusBarHeight
        actionBarLayout = findViewById(R.id.actionBarLayout)
        val appBarLayout = findViewById<AppBarLayout>(R.id.appBarLayout)
        // Registered last because the listener writes to actionBarLayout, which is assigned just
        // above.
        appBarLayout.addOnOffsetChangedListener(onOffsetChangedListener)
    }

    private fun initView() {
        topLine = findViewById(R.id.topLine)
        topLine.layoutParams.height = ScreenUtil.getStatusBarHeight(this)
        titleBgView = findViewById(R.id.actionBarLayout)
        titleHourView = findViewById(R.id.hourTaskTab)
        // Tab clicks go through mHandler. Setting bottomViewPager.currentItem there fires
        // onPageSelected, which restyles the tabs and refreshes the header, and the linked
        // listener moves the top pager.
        titleHourView.setOnClickListener {
            pagerIndex = 0
            mHandler.sendEmptyMessage(1)
        }

        titleTaskView = findViewById(R.id.taskTab)
        titleTaskView.setOnClickListener {
            pagerIndex = 1
            mHandler.sendEmptyMessage(1)
        }

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener { onBackPressed() }

        detailView = findViewById(R.id.detail)
        detailView.setOnClickListener {
            startActivity(Intent(this@AnchorSalaryActivity, IncomeDetailActivity::class.java).putExtra("from", "task"))
        }

        indicatorView = findViewById(R.id.indicator)

        topViewPager = findViewById(R.id.topViewPager)
        bottomViewPager = findViewById(R.id.viewPager)

        // Both headers are inflated with a null root, so they take their layout params from the
        // pager when added.
        val inflater = LayoutInflater.from(this)
        incomeTaskTopLayout = inflater.inflate(R.layout.layout_task_merge_top, null, false)
        ruleView = incomeTaskTopLayout.findViewById(R.id.rule_title)
        todayIncomeView = incomeTaskTopLayout.findViewById(R.id.todayIncome)
        todayIncomeUnitView = incomeTaskTopLayout.findViewById(R.id.todayIncomeUnit)
        todayIncomeTitleView = incomeTaskTopLayout.findViewById(R.id.todayIncomeTitle)
        todaySalaryView = incomeTaskTopLayout.findViewById(R.id.todaySalary)
        todaySalaryUnitView = incomeTaskTopLayout.findViewById(R.id.todaySalaryUnit)
        todaySalaryTitleView = incomeTaskTopLayout.findViewById(R.id.todaySalaryTitle)
        todayTimeLeftView = incomeTaskTopLayout.findViewById(R.id.todayTimeLeft)
        todayTimeLeftUnitView = incomeTaskTopLayout.findViewById(R.id.todayTimeLeftUnit)
        todayTimeLeftTitleView = incomeTaskTopLayout.findViewById(R.id.todayTimeLeftTitle)
        tomorrowSalaryView = incomeTaskTopLayout.findViewById(R.id.tomorrowSalary)
        tomorrowSalaryUnitView = incomeTaskTopLayout.findViewById(R.id.tomorrowSalaryUnit)
        tomorrowSalaryTitleView = incomeTaskTopLayout.findViewById(R.id.tomorrowSalaryTitle)
        hourShowView = incomeTaskTopLayout.findViewById(R.id.hourShowLayout)
        taskPauseView = incomeTaskTopLayout.findViewById(R.id.task_pause)

        // The numeric fields use the condensed bold font, and their unit and title labels keep the
        // default font.
        todayIncomeView.typeface = FontsUtil.getDINCondensedBoldWoff()
        todaySalaryView.typeface = FontsUtil.getDINCondensedBoldWoff()
        todayTimeLeftView.typeface = FontsUtil.getDINCondensedBoldWoff()
        tomorrowSalaryView.typeface = FontsUtil.getDINCondensedBoldWoff()

        incomeRewardTopLayout = inflater.inflate(R.layout.layout_reward_merge_top, null, false)
        ruleRewardView = incomeRewardTopLayout.findViewById(R.id.rule_title)
        todayIncomeRewardView = incomeRewardTopLayout.findViewById(R.id.todayIncome)
        totalIncomeView = incomeRewardTopLayout.findViewById(R.id.totalIncome)

        todayIncomeRewardView.typeface = FontsUtil.getDINCondensedBoldWoff()
        totalIncomeView.typeface = FontsUtil.getDINCondensedBoldWoff()

        PressEffectUtil.addPressEffect(backButton)

        // List order sets page order: 0 is the hourly fragment, given the roomId already resolved
        // in onCreate, and 1 is the task fragment. pagerAdapter and MFragmentAdapter both report
        // fragments.size, so the two pagers always have the same page count.
        fragments.add(HourRewardFragment(roomId));
        fragments.add(TaskRewardFragment())

        // A limit of 5 is more than the two pages, so neither pager destroys its off-screen page.
        topViewPager.offscreenPageLimit = 5
        bottomViewPager.offscreenPageLimit = 5

        topViewPager.adapter = pagerAdapter()
        val topParams = topViewPager.layoutParams
        // Starts at the hourly height; mHandler later applies the height for the requested tab.
        topParams.height = heights[0]
        topViewPager.layoutParams = topParams
        // Each pager gets a listener whose linked pager is the other one, so a drag on either side
        // moves both.
        topViewPager.addOnPageChangeListener(BaseLinkPageChangeListener(topViewPager, bottomViewPager))

        val mFragmentAdapter: FragmentPagerAdapter = MFragmentAdapter(supportFragmentManager)
        bottomViewPager.adapter = mFragmentAdapter
        bottomViewPager.addOnPageChangeListener(BaseLinkPageChangeListener(bottomViewPager, topViewPager))
    }

    /**
     * From API 23 on, darkMode adds LIGHT_STATUS_BAR, which draws dark status icons. Both branches
     * keep LAYOUT_FULLSCREEN and LAYOUT_STABLE so content still draws under the status bar. Below
     * API 23 it does nothing.
     */
    private fun updateStatusBarIconStyle(darkMode: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkMode) {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            } else {
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
        }
    }

    private fun updateActionBarStyle(transparent: Boolean) {
        if (isTransparent == transparent) {
            return
        }
        isTransparent = transparent
        animator?.cancel()
        animator = if (transparent) {
            ValueAnimator.ofFloat(1f, 0f)
        } else {
            ValueAnimator.ofFloat(0f, 1f)
        }.apply {
            duration = 200
            addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                val backgroundColor = argbEvaluator.evaluate(value, 0xFFFFFF, 0xFFFFFFFF.toInt()) as Int
                val titleColor = argbEvaluator.evaluate(value, 0xFFFFFFFF.toInt(), 0xFF333333.toInt()) as Int

                topLine.setBackgroundColor(backgroundColor)
                titleBgView.setBackgroundColor(backgroundColor)
                titleHourView.setTextColor(titleColor)
                titleTaskView.setTextColor(titleColor)

                if (!transparent && value >= 0.5f) {
                    setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.DARK)
                    backButton.setImageResource(R.drawable.icon_back_hei)
                } else if (transparent && value <= 0.5f) {
                    setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.LIGHT)
                    backButton.setImageResource(R.drawable.icon_back_bai)
                }
            }
            start()
        }
    }

    private val onOffsetChangedListener = AppBarLayout.OnOffsetChangedListener { appBarLayout: AppBarLayout, verticalOffset: Int ->
        val percent = Math.abs(verticalOffset.toFloat() / appBarLayout.totalScrollRange)
        val layoutColor = argbEvaluator.evaluate(percent, 0xFFFFFF, 0xFFFFFFFF.toInt()) as Int
        actionBarLayout.setBackgroundColor(layoutColor)

        // Past halfway the bar is mostly white, so the back icon and status bar icons switch to
        // their dark versions; at exactly 0.5 they stay light.
        if (percent > 0.5f) {
            backButton.setImageResource(R.drawable.icon_back_hei)
            updateStatusBarIconStyle(true)
        } else {
            backButton.setImageResource(R.drawable.icon_back_bai)
            updateStatusBarIconStyle(false)
        }

        // Tab and detail text fade from opaque white to translucent black as the header collapses,
        // keeping them readable on both backgrounds.
        val titleColor = argbEvaluator.evaluate(percent, 0xFFFFFFFF.toInt(), 0xCC000000.toInt()) as Int
        titleHourView.setTextColor(titleColor)
        titleTaskView.setTextColor(titleColor)
        detailView.setTextColor(titleColor)

        // A new pill drawable is built on each offset change so the indicator matches the current
        // title color; the 100px radius gives it round ends.
        val drawable = GradientDrawable()
        drawable.setColor(titleColor)
        drawable.cornerRadius = 100.toFloat()
        indicatorView.background = drawable
    }

    /**
     * Declared after onOffsetChangedListener, but the lambda reads it only when called, by which
     * time every property initializer has run.
     */
    private val argbEvaluator = ArgbEvaluator()
    private val fragments = ArrayList<Fragment>()
    /**
     * Pixel width of one tab, used as the indicator's translation step: 0 for tab 0 and tabSize
     * for tab 1.
     */
    private val tabSize = OtherUtils.dpToPx(124)
    /**
     * Top pager height in px for each tab, indexed by pagerIndex or page position: 284dp for
     * hourly and 210dp for tasks.
     */
    private val heights = intArrayOf(ScreenUtil.dip2px(284f), ScreenUtil.dip2px(210f))
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. Message
     * 1 is the only case handled; it applies pagerIndex to the top pager's height and the bottom
     * pager's page.
     */
    private val mHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    val params = topViewPager.layoutParams
                    params.height = heights[pagerIndex]
                    topViewPager.layoutParams = params
                    bottomViewPager.currentItem = pagerIndex
                }
            }
        }
    }

    /**
     * Mirrors selfViewPager's scrolling onto linkViewPager, and on selection updates the
     * activity's shared tab state.
     */
    inner class BaseLinkPageChangeListener(private val selfViewPager: ViewPager, private val linkViewPager: ViewPager) : ViewPager.OnPageChangeListener {
        private var pos = 0
        private val argbEvaluator = ArgbEvaluator()
        /**
         * Sizes are already in pixels because setTextSize is called with COMPLEX_UNIT_PX.
         */
        private val mSelectTextSize = OtherUtils.dpToPx(16)
        private val mNormalTextSize = OtherUtils.dpToPx(14)
        private val defaultheight = ScreenUtil.dip2px(205f)

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Scroll the linked pager proportionally so both pagers move together
            val currentPositionOffset = ((selfViewPager.width + selfViewPager.pageMargin) * position +
                    positionOffsetPixels) * (linkViewPager.width + linkViewPager.pageMargin) / (selfViewPager.width + selfViewPager.pageMargin)
            // Skips the call when the linked pager is already at that scroll position.
            if (linkViewPager.scrollX != currentPositionOffset) {
                linkViewPager.scrollTo(currentPositionOffset, 0)
            }
        }

        /**
         * Both pagers' listeners run this when each lands on a page, and every write here is
         * idempotent, so running it twice leaves the same state.
         */
        override fun onPageSelected(position: Int) {
            val params = topViewPager.layoutParams
            params.height = heights[position]
            topViewPager.layoutParams = params

            pos = position
            pagerIndex = position

            indicatorView.translationX = (tabSize * position).toFloat()
            // The selected tab is bold at 16dp and the other is regular at 14dp.
            if (position == 0) {
                titleHourView.typeface = Typeface.DEFAULT_BOLD
                titleHourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize.toFloat())
                titleTaskView.typeface = Typeface.DEFAULT
                titleTaskView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize.toFloat())
            } else if (position == 1) {
                titleHourView.typeface = Typeface.DEFAULT
                titleHourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize.toFloat())
                titleTaskView.typeface = Typeface.DEFAULT_BOLD
                titleTaskView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize.toFloat())
            }
            // Redraws the header for the newly selected tab from whatever payload has arrived so
            // far.
            setData()
        }

        /**
         * Once this pager stops, the linked pager is set to the same page, snapping any offset
         * left over from the proportional scrolling. pos stays 0 until onPageSelected first runs.
         */
        override fun onPageScrollStateChanged(state: Int) {
            when (state) {
                ViewPager.SCROLL_STATE_IDLE -> linkViewPager.setCurrentItem(pos)
            }
        }
    }

    /**
     * Serves fragments by position; both fragments are created in initView before the adapter is
     * attached.
     */
    private inner class MFragmentAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }

    /**
     * Returns the two prebuilt header views, not new ones; only positions 0 and 1 map to a view.
     */
    private inner class pagerAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return fragments.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = when (position) {
                0 -> incomeTaskTopLayout
                1 -> incomeRewardTopLayout
                else -> null
            }
            // The same view object is added to the container and returned as the page key, which
            // isViewFromObject checks by identity.
            container.addView(view)
            return view!!
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

    }

    companion object {
        /**
         * Passes only roomId, so the screen opens on the hourly tab unless a caller adds a "tab"
         * extra.
         */
        fun to(context: Context, roomId: Int) {
            context.startActivity(Intent(context, AnchorSalaryActivity::class.java).putExtra("roomId", roomId))
        }
    }
}
