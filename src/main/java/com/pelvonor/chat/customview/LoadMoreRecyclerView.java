package com.pelvonor.chat.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * A RecyclerView that asks for the next page when it is scrolled near its end. The adapter is used
 * as it is, so positions are the adapter's own.
 * <p>
 * {@link OnLoaMoreListener#onLoadMore()} is called once the last visible item is within the
 * preload offset of the last item, unless the status is {@link Status#STATUS_NO_MORE_DATA} or a
 * load is already running. A load runs from that call until {@link #loadingComplete()}.
 */
public class LoadMoreRecyclerView extends RecyclerView {

    public enum Status {
        /** Nothing loaded yet, or a refresh from the first page is under way. Load-more is allowed. */
        STATUS_NONE,
        /** The last page was loaded and more may follow. */
        STATUS_NORMAL,
        /** The last page was the final one: load-more stays off until the status changes. */
        STATUS_NO_MORE_DATA
    }

    public interface OnLoaMoreListener {
        void onLoadMore();
    }

    private Status status = Status.STATUS_NONE;
    private boolean loading;
    /**
     * Load-more starts once the last visible item is within this many items of the end; 0 waits
     * for the last item itself.
     */
    private int preloadOffset;
    private OnLoaMoreListener onLoaMoreListener;

    private final Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            if (canLoadMore()) {
                loading = true;
                onLoaMoreListener.onLoadMore();
            }
        }
    };

    public LoadMoreRecyclerView(@NonNull Context context) {
        super(context);
    }

    public LoadMoreRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status == null ? Status.STATUS_NONE : status;
    }

    /**
     * Ends the running load, so the next scroll near the end may start another.
     */
    public void loadingComplete() {
        loading = false;
    }

    public void setPreloadOffset(int preloadOffset) {
        this.preloadOffset = Math.max(0, preloadOffset);
    }

    public void setOnLoaMoreListener(OnLoaMoreListener onLoaMoreListener) {
        this.onLoaMoreListener = onLoaMoreListener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Scrolling back towards the start never asks for more. The call is posted so the listener
        // does not run inside the scroll or layout pass that reported this.
        if (dx >= 0 && dy >= 0 && canLoadMore() && isNearEnd()) {
            removeCallbacks(loadMoreRunnable);
            post(loadMoreRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(loadMoreRunnable);
        super.onDetachedFromWindow();
    }

    private boolean canLoadMore() {
        Adapter<?> adapter = getAdapter();
        return onLoaMoreListener != null && !loading && status != Status.STATUS_NO_MORE_DATA
                && adapter != null && adapter.getItemCount() > 0;
    }

    private boolean isNearEnd() {
        Adapter<?> adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        int last = findLastVisiblePosition();
        return last != NO_POSITION && last >= adapter.getItemCount() - 1 - preloadOffset;
    }

    private int findLastVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int last = NO_POSITION;
            for (int position : ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null)) {
                last = Math.max(last, position);
            }
            return last;
        }
        int childCount = getChildCount();
        if (childCount == 0) {
            return NO_POSITION;
        }
        View lastChild = getChildAt(childCount - 1);
        return getChildAdapterPosition(lastChild);
    }
}
