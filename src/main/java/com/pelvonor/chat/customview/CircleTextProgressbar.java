package com.pelvonor.chat.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.pelvonor.chat.R;

/**
 * A round countdown: the text in the middle, a ring around it that empties as the time runs out.
 * <p>
 * {@link #setTimeMillis} sets the length, {@link #start} runs it from full, {@link #stop} halts it
 * where it is and {@link #resetProgress} fills the ring again. While it runs the text shows the
 * seconds left, rounded up, and the listener hears the progress, from 100 at the start down to 0
 * at the end, each time it changes; 0 comes exactly once, when the time is up.
 */
public class CircleTextProgressbar extends AppCompatTextView {

    public interface OnCountdownProgressListener {
        /**
         * @param what     the id given with the listener
         * @param progress what is left, 100 at the start to 0 at the end
         */
        void onProgress(int what, int progress);
    }

    private static final int MAX_PROGRESS = 100;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float ringWidth;

    private long timeMillis = 3000;
    private long startTime;
    private boolean running;
    private int progress = MAX_PROGRESS;
    private int lastSeconds = -1;

    private int listenerWhat;
    private OnCountdownProgressListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - startTime;
            long left = Math.max(0, timeMillis - elapsed);
            int newProgress = timeMillis <= 0 ? 0 : (int) Math.ceil(left * (double) MAX_PROGRESS / timeMillis);
            updateSeconds(left);
            if (newProgress != progress) {
                progress = newProgress;
                invalidate();
                if (progress == 0) {
                    running = false;
                }
                notifyProgress();
            }
            if (running) {
                postDelayed(this, Math.max(16, timeMillis / MAX_PROGRESS));
            }
        }
    };

    public CircleTextProgressbar(Context context) {
        this(context, null);
    }

    public CircleTextProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, getResources().getDisplayMetrics());
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.widgets_extra_countdown_fill));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(ringWidth);
        trackPaint.setColor(getResources().getColor(R.color.widgets_extra_countdown_track));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(ringWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(getResources().getColor(R.color.widgets_extra_pink));
    }

    /**
     * The length of the countdown in milliseconds, used by the next {@link #start}.
     */
    public void setTimeMillis(long timeMillis) {
        this.timeMillis = Math.max(0, timeMillis);
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    /**
     * The listener and the id it is told with each progress.
     */
    public void setCountdownProgressListener(int what, OnCountdownProgressListener listener) {
        this.listenerWhat = what;
        this.listener = listener;
    }

    /**
     * Runs the countdown from the full ring; a running one starts over.
     */
    public void start() {
        removeCallbacks(tick);
        running = true;
        progress = MAX_PROGRESS;
        lastSeconds = -1;
        startTime = SystemClock.uptimeMillis();
        invalidate();
        post(tick);
    }

    /**
     * Halts the countdown where it is; the listener hears nothing more.
     */
    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    /**
     * Fills the ring again without starting.
     */
    public void resetProgress() {
        progress = MAX_PROGRESS;
        lastSeconds = -1;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = (size - ringWidth) / 2f;
        canvas.drawCircle(cx, cy, radius, fillPaint);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, 0f, 360f, false, trackPaint);
        canvas.drawArc(arcRect, -90f, 360f * progress / MAX_PROGRESS, false, progressPaint);
        super.onDraw(canvas);
    }

    private void updateSeconds(long leftMillis) {
        int seconds = (int) ((leftMillis + 999) / 1000);
        if (seconds != lastSeconds) {
            lastSeconds = seconds;
            setText(String.valueOf(seconds));
        }
    }

    private void notifyProgress() {
        if (listener != null) {
            listener.onProgress(listenerWhat, progress);
        }
    }
}
