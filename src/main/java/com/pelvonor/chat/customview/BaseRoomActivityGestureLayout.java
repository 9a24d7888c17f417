package com.pelvonor.chat.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Layer over a room screen that turns a vertical drag into room switching. Once a drag is clearly
 * vertical the layer takes the touch stream and reports it to the listener: state 1 when the drag
 * starts, state 2 with the distance dragged (positive downwards) while it moves, state 0 when the
 * finger is lifted or the gesture cancelled. While disabled (setEnabled(false)), for example during
 * the settle animation, touches pass through untouched.
 */
public class BaseRoomActivityGestureLayout extends FrameLayout {

    /**
     * Told about a vertical drag.
     */
    public interface OnGestureSlidingListener {
        /**
         * @param offset distance dragged since the drag began, in pixels (positive downwards)
         * @param state  1 started, 2 moved, 0 released
         */
        void onSliding(float offset, int state);
    }

    public static final int STATE_RELEASED = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_MOVING = 2;

    private final int touchSlop;
    private OnGestureSlidingListener listener;
    private float downX;
    private float downY;
    private boolean dragging;

    public BaseRoomActivityGestureLayout(Context context) {
        this(context, null);
    }

    public BaseRoomActivityGestureLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseRoomActivityGestureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnGestureSlidingListener(OnGestureSlidingListener listener) {
        this.listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled && dragging) {
            // A drag cut short by disabling still gets its release.
            dragging = false;
            if (listener != null) {
                listener.onSliding(0, STATE_RELEASED);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    startDrag(ev.getY());
                    return true;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dy = event.getY() - downY;
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(event.getX() - downX)) {
                        startDrag(event.getY());
                    }
                }
                if (dragging && listener != null) {
                    listener.onSliding(event.getY() - downY, STATE_MOVING);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (listener != null) {
                        listener.onSliding(event.getY() - downY, STATE_RELEASED);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * The drag is measured from where it became vertical, so the slop is not a jump.
     */
    private void startDrag(float y) {
        dragging = true;
        downY = y;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (listener != null) {
            listener.onSliding(0, STATE_STARTED);
        }
    }
}
