/*
 * Keeps a RecyclerView2's pull-to-refresh and load-more switches in step with an AppBarLayout. The
 * constructor registers this one object as both the bar's offset listener and the list's scroll
 * listener, and both callbacks end in dispatchScroll. onOffsetChanged refreshes the cached open
 * and closed flags first, so list scrolls reuse the flags from the last offset change. Refresh is
 * switched on when the bar is fully open and the list is at its top, and load-more when the bar is
 * fully closed and the list is at its bottom; in-between states switch both off.
 */
package com.torvalia.qingshu.util;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.selrolix.recyclerview2.RecyclerView2;

/**
 * 控制appbar和RecyclerView联动，根据appbar的展开状态开关列表的下拉刷新和加载更多
 */
public class AppBarScrollListener extends RecyclerView.OnScrollListener implements AppBarLayout.OnOffsetChangedListener {

    private AppBarLayout appBarLayout;
    /**
     * 列表
     */
    private RecyclerView2 recyclerView;
    /**
     * 是否显示完全appBarLayout
     */
    private boolean isAppBarLayoutOpen = true;
    /**
     * 是否完全关闭appBaLayout
     */
    private boolean isAppBarLayoutClose;

    /**
     * 注册appBarLayout和recyclerView的滚动监听
     *
     * @param appBarLayout
     * @param recyclerView
     */
    public AppBarScrollListener(AppBarLayout appBarLayout, RecyclerView2 recyclerView) {
        this.appBarLayout = appBarLayout;
        this.recyclerView = recyclerView;

        //分发下拉刷新滚动
        disptachScrollRefresh();
    }

    /**
     * 分发下拉刷新滚动
     */
    private void disptachScrollRefresh() {

        // With either view null nothing is registered, so no callback ever reaches dispatchScroll.
        if (appBarLayout != null && recyclerView != null) {

            //注册appBarLayout滚动监听
            appBarLayout.addOnOffsetChangedListener(this);
            //注册recyclerView滚动监听
            recyclerView.addOnScrollListener(this);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        dispatchScroll();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // AppBarLayout reports 0 when fully expanded and negative offsets as it collapses;
        // DesignViewUtils turns that offset into the two flags.
        isAppBarLayoutOpen = DesignViewUtils.isAppBarLayoutOpen(verticalOffset);
        isAppBarLayoutClose = DesignViewUtils.isAppBarLayoutClose(appBarLayout, verticalOffset);
        dispatchScroll();
    }

    /**
     * 分发滚动
     */
    private void dispatchScroll() {
        if (recyclerView != null && appBarLayout != null) {
            // A bar that can scroll neither way has no edge to reach, so refresh just follows the
            // open flag and load-more is left as it was.
            if (!ViewCompat.canScrollVertically(appBarLayout, -1) && !ViewCompat.canScrollVertically(appBarLayout, 1)) {
                //当滚动不起来的时候
                recyclerView.setEnablePullToRefresh(isAppBarLayoutOpen);
            } else {
                // Both flags false means the bar is part-way collapsed, which falls to the else
                // below.
                if (isAppBarLayoutOpen || isAppBarLayoutClose) {
                    // Direction -1 asks whether the list can still scroll toward its top. This
                    // branch only switches pull-to-refresh on. Load-more keeps whatever state it
                    // last had.
                    if (!ViewCompat.canScrollVertically(recyclerView, -1) && isAppBarLayoutOpen) {
                        //列表已在顶部
                        recyclerView.setEnablePullToRefresh(true);
                    } else {
                        // This branch only switches load-more on. Pull-to-refresh keeps its
                        // previous state.
                        if (isAppBarLayoutClose && !ViewCompat.canScrollVertically(recyclerView, 1)) {
                            //列表已在底部
                            recyclerView.setEnableLoadMore(true);
                        } else {
                            // Reached with the bar open and the list below its top, or with the
                            // bar closed and the list above its bottom.
                            recyclerView.setEnablePullToRefresh(false);
                            recyclerView.setEnableLoadMore(false);
                        }

                    }
                } else {
                    recyclerView.setEnablePullToRefresh(false);
                    recyclerView.setEnableLoadMore(false);
                }
            }
        }
    }
}
