/*
 * Splits a drag between this list and its parent. On each move it compares horizontal and vertical
 * travel since the previous event. It lets the parent intercept when the horizontal travel is
 * larger, and otherwise keeps the gesture here.
 */
package com.torvalia.qingshu.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelvonor.chat.customview.LoadMoreRecyclerView;

/**
 * 横向滑动时交给父布局处理触摸事件，纵向滑动时禁止父布局拦截
 */
public class ChildRecyclerView extends LoadMoreRecyclerView{

    /**
     * Raw screen coordinates of the previous down or move event.
     */
    int lastX = -1; // 上次触摸的坐标
    int lastY = -1;

    public ChildRecyclerView(Context context) {
        super(context);
    }

    public ChildRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        int dealtX = 0;
        int dealtY = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // dealtX and dealtY start at 0 on every event, so this is only the step since the
                // last event; a 12 px sideways, 5 px vertical step gives dealtY < dealtX.
                dealtX += Math.abs(x - lastX);
                dealtY += Math.abs(y - lastY);
                lastX = x;
                lastY = y;
                if (dealtY < dealtX) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                } else {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
