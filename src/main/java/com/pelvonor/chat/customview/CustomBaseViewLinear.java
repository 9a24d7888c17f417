package com.pelvonor.chat.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * A LinearLayout that builds itself from a layout: the constructor runs {@link #init}, then
 * inflates {@link #getLayoutId()} into this view and runs {@link #initView()}. A subclass may
 * read its attributes in init (after super.init) and pick its layout from them.
 */
public abstract class CustomBaseViewLinear extends LinearLayout {

    protected Context context;

    public CustomBaseViewLinear(Context context) {
        this(context, null);
    }

    public CustomBaseViewLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        initView();
    }

    /**
     * Runs before the layout is inflated.
     */
    protected void init(Context context, AttributeSet attrs) {
    }

    protected abstract int getLayoutId();

    /**
     * Runs once the layout is inflated, to find the child views.
     */
    protected abstract void initView();
}
