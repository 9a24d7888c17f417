/*
 * Loads a paged list of default background covers into a three-column LRecyclerView that supports
 * pull-to-refresh and load-more. lazyLoad starts the first fetch only once the fragment is
 * visible, initView has finished and no first load has yet completed. onRefresh resets page to 1,
 * and onLoadMore sets isPullUpRefresh and advances page. initData then requests that page through
 * Volley. The callbacks shift page back when a load-more returns nothing or a request fails, so
 * page always matches the last page actually shown.
 */
package com.pelvonor.chat.modules.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.http.FastJsonRequest;
import com.pelvonor.chat.http.HttpListenerWithHeaders;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.HomepageConverList;
import com.pelvonor.chat.modules.homepage.adapter.HomepageConverAdapter;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.Map;

public class HomepageConverFragment extends BaseLazyFragment implements OnRefreshListener, OnLoadMoreListener {
    private View mInflate;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;
    private HomepageConverAdapter adapter;
    /**
     * 1-based; page 1 replaces the list, and later pages append to it.
     */
    private int page = 1;
    /**
     * Set only at the end of initView so lazyLoad cannot fetch before the views exist.
     */
    private boolean isPrepared = false;
    /**
     * Cleared in the normal success path and in onErrorResponse, after which lazyLoad never
     * fetches again.
     */
    private boolean isFirstLoad = true;
    /**
     * True only for a load-more request; it makes the callback notify a range instead of the whole
     * data set.
     */
    private boolean isPullUpRefresh = false;
    private LinearLayout mLl_recyclerview_anim;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(R.layout.recyclerview_fragment, inflater, container, savedInstanceState);
        setUserVisibleHint(true);
        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();
        mLRecyclerView = rootView.findViewById(R.id.lrv_one_to_one_list);
        adapter = new HomepageConverAdapter(getActivity());
        // Change animations are turned off so items rebound by the notify calls are not
        // cross-faded.
        mItemAnimator = (SimpleItemAnimator) ((SimpleItemAnimator) mLRecyclerView.getItemAnimator());
        if (mItemAnimator != null) {
            mItemAnimator.setSupportsChangeAnimations(false);
        }
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(adapter);
        initLayoutManager();
        mLRecyclerView.setHasFixedSize(true);
        mLRecyclerView.setOnRefreshListener(this);
        mLRecyclerView.setOnLoadMoreListener(this);
        isPrepared = true;

        setEmpty("没有系统封面", "暂无数据请稍后再试",null,null);
    }

    private void initLayoutManager() {
        // The setup runs only while no adapter is attached, so the footer is never added twice.
        if (mLRecyclerView.getAdapter() == null) {
            mLRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            // Assumes the parent layout is a RelativeLayout; any other parent makes this cast
            // throw.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLRecyclerView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.setMargins(OtherUtils.dpToPx(2), OtherUtils.dpToPx(2), OtherUtils.dpToPx(2), 0);
            mLRecyclerView.setLayoutParams(layoutParams);
            mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
            // Inflated with the content root only for layout params and not attached there; it
            // becomes the list footer.
            mInflate = LayoutInflater.from(getActivity()).inflate(R.layout.layout_recyclerview_footer_loading, (ViewGroup) getActivity().findViewById(android.R.id.content), false);
            mLl_recyclerview_anim = mInflate.findViewById(R.id.ll_loading_view);
            mLRecyclerViewAdapter.addFooterView(mInflate);
        }
    }

    private void initData() {
        if (adapter.getItemCount() == 0) {
            // The full loading view appears only while the list is empty; later pages use the
            // footer spinner instead.
            showLoadingView();
        }
        if (this.page != 1) {
            mLl_recyclerview_anim.setVisibility(View.VISIBLE);
        }
        // The page number goes into the action string, so page 3 gives
        // "default_background_list&page=3".
        String url = ApiUtils.getApiUserInfo("default_background_list&page=" + this.page);
        FastJsonRequest r = new FastJsonRequest<HomepageConverList>(url, HomepageConverList.class, new HttpListenerWithHeaders<HomepageConverList>() {
            @Override
            public void onResponse(HomepageConverList response, Map<String, String> headers) {
                try {
                    if (page == 1) {
                        adapter.clear();
                    }
                    if (response != null) {
                        adapter.addAll(response.getDefault_background_list());
                    }
                    showHasNetWorkView(adapter.getItemCount() > 0);
                    if (isPullUpRefresh) {
                        // The count comes from the response itself, since the adapter total
                        // already includes the new items. With 20 items shown and 10 added, the
                        // adapter holds 30, so the range starts at 30 - 10 + 1 = 21 and covers 10
                        // items.
                        int incrementCount = response == null ? 0 : response.getDefault_background_list().size();
                        mLRecyclerViewAdapter.notifyItemRangeChanged((adapter.getItemCount() - incrementCount + 1), (incrementCount));
                        // An empty page steps page back, so the next load-more asks for the same
                        // page again.
                        if (response == null || incrementCount == 0) {
                            page--;
                        }
                    } else {
                        mLRecyclerViewAdapter.notifyDataSetChanged();
                    }
                    mLRecyclerView.refreshComplete();
                    mLl_recyclerview_anim.setVisibility(View.GONE);
                    isFirstLoad = false;
                    isPullUpRefresh = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    mLRecyclerView.refreshComplete();
                    mLl_recyclerview_anim.setVisibility(View.GONE);
                    isPullUpRefresh = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isFirstLoad = false;
                isPullUpRefresh = false;
                mLRecyclerView.refreshComplete();
                mLl_recyclerview_anim.setVisibility(View.GONE);
                // Captured before the step back so a retry asks for the same page. For example, a
                // failed load-more for page 4 sets page to 3, and the retry restores 4.
                final int failedPage = page;
                if (page != 1) {
                    page--;
                }

                showNoNetWorkView(adapter.getItemCount() > 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        page = failedPage;
                        initData();
                    }
                });
            }
        });
        // A backoff multiplier of 1.0 keeps every retry at the same timeout.
        r.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));// 请求5秒超时，重连3次
        MySingleton.getInstance().getRequestQueue().add(r);
    }

    @Override
    protected void lazyLoad() {
        // Any single failed condition skips the fetch, so later visibility changes do not reload
        // once the first load is done.
        if (!isVisible || !isPrepared || !isFirstLoad) {
            return;
        }
        initData();
    }

    @Override
    public void onRefresh() {
        // isPullUpRefresh stays false here, so the response replaces the list and triggers a full
        // notify.
        this.page = 1;
        initData();
    }

    @Override
    public void onLoadMore() {
        // Set before initData so the callback sees it when the response arrives.
        isPullUpRefresh = true;
        this.page++;
        initData();
    }
}
