package com.pelvonor.chat.modules.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.InviteLogList;
import com.pelvonor.chat.modules.invite.adapter.InviteTodayDetailAdapter;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.List;

/**
 * The invite income detail ("收益明细"): what the current user earned from the users they invited,
 * one row per entry of the inviter_log list, newest first, paged; pull to refresh, scroll to load
 * more.
 */
public class InviteTodayDetailFragment extends BaseLazyFragment implements OnRefreshListener, OnLoadMoreListener {

    private InviteTodayDetailAdapter mAdapter;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;
    private int page = 1;
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(R.layout.recyclerview_fragment, inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();
        mLRecyclerView = (LRecyclerView) rootView.findViewById(R.id.lrv_one_to_one_list);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new InviteTodayDetailAdapter();
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerView.setOnRefreshListener(this);
        mLRecyclerView.setOnLoadMoreListener(this);
        setEmpty("暂无收益明细");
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
        String url = ApiUtils.getApiUserInfo("inviter_log&page=" + loadPage);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            loading = false;
            try {
                if (MySingleton.showErrorCode(getActivity(), response)) {
                    hideLoadingView();
                    mLRecyclerView.refreshComplete();
                    return;
                }
                InviteLogList logList = JSON.parseObject(response.toString(), InviteLogList.class);
                List<InviteLogList.InviterLogBean> list = logList == null ? null : logList.getInviter_log();
                if (loadPage == 1) {
                    mAdapter.clear();
                }
                if (list != null && !list.isEmpty()) {
                    mAdapter.addAll(list);
                } else if (loadPage > 1) {
                    page--;
                }
                mLRecyclerViewAdapter.notifyDataSetChanged();
                showHasNetWorkView(mAdapter.getItemCount() > 0);
                mLRecyclerView.refreshComplete();
            } catch (Exception e) {
                e.printStackTrace();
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
