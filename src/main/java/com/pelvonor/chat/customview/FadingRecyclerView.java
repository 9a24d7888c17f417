package com.pelvonor.chat.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose top edge fades out, so items scrolling off the top of a room's message
 * list melt into the video behind it instead of being cut off. The bottom edge, where new
 * messages arrive, stays sharp. The fade is {@link #FADING_EDGE_DP} dp long.
 */
public class FadingRecyclerView extends RecyclerView {

    private static final int FADING_EDGE_DP = 40;

    public FadingRecyclerView(Context context) {
        this(context, null);
    }

    public FadingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FadingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength((int) (FADING_EDGE_DP * context.getResources().getDisplayMetrics().density + 0.5f));
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return 0f;
    }
}
