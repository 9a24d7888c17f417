package com.pelvonor.chat.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two sine waves rolling sideways along the bottom of the view, drawn over its background in the
 * colour given by {@link #setColor} (the back wave at half its alpha). The waves move while the
 * view is attached and shown.
 */
public class WaveView extends View {

    /** One full wave period takes this long to roll by. */
    private static final long PERIOD_MS = 3000;

    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int color = 0x66FFFFFF;
    private long startTime;
    private boolean running;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frontPaint.setStyle(Paint.Style.FILL);
        backPaint.setStyle(Paint.Style.FILL);
        applyColor();
    }

    /**
     * The colour of the waves, alpha included.
     */
    public void setColor(int color) {
        this.color = color;
        applyColor();
        invalidate();
    }

    private void applyColor() {
        frontPaint.setColor(color);
        int alpha = (color >>> 24) / 2;
        backPaint.setColor((alpha << 24) | (color & 0x00FFFFFF));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTime = System.currentTimeMillis();
        running = true;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float phase = (float) ((System.currentTimeMillis() - startTime) % PERIOD_MS) / PERIOD_MS;
        float amplitude = Math.min(height / 8f, 12 * getResources().getDisplayMetrics().density);
        float baseline = height - amplitude * 2;
        drawWave(canvas, backPaint, width, height, baseline, amplitude, phase + 0.25f);
        drawWave(canvas, frontPaint, width, height, baseline + amplitude / 2, amplitude, phase);
        if (running && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }

    private void drawWave(Canvas canvas, Paint paint, int width, int height, float baseline, float amplitude, float phase) {
        path.reset();
        path.moveTo(0, height);
        double k = 2 * Math.PI / width;
        for (int x = 0; x <= width; x += 4) {
            float y = (float) (baseline + amplitude * Math.sin(k * x + 2 * Math.PI * phase));
            path.lineTo(x, y);
        }
        path.lineTo(width, height);
        path.close();
        canvas.drawPath(path, paint);
    }
}
