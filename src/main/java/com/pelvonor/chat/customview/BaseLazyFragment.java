package com.pelvonor.chat.customview;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.pelvonor.chat.R;

/**
 * Base of the older list fragments: lazy loading on visibility plus a loading view, an empty view
 * and a "no network" view laid over the fragment's own layout.
 * <p>
 * A subclass builds its view with {@link #createView}, which puts its layout into a frame together
 * with the views of {@code R.layout.customview_baselazyfragment}, stores the frame in {@link #rootView} and
 * calls {@link #initView()} (subclasses override it, call super first and look their views up in
 * rootView). The frame is what onCreateView returns.
 * <p>
 * {@link #lazyLoad()} is called each time the fragment becomes the visible page
 * ({@link #setUserVisibleHint}(true)); subclasses check {@link #isVisible} and their own flags to
 * load only once.
 * <p>
 * The state views: {@link #showLoadingView()} while a request runs; after it,
 * {@link #showHasNetWorkView(boolean)} with whether there is data (no data shows the empty view) or
 * {@link #showNoNetWorkView(boolean, View.OnClickListener)} after a failure (with data the list
 * stays, without it the "no network" view offers a retry). The "New" variants behave the same;
 * {@link #setNewEmptyBg} sets the background and text colour of the state views.
 */
public abstract class BaseLazyFragment extends Fragment {

    /**
     * The frame made by createView.
     */
    protected View rootView;
    /**
     * Whether this fragment is the page the user sees.
     */
    protected boolean isVisible;
    /**
     * The fragment's list, set by subclasses in initView.
     */
    protected LRecyclerView mLRecyclerView;
    protected SimpleItemAnimator mItemAnimator;
    /**
     * The loading view; subclasses may replace it with one of their own layout.
     */
    protected View mRl_loading;
    /**
     * The animation of the loading view.
     */
    protected AnimationDrawable mDrawable;

    private View emptyView;
    private TextView emptyTitleView;
    private TextView emptySubtitleView;
    private TextView emptyButton;
    private View noNetworkView;
    private TextView noNetworkTextView;
    private View noNetworkRetryButton;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        if (isVisibleToUser) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    /**
     * Called when the fragment becomes the visible page; asks for the lazy load.
     */
    protected void onVisible() {
        lazyLoad();
    }

    /**
     * Called when the fragment stops being the visible page.
     */
    protected void onInvisible() {
    }

    /**
     * Loads the data when the fragment is shown; see the class comment.
     */
    protected abstract void lazyLoad();

    /**
     * Inflates the subclass's layout into a frame with the state views, stores the frame in
     * rootView, runs initView and returns the frame.
     */
    protected View createView(int layoutId, LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        View content = inflater.inflate(layoutId, frame, false);
        frame.addView(content);
        inflater.inflate(R.layout.customview_baselazyfragment, frame, true);
        rootView = frame;
        initView();
        return rootView;
    }

    /**
     * Looks up the state views; subclasses call super first.
     */
    protected void initView() {
        mRl_loading = rootView.findViewById(R.id.base_lazy_loading);
        ImageView loadingImage = rootView.findViewById(R.id.base_lazy_loading_image);
        Drawable drawable = loadingImage.getDrawable();
        // The layout shows R.drawable.loading_anim; an empty animation stands in for any other
        // drawable so that start and stop are always safe.
        mDrawable = drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : new AnimationDrawable();

        emptyView = rootView.findViewById(R.id.base_lazy_empty);
        emptyTitleView = rootView.findViewById(R.id.base_lazy_empty_title);
        emptySubtitleView = rootView.findViewById(R.id.base_lazy_empty_subtitle);
        emptyButton = rootView.findViewById(R.id.base_lazy_empty_button);
        noNetworkView = rootView.findViewById(R.id.base_lazy_no_network);
        noNetworkTextView = rootView.findViewById(R.id.base_lazy_no_network_text);
        noNetworkRetryButton = rootView.findViewById(R.id.base_lazy_no_network_retry);
    }

    /**
     * Sets what the empty view says.
     */
    protected void setEmpty(String title) {
        setEmpty(title, null, null, null);
    }

    /**
     * Sets what the empty view says and whether it has a button.
     *
     * @param title      main line; null keeps the default
     * @param subtitle   second line; null hides it
     * @param buttonText button text; null hides the button
     * @param listener   what the button does
     */
    protected void setEmpty(String title, String subtitle, String buttonText, View.OnClickListener listener) {
        if (emptyView == null) {
            return;
        }
        if (title != null) {
            emptyTitleView.setText(title);
        }
        emptySubtitleView.setText(subtitle);
        emptySubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        emptyButton.setText(buttonText);
        emptyButton.setOnClickListener(listener);
        emptyButton.setVisibility(TextUtils.isEmpty(buttonText) ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the look of the state views.
     *
     * @param bgColor   background colour (ARGB) behind the empty and "no network" views; 0 is
     *                  transparent
     * @param textColor colour (ARGB) of their text
     */
    protected void setNewEmptyBg(int bgColor, int textColor) {
        if (emptyView == null) {
            return;
        }
        emptyView.setBackgroundColor(bgColor);
        noNetworkView.setBackgroundColor(bgColor);
        emptyTitleView.setTextColor(textColor);
        emptySubtitleView.setTextColor(textColor);
        noNetworkTextView.setTextColor(textColor);
    }

    /**
     * Shows the loading view over the content.
     */
    protected void showLoadingView() {
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            noNetworkView.setVisibility(View.GONE);
        }
        if (mRl_loading != null) {
            mRl_loading.setVisibility(View.VISIBLE);
        }
        if (mDrawable != null) {
            mDrawable.start();
        }
    }

    /**
     * Hides the loading view.
     */
    protected void hideLoadingView() {
        if (mDrawable != null) {
            mDrawable.stop();
        }
        if (mRl_loading != null) {
            mRl_loading.setVisibility(View.GONE);
        }
    }

    /**
     * After a request that worked: shows the content, or the empty view when there is no data.
     */
    protected void showHasNetWorkView(boolean hasData) {
        hideLoadingView();
        if (emptyView == null) {
            return;
        }
        noNetworkView.setVisibility(View.GONE);
        emptyView.setVisibility(hasData ? View.GONE : View.VISIBLE);
    }

    /**
     * After a request that failed: with data the content stays; without it the "no network" view
     * is shown and its retry button calls the listener.
     */
    protected void showNoNetWorkView(boolean hasData, View.OnClickListener retryListener) {
        hideLoadingView();
        if (emptyView == null) {
            return;
        }
        emptyView.setVisibility(View.GONE);
        noNetworkView.setVisibility(hasData ? View.GONE : View.VISIBLE);
        noNetworkRetryButton.setOnClickListener(retryListener == null ? null : v -> {
            noNetworkView.setVisibility(View.GONE);
            retryListener.onClick(v);
        });
    }

    /**
     * Same as {@link #showHasNetWorkView(boolean)}.
     */
    protected void showNewHasNetWorkView(boolean hasData) {
        showHasNetWorkView(hasData);
    }

    /**
     * Same as {@link #showNoNetWorkView(boolean, View.OnClickListener)}.
     */
    protected void showNewNoNetWorkView(boolean hasData, View.OnClickListener retryListener) {
        showNoNetWorkView(hasData, retryListener);
    }
}
