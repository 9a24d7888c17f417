/*
 * Paints a two-color linear gradient whose middle stop slides to show a vote split. The middle
 * color is the channel-wise average of the two end colors, set both in the constructor and in
 * setColors. setVoteNumber turns two counts into a fraction; setVoteRate maps that fraction into
 * [baseRate, 1 − baseRate] and animates rate over 400 ms. Each onDraw rebuilds the shader with the
 * current rate as the middle stop, along the axis chosen by orientation.
 */
package com.pelvonor.chat.modules.chatroom.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvonor.chat.R;

public class DuelGradientView extends View {

    /**
     * rate is the current position of the middle stop, from 0 to 1; it starts at 0.5 (centered).
     */
    private float rate;
    /**
     * baseRate is the margin kept at each end, so the middle stop never reaches either edge.
     */
    private float baseRate;
    private Orientation orientation;
    int[] colors;
    float[] positions;
    private Paint paint;
    private ValueAnimator animator;

    public DuelGradientView(@NonNull Context context) {
        this(context, null);
    }

    public DuelGradientView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuelGradientView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        rate = 0.5F;
        baseRate = 0.2F;
        orientation = Orientation.HORIZONTAL;
        colors = new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT};
        positions = new float[]{0, rate, 1};
        paint = new Paint();
        paint.setAntiAlias(true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DuelGradientView);
        // Values are read by their index in the DuelGradientView styleable array, so these indices
        // must match that array's order.
        rate = typedArray.getFloat(3, rate);
        baseRate = typedArray.getFloat(0, baseRate);
        // The attribute is used as an enum ordinal and must be 0 (horizontal) or 1 (vertical).
        orientation = Orientation.values()[typedArray.getInt(2, 0)];
        colors[0] = typedArray.getColor(4, colors[0]);
        colors[2] = typedArray.getColor(1, colors[2]);
        // The middle color is computed only after both end colors have been read.
        colors[1] = calcCenterColor(colors[0], colors[2]);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new shader is built on every frame, because the animator changes rate between draws.
        positions[1] = rate;
        Shader shader;
        if (orientation == Orientation.HORIZONTAL) {
            shader = new LinearGradient(0, 0, getWidth(), 0, this.colors, positions, Shader.TileMode.CLAMP);
        } else {
            shader = new LinearGradient(0, 0, 0, getHeight(), this.colors, positions, Shader.TileMode.CLAMP);
        }
        paint.setShader(shader);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    public void setVoteNumber(long left, long right) {
        // Two zero counts would give 0/0, so the call returns and the current split is kept.
        if (left == 0 && right == 0) {
            return;
        }
        // Example: left 3 and right 1 give 3 / 4 = 0.75.
        float voteRate = left / (float) (left + right);
        setVoteRate(voteRate);
    }

    public void setVoteRate(float voteRate) {
        // The negated check also rejects NaN, since every comparison with NaN is false.
        if (!(voteRate >= 0 && voteRate <= 1)) {
            return;
        }
        if (animator != null) {
            animator.cancel();
        }
        // Example: with baseRate 0.2 and voteRate 0.75, the target is 0.2 + 0.75 × 0.6 = 0.65, and
        // every target lies in 0.2..0.8. The animation starts from the current rate, so a new call
        // made mid-animation continues smoothly from that point.
        animator = ValueAnimator.ofFloat(rate, baseRate + voteRate * (1 - baseRate * 2)).setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            DuelGradientView.this.rate = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setColors(int startColor, int endColor) {
        colors[0] = startColor;
        colors[1] = calcCenterColor(startColor, endColor);
        colors[2] = endColor;
        postInvalidate();
    }

    public void setBaseRate(float baseRate) {
        // The open range (0, 0.5) keeps 1 − 2 × baseRate positive; a new value affects only later
        // setVoteRate calls.
        if (!(baseRate > 0 && baseRate < 0.5)) {
            return;
        }
        this.baseRate = baseRate;
        postInvalidate();
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        postInvalidate();
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Averages each channel with integer division; for example, opaque red and opaque blue give
     * ARGB (255, 127, 0, 127).
     */
    private int calcCenterColor(int colorA, int colorB) {
        return Color.argb((Color.alpha(colorA) + Color.alpha(colorB)) / 2,
                (Color.red(colorA) + Color.red(colorB)) / 2,
                (Color.green(colorA) + Color.green(colorB)) / 2,
                (Color.blue(colorA) + Color.blue(colorB)) / 2);
    }

}
