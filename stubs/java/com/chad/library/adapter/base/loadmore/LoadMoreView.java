/* Stand-in for BaseRecyclerViewAdapterHelper 2.x (not served): describes a load-more footer layout and its state views. */
package com.chad.library.adapter.base.loadmore;

public abstract class LoadMoreView {

    public abstract int getLayoutId();

    public abstract int getLoadingViewId();

    public abstract int getLoadFailViewId();

    public abstract int getLoadEndViewId();
}
