package com.pelvonor.chat.customview.textview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView in the Futura font from assets ({@link #FONT_ASSET}), used for the combo counts of
 * gifts. The font is loaded once and shared; a style set in the layout (bold, italic) is kept on
 * top of it. The layout editor keeps the default font.
 */
public class FuturaTextView extends AppCompatTextView {

    private static final String FONT_ASSET = "Futura.ttf";

    private static Typeface futura;

    public FuturaTextView(Context context) {
        this(context, null);
    }

    public FuturaTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FuturaTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            Typeface current = getTypeface();
            setTypeface(getFutura(context), current == null ? Typeface.NORMAL : current.getStyle());
        }
    }

    private static synchronized Typeface getFutura(Context context) {
        if (futura == null) {
            futura = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
        }
        return futura;
    }
}
