/*
 * Shows the matchmaker level screen: a header pager with one page per level and its privilege
 * grid, tabs titled by level name, and a vertical list of promotion and relegation conditions
 * below it. initData fetches user/matchmaker-step and fills the activity fields (levels, myLevel,
 * conditionList and the relegation fields). The inner adapters read those fields directly while
 * binding, so the fields must be set before notifyDataSetChanged is called. The header page whose
 * index equals myLevel is taller and shows the userLevel label. MatchmakerLevelRecyclerView
 * forwards horizontal drags on the condition list to the linked pager, so pages can be swiped from
 * below the header.
 */
package com.torvalia.qingshu.modules.me

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.MatchmakerStep
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import com.selrolix.recyclerviewpager.widget.RecyclerViewPager
import com.pelvonor.chat.base.BaseActivity
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

import kotlin.TypeCastException

/**
 * Views are found in initView and data arrives asynchronously in initData, so every adapter starts
 * with empty lists and zero counts until the request succeeds.
 */
class MatchmakerLevelActivity : BaseActivity() {

    private lateinit var adapter: TopPagerAdapter
    private lateinit var topViewPager: RecyclerViewPager
    private lateinit var tabLayout: TabLayout
    private lateinit var conditionListView: MatchmakerLevelRecyclerView

    /**
     * Shared by TopPagerAdapter for its page count, page titles and the privilege data of each
     * page; the same index order is used for pages and tabs.
     */
    private val levels: ArrayList<MatchmakerStep.Data.Level> = ArrayList()
    /**
     * Used as a page index, not only as a level value: it picks the starting pager page, the
     * taller page height and the page that shows userLevel.
     */
    private var myLevel: Int = 0

    private var relegationList: MatchmakerStep.Data.Relegation? = null
    private var relegationDate:String = ""
    /**
     * Only 0 and 2 are tested here: 0 removes the relegation row from the condition list, and 2
     * shows the relegation hint and next date while hiding the item body.
     */
    private var relegationStatus: Int = 0
    private val conditionList: ArrayList<MatchmakerStep.Data.Condition> = ArrayList()

