package com.pelvonor.chat.common.emoji;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;

/**
 * Turns message text into what the text views show, with the face expression tags (such as
 * "[微笑]") in it. The app ships no face expression images, so a tag is shown as its own text:
 * the scale (image size relative to the text size) and the alignment the callers give have
 * nothing to apply to.
 */
public class MoonUtil {

    private MoonUtil() {
    }

    /**
     * The text with its face expression tags, aligned as align and scaled by scale; null gives an
     * empty text.
     */
    public static SpannableString identifyFaceExpression(Context context, CharSequence text, int align, float scale) {
        return new SpannableString(text == null ? "" : text);
    }

    /**
     * As the four-argument form, at the full text size.
     */
    public static SpannableString identifyFaceExpression(Context context, CharSequence text, int align) {
        return identifyFaceExpression(context, text, align, 1f);
    }

    /**
     * The text with its face expression tags, scaled by scale and aligned as align; null gives an
     * empty text.
     */
    public static SpannableString makeSpannableStringTags(Context context, CharSequence text, float scale, int align) {
        return makeSpannableStringTags(context, text, scale, align, false);
    }

    /**
     * As the four-argument form; the last argument is taken as the callers give it, nothing here
     * depends on it.
     */
    public static SpannableString makeSpannableStringTags(Context context, CharSequence text, float scale, int align, boolean flag) {
        return identifyFaceExpression(context, text, align, scale);
    }

    /**
     * Shows the face expression tags in the count characters of editable from start; the text
     * itself is left as it is.
     */
    public static void replaceEmoticons(Context context, Editable editable, int start, int count) {
    }
}
