package com.pelvonor.chat.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvonor.chat.R;

/**
 * The combo counter beside the gift button of the send-gift dialog: "x12" for the twelfth gift
 * of a combo. A count of 0 (or less) hides it; every new count pops it up briefly.
 */
public class ComboView extends AppCompatTextView {

    private long combo;

    public ComboView(Context context) {
        this(context, null);
    }

    public ComboView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
        setTextColor(Color.WHITE);
        setShadowLayer(4f, 0f, 2f, getResources().getColor(R.color.widgets_extra_combo_shadow));
        setTypeface(Typeface.DEFAULT_BOLD);
        setVisibility(View.GONE);
    }

    /**
     * Shows the combo count, e.g. 3 gives "x3"; 0 or less hides the view and forgets the count.
     * The same count again is not animated a second time.
     */
    public void updateCombo(long combo) {
        if (combo <= 0) {
            this.combo = 0;
            animate().cancel();
            setScaleX(1f);
            setScaleY(1f);
            setText("");
            setVisibility(View.GONE);
            return;
        }
        boolean changed = combo != this.combo;
        this.combo = combo;
        setText(getResources().getString(R.string.widgets_extra_combo_format, combo));
        setVisibility(View.VISIBLE);
        if (changed) {
            animate().cancel();
            setScaleX(1.6f);
            setScaleY(1.6f);
            animate().scaleX(1f).scaleY(1f).setDuration(300).setInterpolator(new OvershootInterpolator()).start();
        }
    }

    public long getCombo() {
        return combo;
    }
}
