package com.pelvonor.chat.customview.textview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.pelvonor.chat.customview.CenterImageSpan;

/**
 * A badge in text: an image centred on the text line like {@link CenterImageSpan}, with a short
 * text written on it (e.g. a fans club's name on its level badge), set with
 * {@link #setText(String, int, int, int)}.
 */
public class ImageTextSpan extends CenterImageSpan {

    private String badgeText;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Where the text starts, from the image's left edge, in px. */
    private int textLeft;

    public ImageTextSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    /**
     * The text written on the image.
     *
     * @param text      the text; null writes nothing
     * @param textSize  its size in px
     * @param textColor its colour
     * @param textLeft  where it starts, from the image's left edge, in px; it is centred
     *                  vertically on the image
     */
    public void setText(String text, int textSize, int textColor, int textLeft) {
        this.badgeText = text;
        this.textLeft = textLeft;
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        if (badgeText == null || badgeText.isEmpty()) {
            return;
        }
        Rect bounds = getDrawable().getBounds();
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // The image's top on the canvas, as the image itself is placed.
        int imageTop = y + (fontMetrics.descent + fontMetrics.ascent) / 2 - (bounds.top + bounds.bottom) / 2 + bounds.top;
        Paint.FontMetrics textMetrics = textPaint.getFontMetrics();
        float baseline = imageTop + (bounds.height() - textMetrics.descent - textMetrics.ascent) / 2f;
        canvas.drawText(badgeText, x + bounds.left + textLeft, baseline, textPaint);
    }
}
