/* Stand-in for DanmakuFlameMaster (not served): a View that layouts can hold and that the app's own
 * danmu control (DanmuControl) drives with the two members it calls, addDanmaku and release. It
 * draws each added text as a bullet that runs from the right edge to the left on one of a few
 * lines, and waits for a free line when all are taken. */
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DanmakuView extends View {

    /** Lines the bullets run on when the view's height is not set. */
    private static final int DEFAULT_LINES = 3;
    /** Speed of the bullets in dp per second. */
    private static final float SPEED_DP = 100f;
    /** Space in dp that must open up behind a bullet before the next one enters its line. */
    private static final float GAP_DP = 24f;
    private static final float LINE_SPACING_DP = 6f;

    private static class Danmaku {
        final StaticLayout layout;
        final int width;
        final int line;
        float x;

        Danmaku(StaticLayout layout, int width, int line, float x) {
            this.layout = layout;
            this.width = width;
            this.line = line;
            this.x = x;
        }
    }

    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final List<Danmaku> running = new ArrayList<>();
    private final LinkedList<CharSequence> waiting = new LinkedList<>();
    private final float density;
    private long lastFrameTime;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.WHITE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
        paint.setShadowLayer(2 * density, 0, density, 0x99000000);
    }

    /** Queues a text to run across the view. */
    public void addDanmaku(CharSequence text) {
        if (text == null || text.length() == 0) return;
        waiting.add(text);
        postInvalidateOnAnimation();
    }

    /** Drops every bullet, running or waiting. */
    public void release() {
        running.clear();
        waiting.clear();
        lastFrameTime = 0;
        invalidate();
    }

    private int lineHeight() {
        return paint.getFontMetricsInt(null) + (int) (LINE_SPACING_DP * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize(DEFAULT_LINES * lineHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        lastFrameTime = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        if (width <= 0) return;
        long now = SystemClock.uptimeMillis();
        float step = lastFrameTime == 0 ? 0 : (now - lastFrameTime) * SPEED_DP * density / 1000f;
        lastFrameTime = now;

        Iterator<Danmaku> iterator = running.iterator();
        while (iterator.hasNext()) {
            Danmaku danmaku = iterator.next();
            danmaku.x -= step;
            if (danmaku.x + danmaku.width < 0) {
                iterator.remove();
            }
        }

        int lineHeight = lineHeight();
        int lines = Math.max(1, (getHeight() - getPaddingTop() - getPaddingBottom()) / lineHeight);
        while (!waiting.isEmpty()) {
            int line = freeLine(lines, width);
            if (line < 0) break;
            CharSequence text = waiting.poll();
            int textWidth = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
            StaticLayout layout = new StaticLayout(text, paint, Math.max(1, textWidth),
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
            running.add(new Danmaku(layout, textWidth, line, width));
        }

        for (Danmaku danmaku : running) {
            canvas.save();
            canvas.translate(danmaku.x, getPaddingTop() + danmaku.line * lineHeight);
            danmaku.layout.draw(canvas);
            canvas.restore();
        }

        if (running.isEmpty() && waiting.isEmpty()) {
            lastFrameTime = 0;
        } else {
            postInvalidateOnAnimation();
        }
    }

    /** The first line whose last bullet has left enough room at the right edge, or -1. */
    private int freeLine(int lines, int width) {
        float gap = GAP_DP * density;
        for (int line = 0; line < lines; line++) {
            boolean free = true;
            for (Danmaku danmaku : running) {
                if (danmaku.line == line && danmaku.x + danmaku.width + gap > width) {
                    free = false;
                    break;
                }
            }
            if (free) return line;
        }
        return -1;
    }
}
