/*
 * Shows a paged, read-only list of the user's apprentices fetched from "master/my-apprentice".
 * onCreateView inflates the pull-and-load layout once and initView attaches the listeners.
 * Pull-to-refresh sets mPage to 1 and load-more increments it, and both call getApprenticeList.
 * Its callback clears the adapter on page 1, appends rows, ends loading on a short page and steps
 * mPage back on failure. Each row shows an avatar, nickname, ID and two label/value text pairs
 * taken from the response.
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

//我的徒弟界面
public class ApprenticeFragment extends TitleFragment {
    private View rootView;
    private CustomSwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private ApprenticeAdapter apprenticeAdapter;
    /**
     * Page sent with the next request; shared between the two listeners and the response callback.
     */
    private int mPage = 1;

    public ApprenticeFragment() {
        setTitle("我的徒弟");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the first request happen only once; later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_pull_and_load, container, false);
            initView();
        }
        // The cached view must leave its previous container before it can be returned for a new
        // one.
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
        // Page 1 causes the next successful response to replace the list.
        refreshLayout.setOnRefreshListener(() -> {
            mPage = 1;
            getApprenticeList();
        });
        // Incremented before the request; the failure branch undoes it, so page 3 that fails
        // leaves mPage at 2.
        recyclerView.setOnLoaMoreListener(() -> {
            mPage++;
            getApprenticeList();
        });
        apprenticeAdapter = new ApprenticeAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(apprenticeAdapter);
        getApprenticeList();
    }

    private void getApprenticeList() {
        RequestUtil.Companion.getInstance().get("master/my-apprentice")
                .addParam("page", mPage)
                .start((response, errorCode) -> {
                    // Normal keeps load-more active unless the page proves to be the last.
                    LoadMoreRecyclerView.Status status1 = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // Clearing happens only after a successful page-1 response, so a failed
                        // refresh leaves the current rows visible.
                        List<ApprenticeList.Data.Apprentice> data = JSONUtil.fromJSON(response, ApprenticeList.class).getData().getApprenticeList();
                        //状态判断
                        if (mPage == 1) apprenticeAdapter.clear();
                        if (data != null) {
                            apprenticeAdapter.addAll(data);
                            // A page under 20 rows is the last one. A full page of 20 allows one
                            // more request, which ends loading if it comes back empty.
                            if (data.size() < 20)
                                status1 = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                        } else {
                            status1 = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                        }
                        recyclerView.setStatus(status1);
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                    } else {
                        // Undoes the load-more increment; page 1 is never lowered.
                        if (mPage > 1) mPage--;
                        refreshLayout.setRefreshing(false);
                        recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NORMAL);
                        recyclerView.loadingComplete();
                    }
                    // Called on success and on failure.
                    PopLoading.getInstance().hide(getActivity());
                    return null;
                });
    }

    /**
     * Keeps rows in mDatas in server order, appending page after page.
     */
    private class ApprenticeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        private List<ApprenticeList.Data.Apprentice> mDatas;

        public ApprenticeAdapter() {
            this.inflater = LayoutInflater.from(getContext());
            mDatas = new ArrayList<>();
        }

        /**
         * Only the newly added range is announced. An empty list changes nothing and sends no
         * notification.
         */
        public void addAll(List<ApprenticeList.Data.Apprentice> list) {
            int lastIndex = this.mDatas.size();
            if (this.mDatas.addAll(list)) {
                notifyItemRangeInserted(lastIndex, list.size());
            }
        }

        /**
         * Full notification because all rows are removed.
         */
        public void clear() {
            if (mDatas != null) mDatas.clear();
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ApprenticeViewHolder(inflater.inflate(R.layout.item_mentor_my_apprentice, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The guard matches the single holder type created above.
            if (holder instanceof ApprenticeViewHolder)
                ((ApprenticeViewHolder) holder).setData(mDatas.get(position));
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }
    }

    /**
     * Holds the avatar, nickname, ID and the two label/value pairs of one row.
     */
    private class ApprenticeViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView headImgView;
        private TextView nikeView, idView, incomeView, levelView, incometitleView, leveltitleView;

        public ApprenticeViewHolder(View view) {
            super(view);
            headImgView = view.findViewById(R.id.iv_item_mentor_my_apprentice_icon);
            nikeView = view.findViewById(R.id.tv_item_mentor_my_apprentice_nike);
            idView = view.findViewById(R.id.tv_item_mentor_my_apprentice_id);
            incomeView = view.findViewById(R.id.tv_item_mentor_my_apprentice_income);
            levelView = view.findViewById(R.id.tv_item_mentor_my_apprentice_level);
            incometitleView = view.findViewById(R.id.tv_item_mentor_my_apprentice_income_text);
            leveltitleView = view.findViewById(R.id.tv_item_mentor_my_apprentice_level_text);
        }

        /**
         * Every field is overwritten on each bind, so a recycled holder shows nothing from its
         * previous row.
         */
        private void setData(ApprenticeList.Data.Apprentice apprentice) {
            // The avatar comes from getField_avatar, not getAvatar as in the application list, and
            // goes through OtherUtils.getFileUrl.
            headImgView.setImageURI(OtherUtils.getFileUrl(apprentice.getField_avatar()));
            nikeView.setText(apprentice.getNickname());
            idView.setText("ID:" + apprentice.getUid());
            // The two value views get title1 and title2 and their label views get intro1 and
            // intro2, so both labels and values come from the response.
            incomeView.setText(apprentice.getTitle1());
            levelView.setText(apprentice.getTitle2());
            incometitleView.setText(apprentice.getIntro1());
            leveltitleView.setText(apprentice.getIntro2());
        }
    }
}
