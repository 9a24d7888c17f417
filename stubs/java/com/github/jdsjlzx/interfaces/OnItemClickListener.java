/* Stand-in for LRecyclerView (not served): click and long-click on a wrapped item, with the inner adapter's position. */
package com.github.jdsjlzx.interfaces;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
