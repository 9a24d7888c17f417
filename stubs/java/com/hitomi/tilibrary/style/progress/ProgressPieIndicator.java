/* Stand-in for Transferee (not served): a pie that fills with an image's download progress, one per page. */
package com.hitomi.tilibrary.style.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class ProgressPieIndicator {

    /** Adds a hidden pie, centered in the page, and returns it. */
    public View attach(FrameLayout page) {
        PieView pie = new PieView(page.getContext());
        int size = (int) (48 * page.getResources().getDisplayMetrics().density);
        page.addView(pie, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        pie.setVisibility(View.GONE);
        return pie;
    }

    public void onStart(View pie) {
        ((PieView) pie).setProgress(0);
        pie.setVisibility(View.VISIBLE);
    }

    /** progress from 0 to 100. */
    public void onProgress(View pie, int progress) {
        ((PieView) pie).setProgress(progress);
    }

    public void onFinish(View pie) {
        pie.setVisibility(View.GONE);
    }

    private static class PieView extends View {
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint piePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        private int progress;

        PieView(Context context) {
            super(context);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
            ringPaint.setColor(0xCCFFFFFF);
            piePaint.setColor(0xCCFFFFFF);
        }

        void setProgress(int progress) {
            this.progress = Math.max(0, Math.min(100, progress));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float stroke = ringPaint.getStrokeWidth();
            oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
            canvas.drawOval(oval, ringPaint);
            oval.inset(2 * stroke, 2 * stroke);
            canvas.drawArc(oval, -90, 360f * progress / 100f, true, piePaint);
        }
    }
}
