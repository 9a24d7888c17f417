/*
 * Draws a pill-shaped bar split into a left and a right colored part with a thin separator between
 * them, to show a vote ratio. Before the first onSizeChanged, baseRate is −1, so setVoteRate only
 * stores its argument in tempRate. onSizeChanged then sets radius to half the height and baseRate
 * to radius / width, and posts the stored value. Each accepted rate is mapped into [baseRate, 1 −
 * baseRate] and animated over 400 ms. The OnUpdateListener receives the separator's x position in
 * pixels on every animation frame and on every size change.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;

public class DuelVoteView extends View {

    private float rate;
    private float baseRate;
    private int leftColor, rightColor, separatorColor;
    private Paint paint;
    private Path path;
    private ValueAnimator animator;
    private float width, height;
    private float radius;
    private float separatorWidth;
    private OnUpdateListener listener;
    private float tempRate;

    public DuelVoteView(@NonNull Context context) {
        this(context, null);
    }

    public DuelVoteView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuelVoteView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // −1 marks "not yet measured"; setVoteRate checks for it to decide whether to defer.
        baseRate = -1;
        tempRate = Float.NaN;
        rate = 0.5F;
        leftColor = Color.TRANSPARENT;
        rightColor = Color.TRANSPARENT;
        separatorColor = Color.WHITE;
        paint = new Paint();
        path = new Path();
        // This is the half-width of the separator: the drawn rectangle extends this far on each
        // side of the split point.
        separatorWidth = ScreenUtil.dip2px(0.5f);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DuelVoteView);
        leftColor = typedArray.getColor(0, leftColor);
        rightColor = typedArray.getColor(1, rightColor);
        separatorColor = typedArray.getColor(2, separatorColor);
        typedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        radius = height / 2;
        // This keeps the split at least one radius from each end, so both rounded caps stay whole.
        // Example: a 200×40 view gives radius 20 and baseRate 0.1, so the split can move between
        // 0.1 and 0.9.
        baseRate = radius / width;
        if (listener != null) {
            // Reports the separator's pixel position for the new width, even when no animation is
            // running.
            listener.onUpdate(width * rate);
        }
        // NaN means nothing is pending. Posting lets the stored rate apply after the layout pass.
        if (!Float.isNaN(tempRate)) {
            post(() -> {
                setVoteRate(tempRate);
                // By this point baseRate has been set, so the setVoteRate call above animated the
                // stored value instead of deferring it again.
                tempRate = Float.NaN;
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        paint.setAntiAlias(true);
        path.reset();

        // The split point in pixels; both parts and the separator are placed relative to it.
        float separatorX = width * rate;
        RectF rectF = new RectF(0, 0, separatorX, height);
        // Corner radii are x/y pairs ordered top-left, top-right, bottom-right, bottom-left; the
        // left part rounds only its outer corners.
        float[] radii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
        path.addRoundRect(rectF, radii, Path.Direction.CW);
        paint.setColor(leftColor);
        canvas.drawPath(path, paint);
        path.reset();

        rectF = new RectF(separatorX, 0, width, height);
        // The right part rounds only its right-hand corners.
        radii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
        path.addRoundRect(rectF, radii, Path.Direction.CW);
        paint.setColor(rightColor);
        canvas.drawPath(path, paint);

        paint.setColor(separatorColor);
        paint.setShader(null);
        // The separator is centered on the split point.
        rectF = new RectF(separatorX - separatorWidth, 0, separatorX + separatorWidth, height);
        canvas.drawRect(rectF, paint);
    }

    public void setColors(int leftColor, int rightColor) {
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        postInvalidate();
    }

    public void setVoteNumber(long left, long right) {
        if (left == 0 && right == 0) {
            return;
        }
        float voteRate = left / (float) (left + right);
        setVoteRate(voteRate);
    }

    public void setVoteRate(float rate) {
        // Before the first layout the base rate is unknown, so keep the value until onSizeChanged
        if (baseRate < 0) {
            // A value stored here is range-checked only when it is applied after layout.
            tempRate = rate;
            return;
        }
        if (!(rate >= 0 && rate <= 1)) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        // The parameter is overwritten with the mapped target, while this.rate still holds the
        // current position. Example: with baseRate 0.1, a vote of 1 maps to 0.9 and a vote of 0.5
        // maps to 0.5.
        rate = baseRate + rate * (1 - baseRate * 2);
        animator = ValueAnimator.ofFloat(this.rate, rate).setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            DuelVoteView.this.rate = (float) animation.getAnimatedValue();
            if (listener != null) {
                listener.onUpdate(width * this.rate);
            }
            invalidate();
        });
        animator.start();
    }

    public void setSeparatorColor(int separatorColor) {
        this.separatorColor = separatorColor;
        postInvalidate();
    }

    /**
     * Replaces any previous listener; passing null stops the updates.
     */
    public void setOnUpdateLister(OnUpdateListener listener) {
        this.listener = listener;
    }

    public interface OnUpdateListener {
        void onUpdate(float separatorX);
    }

}
