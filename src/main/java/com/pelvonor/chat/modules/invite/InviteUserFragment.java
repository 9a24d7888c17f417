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
import com.pelvonor.chat.model.InviteUserList;
import com.pelvonor.chat.modules.invite.adapter.InviteUserAdapter;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.List;

/**
 * The invite list ("邀请列表"): the users the current user has invited (the inviter_user list),
 * paged; pull to refresh, scroll to load more. A row opens the user's homepage.
 */
public class InviteUserFragment extends BaseLazyFragment implements OnRefreshListener, OnLoadMoreListener {

    private InviteUserAdapter mAdapter;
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
        mAdapter = new InviteUserAdapter();
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerView.setOnRefreshListener(this);
        mLRecyclerView.setOnLoadMoreListener(this);
        setEmpty("还没有邀请的好友");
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
        String url = ApiUtils.getApiUserInfo("inviter_user&page=" + loadPage);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            loading = false;
            try {
                if (MySingleton.showErrorCode(getActivity(), response)) {
                    hideLoadingView();
                    mLRecyclerView.refreshComplete();
                    return;
                }
                InviteUserList userList = JSON.parseObject(response.toString(), InviteUserList.class);
                List<InviteUserList.InviterUserBean> list = userList == null ? null : userList.getInviter_user();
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
