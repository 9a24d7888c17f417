package com.pelvonor.chat.modules.me.task;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical single-column picker. It shows the selected item in the middle with {@code offset}
 * items above and below, snaps to whole items when a scroll ends and then reports the item
 * centred between the two divider lines.
 */
public class WheelView extends ScrollView {

    /**
     * Told each time a scroll settles on an item; selectedIndex is the item's index in the list
     * given to {@link #setItems}.
     */
    public interface OnWheelViewListener {
        void onSelected(int selectedIndex, String item);
    }

    private static final int SELECTED_COLOR = 0xFF333333;
    private static final int NORMAL_COLOR = 0xFFBBBBBB;
    private static final int LINE_COLOR = 0xFFE5E5E5;
    private static final int CHECK_DELAY = 50;

    private LinearLayout container;
    private final List<String> items = new ArrayList<>();
    private int offset = 1;
    private int displayItemCount = 3;
    private int itemHeight;
    /**
     * Index in {@link #items} of the item between the divider lines.
     */
    private int selectedIndex;
    private int lastReportedIndex = -1;
    private int lastScrollY;
    /**
     * Set when the selected item must be scrolled into place at the next layout, because a scroll
     * made before the first layout is clamped to the top.
     */
    private boolean scrollPending;
    private OnWheelViewListener onWheelViewListener;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Runnable scrollStopCheck = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastScrollY) {
                // Still moving (a fling): look again shortly.
                lastScrollY = y;
                postDelayed(this, CHECK_DELAY);
                return;
            }
            if (itemHeight == 0) {
                return;
            }
            int remainder = y % itemHeight;
            if (remainder == 0) {
                settle(y / itemHeight);
            } else {
                int target = remainder > itemHeight / 2 ? y - remainder + itemHeight : y - remainder;
                smoothScrollTo(0, target);
                lastScrollY = target;
                postDelayed(this, CHECK_DELAY);
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(dp(1));
    }

    /**
     * Number of items shown above and below the selected one. Call before {@link #setItems}.
     */
    public void setOffset(int offset) {
        this.offset = Math.max(0, offset);
        displayItemCount = this.offset * 2 + 1;
        if (!items.isEmpty()) {
            rebuild();
        }
    }

    public void setItems(List<String> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        rebuild();
    }

    /**
     * Scrolls, without telling the listener, to the item at this index; indexes outside the list
     * are clamped to it.
     */
    public void setSeletion(int position) {
        if (items.isEmpty()) {
            selectedIndex = 0;
            return;
        }
        selectedIndex = Math.max(0, Math.min(position, items.size() - 1));
        lastReportedIndex = selectedIndex;
        scrollToSelected();
    }

    private void scrollToSelected() {
        int index = selectedIndex;
        scrollTo(0, index * itemHeight);
        lastScrollY = getScrollY();
        // onScrollChanged may have moved selectedIndex while clamping; keep the asked-for one.
        selectedIndex = index;
        refreshItemColors(index);
        scrollPending = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (scrollPending && itemHeight > 0) {
            scrollPending = false;
            int index = selectedIndex;
            scrollTo(0, index * itemHeight);
            lastScrollY = getScrollY();
            selectedIndex = index;
            refreshItemColors(index);
        }
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.onWheelViewListener = listener;
    }

    private void rebuild() {
        removeCallbacks(scrollStopCheck);
        container.removeAllViews();
        for (int i = 0; i < offset; i++) {
            container.addView(createItemView(""));
        }
        for (String item : items) {
            container.addView(createItemView(item));
        }
        for (int i = 0; i < offset; i++) {
            container.addView(createItemView(""));
        }
        View first = container.getChildAt(0);
        if (first != null) {
            first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = first.getMeasuredHeight();
        } else {
            itemHeight = 0;
        }
        selectedIndex = Math.max(0, Math.min(selectedIndex, Math.max(0, items.size() - 1)));
        lastReportedIndex = -1;
        scrollToSelected();
    }

    private TextView createItemView(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        int padding = dp(12);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(NORMAL_COLOR);
        return tv;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (itemHeight > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * displayItemCount, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (itemHeight == 0 || items.isEmpty()) {
            return;
        }
        int index = (t + itemHeight / 2) / itemHeight;
        index = Math.max(0, Math.min(index, items.size() - 1));
        if (index != selectedIndex) {
            selectedIndex = index;
        }
        refreshItemColors(index);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            lastScrollY = getScrollY();
            removeCallbacks(scrollStopCheck);
            postDelayed(scrollStopCheck, CHECK_DELAY);
        }
        return handled;
    }

    private void settle(int index) {
        if (items.isEmpty()) {
            return;
        }
        index = Math.max(0, Math.min(index, items.size() - 1));
        selectedIndex = index;
        refreshItemColors(index);
        if (index != lastReportedIndex) {
            lastReportedIndex = index;
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(index, items.get(index));
            }
        }
    }

    /**
     * Children include the {@code offset} blank rows at the top, so item i is child i + offset.
     */
    private void refreshItemColors(int index) {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(i == index + offset ? SELECTED_COLOR : NORMAL_COLOR);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (itemHeight > 0) {
            // Divider lines framing the selected row; they stay put while the content scrolls.
            float top = getScrollY() + itemHeight * offset;
            float bottom = top + itemHeight;
            float width = getWidth();
            canvas.drawLine(width / 6f, top, width * 5f / 6f, top, linePaint);
            canvas.drawLine(width / 6f, bottom, width * 5f / 6f, bottom, linePaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(scrollStopCheck);
        super.onDetachedFromWindow();
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
