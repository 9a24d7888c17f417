package com.pelvonor.chat.customview;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the older fragments, with lazy loading.
 * <p>
 * {@link #lazyLoad()} asks for the first load and runs {@link #innerLazyLoad()} once per instance;
 * later calls do nothing. Subclasses put their first request into innerLazyLoad and decide
 * themselves what to do when their view does not exist yet.
 * <p>
 * The fragment also tracks whether it is the page the user sees ({@link #isVisible}), from
 * {@link #setUserVisibleHint} (pages of a ViewPager) and {@link #onHiddenChanged} (fragments shown
 * and hidden by a transaction), and calls {@link #onVisible()} and {@link #onInvisible()} on each
 * change. Becoming visible asks for the lazy load, but not before the fragment's activity has been
 * created, so the first page of a pager loads once its view is ready.
 */
public class BaseFragment extends Fragment {

    /**
     * Whether this fragment is the one the user sees.
     */
    protected boolean isVisible;

    private boolean lazyLoadDone;
    private boolean activityCreated;
    /**
     * Became visible before its activity was created; the lazy load is asked for then.
     */
    private boolean visibleLoadPending;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityCreated = true;
        if (visibleLoadPending) {
            visibleLoadPending = false;
            lazyLoad();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisible(isVisibleToUser);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVisible(!hidden);
    }

    private void updateVisible(boolean visible) {
        isVisible = visible;
        if (visible) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    /**
     * Called when the fragment becomes the visible page. Asks for the lazy load.
     */
    protected void onVisible() {
        if (activityCreated) {
            lazyLoad();
        } else {
            visibleLoadPending = true;
        }
    }

    /**
     * Called when the fragment stops being the visible page.
     */
    protected void onInvisible() {
        visibleLoadPending = false;
    }

    /**
     * Asks for the first load. Only the first call runs {@link #innerLazyLoad()}.
     */
    public void lazyLoad() {
        if (lazyLoadDone) {
            return;
        }
        lazyLoadDone = true;
        innerLazyLoad();
    }

    /**
     * The first load of the fragment's data.
     */
    protected void innerLazyLoad() {
    }
}
