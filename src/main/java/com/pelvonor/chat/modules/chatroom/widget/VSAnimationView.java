package com.pelvonor.chat.modules.chatroom.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The big "V S" at the start of a PK: the V flies in from the left and the S from the right, they
 * hold, then fade; when the whole run is over the callback runs.
 */
public class VSAnimationView extends FrameLayout {

    private static final long FLY_IN_MILLIS = 400;
    private static final long FADE_OUT_MILLIS = 300;

    private final TextView vView;
    private final TextView sView;
    private AnimatorSet running;

    public VSAnimationView(Context context) {
        this(context, null);
    }

    public VSAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VSAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        vView = letter(context, "V", Color.parseColor("#FF4D81"));
        sView = letter(context, "S", Color.parseColor("#32D3FF"));
        row.addView(vView);
        row.addView(sView);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setVisibility(GONE);
    }

    private static TextView letter(Context context, String text, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72);
        view.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD_ITALIC);
        view.setShadowLayer(8, 0, 0, Color.WHITE);
        return view;
    }

    /**
     * Plays the animation over duration milliseconds in all and runs onEnd when it is over.
     * A run still playing is stopped first (its callback does not run).
     */
    public void startVS(long duration, Runnable onEnd) {
        if (running != null) {
            running.removeAllListeners();
            running.cancel();
        }
        setVisibility(VISIBLE);
        setAlpha(1f);
        float distance = getResources().getDisplayMetrics().widthPixels / 2f;
        vView.setTranslationX(-distance);
        sView.setTranslationX(distance);

        AnimatorSet flyIn = new AnimatorSet();
        flyIn.playTogether(
                ObjectAnimator.ofFloat(vView, View.TRANSLATION_X, -distance, 0),
                ObjectAnimator.ofFloat(sView, View.TRANSLATION_X, distance, 0));
        flyIn.setInterpolator(new OvershootInterpolator());
        flyIn.setDuration(FLY_IN_MILLIS);

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
        fadeOut.setDuration(FADE_OUT_MILLIS);
        // The hold fills the rest of the requested duration.
        fadeOut.setStartDelay(Math.max(0, duration - FLY_IN_MILLIS - FADE_OUT_MILLIS));

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(flyIn, fadeOut);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                running = null;
                setVisibility(GONE);
                setAlpha(1f);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        running = set;
        set.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (running != null) {
            running.removeAllListeners();
            running.cancel();
            running = null;
        }
    }
}
