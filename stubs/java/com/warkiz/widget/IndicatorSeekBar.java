/* Stand-in for IndicatorSeekBar 2.x (com.warkiz.widget, not served): a display-only seek bar (track, progress, tick marks, thumb)
 * with an indicator view above the thumb. Layout attributes read by name: isb_min, isb_max, isb_progress, isb_ticks_count,
 * isb_indicator_content_layout (the indicator's content view; a progress TextView when absent). */
package com.warkiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IndicatorSeekBar extends LinearLayout {
    private float min = 0f, max = 100f, progress = 0f;
    private int ticksCount;
    private Drawable tickMarksDrawable;
    private Indicator indicator;
    private TextView defaultText;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float dp;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        dp = getResources().getDisplayMetrics().density;
        int contentLayout = 0;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("isb_min".equals(name)) min = attrs.getAttributeFloatValue(i, min);
                else if ("isb_max".equals(name)) max = attrs.getAttributeFloatValue(i, max);
                else if ("isb_progress".equals(name)) progress = attrs.getAttributeFloatValue(i, progress);
                else if ("isb_ticks_count".equals(name)) ticksCount = attrs.getAttributeIntValue(i, 0);
                else if ("isb_indicator_content_layout".equals(name)) contentLayout = attrs.getAttributeResourceValue(i, 0);
            }
        }
        View content;
        if (contentLayout != 0) {
            content = LayoutInflater.from(context).inflate(contentLayout, this, false);
        } else {
            defaultText = new TextView(context);
            content = defaultText;
        }
        indicator = new Indicator(content);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(new View(context), new LayoutParams(LayoutParams.MATCH_PARENT, (int) (24 * dp))); // track area
        setProgress(progress);
    }

    public Indicator getIndicator() {
        return indicator;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(min, Math.min(max, progress));
        if (defaultText != null) defaultText.setText(String.valueOf(Math.round(this.progress)));
        placeIndicator();
        invalidate();
    }

    public void setTickMarksDrawable(Drawable drawable) {
        tickMarksDrawable = drawable;
        invalidate();
    }

    private float trackLeft() {
        return getPaddingLeft() + 8 * dp;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - 8 * dp;
    }

    private float thumbX() {
        float fraction = max > min ? (progress - min) / (max - min) : 0f;
        return trackLeft() + fraction * (trackRight() - trackLeft());
    }

    private void placeIndicator() {
        View content = indicator.getContentView();
        if (getWidth() == 0) return;
        float x = thumbX() - content.getWidth() / 2f;
        x = Math.max(getPaddingLeft(), Math.min(getWidth() - getPaddingRight() - content.getWidth(), x));
        content.setTranslationX(x - content.getLeft());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        placeIndicator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() - getPaddingBottom() - 12 * dp;
        float left = trackLeft(), right = trackRight(), thumb = thumbX();
        paint.setStrokeWidth(2 * dp);
        paint.setColor(0xFFD7D7D7);
        canvas.drawLine(left, y, right, y, paint);
        paint.setColor(0xFFFF4081);
        canvas.drawLine(left, y, thumb, y, paint);
        if (tickMarksDrawable != null) {
            int n = Math.max(ticksCount, 2);
            int hw = Math.max(tickMarksDrawable.getIntrinsicWidth(), (int) (8 * dp)) / 2;
            int hh = Math.max(tickMarksDrawable.getIntrinsicHeight(), (int) (8 * dp)) / 2;
            for (int i = 0; i < n; i++) {
                int cx = (int) (left + i * (right - left) / (n - 1));
                tickMarksDrawable.setBounds(cx - hw, (int) y - hh, cx + hw, (int) y + hh);
                tickMarksDrawable.draw(canvas);
            }
        }
        canvas.drawCircle(thumb, y, 7 * dp, paint);
    }
}
