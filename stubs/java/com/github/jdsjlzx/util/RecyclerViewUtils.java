/* Stand-in for LRecyclerView (not served): helpers on the wrapping adapter of an LRecyclerView. */
package com.github.jdsjlzx.util;

import androidx.recyclerview.widget.RecyclerView;

import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;

public class RecyclerViewUtils {

    /** Removes the footer views of the LRecyclerViewAdapter set on the list, if any. */
    public static void removeFooterView(LRecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter instanceof LRecyclerViewAdapter) {
            ((LRecyclerViewAdapter) adapter).removeFooterView();
        }
    }
}
