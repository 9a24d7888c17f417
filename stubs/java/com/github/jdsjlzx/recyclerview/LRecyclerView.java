/* Stand-in for LRecyclerView (not served): a RecyclerView with pull-down-to-refresh (a header row that grows
   while the list is pulled at its top) and load-more when the last row is reached. */
package com.github.jdsjlzx.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;

public class LRecyclerView extends RecyclerView {

    public interface LScrollListener {
        /** Finger moves up, the content scrolls towards its end. */
        void onScrollUp();

        /** Finger moves down, the content scrolls towards its start. */
        void onScrollDown();

        void onScrolled(int distanceX, int distanceY);

        void onScrollStateChanged(int state);
    }

    private static final float DRAG_RATE = 2f;

    private final FrameLayout refreshHeader;
    private final ProgressBar refreshProgress;
    private final int refreshHeight;

    private boolean pullRefreshEnabled = true;
    private boolean canScroll = true;
    private boolean refreshing;
    private boolean loadingMore;
    private boolean movedTowardsEnd;
    private float lastY;
    private float downY;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private LScrollListener scrollListener;

    public LRecyclerView(Context context) {
        this(context, null);
    }

    public LRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
        refreshHeader = new FrameLayout(context);
        refreshHeader.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        refreshProgress = new ProgressBar(context);
        int size = refreshHeight * 2 / 3;
        refreshHeader.addView(refreshProgress, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy != 0) {
                    movedTowardsEnd = dy > 0;
                }
                if (scrollListener != null) {
                    scrollListener.onScrolled(dx, dy);
                    if (dy > 0) {
                        scrollListener.onScrollUp();
                    } else if (dy < 0) {
                        scrollListener.onScrollDown();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int state) {
                if (scrollListener != null) {
                    scrollListener.onScrollStateChanged(state);
                }
                if (state == SCROLL_STATE_IDLE && movedTowardsEnd) {
                    maybeLoadMore();
                }
            }
        });
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
        if (!enabled && !refreshing) {
            setHeaderHeight(0);
        }
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setLScrollListener(LScrollListener listener) {
        scrollListener = listener;
    }

    /** false ignores touch scrolling (child views still get their clicks). */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /** Ends a refresh or a load-more: the refresh row closes and the next load-more may start. */
    public void refreshComplete() {
        refreshing = false;
        loadingMore = false;
        setHeaderHeight(0);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof LRecyclerViewAdapter) {
            ((LRecyclerViewAdapter) adapter).setRefreshHeader(refreshHeader);
        }
        super.setAdapter(adapter);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (getAdapter() instanceof LRecyclerViewAdapter) {
            ((LRecyclerViewAdapter) getAdapter()).fitGrid(layout);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = downY = e.getRawY();
        }
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return canScroll && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!canScroll) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE: {
                float y = e.getRawY();
                float dy = y - lastY;
                lastY = y;
                if (y < downY) {
                    movedTowardsEnd = true;
                }
                if (canPull() && isAtTop()) {
                    int height = headerHeight();
                    if (dy > 0 || height > 0) {
                        setHeaderHeight(Math.max(0, height + (int) (dy / DRAG_RATE)));
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (canPull()) {
                    if (headerHeight() >= refreshHeight) {
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        refreshListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (!movedTowardsEnd) {
                    break;
                }
                boolean handled = super.onTouchEvent(e);
                if (getScrollState() == SCROLL_STATE_IDLE) {
                    maybeLoadMore();
                }
                return handled;
            default:
                break;
        }
        return super.onTouchEvent(e);
    }

    private boolean canPull() {
        return pullRefreshEnabled && refreshListener != null && !refreshing
                && getAdapter() instanceof LRecyclerViewAdapter;
    }

    /** The refresh row is laid out at the top (a zero-height first row still counts as scroll offset). */
    private boolean isAtTop() {
        return refreshHeader.getParent() == this && refreshHeader.getTop() >= 0;
    }

    private int headerHeight() {
        ViewGroup.LayoutParams lp = refreshHeader.getLayoutParams();
        return lp == null ? 0 : Math.max(0, lp.height);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = refreshHeader.getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            refreshHeader.setLayoutParams(lp);
        }
    }

    private void maybeLoadMore() {
        movedTowardsEnd = false;
        Adapter<?> adapter = getAdapter();
        if (loadMoreListener == null || loadingMore || refreshing || adapter == null) {
            return;
        }
        if (adapter instanceof LRecyclerViewAdapter
                && ((LRecyclerViewAdapter) adapter).getInnerAdapter().getItemCount() == 0) {
            return;
        }
        if (lastVisiblePosition() >= adapter.getItemCount() - 1) {
            loadingMore = true;
            loadMoreListener.onLoadMore();
        }
    }

    private int lastVisiblePosition() {
        LayoutManager manager = getLayoutManager();
        if (manager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition();
        }
        if (manager instanceof StaggeredGridLayoutManager) {
            int last = -1;
            for (int position : ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        return -1;
    }
}
