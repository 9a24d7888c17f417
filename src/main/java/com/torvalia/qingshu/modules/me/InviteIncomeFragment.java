/*
 * Shows a paged list of invite-income entries fetched from the "user/invite-stat" endpoint.
 * Pull-to-refresh resets to page 1 and scrolling to the end loads the next page. Both triggers
 * change mPage and then call getInviteIncomeList, whose callback either replaces (page 1) or
 * appends the rows in InviteIncomeAdapter and then sets the load-more status.
 * InviteIncomeViewHolder binds one entry's avatar, nickname, id, amount and text. The inflated
 * root view is kept in a field, so a recreated fragment view returns the same list and loaded
 * rows.
 */
package com.torvalia.qingshu.modules.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.InviteIncomeList;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.customview.CustomSwipeRefreshLayout;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.List;

public class InviteIncomeFragment extends TitleFragment {
    private View rootView;
    private InviteIncomeAdapter adapter;
    private CustomSwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    /**
     * 1-based page index sent as the "page" parameter. Refresh resets it to 1, load-more
     * increments it before the request, and the error path steps it back.
     */
    private int mPage = 1;

    public InviteIncomeFragment() {
        super();
        this.setTitle("邀请收益");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and wire the list only on the first call. Later calls reuse the same view, keep
        // the adapter's rows and do not refetch.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_invite_income_list, container, false);
            initView();
        }
        // A reused view may still be attached to its previous container. Detaching it avoids the
        // exception Android throws when a view that already has a parent is added again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initView() {
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        refreshLayout.setColorSchemeColors(0xffff4d81, 0xffffa940, 0xff00ffff, 0xff0000ff);
        refreshLayout.setOnRefreshListener(() -> {
            mPage = 1;
            getInviteIncomeList();
        });
        // mPage is advanced before the request, so a failed load-more has to roll it back in the
        // error branch.
        recyclerView.setOnLoaMoreListener(() -> {
            mPage++;
            getInviteIncomeList();
        });

        adapter = new InviteIncomeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Initial load of page 1 as soon as the views are wired.
        getInviteIncomeList();
    }

    private void getInviteIncomeList() {
        RequestUtil.Companion.getInstance().get("user/invite-stat")
                .addParam("page", mPage)
                .start((response, errorCode) -> {
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        InviteIncomeList inviteIncomeList = JSONUtil.fromJSON(response, InviteIncomeList.class);
                        List<InviteIncomeList.Data.InviteIncome> list = inviteIncomeList.getData().getInviteIncomeList();
                        LoadMoreRecyclerView.Status loadmorestatus = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                        // Page 1 replaces the list, so a refresh discards everything loaded
                        // before. Later pages append.
                        if (mPage == 1) adapter.clear();
                        if (list != null) {
                            adapter.addAll(list);
                            // A page shorter than 20 rows is taken as the last one. For example,
                            // 20 rows leaves load-more enabled, while 7 rows switches it to
                            // no-more-data. A null list also ends paging.
                            if (list.size() < 20) {
                                loadmorestatus = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                            }
                        } else {
                            loadmorestatus = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                        }
                        recyclerView.setStatus(loadmorestatus);
                        // Both the refresh spinner and the load-more footer are finished on
                        // success and on error, whichever of the two started the request.
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                    } else {
                        // When a later page fails, the increment is undone so the next scroll
                        // retries the same page. For example, page 3 fails, mPage goes back to 2,
                        // and the next load-more requests page 3 again. A failed first page turns
                        // load-more off instead.
                        if(mPage>1){
                            mPage-=1;
                            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL);
                        } else {
                            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA);
                        }
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                    }
                    // Runs after both outcomes, whether or not a loading popup was shown.
                    PopLoading.getInstance().hide(getActivity());
                    return null;
                });
    }

    /**
     * Holds the rows of all loaded pages in one list, in arrival order.
     */
    private class InviteIncomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private List<InviteIncomeList.Data.InviteIncome> mDatas = new ArrayList<>();

        public InviteIncomeAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        /**
         * Notifies only the appended range, so existing rows are not rebound. For example, with 20
         * rows held, 15 new ones are inserted at positions 20 to 34. List.addAll returns false for
         * an empty input, which skips the notification.
         */
        public void addAll(List<InviteIncomeList.Data.InviteIncome> datas) {
            int start = this.mDatas.size();
            if (this.mDatas.addAll(datas)) {
                notifyItemRangeInserted(start, datas.size());
            }
        }

        public void clear() {
            if (this.mDatas != null)
                this.mDatas.clear();
            // A full data-set change is sent because every position is stale after clearing.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InviteIncomeViewHolder(inflater.inflate(R.layout.item_invite_income, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof InviteIncomeViewHolder) {
                ((InviteIncomeViewHolder) holder).setData(mDatas.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }
    }

    private class InviteIncomeViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView headImgView;
        private TextView nikeView;
        private TextView idView;
        private TextView incomeView;
        private TextView incometitleView;

        public InviteIncomeViewHolder(View itemView) {
            super(itemView);
            headImgView = itemView.findViewById(R.id.iv_item_invite_income_icon);
            nikeView = itemView.findViewById(R.id.tv_item_invite_income_nike);
            idView = itemView.findViewById(R.id.tv_item_invite_income_id);
            incomeView = itemView.findViewById(R.id.tv_item_invite_income);
            incometitleView = itemView.findViewById(R.id.tv_item_invite_income_text);
        }

        private void setData(InviteIncomeList.Data.InviteIncome data) {
            // The avatar path is turned into an image URI by OtherUtils.getFileUrl. The id gets an
            // "ID:" prefix and the amount and intro are set as text unchanged.
            headImgView.setImageURI(OtherUtils.getFileUrl(data.getAvatar()));
            nikeView.setText(data.getNickname());
            idView.setText("ID:" + data.getUid());
            incomeView.setText(data.getMoney());
            incometitleView.setText(data.getIntro());
        }

    }

}
