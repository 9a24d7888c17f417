/*
 * Lists entries from "master/task-list" requested with type "task2", treating 20 entries as a full
 * page, in a pull-to-refresh list that loads further pages on scroll; each row shows avatar,
 * nickname, ID and two text pairs. mPage holds the page: refresh sets it to 1, load-more raises
 * it, and getApprenticeList's callback clears or appends the adapter's rows and decides whether
 * more pages may follow. On a failed load-more the page is lowered again so the same page is
 * retried.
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

public class ThirtyTaskFragment extends TitleFragment {

    private View rootView;
    private CustomSwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private ApprenticeAdapter apprenticeAdapter;
    /**
     * Page sent with each request, starting at 1; the listeners change it just before requesting,
     * and a failed load-more restores it.
     */
    private int mPage = 1;

    public ThirtyTaskFragment() {
        setTitle("30日任务");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_pull_and_load, container, false);
            initView();
        }
        // A view can be attached to only one parent, so the cached root is removed from any
        // earlier container before being handed back.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initView() {
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        refreshLayout.setColorSchemeColors(0xFFFF4D81, 0xFFFFA940, 0xFF00FFFF, 0xFF0000FF);
        // Refresh asks for page 1 again; old rows are cleared only on a successful response, so a
        // failed refresh keeps them on screen.
        refreshLayout.setOnRefreshListener(() -> {
            mPage = 1;
            getApprenticeList();
        });

        // The page is raised first so the request fetches the next one, e.g. from 2 to 3 after two
        // pages are shown.
        recyclerView.setOnLoaMoreListener(() -> {
            mPage++;
            getApprenticeList();
        });
        // Built while onCreateView runs, since the adapter's constructor takes its inflater from
        // the fragment's context.
        apprenticeAdapter = new ApprenticeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(apprenticeAdapter);

        getApprenticeList();
    }

    private void getApprenticeList() {
        // Each response, success or error, stops the refresh spinner, ends the load-more state and
        // hides the loading popup.
        RequestUtil.Companion.getInstance().get("master/task-list")
                .addParam("page", mPage)
                .addParam("type", "task2")
                .start((json, error_code) -> {
                    if (error_code == Request.ErrorCode.NO_ERROR) {
                        ApprenticeList apprenticeList = JSONUtil.fromJSON(json, ApprenticeList.class);
                        List<ApprenticeList.Data.Apprentice> list = apprenticeList.getData().getApprenticeList();
                        LoadMoreRecyclerView.Status status = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                        // On page 1 the current rows are dropped first, so a refresh replaces the
                        // list; later pages are appended.
                        if (mPage == 1) {
                            apprenticeAdapter.clear();
                        }
                        if (list != null) {
                            apprenticeAdapter.addAll(list);
                            // Fewer than 20 items marks the last page: 7 items on page 2 turns
                            // load-more off, while a full 20 leaves it on until a later empty or
                            // null list ends it.
                            if (list.size() < 20) {
                                status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                            }
                        } else {
                            status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                        }
                        recyclerView.setStatus(status);
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();

                    } else {
                        // Takes back the load-more increment so the failed page is requested
                        // again; page 1 is never lowered.
                        if (mPage > 1) {
                            mPage--;
                        }
                        refreshLayout.setRefreshing(false);
                        recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL);
                        recyclerView.loadingComplete();
                    }
                    PopLoading.getInstance().hide(getActivity());
                    return null;
                });
    }

    private class ApprenticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater;
        private List<ApprenticeList.Data.Apprentice> mDatas = new ArrayList<>();

        public void addAll(List<ApprenticeList.Data.Apprentice> list) {
            // The old size is where the new rows start: 40 rows plus 20 new notifies 20 inserted
            // at position 40. An empty list makes ArrayList.addAll return false, so nothing is
            // notified.
            int curPosition = mDatas.size();
            if (mDatas.addAll(list)) {
                notifyItemRangeInserted(curPosition, list.size());
            }
        }

        /**
         * All rows are removed at once, so a full data-set change is notified.
         */
        public void clear() {
            if (mDatas != null) {
                mDatas.clear();
            }
            notifyDataSetChanged();
        }

        public ApprenticeAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TaskViewHolder(inflater.inflate(R.layout.item_mentor_task, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof TaskViewHolder) {
                ((TaskViewHolder) holder).setData(mDatas.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }
    }

    private class TaskViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView headImgView;
        private TextView nikeView;
        private TextView idView;
        private TextView incomeView;
        private TextView restView;
        private TextView incometitleView;
        private TextView resttitleView;

        public TaskViewHolder(View view) {
            super(view);
            headImgView = view.findViewById(R.id.iv_item_mentor_task_icon);
            nikeView = view.findViewById(R.id.tv_item_mentor_task_nike);
            idView = view.findViewById(R.id.tv_item_mentor_task_id);
            incomeView = view.findViewById(R.id.tv_item_mentor_task_income);
            restView = view.findViewById(R.id.tv_item_mentor_task_rest);
            incometitleView = view.findViewById(R.id.tv_item_mentor_task_income_text);
            resttitleView = view.findViewById(R.id.tv_item_mentor_task_rest_text);
        }

        private void setData(ApprenticeList.Data.Apprentice apprentice) {
            this.headImgView.setImageURI(OtherUtils.getFileUrl(apprentice.getField_avatar()));
            this.nikeView.setText(apprentice.getNickname());
            // The uid gets an "ID:" prefix, e.g. uid 77 gives "ID:77".
            this.idView.setText("ID:" + apprentice.getUid());
            // Titles fill the value views and intros fill their label views: title1 and intro1 for
            // the income pair, title2 and intro2 for the rest pair.
            this.incomeView.setText(apprentice.getTitle1());
            this.restView.setText(apprentice.getTitle2());
            this.incometitleView.setText(apprentice.getIntro1());
            this.resttitleView.setText(apprentice.getIntro2());
        }
    }
}
