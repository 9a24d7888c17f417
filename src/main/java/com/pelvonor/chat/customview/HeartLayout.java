package com.pelvonor.chat.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Random;

/**
 * The floating hearts of a live room's likes. Each {@link #addFavor()} lets a heart of a random
 * colour pop up at the bottom centre and drift up along a random curve, fading out, until it
 * leaves at the top and is removed. The hearts start at the layout's bottom
 * ({@link #setFavourtHeight()}), or above the gift panel while it is open
 * ({@link #setGiftLayoutHeght(int)}). The layout itself takes no touches.
 */
public class HeartLayout extends RelativeLayout {

    private static final int HEART_SIZE_DP = 30;
    private static final long POP_DURATION = 200;
    private static final long FLOAT_DURATION = 3000;

    private static final int[] HEART_COLORS = {
            0xFFFF4D81, 0xFFFF6F6F, 0xFFFFA033, 0xFFFFD54F,
            0xFF8E6BFF, 0xFF3BB5FF, 0xFF35C98E, 0xFFFF8DB5
    };

    private final Random random = new Random();
    private final int heartSize;
    /**
     * Distance in pixels between the layout's bottom and the bottom of a new heart.
     */
    private int bottomOffset;

    public HeartLayout(Context context) {
        this(context, null);
    }

    public HeartLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeartLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        heartSize = (int) (HEART_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
        setClipChildren(false);
    }

    /**
     * Hearts start above the open gift panel, which is height pixels tall.
     */
    public void setGiftLayoutHeght(int height) {
        bottomOffset = Math.max(0, height);
    }

    /**
     * Hearts start at the layout's own bottom.
     */
    public void setFavourtHeight() {
        bottomOffset = 0;
    }

    /**
     * Sends up one heart. Nothing happens before the layout has been laid out or when the start
     * point would be above its top.
     */
    public void addFavor() {
        final int width = getWidth();
        final int height = getHeight();
        final float startY = height - bottomOffset - heartSize;
        if (width <= 0 || startY <= 0) {
            return;
        }
        final ImageView heart = new ImageView(getContext());
        heart.setImageDrawable(new HeartDrawable(HEART_COLORS[random.nextInt(HEART_COLORS.length)]));
        addView(heart, new LayoutParams(heartSize, heartSize));

        // A cubic Bezier curve from the bottom centre to a random point at the top, through two
        // random control points in the lower and upper parts of the way.
        final float x0 = (width - heartSize) / 2f;
        final float y0 = startY;
        final float x1 = random.nextFloat() * (width - heartSize);
        final float y1 = startY * 2 / 3f;
        final float x2 = random.nextFloat() * (width - heartSize);
        final float y2 = startY / 3f;
        final float x3 = random.nextFloat() * (width - heartSize);
        final float y3 = -heartSize;

        heart.setTranslationX(x0);
        heart.setTranslationY(y0);
        heart.setScaleX(0.2f);
        heart.setScaleY(0.2f);
        heart.setAlpha(0f);
        heart.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(POP_DURATION).start();

        ValueAnimator floatAnimator = ValueAnimator.ofFloat(0f, 1f);
        floatAnimator.setStartDelay(POP_DURATION);
        floatAnimator.setDuration(FLOAT_DURATION);
        floatAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        floatAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                float u = 1 - t;
                float a = u * u * u;
                float b = 3 * u * u * t;
                float c = 3 * u * t * t;
                float d = t * t * t;
                heart.setTranslationX(a * x0 + b * x1 + c * x2 + d * x3);
                heart.setTranslationY(a * y0 + b * y1 + c * y2 + d * y3);
                heart.setAlpha(1 - t);
            }
        });
        floatAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(heart);
            }
        });
        floatAnimator.start();
    }

    /**
     * A filled heart in one colour, drawn to fit its bounds.
     */
    private static class HeartDrawable extends Drawable {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        HeartDrawable(int color) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            float left = getBounds().left;
            float top = getBounds().top;
            float w = getBounds().width();
            float h = getBounds().height();
            path.reset();
            path.moveTo(left + w / 2, top + h * 0.95f);
            path.cubicTo(left - w * 0.25f, top + h * 0.45f,
                    left + w * 0.2f, top - h * 0.1f,
                    left + w / 2, top + h * 0.25f);
            path.cubicTo(left + w * 0.8f, top - h * 0.1f,
                    left + w * 1.25f, top + h * 0.45f,
                    left + w / 2, top + h * 0.95f);
            path.close();
            canvas.drawPath(path, paint);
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
