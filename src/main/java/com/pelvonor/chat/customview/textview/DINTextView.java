package com.pelvonor.chat.customview.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvonor.chat.utils.FontsUtil;

/**
 * A TextView in the app's DIN Condensed Bold font (FontsUtil, from assets), used for numbers such
 * as ids and counts. The layout editor keeps the default font.
 */
public class DINTextView extends AppCompatTextView {

    public DINTextView(Context context) {
        this(context, null);
    }

    public DINTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DINTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        }
    }
}
