package com.pelvonor.chat.common.emoji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.regex.Pattern;

/**
 * The emoji the pickers offer. The app ships no emoji images, so the emoji are the Unicode faces
 * (the "Emoticons" block, U+1F600 to U+1F64F): an emoji's text is the character itself, which text
 * views draw on their own, and its picture for the picker is that character drawn into a
 * drawable.
 */
public class EmojiManager {

    /** First and last code point of the Unicode Emoticons block. */
    private static final int FIRST = 0x1F600;
    private static final int LAST = 0x1F64F;

    /** Size of an emoji picture in the picker. */
    private static final int ICON_DP = 28;

    /**
     * Any emoji character (the pictographic planes and the older symbol and dingbat blocks), with
     * its variation selector if it has one.
     */
    private static final Pattern PATTERN =
            Pattern.compile("(?:[\\x{1F000}-\\x{1FAFF}]|[\\x{2600}-\\x{27BF}])\\x{FE0F}?");

    private EmojiManager() {
    }

    /**
     * How many emoji the picker shows.
     */
    public static int getDisplayCount() {
        return LAST - FIRST + 1;
    }

    /**
     * The text of the emoji at index, the one put into the input; null outside the list.
     */
    public static String getDisplayText(int index) {
        if (index < 0 || index >= getDisplayCount()) {
            return null;
        }
        return new String(Character.toChars(FIRST + index));
    }

    /**
     * The picture of the emoji at index for the picker; null outside the list.
     */
    public static Drawable getDisplayDrawable(Context context, int index) {
        String text = getDisplayText(index);
        if (text == null) {
            return null;
        }
        int size = Math.round(ICON_DP * context.getResources().getDisplayMetrics().density);
        return new EmojiDrawable(text, size);
    }

    /**
     * Finds emoji in text.
     */
    public static Pattern getPattern() {
        return PATTERN;
    }

    /**
     * An emoji character drawn centred in the bounds, as large as they allow.
     */
    private static final class EmojiDrawable extends Drawable {

        private final String text;
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        EmojiDrawable(String text, int size) {
            this.text = text;
            this.size = size;
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float side = Math.min(bounds.width(), bounds.height());
            if (side <= 0) {
                return;
            }
            paint.setTextSize(side * 0.85f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(text, bounds.exactCenterX(), baseline, paint);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
