/*
 * Shows a paged list of pending apprentice applications, each with agree and refuse buttons.
 * onCreateView inflates the pull-and-load layout once, and initView wires pull-to-refresh and
 * load-more to getApprenticeList, which fetches "master/apply-list" for the current mPage and
 * fills the adapter. Refresh resets mPage to 1, and load-more increments it before the request.
 * The response callback clears the list on page 1, decides whether more pages exist and undoes the
 * increment on failure. Each row posts to "master/apply-operation" and removes itself from the
 * shared adapter list once the server accepts.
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
import com.torvalia.qingshu.model.ApprenticeList;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.customview.CustomSwipeRefreshLayout;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.List;

//徒弟申请列表
public class ApprenticeApplyFragment extends TitleFragment {
    private View rootView;
    private CustomSwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private ApprenticeAdapter apprenticeAdapter;
    /**
     * Page number sent with the next request; 1 makes a successful response replace the list
     * instead of appending to it.
     */
    private int mPage = 1;

    public ApprenticeApplyFragment() {
        setTitle("徒弟申请");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Caching rootView means the layout is inflated and the first request is sent once per
        // fragment instance, not on every view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_pull_and_load, container, false);
            initView();
        }
        // A reused view may still be attached to its old container, and a view that still has a
        // parent cannot be added to the new one.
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
        // Resetting to page 1 makes the response handler clear the old rows before adding the new
        // ones.
        refreshLayout.setOnRefreshListener(() -> {
            mPage = 1;
            getApprenticeList();
        });
        // The page is advanced before the request, so a failure has to step it back. For example,
        // after page 2 loads, load-more asks for 3, and a failed request returns mPage to 2 so the
        // next attempt asks for page 3 again.
        recyclerView.setOnLoaMoreListener(() -> {
            mPage++;
            getApprenticeList();
        });
        apprenticeAdapter = new ApprenticeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(apprenticeAdapter);
        // Initial load with mPage still 1.
        getApprenticeList();
    }

    private void getApprenticeList() {
        RequestUtil.Companion.getInstance().get("master/apply-list")
                .addParam("page", mPage)
                .start((response, errorCode) -> {
                    // Stays normal, which keeps load-more enabled, unless the page turns out short
                    // or empty.
                    LoadMoreRecyclerView.Status status1 = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // The list is cleared only here, after a successful page-1 response, so a
                        // failed refresh keeps the rows already shown.
                        List<ApprenticeList.Data.Apprentice> data = JSONUtil.fromJSON(response, ApprenticeList.class).getData().getApprenticeList();
                        //状态判断
                        if (mPage == 1) apprenticeAdapter.clear();
                        if (data != null) {
                            apprenticeAdapter.addAll(data);
                            // Fewer than 20 rows means the last page. With 13 rows, loading stops.
                            // With exactly 20, one more request follows, and it ends loading when
                            // it returns no rows.
                            if (data.size() < 20)
                                status1 = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                        } else {
                            // A missing list is treated as the end of the data.
                            status1 = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                        }
                        // Status, refresh spinner and loading flag are all reset so both gestures
                        // can trigger again.
                        recyclerView.setStatus(status1);
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                    } else {
                        // Rolls back the load-more increment; page 1 is never decremented, so
                        // mPage stays at least 1.
                        if (mPage > 1) mPage--;
                        refreshLayout.setRefreshing(false);
                        recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL);
                        recyclerView.loadingComplete();
                    }
                    // Runs after both success and failure.
                    PopLoading.getInstance().hide(getActivity());
                    return null;
                });
    }

    /**
     * Holds the rows in mDatas; row button callbacks reach into mDatas directly to drop an
     * application once it has been handled.
     */
    private class ApprenticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        private List<ApprenticeList.Data.Apprentice> mDatas;

        public ApprenticeAdapter() {
            this.inflater = LayoutInflater.from(getContext());
            mDatas = new ArrayList<>();
        }

        /**
         * Notifies only the appended range so existing rows are not rebound; an empty list makes
         * addAll return false and sends no notification.
         */
        public void addAll(List<ApprenticeList.Data.Apprentice> list) {
            int lastIndex = this.mDatas.size();
            if (this.mDatas.addAll(list)) {
                notifyItemRangeInserted(lastIndex, list.size());
            }
        }

        /**
         * Everything is gone, so a full refresh notification is used.
         */
        public void clear() {
            if (mDatas != null) mDatas.clear();
            notifyDataSetChanged();
        }

        /**
         * After the removal, the rows that follow are rebound so their stored positions match
         * again. With 5 rows, removing index 1 leaves 4 and refreshes indexes 1 to 3.
         */
        public void removeData(int position) {
            mDatas.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount() - position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ApprenticeApplyViewHolder(inflater.inflate(R.layout.item_mentor_apprentice_apply, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only ApprenticeApplyViewHolder is ever created, and the check guards the cast.
            if (holder instanceof ApprenticeApplyViewHolder)
                ((ApprenticeApplyViewHolder) holder).setData(mDatas.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }
    }

    private class ApprenticeApplyViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView headImgView;
        private TextView nikeView, idView;
        private TextView refuseView, agreeView;

        public ApprenticeApplyViewHolder(View view) {
            super(view);
            headImgView = view.findViewById(R.id.iv_item_mentor_apprentice_apply_icon);
            nikeView = view.findViewById(R.id.tv_item_mentor_apprentice_apply_nike);
            idView = view.findViewById(R.id.tv_item_mentor_apprentice_apply_id);
            refuseView = view.findViewById(R.id.btn_item_mentor_apprentice_apply_refuse);
            agreeView = view.findViewById(R.id.btn_item_mentor_apprentice_apply_agree);
        }

        /**
         * Runs on every bind of a possibly recycled holder, so both buttons are made clickable
         * again first in case an earlier request left one disabled.
         */
        private void setData(ApprenticeList.Data.Apprentice apprentice, int position) {
            refuseView.setClickable(true);
            agreeView.setClickable(true);
            headImgView.setImageURI(OtherUtils.getFileUrl(apprentice.getAvatar()));
            nikeView.setText(apprentice.getNickname());
            idView.setText("ID:" + apprentice.getUid());
            // Refuse sends operation "0"; the button is disabled until the response arrives so one
            // tap sends one request.
            refuseView.setOnClickListener(v -> {
                refuseView.setClickable(false);
                RequestUtil.Companion.getInstance().post("master/apply-operation")
                        .addParam("operation", "0")
                        .addParam("prentice_uid", apprentice.getUid())
                        .start((response, errorCode) -> {
                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                // The row is found by object rather than by bind position because
                                // earlier removals shift indexes. If a refresh replaced the list
                                // meanwhile, the index is -1 and nothing is removed.
                                int index = apprenticeAdapter.mDatas.indexOf(apprentice);
                                if (index >= 0) apprenticeAdapter.removeData(index);
                            }
                            // Re-enabled on both outcomes; after a failure the row is still there
                            // to retry.
                            refuseView.setClickable(true);
                            return null;
                        });
            });
            // Agree follows the same steps with operation "1".
            agreeView.setOnClickListener(v -> {
                agreeView.setClickable(false);
                RequestUtil.Companion.getInstance().post("master/apply-operation")
                        .addParam("operation", "1")
                        .addParam("prentice_uid", apprentice.getUid())
                        .start((response, errorCode) -> {
                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                int index = apprenticeAdapter.mDatas.indexOf(apprentice);
                                if (index >= 0) apprenticeAdapter.removeData(index);
                            }
                            agreeView.setClickable(true);
                            return null;
                        });
            });
        }
    }
}
