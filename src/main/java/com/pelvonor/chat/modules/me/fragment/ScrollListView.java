/*
 * A ListView that always measures itself to the combined height of all its rows. It can then sit
 * inside a scrolling parent without scrolling itself or being cut to one row.
 */
package com.pelvonor.chat.modules.me.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ScrollListView extends ListView {

    public ScrollListView(Context context) {
        super(context);
    }

    public ScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * AT_MOST with Integer.MAX_VALUE >> 2, the largest size that fits in a MeasureSpec's size
     * bits, makes ListView measure every row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure at full content height so the list can sit inside a scrolling parent
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
