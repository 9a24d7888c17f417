/* Stand-in for BannerViewPager 2.x (not served): a view that draws one dot per page and highlights the current one. */
package com.zhpan.bannerview.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorView extends View {

    public static final int STYLE_CIRCLE = 0;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int pageSize;
    private int currentPosition;
    private int normalColor = 0x88FFFFFF;
    private int checkedColor = 0xFFFFFFFF;
    private int style = STYLE_CIRCLE;
    private float dotWidth;
    private float dotHeight;
    private float radius;
    private float gap;

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        dotWidth = dotHeight = 8 * density;
        radius = 4 * density;
        gap = 8 * density;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        requestLayout();
        invalidate();
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
        invalidate();
    }

    public void setColors(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
        invalidate();
    }

    /** 0 draws circles of the radius; any other style draws rounded bars of width x height. */
    public void setStyle(int style) {
        this.style = style;
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    public void setDotSize(float width, float height) {
        if (width > 0) {
            dotWidth = width;
        }
        if (height > 0) {
            dotHeight = height;
        }
        requestLayout();
        invalidate();
    }

    public void setGap(float gap) {
        this.gap = gap;
        requestLayout();
        invalidate();
    }

    private float itemWidth() {
        return style == STYLE_CIRCLE ? 2 * radius : dotWidth;
    }

    private float itemHeight() {
        return style == STYLE_CIRCLE ? 2 * radius : dotHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(pageSize * itemWidth() + Math.max(0, pageSize - 1) * gap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(itemHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageSize <= 1) {
            return;
        }
        float w = itemWidth();
        float h = itemHeight();
        float total = pageSize * w + (pageSize - 1) * gap;
        float left = (getWidth() - total) / 2f;
        float top = (getHeight() - h) / 2f;
        float corner = style == STYLE_CIRCLE ? radius : Math.min(radius, h / 2f);
        for (int i = 0; i < pageSize; i++) {
            paint.setColor(i == currentPosition ? checkedColor : normalColor);
            rect.set(left, top, left + w, top + h);
            canvas.drawRoundRect(rect, corner, corner, paint);
            left += w + gap;
        }
    }
}
