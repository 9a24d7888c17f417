/* Stand-in for Transferee (not served): a "current/total" text at the top of the viewer. */
package com.hitomi.tilibrary.style.index;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NumberIndexIndicator {

    private int topMargin;
    private TextView textView;

    /** Distance in px from the top of the viewer to the text. */
    public NumberIndexIndicator setTopMargin(int topMargin) {
        this.topMargin = topMargin;
        return this;
    }

    public void attach(FrameLayout parent) {
        textView = new TextView(parent.getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = topMargin;
        parent.addView(textView, lp);
    }

    /** position counts from 0. */
    public void onPageSelected(int position, int count) {
        if (textView != null) {
            textView.setText((position + 1) + "/" + count);
        }
    }
}
