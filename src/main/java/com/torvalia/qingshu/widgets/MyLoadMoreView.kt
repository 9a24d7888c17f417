/*
 * Supplies the footer layout for the adapter's load-more states; the loading, failed and end
 * states all return the same text view id, so one view serves all three.
 */
package com.torvalia.qingshu.widgets

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.yixin.qingshu.R

class MyLoadMoreView : LoadMoreView() {
    override fun getLayoutId(): Int {
        return R.layout.layout_recyclerview_footer_loading
    }

    override fun getLoadingViewId(): Int {
        return com.chad.library.R.id.loading_text
    }

    override fun getLoadFailViewId(): Int {
        return com.chad.library.R.id.loading_text
    }

    override fun getLoadEndViewId(): Int {
        return com.chad.library.R.id.loading_text
    }
}
