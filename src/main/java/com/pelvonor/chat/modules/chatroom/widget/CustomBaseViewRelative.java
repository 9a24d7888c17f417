package com.pelvonor.chat.modules.chatroom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that builds itself from a layout, like CustomBaseViewLinear: the constructor
 * keeps the context in {@link #context}, runs {@link #init}, then inflates {@link #getLayoutId()}
 * into this view and runs {@link #initView()}. A subclass may read its attributes in init (after
 * super.init) and pick its layout from them. Children added in code take RelativeLayout
 * LayoutParams.
 */
public abstract class CustomBaseViewRelative extends RelativeLayout {

    /**
     * The context the view was created with, set before init runs.
     */
    protected Context context;

    public CustomBaseViewRelative(Context context) {
        this(context, null);
    }

    public CustomBaseViewRelative(Context context, AttributeSet attrs) {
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
