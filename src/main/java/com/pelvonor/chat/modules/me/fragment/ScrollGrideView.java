package com.pelvonor.chat.modules.me.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView for use inside a ScrollView: it measures itself to the full height of all its rows,
 * so the outer ScrollView scrolls the page and the grid itself never scrolls.
 */
public class ScrollGrideView extends GridView {

    public ScrollGrideView(Context context) {
        super(context);
    }

    public ScrollGrideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollGrideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size an AT_MOST spec can carry: the grid takes the height all rows need.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
