package com.pelvonor.chat.modules.room.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvalia.wtbeautylibrary.widgets.ViewLive;

/**
 * The small video window of a room that floats over the big video: a container of the small
 * {@link ViewLive}s (the stream played in the window and the own published camera), which fill it.
 * <p>
 * As a window it is a quarter of the screen wide and 16:9 upright, with its top left corner at the
 * position set with {@link #setPositionX(int)} and {@link #setPositionY(int)} (pixels in its
 * parent). {@link #changeViewToFullScreen()} lets it fill its parent instead, and
 * {@link #changeViewToWindow()} brings the window back at its position.
 * <p>
 * The ViewLives in it are not the big view ({@code setBigView(false)}), so their video is drawn
 * over the big view's.
 */
public class ViewLiveGroup extends FrameLayout {

    private int positionX;
    private int positionY;
    private boolean fullScreen;

    public ViewLiveGroup(Context context) {
        this(context, null);
    }

    public ViewLiveGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLiveGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                fitViewLive(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /**
     * The left of the window in its parent, in pixels.
     */
    public void setPositionX(int x) {
        positionX = x;
        applyPosition();
    }

    /**
     * The top of the window in its parent, in pixels.
     */
    public void setPositionY(int y) {
        positionY = y;
        applyPosition();
    }

    /**
     * Lets the group fill its parent.
     */
    public void changeViewToFullScreen() {
        fullScreen = true;
        applySize();
        applyPosition();
    }

    /**
     * Shows the group as the small window at its position again.
     */
    public void changeViewToWindow() {
        fullScreen = false;
        applySize();
        applyPosition();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        applySize();
    }

    /**
     * A ViewLive put into the group fills it and is drawn over the big view.
     */
    private static void fitViewLive(View child) {
        if (child instanceof ViewLive) {
            ((ViewLive) child).setBigView(false);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params != null && (params.width != LayoutParams.MATCH_PARENT || params.height != LayoutParams.MATCH_PARENT)) {
                params.width = LayoutParams.MATCH_PARENT;
                params.height = LayoutParams.MATCH_PARENT;
                child.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyPosition();
    }

    /**
     * Full screen: fills the parent. Window: a quarter of the screen width, 16:9 upright.
     */
    private void applySize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            return;
        }
        int width;
        int height;
        if (fullScreen) {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            width = getResources().getDisplayMetrics().widthPixels / 4;
            height = width * 16 / 9;
        }
        if (params.width != width || params.height != height) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        }
    }

    /**
     * Moves the group to its position (the parent's top left corner when full screen) by
     * translation, so the parent's layout is not changed.
     */
    private void applyPosition() {
        if (fullScreen) {
            setTranslationX(-getLeft());
            setTranslationY(-getTop());
        } else {
            setTranslationX(positionX - getLeft());
            setTranslationY(positionY - getTop());
        }
    }
}
