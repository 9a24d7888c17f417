package com.pelvonor.chat.modules.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.utils.ApiUtils;

import org.json.JSONObject;

/**
 * A paged list of the invite pages, read from one user/info field; pull to refresh, scroll to load
 * more. The subclasses give the field, the adapter and how a response's rows reach it.
 */
abstract class InviteListFragment extends BaseLazyFragment implements OnRefreshListener, OnLoadMoreListener {

    /** The user/info field that holds the list. */
    private final String listField;
    private final String emptyText;
    private RecyclerView.Adapter<?> mAdapter;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;
    private int page = 1;
    private boolean loading;

    InviteListFragment(String listField, String emptyText) {
        this.listField = listField;
        this.emptyText = emptyText;
    }

    protected abstract RecyclerView.Adapter<?> createAdapter();

    /**
     * Puts the response's rows in the adapter, after clearing it for the first page; false when
     * the response holds none.
     */
    protected abstract boolean showRows(JSONObject response, boolean firstPage);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(R.layout.recyclerview_fragment, inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();
        mLRecyclerView = rootView.findViewById(R.id.lrv_one_to_one_list);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = createAdapter();
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerView.setOnRefreshListener(this);
        mLRecyclerView.setOnLoadMoreListener(this);
        setEmpty(emptyText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shown in a plain container (not a pager), so each new view loads as soon as it exists.
        onRefresh();
    }

    @Override
    protected void lazyLoad() {
        if (mAdapter != null && mAdapter.getItemCount() == 0) {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        if (loading) {
            mLRecyclerView.refreshComplete();
            return;
        }
        page = 1;
        loadData();
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            return;
        }
        page++;
        loadData();
    }

    private void loadData() {
        if (getActivity() == null || loading) {
            return;
        }
        loading = true;
        final int loadPage = page;
        if (mAdapter.getItemCount() == 0) {
            showLoadingView();
        }
        String url = ApiUtils.getApiUserInfo(listField + "&page=" + loadPage);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            loading = false;
            try {
                if (MySingleton.showErrorCode(getActivity(), response)) {
                    if (loadPage > 1) {
                        page--;
                    }
                    hideLoadingView();
                    mLRecyclerView.refreshComplete();
                    return;
                }
                if (!showRows(response, loadPage == 1) && loadPage > 1) {
                    page--;
                }
                mLRecyclerViewAdapter.notifyDataSetChanged();
                showHasNetWorkView(mAdapter.getItemCount() > 0);
                mLRecyclerView.refreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
                if (loadPage > 1) {
                    page--;
                }
            }
        }, error -> {
            loading = false;
            if (loadPage > 1) {
                page--;
            }
            mLRecyclerView.refreshComplete();
            showNoNetWorkView(mAdapter.getItemCount() > 0, v -> onRefresh());
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }
}
