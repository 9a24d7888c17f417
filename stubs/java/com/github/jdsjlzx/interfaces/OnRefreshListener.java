/* Stand-in for LRecyclerView (not served): called when the list is pulled down past the refresh header. */
package com.github.jdsjlzx.interfaces;

public interface OnRefreshListener {
    void onRefresh();
}
