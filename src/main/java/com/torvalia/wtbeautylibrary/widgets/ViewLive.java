package com.torvalia.wtbeautylibrary.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One live video window of a room or a call: it shows the stream of one user, either the own
 * camera being published or a stream being played.
 * <p>
 * It holds, from back to front:
 * <ul>
 * <li>a {@link TextureView} ({@link #getTextureView()}) that the beauty camera draws the own
 * picture into and that an engine may play a stream into;</li>
 * <li>a {@link FrameLayout} ({@link #getContainer()}) that an AV engine puts its own video views
 * into, one stream at a time;</li>
 * <li>a close button in the top right corner, shown while a {@link CloseVideoListener} is set and
 * the button is not hidden with {@link #hideCloseVideoIcon()}; a tap calls the listener.</li>
 * </ul>
 * The window also remembers what it shows: the stream id and the uid of the user, and whether it
 * publishes or plays. It is free while it shows nothing ({@link #isFree()}); {@link #setFree()}
 * empties it again.
 * <p>
 * A window that is not the big one ({@link #setBigView(boolean) setBigView(false)}) floats over
 * another video window, so the SurfaceViews an engine puts into it are drawn as a media overlay.
 */
public class ViewLive extends FrameLayout {

    /**
     * Called when the user taps the close button of the window.
     */
    public interface CloseVideoListener {
        void onCloseVideo();
    }

    private static final int CLOSE_ICON_SIZE_DP = 24;
    private static final int CLOSE_ICON_MARGIN_DP = 4;

    private final TextureView textureView;
    private final FrameLayout container;
    private final ImageView closeVideoIcon;

    private String streamID;
    private String uid;
    private boolean playView;
    private boolean publishView;
    private boolean bigView = true;
    private boolean closeIconEnabled = true;
    private CloseVideoListener closeVideoListener;

    public ViewLive(Context context) {
        this(context, null);
    }

    public ViewLive(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewLive(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        textureView = new TextureView(context);
        // until a picture comes, what is behind the window shows through
        textureView.setOpaque(false);
        addView(textureView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        container = new FrameLayout(context);
        container.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                applyOverlay(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        addView(container, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        closeVideoIcon = new ImageView(context);
        closeVideoIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeVideoIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int size = dp(CLOSE_ICON_SIZE_DP);
        LayoutParams iconParams = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
        iconParams.topMargin = dp(CLOSE_ICON_MARGIN_DP);
        iconParams.rightMargin = dp(CLOSE_ICON_MARGIN_DP);
        iconParams.setMarginEnd(dp(CLOSE_ICON_MARGIN_DP));
        addView(closeVideoIcon, iconParams);
        closeVideoIcon.setOnClickListener(v -> {
            if (closeVideoListener != null) {
                closeVideoListener.onCloseVideo();
            }
        });
        updateCloseVideoIcon();
    }

    /**
     * The view the own (filtered) camera picture is drawn into.
     */
    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * The layout an AV engine puts its video views into.
     */
    public FrameLayout getContainer() {
        return container;
    }

    public String getStreamID() {
        return streamID;
    }

    public void setStreamID(String streamID) {
        this.streamID = streamID;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Whether the window plays a stream of another user.
     */
    public boolean isPlayView() {
        return playView;
    }

    public void setPlayView(boolean playView) {
        this.playView = playView;
    }

    /**
     * Whether the window shows the own camera being published.
     */
    public boolean isPublishView() {
        return publishView;
    }

    public void setPublishView(boolean publishView) {
        this.publishView = publishView;
    }

    /**
     * Whether the window is the big one (the default) rather than one floating over it.
     */
    public boolean isBigView() {
        return bigView;
    }

    public void setBigView(boolean bigView) {
        this.bigView = bigView;
        for (int i = 0, count = container.getChildCount(); i < count; i++) {
            applyOverlay(container.getChildAt(i));
        }
    }

    /**
     * True while the window shows nothing: no stream, neither playing nor publishing.
     */
    public boolean isFree() {
        return TextUtils.isEmpty(streamID) && !playView && !publishView;
    }

    /**
     * Empties the window: forgets the stream, the user and the play or publish role, and removes
     * the engine's video views. Its visibility is left as it is.
     */
    public void setFree() {
        streamID = null;
        uid = null;
        playView = false;
        publishView = false;
        container.removeAllViews();
    }

    /**
     * The listener the close button calls; while one is set the button shows (unless hidden with
     * {@link #hideCloseVideoIcon()}). Null removes the button.
     */
    public void setOnCloseVideoListener(CloseVideoListener listener) {
        this.closeVideoListener = listener;
        updateCloseVideoIcon();
    }

    /**
     * Shows the close button again (when a listener is set).
     */
    public void showCloseVideoIcon() {
        closeIconEnabled = true;
        updateCloseVideoIcon();
    }

    /**
     * Hides the close button, for example while the windows are shown full screen.
     */
    public void hideCloseVideoIcon() {
        closeIconEnabled = false;
        updateCloseVideoIcon();
    }

    private void updateCloseVideoIcon() {
        closeVideoIcon.setVisibility(closeIconEnabled && closeVideoListener != null ? VISIBLE : GONE);
    }

    private void applyOverlay(View child) {
        if (child instanceof SurfaceView) {
            ((SurfaceView) child).setZOrderMediaOverlay(!bigView);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
