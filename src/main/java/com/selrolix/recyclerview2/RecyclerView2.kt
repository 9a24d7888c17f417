package com.selrolix.recyclerview2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * A vertical RecyclerView with pull-to-refresh and load-more.
 *
 * The adapter given to [setAdapter] is wrapped: position 0 is the refresh header (0 px tall until
 * the list is pulled down or refreshing) and the last position is the load-more footer, so the
 * list's own items sit at positions 1..n of the layout manager and of [getAdapter]. Changes the
 * wrapped adapter reports are passed on shifted by one. With a GridLayoutManager the header and
 * footer span the full width; other positions keep the span size lookup that was set.
 *
 * Pulling the header down past its height and letting go, scrolling to within the preload offset
 * of the last item, or tapping the footer after a failure reports [LoadStatus.STATUS_REFRESHING]
 * or [LoadStatus.STATUS_LOADING_MORE] to the load status listener. [setLoadStatus] only changes
 * what the header and footer show and what may be started next; it never calls the listener.
 */
open class RecyclerView2 : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var wrapper: WrapperAdapter? = null

    private var loadStatus = LoadStatus.STATUS_NORMAL
    private var enablePullToRefresh = true
    private var enableLoadMore = true

    /**
     * Load-more starts once the last visible item is within this many items of the end; 0 waits
     * for the last item itself.
     */
    private var preloadOffset = 0

    private var onLoadStatusChangedListener: ((LoadStatus) -> Unit)? = null
    private var fastScrollToTopCompleteListener: (() -> Unit)? = null
    private var fastScrollingToTop = false

    private val density = context.resources.displayMetrics.density
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /** Height of the header while refreshing, and the pull distance that starts a refresh. */
    private val refreshHeight = dp(56)
    private val footerHeight = dp(48)

    /** Current height of the refresh header. */
    private var headerHeight = 0
    private var headerAnimator: ValueAnimator? = null
    private var headerAnimatorTarget = -1

    // Pull gesture state
    private var pulling = false
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var downY = 0f
    private var lastTouchY = 0f

    // ------------------------------------------------------------------ public API

    fun setLoadStatus(status: LoadStatus) {
        val old = loadStatus
        loadStatus = status
        if (status == LoadStatus.STATUS_REFRESHING) {
            if (enablePullToRefresh && !pulling) {
                animateHeaderTo(refreshHeight)
            }
        } else if (old == LoadStatus.STATUS_REFRESHING || (headerHeight > 0 && !pulling)) {
            animateHeaderTo(0)
        }
        updateHeaderViews()
        updateFooterViews()
    }

    /**
     * Called with [LoadStatus.STATUS_REFRESHING] when a pull is released far enough and with
     * [LoadStatus.STATUS_LOADING_MORE] when more items are wanted.
     */
    fun setOnLoadStatusChangedListener(listener: (LoadStatus) -> Unit) {
        onLoadStatusChangedListener = listener
    }

    fun setEnablePullToRefresh(enable: Boolean) {
        if (enablePullToRefresh == enable) {
            return
        }
        enablePullToRefresh = enable
        if (!enable && !pulling && loadStatus != LoadStatus.STATUS_REFRESHING && headerHeight > 0) {
            animateHeaderTo(0)
        }
    }

    fun setEnableLoadMore(enable: Boolean) {
        if (enableLoadMore == enable) {
            return
        }
        enableLoadMore = enable
        updateFooterViews()
    }

    fun setPreloadOffset(offset: Int) {
        preloadOffset = Math.max(0, offset)
    }

    /**
     * Scrolls back to the top, jumping most of the way when the list is far down, and then calls
     * the fast-scroll-to-top-complete listener. When the list is already at the top the listener
     * is called at once.
     */
    fun fastScrollToTop() {
        stopScroll()
        if (!canScrollVertically(-1)) {
            fastScrollingToTop = false
            fastScrollToTopCompleteListener?.invoke()
            return
        }
        fastScrollingToTop = true
        if (findFirstVisiblePosition() > FAST_SCROLL_JUMP_POSITION) {
            scrollToPosition(FAST_SCROLL_JUMP_POSITION)
            post {
                if (fastScrollingToTop) {
                    smoothScrollToPosition(0)
                }
            }
        } else {
            smoothScrollToPosition(0)
        }
    }

    fun setFastScrollToTopCompleteListener(listener: () -> Unit) {
        fastScrollToTopCompleteListener = listener
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        wrapper?.release()
        @Suppress("UNCHECKED_CAST")
        val newWrapper = if (adapter == null) null else WrapperAdapter(adapter as Adapter<ViewHolder>)
        wrapper = newWrapper
        super.setAdapter(newWrapper)
    }

    // ------------------------------------------------------------------ scrolling

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val grid = layoutManager as? GridLayoutManager
        if (grid != null && grid.spanSizeLookup !is HeaderFooterSpanSizeLookup) {
            grid.spanSizeLookup = HeaderFooterSpanSizeLookup(grid, grid.spanSizeLookup)
        }
        super.onMeasure(widthSpec, heightSpec)
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        if (dy >= 0 && canAutoLoadMore()) {
            val adapter = wrapper ?: return
            val lastDataPosition = adapter.itemCount - 2
            if (findLastVisiblePosition() >= lastDataPosition - preloadOffset) {
                // Not inside the scroll or layout pass that reported this.
                post {
                    if (canAutoLoadMore()) {
                        startLoadMore()
                    }
                }
            }
        }
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (!fastScrollingToTop) {
            return
        }
        if (state == SCROLL_STATE_DRAGGING) {
            // The user took over.
            fastScrollingToTop = false
        } else if (state == SCROLL_STATE_IDLE) {
            fastScrollingToTop = false
            if (!canScrollVertically(-1)) {
                fastScrollToTopCompleteListener?.invoke()
            }
        }
    }

    /**
     * Upwards, the list can scroll until the refresh header is fully in place at the top; the
     * layout manager's own estimate does not see the header while it is 0 px tall.
     */
    override fun canScrollVertically(direction: Int): Boolean {
        if (direction < 0 && wrapper != null && layoutManager?.canScrollVertically() == true) {
            return !isAtTop()
        }
        return super.canScrollVertically(direction)
    }

    private fun isAtTop(): Boolean {
        val lm = layoutManager ?: return true
        if (childCount == 0) {
            return true
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (getChildViewHolder(child) is HeaderHolder) {
                return lm.getDecoratedTop(child) >= paddingTop
            }
        }
        // The header is scrolled out of sight.
        return false
    }

    private fun canAutoLoadMore(): Boolean {
        val adapter = wrapper ?: return false
        return enableLoadMore && !pulling && adapter.inner.itemCount > 0 &&
                (loadStatus == LoadStatus.STATUS_NORMAL || loadStatus == LoadStatus.STATUS_LOAD_SUCCESS_HAVE_MORE_DATA)
    }

    private fun startLoadMore() {
        loadStatus = LoadStatus.STATUS_LOADING_MORE
        updateFooterViews()
        onLoadStatusChangedListener?.invoke(LoadStatus.STATUS_LOADING_MORE)
    }

    private fun findFirstVisiblePosition(): Int {
        return when (val lm = layoutManager) {
            is LinearLayoutManager -> lm.findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager -> lm.findFirstVisibleItemPositions(null).minOrNull() ?: NO_POSITION
            else -> if (childCount > 0) getChildAdapterPosition(getChildAt(0)) else NO_POSITION
        }
    }

    private fun findLastVisiblePosition(): Int {
        return when (val lm = layoutManager) {
            is LinearLayoutManager -> lm.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> lm.findLastVisibleItemPositions(null).maxOrNull() ?: NO_POSITION
            else -> if (childCount > 0) getChildAdapterPosition(getChildAt(childCount - 1)) else NO_POSITION
        }
    }

    // ------------------------------------------------------------------ pull to refresh

    private fun canStartPull(): Boolean {
        return enablePullToRefresh && wrapper != null && loadStatus != LoadStatus.STATUS_REFRESHING &&
                layoutManager?.canScrollVertically() == true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                activePointerId = ev.getPointerId(0)
                downY = ev.y
                lastTouchY = ev.y
                pulling = false
                if (headerHeight > 0 && canStartPull()) {
                    // Catch a header that is still sliding back.
                    headerAnimator?.cancel()
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                activePointerId = ev.getPointerId(ev.actionIndex)
                lastTouchY = ev.getY(ev.actionIndex)
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (ev.getPointerId(ev.actionIndex) == activePointerId) {
                    val newIndex = if (ev.actionIndex == 0) 1 else 0
                    activePointerId = ev.getPointerId(newIndex)
                    lastTouchY = ev.getY(newIndex)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val index = ev.findPointerIndex(activePointerId)
                if (index >= 0) {
                    val y = ev.getY(index)
                    val dy = y - lastTouchY
                    if (pulling) {
                        val newHeight = Math.max(0, (headerHeight + dy / PULL_RESISTANCE).toInt())
                        lastTouchY += (newHeight - headerHeight) * PULL_RESISTANCE
                        setHeaderHeight(newHeight)
                        if (headerHeight == 0) {
                            // Pushed the header away: the rest of the gesture scrolls the list.
                            pulling = false
                            dispatchCopy(ev, MotionEvent.ACTION_DOWN)
                        }
                        return true
                    }
                    lastTouchY = y
                    if (canStartPull() && !canScrollVertically(-1) &&
                            ((dy > 0 && y - downY > touchSlop) || (headerHeight > 0 && Math.abs(y - downY) > touchSlop))) {
                        pulling = true
                        // Whatever the list or an item was doing with this gesture ends here.
                        dispatchCopy(ev, MotionEvent.ACTION_CANCEL)
                        setHeaderHeight(Math.max(0, (headerHeight + dy / PULL_RESISTANCE).toInt()))
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                activePointerId = MotionEvent.INVALID_POINTER_ID
                if (pulling) {
                    pulling = false
                    releasePull()
                    return true
                }
                if (headerHeight > 0 && loadStatus != LoadStatus.STATUS_REFRESHING && headerAnimator == null) {
                    animateHeaderTo(0)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun dispatchCopy(ev: MotionEvent, action: Int) {
        val copy = MotionEvent.obtain(ev)
        copy.action = action
        super.dispatchTouchEvent(copy)
        copy.recycle()
    }

    private fun releasePull() {
        if (headerHeight >= refreshHeight && enablePullToRefresh) {
            loadStatus = LoadStatus.STATUS_REFRESHING
            animateHeaderTo(refreshHeight)
            updateHeaderViews()
            updateFooterViews()
            onLoadStatusChangedListener?.invoke(LoadStatus.STATUS_REFRESHING)
        } else {
            animateHeaderTo(0)
        }
    }

    private fun setHeaderHeight(height: Int) {
        if (headerHeight == height) {
            return
        }
        headerHeight = height
        updateHeaderViews()
    }

    private fun animateHeaderTo(target: Int) {
        if (headerAnimator != null && headerAnimatorTarget == target) {
            return
        }
        headerAnimator?.cancel()
        if (headerHeight == target) {
            return
        }
        if (!isHeaderAttached()) {
            // Scrolled out of sight: no need to animate.
            setHeaderHeight(target)
            wrapper?.notifyItemChanged(0)
            return
        }
        val animator = ValueAnimator.ofInt(headerHeight, target)
        animator.duration = HEADER_ANIMATION_DURATION
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { setHeaderHeight(it.animatedValue as Int) }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (headerAnimator === animation) {
                    headerAnimator = null
                    headerAnimatorTarget = -1
                }
            }
        })
        headerAnimator = animator
        headerAnimatorTarget = target
        animator.start()
    }

    private fun isHeaderAttached(): Boolean {
        for (i in 0 until childCount) {
            if (getChildViewHolder(getChildAt(i)) is HeaderHolder) {
                return true
            }
        }
        return false
    }

    // ------------------------------------------------------------------ header and footer views

    private fun updateHeaderViews() {
        for (i in 0 until childCount) {
            val holder = getChildViewHolder(getChildAt(i))
            if (holder is HeaderHolder) {
                bindHeader(holder)
            }
        }
    }

    private fun updateFooterViews() {
        for (i in 0 until childCount) {
            val holder = getChildViewHolder(getChildAt(i))
            if (holder is FooterHolder) {
                bindFooter(holder)
            }
        }
    }

    private fun bindHeader(holder: HeaderHolder) {
        val params = holder.itemView.layoutParams
        if (params.height != headerHeight) {
            params.height = headerHeight
            holder.itemView.layoutParams = params
        }
        when {
            loadStatus == LoadStatus.STATUS_REFRESHING && !pulling -> {
                holder.progress.visibility = View.VISIBLE
                holder.text.text = "正在刷新..."
            }
            headerHeight >= refreshHeight -> {
                holder.progress.visibility = View.GONE
                holder.text.text = "释放立即刷新"
            }
            else -> {
                holder.progress.visibility = View.GONE
                holder.text.text = "下拉刷新"
            }
        }
    }

    private fun bindFooter(holder: FooterHolder) {
        val adapter = wrapper
        val show = enableLoadMore && adapter != null && adapter.inner.itemCount > 0 &&
                loadStatus != LoadStatus.STATUS_REFRESHING
        val params = holder.itemView.layoutParams
        val height = if (show) footerHeight else 0
        if (params.height != height) {
            params.height = height
            holder.itemView.layoutParams = params
        }
        holder.content.visibility = if (show) View.VISIBLE else View.GONE
        when (loadStatus) {
            LoadStatus.STATUS_LOADING_MORE -> {
                holder.progress.visibility = View.VISIBLE
                holder.text.text = "正在加载..."
            }
            LoadStatus.STATUS_LOAD_FAILED -> {
                holder.progress.visibility = View.GONE
                holder.text.text = "加载失败，点击重试"
            }
            LoadStatus.STATUS_NO_MORE_DATA, LoadStatus.STATUS_LOAD_SUCCESS_NO_MORE_DATA -> {
                holder.progress.visibility = View.GONE
                holder.text.text = "没有更多了"
            }
            else -> {
                holder.progress.visibility = View.GONE
                holder.text.text = "上拉加载更多"
            }
        }
    }

    private fun onFooterClick() {
        if (!enableLoadMore) {
            return
        }
        when (loadStatus) {
            LoadStatus.STATUS_LOAD_FAILED, LoadStatus.STATUS_NORMAL,
            LoadStatus.STATUS_LOAD_SUCCESS_HAVE_MORE_DATA -> startLoadMore()
            else -> {
            }
        }
    }

    private fun createHeaderView(): View {
        val header = FrameLayout(context)
        header.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight)
        val content = createStatusLayout()
        // The content keeps its full height at the bottom, so pulling reveals it from below.
        header.addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, refreshHeight, Gravity.BOTTOM))
        return header
    }

    private fun createFooterView(): View {
        val footer = FrameLayout(context)
        footer.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        footer.addView(createStatusLayout(), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight, Gravity.CENTER))
        footer.setOnClickListener { onFooterClick() }
        return footer
    }

    private fun createStatusLayout(): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER
        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
        val size = dp(18)
        layout.addView(progress, LinearLayout.LayoutParams(size, size).apply { rightMargin = dp(8) })
        val text = TextView(context)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        text.setTextColor(Color.parseColor("#999999"))
        layout.addView(text, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return layout
    }

    private fun dp(value: Int): Int = (value * density + 0.5f).toInt()

    private class HeaderHolder(itemView: View) : ViewHolder(itemView) {
        val content: LinearLayout = (itemView as ViewGroup).getChildAt(0) as LinearLayout
        val progress: ProgressBar = content.getChildAt(0) as ProgressBar
        val text: TextView = content.getChildAt(1) as TextView
    }

    private class FooterHolder(itemView: View) : ViewHolder(itemView) {
        val content: LinearLayout = (itemView as ViewGroup).getChildAt(0) as LinearLayout
        val progress: ProgressBar = content.getChildAt(0) as ProgressBar
        val text: TextView = content.getChildAt(1) as TextView
    }

    /**
     * Header and footer take the whole row; other positions keep the lookup set by the user,
     * which is given the same (wrapped) positions as the layout manager.
     */
    private inner class HeaderFooterSpanSizeLookup(
            private val grid: GridLayoutManager,
            private val original: GridLayoutManager.SpanSizeLookup
    ) : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            val adapter = wrapper
            return if (adapter != null && adapter.isHeaderOrFooter(position)) grid.spanCount
            else original.getSpanSize(position)
        }
    }

    /**
     * The user's adapter with the refresh header in front and the load-more footer behind.
     */
    private inner class WrapperAdapter(val inner: Adapter<ViewHolder>) : Adapter<ViewHolder>() {

        private val observer = object : AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                notifyItemRangeChanged(positionStart + 1, itemCount)
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                notifyItemRangeChanged(positionStart + 1, itemCount, payload)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                notifyItemRangeInserted(positionStart + 1, itemCount)
                updateFooterViews()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                notifyItemRangeRemoved(positionStart + 1, itemCount)
                updateFooterViews()
            }

            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                if (itemCount == 1) {
                    notifyItemMoved(fromPosition + 1, toPosition + 1)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        init {
            setHasStableIds(inner.hasStableIds())
            inner.registerAdapterDataObserver(observer)
        }

        fun release() {
            inner.unregisterAdapterDataObserver(observer)
        }

        fun isHeaderOrFooter(position: Int): Boolean {
            return position == 0 || position == itemCount - 1
        }

        override fun getItemCount(): Int {
            return inner.itemCount + 2
        }

        override fun getItemViewType(position: Int): Int {
            return when {
                position == 0 -> TYPE_HEADER
                position == itemCount - 1 -> TYPE_FOOTER
                else -> inner.getItemViewType(position - 1)
            }
        }

        override fun getItemId(position: Int): Long {
            return when {
                position == 0 -> HEADER_ID
                position == itemCount - 1 -> FOOTER_ID
                else -> inner.getItemId(position - 1)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return when (viewType) {
                TYPE_HEADER -> HeaderHolder(createHeaderView())
                TYPE_FOOTER -> FooterHolder(createFooterView())
                else -> inner.onCreateViewHolder(parent, viewType)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            when (holder) {
                is HeaderHolder -> bindHeader(holder)
                is FooterHolder -> bindFooter(holder)
                else -> inner.onBindViewHolder(holder, position - 1)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
            when (holder) {
                is HeaderHolder -> bindHeader(holder)
                is FooterHolder -> bindFooter(holder)
                else -> inner.onBindViewHolder(holder, position - 1, payloads)
            }
        }

        override fun onViewRecycled(holder: ViewHolder) {
            if (holder !is HeaderHolder && holder !is FooterHolder) {
                inner.onViewRecycled(holder)
            }
        }

        override fun onFailedToRecycleView(holder: ViewHolder): Boolean {
            return if (holder is HeaderHolder || holder is FooterHolder) false
            else inner.onFailedToRecycleView(holder)
        }

        override fun onViewAttachedToWindow(holder: ViewHolder) {
            if (holder is HeaderHolder || holder is FooterHolder) {
                val params = holder.itemView.layoutParams
                if (params is StaggeredGridLayoutManager.LayoutParams) {
                    params.isFullSpan = true
                }
            } else {
                inner.onViewAttachedToWindow(holder)
            }
        }

        override fun onViewDetachedFromWindow(holder: ViewHolder) {
            if (holder !is HeaderHolder && holder !is FooterHolder) {
                inner.onViewDetachedFromWindow(holder)
            }
        }

        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            inner.onAttachedToRecyclerView(recyclerView)
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            inner.onDetachedFromRecyclerView(recyclerView)
        }
    }

    private companion object {
        const val TYPE_HEADER = Int.MIN_VALUE + 0x5232
        const val TYPE_FOOTER = Int.MIN_VALUE + 0x5233
        const val HEADER_ID = Long.MIN_VALUE + 0x5232
        const val FOOTER_ID = Long.MIN_VALUE + 0x5233

        /** The header moves half as far as the finger. */
        const val PULL_RESISTANCE = 2f
        const val HEADER_ANIMATION_DURATION = 250L

        /** fastScrollToTop jumps to this position before scrolling smoothly the rest. */
        const val FAST_SCROLL_JUMP_POSITION = 10
    }
}
