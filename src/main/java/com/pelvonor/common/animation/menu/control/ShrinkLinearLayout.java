package com.pelvonor.common.animation.menu.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The fold-out panel of a menu: a LinearLayout whose items are added and removed in code, and
 * which the menu animations (SpringAnimation with ZoomAnimation) grow open and shrink shut.
 */
public class ShrinkLinearLayout extends LinearLayout {

    public ShrinkLinearLayout(Context context) {
        super(context);
    }

    public ShrinkLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShrinkLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
