/* Stand-in for IndicatorSeekBar 2.x (not served): the label that follows the seek bar's thumb. */
package com.warkiz.widget;

import android.view.View;

public class Indicator {
    private final View contentView;

    Indicator(View contentView) {
        this.contentView = contentView;
    }

    public View getContentView() {
        return contentView;
    }
}
