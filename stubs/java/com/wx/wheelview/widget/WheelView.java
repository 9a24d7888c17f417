/* Stand-in for WheelView (com.wx.wheelview, not served): a ListView wheel showing wheelSize rows; the middle row is the
 * selection, scrolling snaps to a row and the selected item is reported on the main thread. */
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView<T> extends ListView {

    public static class WheelViewStyle {
        public int textSize = 16; // sp
        public int selectedTextSize = 16; // sp
        public int textColor = 0xFF888888;
        public int selectedTextColor = 0xFF000000;
        public int holoBorderColor = 0xFFCCCCCC;
    }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    private WheelViewStyle style = new WheelViewStyle();
    private ArrayWheelAdapter<T> wheelAdapter;
    private List<T> data = new ArrayList<>();
    private int wheelSize = 3;
    private int selected;
    private int highlighted = -1;
    private OnWheelItemSelectedListener<T> listener;
    private final int itemHeight;
    private final Paint borderPaint = new Paint();
    private final Rows rows = new Rows();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
        setDivider(null);
        setDividerHeight(0);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setSelector(android.R.color.transparent);
        borderPaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        setAdapter(rows);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) snap();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int center = centerIndex();
                if (center != highlighted) {
                    highlighted = center;
                    restyleChildren();
                }
            }
        });
    }

    public void setStyle(WheelViewStyle style) {
        this.style = style;
        restyleChildren();
        invalidate();
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        this.wheelAdapter = adapter;
        adapter.setData(data);
        rows.notifyDataSetChanged();
    }

    public void setWheelSize(int wheelSize) {
        this.wheelSize = Math.max(1, wheelSize);
        rows.notifyDataSetChanged();
        super.setSelection(selected);
        requestLayout();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    /** Selects the item at position (kept until data arrives; out-of-range values are clamped). */
    @Override
    public void setSelection(int position) {
        selected = Math.max(0, position);
        if (!data.isEmpty()) {
            selected = Math.min(selected, data.size() - 1);
            super.setSelection(selected);
            highlighted = selected;
            restyleChildren();
            post(this::notifySelected);
        }
    }

    public void setWheelData(List<T> list) {
        data = list != null ? list : new ArrayList<>();
        if (wheelAdapter != null) wheelAdapter.setData(data);
        rows.notifyDataSetChanged();
        setSelection(selected);
    }

    public void resetDataFromTop(List<T> list) {
        selected = 0;
        setWheelData(list);
    }

    private int half() {
        return wheelSize / 2;
    }

    /** Data index of the row nearest the middle. */
    private int centerIndex() {
        View first = getChildAt(0);
        if (first == null) return selected;
        int index = getFirstVisiblePosition();
        if (-first.getTop() > itemHeight / 2) index++;
        return Math.max(0, Math.min(index, data.size() - 1));
    }

    private void snap() {
        if (data.isEmpty()) return;
        int index = centerIndex();
        super.setSelection(index);
        highlighted = index;
        restyleChildren();
        if (index != selected) {
            selected = index;
            notifySelected();
        }
    }

    private void notifySelected() {
        if (listener != null && selected >= 0 && selected < data.size()) {
            listener.onItemSelected(selected, data.get(selected));
        }
    }

    private void restyleChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            applyStyle(getChildAt(i), getFirstVisiblePosition() + i - half() == highlighted);
        }
    }

    private void applyStyle(View view, boolean isSelected) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, isSelected ? style.selectedTextSize : style.textSize);
            text.setTextColor(isSelected ? style.selectedTextColor : style.textColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(itemHeight * wheelSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        borderPaint.setColor(style.holoBorderColor);
        float top = half() * itemHeight;
        canvas.drawLine(0, top, getWidth(), top, borderPaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, borderPaint);
    }

    /** The data rows with half a wheel of blank rows above and below, so every item can reach the middle. */
    private class Rows extends BaseAdapter {
        @Override
        public int getCount() {
            return data.size() + 2 * half();
        }

        @Override
        public Object getItem(int position) {
            int index = position - half();
            return index >= 0 && index < data.size() ? data.get(index) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            int index = position - half();
            return index >= 0 && index < data.size() ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = position - half();
            View view;
            if (getItemViewType(position) == 0 && wheelAdapter != null) {
                view = wheelAdapter.getView(index, convertView, parent);
                applyStyle(view, index == highlighted);
            } else {
                view = convertView != null ? convertView : new View(getContext());
            }
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
            return view;
        }
    }
}
