/*
 * Shows a paged list of users who viewed the current user, or whom the user viewed, chosen by the
 * "type" argument (default "viewed"). newInstance stores the type in the arguments and onCreate
 * reads it back. initView sets up the list, a loading footer and the listeners, then calls
 * lazyLoad, which fetches only when the fragment is visible and has not loaded yet. onRefresh,
 * onLoadMore and the Volley callbacks share page, isPullUpRefresh and isFirstLoad. The callbacks
 * adjust these fields after each reply so that paging can resume at the right page.
 */
package com.pelvonor.chat.modules.me.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.ViewList;
import com.pelvonor.chat.modules.me.adapter.SeenMeAdapter;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class SeenMeFragment extends BaseLazyFragment implements OnRefreshListener, OnLoadMoreListener {

    private int page = 1;
    private SeenMeAdapter adapter;
    private boolean isFirstLoad = true;
    private boolean isPullUpRefresh;
    private String type = "viewed";
    private LinearLayout loading_anim;


    /**
     * Use this factory so the type survives fragment recreation through the arguments Bundle.
     */
    public static SeenMeFragment newInstance(String type) {
        SeenMeFragment fragment = new SeenMeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The argument replaces the "viewed" default, and it is used both in the request and
            // in the empty-state text.
            type = arguments.getString("type");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return createView(R.layout.recyclerview_fragment, inflater, container, savedInstanceState);
    }

    @Override
    protected void initView() {
        super.initView();
        mLRecyclerView = rootView.findViewById(R.id.lrv_one_to_one_list);
        adapter = new SeenMeAdapter(getActivity());
        // mItemAnimator is a base-class field. Disabling change animations stops rows from
        // flashing when they update.
        mItemAnimator = (SimpleItemAnimator) mLRecyclerView.getItemAnimator();
        mItemAnimator.setSupportsChangeAnimations(false);
        LRecyclerViewAdapter mLRecyclerViewAdapter = new LRecyclerViewAdapter(adapter);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        // The activity content view only provides layout parameters. The footer is attached by
        // addFooterView, and its spinner is shown for later pages.
        final View loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_recyclerview_footer_loading, (ViewGroup) getActivity().findViewById(android.R.id.content), false);
        loading_anim = loadingView.findViewById(R.id.ll_loading_view);
        mLRecyclerViewAdapter.addFooterView(loadingView);
        mLRecyclerView.setHasFixedSize(true);
        mLRecyclerView.setOnRefreshListener(this);
        mLRecyclerView.setOnLoadMoreListener(this);
        // The empty text depends on type: "viewed" gets the no-visitors text, any other type gets
        // the viewed-nobody text.
        setEmpty(type.equalsIgnoreCase("viewed") ? "没有访客" : "没看过任何人", null, null, null);
        lazyLoad();
    }

    @Override
    protected void lazyLoad() {
        // isVisible comes from the base class. isFirstLoad is cleared after both success and
        // error, so lazyLoad starts at most one automatic fetch.
        if (!isVisible || !isFirstLoad) {
            return;
        }
        initData();
    }

    @Override
    public void onRefresh() {
        // The page 1 reply clears the adapter, so a refresh replaces the rows instead of
        // appending.
        page = 1;
        initData();
    }

    @Override
    public void onLoadMore() {
        // The flag lets the reply undo this increment when a load-more returns nothing.
        isPullUpRefresh = true;
        page++;
        initData();
    }

    /**
     * Sets the page that the next initData call will request.
     */
    public void setPage(int page) {
        this.page = page;
    }

    private void initData() {
        // The adapter exists only after initView, and an earlier call does nothing.
        if (adapter == null) {
            return;
        }
        // The full loading view is shown only while the list is empty. Later pages use the footer
        // spinner instead.
        if (adapter.getItemCount() == 0) {
            showLoadingView();
        }
        if (page != 1) {
            loading_anim.setVisibility(View.VISIBLE);
        }
        // Parameters are appended to the action string. For example, type "viewed" on page 2 gives
        // "view_list&type=viewed&page=2".
        String api = ApiUtils.getApiUserInfo("view_list&type=" + type + "&page=" + page);
        // A null request body makes Volley send a GET, and its callbacks are delivered on the main
        // thread.
        JsonObjectRequest request = new JsonObjectRequest(api, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ViewList viewList = JSON.parseObject(response.toString(), ViewList.class);
                    // Clearing first makes page 1 a full replacement.
                    if (page == 1) {
                        adapter.clear();
                    }
                    ArrayList<User> view_list = viewList.getView_list();
                    adapter.addAll(view_list);
                    // Passes whether any rows exist after this reply has been added.
                    showHasNetWorkView(adapter.getItemCount() > 0);
                    // An empty load-more steps the page back. For example, page 2 advanced to 3
                    // and returned nothing, so page returns to 2 and the next load-more asks for 3
                    // again.
                    if (isPullUpRefresh && view_list.size() == 0) {
                        page--;
                    }
                    mLRecyclerView.refreshComplete();
                    loading_anim.setVisibility(View.GONE);
                    isFirstLoad = false;
                    isPullUpRefresh = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isFirstLoad = false;
                isPullUpRefresh = false;
                mLRecyclerView.refreshComplete();
                loading_anim.setVisibility(View.GONE);
                // The failed page is captured before the decrement below, so retry knows which
                // kind of load failed.
                final int failedPage = page;
                // For example, if page 3 fails, page becomes 2 and failedPage stays 3, so retry
                // runs onLoadMore, which requests 3 again.
                if (page != 1) {
                    page--;
                }
                // Retry asks for the failed page again, as a load-more when it was a later page.
                showNoNetWorkView(adapter.getItemCount() > 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (failedPage != 1) {
                            onLoadMore();
                        } else {
                            initData();
                        }
                    }
                });
            }
        });
        // Each attempt waits 5000 ms, with up to 3 retries, and the multiplier of 1.0 keeps the
        // timeout at 5000 ms each time.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }
}