    private lateinit var conditionAdapter: ConditionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_matchmaker_level)
        hideStatusBar()

        initView()
        initData()
    }

    private fun initView() {
        topViewPager = findViewById(R.id.topViewPager)
        // Keeps up to five pages on each side of the current one attached, so nearby level pages
        // are not rebuilt while swiping.
        topViewPager.offscreenPageLimit = 5
        adapter = TopPagerAdapter()
        topViewPager.adapter = adapter

        topViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            var pagerIndex = 0

            override fun onPageScrollStateChanged(state: Int) {
                if (state != ViewPager.SCROLL_STATE_SETTLING) {
                    pagerIndex = topViewPager.currentItem
                }
            }

            // Resizes the pager on every page change. With a 1080 px wide screen, the myLevel page
            // gets 1080 / 360 * 371 = 1113 px and any other page 1080 / 360 * 347 = 1041 px. The
            // layout params are reassigned only when the height really changes, which avoids extra
            // layout requests.
            override fun onPageSelected(position: Int) {
                val layoutParams = topViewPager.layoutParams

                val newHeight = if (position == myLevel) {
                    ((resources.displayMetrics.widthPixels / 360.0f) * 371.0f).toInt()
                } else {
                    ((resources.displayMetrics.widthPixels / 360.0f) * 347.0f).toInt()
                }
                if (newHeight != layoutParams.height) {
                    layoutParams.height = newHeight
                    topViewPager.layoutParams = layoutParams
                }
            }
        })

        tabLayout = findViewById(R.id.tabLayout)
        // The tab title is drawn by a custom TextView, so the selected and unselected styles are
        // applied by hand in these callbacks rather than through TabLayout text colours.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
                // Applies the selected style: 16dip, dark text, fake bold. The cast assumes
                // onTabSelected has already installed a TextView as the custom view.
                val view = tab.customView as TextView

                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f)
                view.setTextColor(0xFF333333.toInt())

                val paint = view.paint
                paint.isFakeBoldText = true
            }

            // Restores the unselected style: 14dip, lighter grey, not bold. A tab is unselected
            // only after it was selected, so its custom view has already been created by then.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                val view = tab.customView as TextView

                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
                view.setTextColor(0xFF666666.toInt())

                val paint = view.paint
                paint.isFakeBoldText = false
            }

            // Creates a centred TextView the first time a tab is selected, then reuses it. The tab
            // text is copied into it on each selection, because a custom view does not show
            // tab.text by itself.
            override fun onTabSelected(tab: TabLayout.Tab) {
                val view: TextView = if (tab.customView == null) {
                    val view = TextView(this@MatchmakerLevelActivity)
                    view.gravity = Gravity.CENTER
                    view
                } else {
                    tab.customView as TextView
                }
                view.text = tab.text
                tab.customView = view

                // Reuses the reselected handler so that the selected style lives in one place.
                onTabReselected(tab)
            }
        })
        // Builds the tabs from the pager adapter, so each tab title comes from getPageTitle, which
        // returns levels[position].name, and the tab count follows levels.size.
        tabLayout.setupWithViewPager(topViewPager)

        conditionListView = findViewById(R.id.conditionList)
        conditionListView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        conditionListView.addItemDecoration(object : RecyclerView.ItemDecoration() {})
        conditionAdapter = ConditionAdapter()
        conditionListView.adapter = conditionAdapter

        // After this call, horizontal drags that start on the condition list move the header pager
        // instead of scrolling the list.
        conditionListView.linkViewPager(topViewPager)

        initAppBarLayout()
    }

    private fun initAppBarLayout() {

        // Sets the starting height to the taller myLevel value, because initData moves the pager
        // to myLevel and the page-change listener only adjusts the height on later selections.
        val layoutParams = topViewPager.layoutParams
        layoutParams.height = ((resources.displayMetrics.widthPixels / 360.0f) * 371.0f).toInt()
        topViewPager.layoutParams = layoutParams

        // The topLine view is sized to the status bar height so that content under the hidden
        // status bar starts below it.
        val statusBarHeight = ScreenUtil.getStatusBarHeight(this)
        val topLine = findViewById<View>(R.id.topLine)
        val topLineLayoutParamsTemp = topLine.layoutParams

        // The explicit check fails with a readable message if topLine has no layout params, before
        // the cast to ConstraintLayout params is made.
        if (topLineLayoutParamsTemp == null)
            throw TypeCastException("null cannot be cast to non-null type androidx.constraintlayout.widget.ConstraintLayout.LayoutParams")

        val topLineLayoutParams = topLineLayoutParamsTemp as ConstraintLayout.LayoutParams
        topLineLayoutParams.height = statusBarHeight

        val collapsingToolbarLayout = findViewById<View>(R.id.collapsingToolbarLayout)
        // The collapsed toolbar keeps room for the status bar plus a 44dp bar, so the back button
        // stays visible when the header is collapsed.
        collapsingToolbarLayout.minimumHeight = (statusBarHeight + ScreenUtil.dip2px(44.0f))

        val backButton = findViewById<ImageView>(R.id.backButton)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })
    }

    private fun initData() {
        // On any error code the callback does nothing, so the screen keeps its empty or previous
        // data.
        RequestUtil.getInstance().get("user/matchmaker-step").start { result, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val step = JSONUtil.fromJSON(result, MatchmakerStep::class.java)

                // The list is cleared and refilled in place because the adapter holds a reference
                // to this same list instance.
                levels.clear()
                levels.addAll(step.data.levelList)
                myLevel = step.data.myLevel
                adapter.notifyDataSetChanged()

                // The page is selected only after the adapter has been notified, so that the
                // myLevel index exists among the pages.
                topViewPager.currentItem = myLevel

                relegationList = step.data.relegationList
                // relegationStatus must be set before conditionAdapter is notified, because
                // ConditionAdapter.getItemCount reads it to decide whether a relegation row is
                // added.
                relegationStatus = step.data.relegationStatus
                relegationDate = step.data.relegationDate

                conditionList.clear()
                conditionList.addAll(step.data.conditionList)

                conditionAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Pages are RecyclerView-style view holders, and the page count and titles are read live from
     * the activity's levels list.
     */
    private inner class TopPagerAdapter : RecyclerViewPager.Adapter<TopPagerViewHolder>() {

        private val inflater = LayoutInflater.from(this@MatchmakerLevelActivity)
        override fun getPageTitle(position: Int): String {
            return levels[position].name
        }

        override fun getItemCount(): Int {
            return levels.size
        }

        override fun onBindViewHolder(@NonNull viewHolder: TopPagerViewHolder, position: Int) {
            val level = levels[position]

            // Only the page at index myLevel shows the userLevel label, which matches the taller
            // height chosen in onPageSelected.
            viewHolder.userLevel.visibility = if (position == myLevel) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Each page owns its own privilege grid, so rebinding a recycled page replaces that
            // grid's contents with the new level's permissions.
            viewHolder.setPrivilegeList(level.permission)
        }

        @NonNull
        override fun onCreateViewHolder(@NonNull container: ViewGroup, viewType: Int): TopPagerViewHolder {
            return TopPagerViewHolder(inflater.inflate(R.layout.matchmaker_level_pager_item, container, false))
        }
    }

    private inner class TopPagerViewHolder(itemView: View) : RecyclerViewPager.ViewHolder(itemView) {

        val userLevel: TextView = itemView.findViewById(R.id.userLevel)
        private val privilegeListView: RecyclerView = itemView.findViewById(R.id.privilegeList)
        private val privilegeList: ArrayList<MatchmakerStep.Data.Level.Permission> = ArrayList()
        private val privilegeAdapter: PrivilegeAdapter = PrivilegeAdapter()

        init {
            // Privileges are laid out three per row. For example, seven permissions fill three
            // rows, the last one holding a single item.
            privilegeListView.layoutManager = GridLayoutManager(this@MatchmakerLevelActivity, 3, RecyclerView.VERTICAL, false)
            privilegeListView.adapter = privilegeAdapter
        }

        /**
         * Copies the list into the holder's own list, so later changes to the caller's list do not
         * reach the grid.
         */
        fun setPrivilegeList(privilegeList: List<MatchmakerStep.Data.Level.Permission>) {
            this.privilegeList.clear()
            this.privilegeList.addAll(privilegeList)
            privilegeAdapter.notifyDataSetChanged()
        }

        private inner class PrivilegeAdapter : RecyclerView.Adapter<PrivilegeViewHolder>() {

            private val inflater = LayoutInflater.from(this@MatchmakerLevelActivity)

            override fun getItemCount(): Int {
                return privilegeList.size
            }

            override fun onBindViewHolder(@NonNull holder: PrivilegeViewHolder, position: Int) {
                val permission = privilegeList[position]
                // The icon field is turned into a full URL by OtherUtils.getFileUrl before it is
                // loaded into the SimpleDraweeView.
                holder.iconView.setImageURI(OtherUtils.getFileUrl(permission.icon))
                holder.nameView.text = permission.name
            }

            @NonNull
            override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): PrivilegeViewHolder {
                return PrivilegeViewHolder(inflater.inflate(R.layout.matchmaker_privilege_list_item, parent, false))
            }
        }

        private inner class PrivilegeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iconView: SimpleDraweeView = itemView.findViewById(R.id.icon)
            val nameView: TextView = itemView.findViewById(R.id.name)
        }
    }

    /**
     * Rows follow conditionList, plus one relegation row when relegationStatus is not 0, and each
     * row is built with the same condition layout.
     */
    private inner class ConditionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater = LayoutInflater.from(this@MatchmakerLevelActivity)

        override fun getItemCount(): Int {
            // Example: with one promotion condition and status 2, the count is 2, with row 0 for
            // promotion and row 1 for relegation. With an empty conditionList and status 2, the
            // count is 1, and row 0 falls into the relegation branch of bindViewHolder.
            return if (relegationStatus == 0) {
                conditionList.size
            } else {
                conditionList.size + 1
            }
        }

        override fun onBindViewHolder(@NonNull holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ConditionViewHolder) {
                holder.bindViewHolder(position)
            } else if (holder is ConditionHeaderViewHolder) {
                holder.bindViewHolder()
            }
        }

        @NonNull
        override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ConditionViewHolder {
            return ConditionViewHolder(inflater.inflate(R.layout.matchmaker_level_condition_list_item, parent, false))
        }
    }

    private inner class ConditionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: View = itemView.findViewById(R.id.title)
        private val highestLevelHintView: View = itemView.findViewById(R.id.highestLevelHint)

        fun bindViewHolder() {
            // At myLevel 0 the hint stays hidden and the title shows only when there are
            // conditions. At any other level the title shows, and the hint appears only when the
            // condition list is empty.
            if (myLevel == 0) {
                if (conditionList.isEmpty()) {
                    titleView.visibility = View.GONE
                    highestLevelHintView.visibility = View.GONE
                } else {
                    titleView.visibility = View.VISIBLE
                    highestLevelHintView.visibility = View.GONE
                }
            } else {
                titleView.visibility = View.VISIBLE
                highestLevelHintView.visibility = if (conditionList.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * One row layout serves both sections. bindViewHolder switches visibility and content, and a
     * nested list shows the child conditions of the current section.
     */
    inner class ConditionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val conditionTitle: TextView = itemView.findViewById(R.id.condition)
        private val relegationHint: TextView = itemView.findViewById(R.id.relegationHint)
        private val relegationTime: TextView = itemView.findViewById(R.id.relegationTime)

        private val itemLayout: View = itemView.findViewById(R.id.itemView)
        private val timeText: TextView = itemView.findViewById(R.id.timeText)
        private val timeView: TextView = itemView.findViewById(R.id.time)
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val descView: TextView = itemView.findViewById(R.id.desc)
        private val actionButton: View = itemView.findViewById(R.id.actionButton)

        private val conditionChildListView: RecyclerView = itemView.findViewById(R.id.conditionChildList)
        private val conditionChildList: ArrayList<MatchmakerStep.Data.Condition.Child> = ArrayList()
        private val conditionChildAdapter: ConditionChildAdapter = ConditionChildAdapter()

        init {
            actionButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                }
            })

            conditionChildListView.layoutManager = LinearLayoutManager(this@MatchmakerLevelActivity, RecyclerView.VERTICAL, false)
            conditionChildListView.addItemDecoration(object : RecyclerView.ItemDecoration() {})
            conditionChildListView.adapter = conditionChildAdapter
        }

        /**
         * Row 0 takes the promotion branch only when conditionList has an entry; every other case,
         * including row 0 of an empty list, takes the relegation branch.
         */
        fun bindViewHolder(position: Int) {
            if (position == 0 && !conditionList.isEmpty()) { // 晋级条件

                conditionTitle.text = "晋级条件"
                // The type is set before the child list is notified, so the child rows are bound
                // with the promotion style.
                conditionChildAdapter.setType(0)
                relegationHint.visibility = View.GONE
                relegationTime.visibility = View.GONE

                itemLayout.visibility = View.VISIBLE
                timeText.visibility = View.GONE
                timeView.visibility = View.GONE
                descView.visibility = View.GONE

                // 晋级条件只有一个item
                val conditionData = conditionList[0]

                titleView.text = conditionData.title

                // The action button shows only for a promotion condition whose level is 1.
                actionButton.visibility = if (conditionData.level == 1) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The shared child list is cleared first, so a recycled row never keeps children
                // from the section it showed before.
                conditionChildList.clear()
                if (conditionData.childList.isNullOrEmpty()) {
                    conditionChildAdapter.notifyDataSetChanged()
                    conditionChildListView.visibility = View.GONE
                } else {
                    conditionChildList.addAll(conditionData.childList)
                    conditionChildAdapter.notifyDataSetChanged()
                    conditionChildListView.visibility = View.VISIBLE
                }

            } else { // 保级条件

                // With status 0 the row is left as it was, which matches getItemCount adding no
                // relegation row in that case.
                if (relegationStatus == 0) {
                    return
                }
                conditionTitle.text = "保级条件"

                conditionChildAdapter.setType(1)
                // Status 2 shows the hint and the next relegation date and hides itemLayout. Any
                // other nonzero status shows the item body without the hint.
                relegationHint.visibility = if (relegationStatus == 2) View.VISIBLE else View.GONE
                relegationTime.visibility = if (relegationStatus == 2) View.VISIBLE else View.GONE
                relegationTime.text = "下次保级时间: $relegationDate"

                itemLayout.visibility = if (relegationStatus == 2) View.GONE else View.VISIBLE

                timeText.visibility = View.VISIBLE
                timeView.visibility = View.VISIBLE

                // The date, title, description and children are filled only when relegationList is
                // present; otherwise the header part of the row is still updated.
                relegationList?.let { relegation ->
                    timeView.text = relegationDate
                    titleView.text = relegation.title

                    descView.visibility = if (relegation.desc.isNullOrEmpty()) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                    descView.text = if (relegation.desc.isNullOrEmpty()) {
                        ""
                    } else {
                        relegation.desc
                    }

                    actionButton.visibility = View.GONE

                    conditionChildList.clear()
                    if (relegation.conditionList.isNullOrEmpty()) {
                        conditionChildAdapter.notifyDataSetChanged()
                        conditionChildListView.visibility = View.GONE
                    } else {
                        // Flattens every relegation group into the single child list and tags each
                        // group's first child with the group title as conditionNo. Example: groups
                        // of 2 and 3 children give 5 rows, and rows 0 and 2 carry a label. Each
                        // group needs at least one child for index 0 to exist.
                        for (i in 0 until relegation.conditionList.size) {
                            // The tag is written onto the model object itself, so it stays on that
                            // child when the row is rebound.
                            val child = relegation.conditionList[i].childList[0]
                            child.conditionNo = relegation.conditionList[i].title
                            conditionChildList.addAll(relegation.conditionList[i].childList)
                        }
                        conditionChildAdapter.notifyDataSetChanged()
                        conditionChildListView.visibility = View.VISIBLE
                    }
                }
            }
        }

        /**
         * Reads the owning row's conditionChildList directly, so the row must refill that list
         * before notifying this adapter.
         */
        private inner class ConditionChildAdapter : RecyclerView.Adapter<ConditionChildViewHolder>() {

            private val inflater = LayoutInflater.from(this@MatchmakerLevelActivity)
            /**
             * 0 means the promotion section and 1 the relegation section, set by bindViewHolder
             * for each section; only 0 is tested when binding.
             */
            private var mType: Int = 0

            fun setType(type: Int) {
                mType = type
            }

            override fun getItemCount(): Int {
                return conditionChildList.size
            }

            override fun onBindViewHolder(@NonNull holder: ConditionChildViewHolder, position: Int) {
                val data = conditionChildList[position]

                // Only children tagged with a conditionNo show the label, which for relegation
                // rows is the first child of each group.
                holder.conditionNo.visibility = if (data.conditionNo.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                holder.conditionNo.text = if (data.conditionNo.isNullOrEmpty()) {
                    ""
                } else {
                    data.conditionNo
                }

                // The margin spacer appears only in the promotion style.
                holder.marginView.visibility = if (mType == 0) View.VISIBLE else View.GONE

                holder.titleView.text = data.title
                holder.progressView.text = data.progress
            }

            @NonNull
            override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ConditionChildViewHolder {
                return ConditionChildViewHolder(inflater.inflate(R.layout.matchmaker_level_condition_child_list_item, parent, false))
            }
        }

        private inner class ConditionChildViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val conditionNo: TextView = itemView.findViewById(R.id.conditionNo)
            val marginView: View = itemView.findViewById(R.id.marginView)
            val titleView: TextView = itemView.findViewById(R.id.title)
            val progressView: TextView = itemView.findViewById(R.id.progress)
        }
    }

    /**
     * The RecyclerView for the condition list. When a pager is linked, each gesture is copied to
     * it, and a gesture judged horizontal is kept from this list.
     */
    class MatchmakerLevelRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RecyclerView(context, attrs, defStyleAttr) {

        private var linkViewPager: ViewPager? = null
        /**
         * Set once the first movement past the touch slop is mostly horizontal; it is reset only
         * by the next ACTION_DOWN.
         */
        private var isScrollToX = false
        private var isDown = false
        /**
         * Holds the position of the gesture's ACTION_DOWN, not of the last move, so every distance
         * is measured from where the finger went down.
         */
        private var prevEventX: Float = 0f
        private var prevEventY: Float = 0f
        /**
         * The platform's minimum distance in pixels before a touch counts as a drag.
         */
        private val scaledTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

            // Without a linked pager every event goes straight to the normal RecyclerView
            // handling.
            if (linkViewPager != null) {
                val viewPager = linkViewPager as ViewPager

                // Forwarded events are placed at the vertical centre of the linked pager
                val eventY = (viewPager.top + viewPager.bottom) / 2.0f

                when (ev.action) {
                    // Each DOWN is also sent to the pager, so it can start tracking a swipe that
                    // may turn out to be horizontal.
                    MotionEvent.ACTION_DOWN -> {
                        val downEvent = MotionEvent.obtain(ev.downTime, ev.eventTime, ev.action, ev.x, eventY,
                                ev.metaState)
                        viewPager.dispatchTouchEvent(downEvent)
                        downEvent.recycle()

                        prevEventX = ev.x
                        prevEventY = ev.y
                        // Opens the slop check for this gesture, so the direction is decided only
                        // once per gesture.
                        isDown = true
                        isScrollToX = false

                    }
                    // UP and CANCEL are always forwarded, so a pager that received the DOWN can
                    // finish or settle its scroll.
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        val upEvent = MotionEvent.obtain(ev.downTime, ev.eventTime, ev.action, ev.x, eventY,
                                ev.metaState)
                        viewPager.dispatchTouchEvent(upEvent)
                        upEvent.recycle()
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val eventX = ev.x
                        val touchY = ev.y
                        val moveX = Math.abs(prevEventX - eventX)
                        val moveY = Math.abs(prevEventY - touchY)

                        // Example: with a slop of 24 px, a move of 30 px across and 10 px down
                        // passes the slop and counts as horizontal. A move of 10 px across and 30
                        // px down passes it but stays vertical, so the list scrolls for the rest
                        // of that gesture.
                        if (isDown && (moveY > scaledTouchSlop || moveX >= scaledTouchSlop)) {
                            isDown = false
                            if (moveX > moveY) {
                                isScrollToX = true
                            }
                        }

                        // Moves reach the pager only after the gesture has been judged horizontal.
                        if (isScrollToX) {
                            val moveEvent = MotionEvent.obtain(ev.downTime, ev.eventTime, ev.action, ev.x, eventY,
                                    ev.metaState)
                            viewPager.dispatchTouchEvent(moveEvent)
                            moveEvent.recycle()
                        }
                    }
                }

            }

            // For a horizontal gesture, every remaining event, including the final UP, is consumed
            // here and never reaches the list. A vertical or undecided gesture keeps normal
            // RecyclerView handling.
            return if (isScrollToX) {
                true
            } else {
                super.dispatchTouchEvent(ev)
            }
        }

        /**
         * Must be called before touches arrive for the forwarding to work. Until then,
         * dispatchTouchEvent behaves like a plain RecyclerView.
         */
        fun linkViewPager(viewPager: ViewPager) {
            linkViewPager = viewPager
        }
    }
}
