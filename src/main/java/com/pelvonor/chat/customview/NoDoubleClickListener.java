package com.pelvonor.chat.customview;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that drops repeated clicks: a click counts only when at least the given number
 * of milliseconds have passed since the last click that counted. Each listener instance keeps its
 * own time, so one listener shared by several views throttles them together.
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

    private final long minClickDelayTime;
    /**
     * Uptime of the last click that reached onNoDoubleClick. It starts far enough in the past that
     * the first click always counts.
     */
    private long lastClickTime = Long.MIN_VALUE / 2;

    /**
     * @param minClickDelayTime the smallest gap in milliseconds between two clicks that count
     */
    public NoDoubleClickListener(int minClickDelayTime) {
        this.minClickDelayTime = minClickDelayTime;
    }

    @Override
    public final void onClick(View v) {
        // Uptime does not jump when the user changes the clock.
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime >= minClickDelayTime) {
            lastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    /**
     * Called for a click that is not a repeat within the delay.
     */
    public abstract void onNoDoubleClick(View v);
}
