/*
 * Draws separators between the children of a linearly laid out RecyclerView. Each constructor
 * starts from the theme's listDivider drawable. One variant swaps in a drawable resource and takes
 * its intrinsic height. Another keeps the theme drawable and adds a solid colour Paint with a
 * given thickness. getItemOffsets opens a gap of mDividerHeight pixels under every item, and
 * onDraw paints into the gaps with whichever of the drawable and the paint are present.
 */
package com.pelvonor.chat.modules.me.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    /**
     * 设置的分割线的大小
     */
    private int mDividerHeight = 2;
    private Paint mPaint;
    /**
     * 用绘制本身提供的图像
     */
    private Drawable mDivider;
    /**
     * 方向
     */
    private int mOrientation;

    public RecycleViewDivider(Context context, int orientation) {
        // Only the two LinearLayoutManager constants are accepted; anything else throws before any
        // field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        mOrientation = orientation;

        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    public RecycleViewDivider(Context context, int orientation, int drawableID) {
        this(context, orientation);
        mDivider = ContextCompat.getDrawable(context, drawableID);
        // The thickness now follows the drawable, replacing the default of 2 pixels.
        mDividerHeight = mDivider.getIntrinsicHeight();
    }

    public RecycleViewDivider(Context context, int orientation, int mDividerHeight, int dividerColor) {

        this(context, orientation);
        this.mDividerHeight = mDividerHeight;
        // mDivider still holds the theme drawable here, so drawing paints that drawable first and
        // then fills the same bounds with this colour.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item, the last one included, gets mDividerHeight pixels of space below it.
        // Orientation is not consulted here.
        outRect.set(0, 0, 0, mDividerHeight);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);

        //画分割线
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            // A VERTICAL list draws a horizontal line in the gap below each child.
            drawHorizontal(c, parent);
        } else {
            // Any other orientation draws a vertical line to the right of each child.
            drawVertical(c, parent);
        }


    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {

        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts just past the child's bottom margin and spans the parent's padded
            // width. A child ending at y=200 with a 10 px bottom margin and a 2 px divider gets a
            // line from 210 to 212.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDividerHeight;

            if (mDivider != null) {
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
            if (mPaint != null) {
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }

    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // This mirrors drawHorizontal on the other axis. The strip begins after the child's
            // right margin, is mDividerHeight wide and spans the parent's padded height.
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDividerHeight;

            if (mDivider != null) {
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
            if (mPaint != null) {
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }
}
