package com.pelvonor.chat.modules.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.pelvonor.chat.R;

/**
 * Round waves that spread out from the centre and fade, {@value #WAVE_COUNT} at a time, evenly
 * spaced; used behind an avatar while waiting for an answer. {@link #startAnimation()} starts
 * them, {@link #stopAnimation()} clears them.
 */
public class CircularWaveView extends View {

    private static final int WAVE_COUNT = 3;
    private static final long WAVE_DURATION = 2400;
    /** The radius a wave starts at, as a part of the largest radius. */
    private static final float START_RADIUS_RATIO = 0.35f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    /** Where the first wave is, 0 (just born) to 1 (gone). */
    private float phase;

    public CircularWaveView(Context context) {
        this(context, null);
    }

    public CircularWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.widgets_extra_pink));
    }

    public void startAnimation() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(WAVE_DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        phase = 0f;
        invalidate();
    }

    public boolean isAnimating() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        float startRadius = maxRadius * START_RADIUS_RATIO;
        int baseAlpha = paint.getColor() >>> 24;
        for (int i = 0; i < WAVE_COUNT; i++) {
            float progress = (phase + (float) i / WAVE_COUNT) % 1f;
            float radius = startRadius + (maxRadius - startRadius) * progress;
            paint.setAlpha((int) (baseAlpha * 0.6f * (1f - progress)));
            canvas.drawCircle(cx, cy, radius, paint);
        }
        paint.setAlpha(baseAlpha);
    }
}
