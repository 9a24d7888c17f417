package com.pelvonor.chat.customview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

/**
 * An image in text, drawn centred on the middle of the text line rather than on its baseline. The
 * drawable's bounds give its size; a left inset in the bounds (left > 0) becomes space before the
 * image. A drawable taller than the text makes the line tall enough for it.
 */
public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect bounds = getDrawable().getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            fm.ascent = fontMetrics.ascent;
            fm.descent = fontMetrics.descent;
            fm.top = fontMetrics.top;
            fm.bottom = fontMetrics.bottom;
            int drawableHeight = bounds.bottom - bounds.top;
            int fontHeight = fontMetrics.descent - fontMetrics.ascent;
            if (drawableHeight > fontHeight) {
                int centerY = fontMetrics.ascent + fontHeight / 2;
                fm.ascent = centerY - drawableHeight / 2;
                fm.descent = fm.ascent + drawableHeight;
                fm.top = Math.min(fm.top, fm.ascent);
                fm.bottom = Math.max(fm.bottom, fm.descent);
            }
        }
        return bounds.right;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        Rect bounds = drawable.getBounds();
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Middle of the text relative to the baseline y, minus half the drawable.
        int transY = y + (fontMetrics.descent + fontMetrics.ascent) / 2 - (bounds.top + bounds.bottom) / 2;
        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
