/*
 * Shows paged search results for one keyword and opens a user's homepage or room when a row is
 * tapped. The keyword arrives through the arguments built by newInstance and is read back in
 * onCreate. initView then builds the list, a footer spinner and the load-more hook, and makes the
 * first request. Each request to user/search sends the keyword and the current page, and its
 * callback either fills the inner adapter or hands over to showLoadFailed. page is shared state:
 * onLoadMore raises it before asking, and an empty or failed later page lowers it again, so the
 * next attempt asks for the same number.
 */
package com.pelvonor.chat.modules.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.IndexSearchDateList;
import com.torvalia.qingshu.modules.index.BlindDateRecycledViewPoolPreloadHelper;
import com.torvalia.qingshu.util.RoomInUtil;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragment extends BaseLazyFragment implements OnLoadMoreListener {

    /**
     * Bundle key under which newInstance stores the keyword and onCreate reads it back.
     */
    private static final String SEARCH_KEY = "search_key";
    private LinearLayout recyclerview_footer_anim;
    private SearchResultNAdapter adapter;
    /**
     * One-based page number sent with every request; page 1 means a fresh search, so its result
     * replaces the list instead of being appended to it.
     */
    private int page = 1;
    /**
     * Stays empty until onCreate copies the argument; with no arguments the request is sent with
     * an empty keyword.
     */
    private String key = "";

    /**
     * Use this instead of the constructor so the keyword travels in the argument bundle, which
     * Android keeps when it re-creates the fragment.
     */
    public static SearchResultFragment newInstance(String key) {

        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            key = args.getString(SEARCH_KEY);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = createView(R.layout.fragment_nearby, inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();
        mLRecyclerView = rootView.findViewById(R.id.lrv_one_to_one_list);
        mItemAnimator = (SimpleItemAnimator) mLRecyclerView.getItemAnimator();

        BlindDateRecycledViewPoolPreloadHelper.INSTANCE.association(mLRecyclerView);
        // Turning off change animations stops rows from cross-fading each time the data set is
        // notified as changed.
        if (mItemAnimator != null) {
            mItemAnimator.setSupportsChangeAnimations(false);
        }
        initLayoutManager();
        // The list's own size does not depend on its contents, so item changes need not trigger a
        // layout of the whole view.
        mLRecyclerView.setHasFixedSize(true);
        // With pull-to-refresh off, reaching the end of the list, which calls onLoadMore, is the
        // only way to request another page.
        mLRecyclerView.setPullRefreshEnabled(false);
        mLRecyclerView.setOnLoadMoreListener(this);
        // The first page is requested here rather than in lazyLoad.
        initData();
    }

    /**
     * The body runs only while no adapter is set, so a second call does not add a second footer.
     * The inner adapter is wrapped in an LRecyclerViewAdapter because the footer is added to the
     * wrapper, not to the result list.
     */
    private void initLayoutManager() {
        if (mLRecyclerView != null && mLRecyclerView.getAdapter() == null) {
            mLRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            LRecyclerViewAdapter lRecyclerViewAdapter = new LRecyclerViewAdapter(getAdapter());
            mLRecyclerView.setAdapter(lRecyclerViewAdapter);
            // The content view is passed only to supply layout parameters; the footer is attached
            // through addFooterView, not to that parent.
            View foot = LayoutInflater.from(getActivity()).inflate(R.layout.layout_recyclerview_footer_loading, (ViewGroup) getActivity().findViewById(android.R.id.content), false);
            recyclerview_footer_anim = foot.findViewById(R.id.ll_loading_view);
            lRecyclerViewAdapter.addFooterView(foot);
        }
    }

    /**
     * Creates the adapter on first use and returns the same instance afterwards, so
     * initLayoutManager and the request callback work on one list.
     */
    private SearchResultNAdapter getAdapter() {
        if (adapter == null) {
            adapter = new SearchResultNAdapter(getContext());
        }
        return adapter;
    }

    /**
     * Requests the current page and applies the result. The full-screen loader is shown only while
     * the list is empty, and the footer spinner only for later pages, so loading page 3 keeps the
     * existing rows visible.
     */
    private void initData() {
        if (getAdapter().getItemCount() == 0) {
            showLoadingView();
        }
        if (page != 1) {
            recyclerview_footer_anim.setVisibility(View.VISIBLE);
        }
        RequestUtil.Companion
                .getInstance()
                .get("user/search")
                .addParam("keyword", key)
                .addParam("page", page)
                .start((response, code) -> {
                    if (code == Request.ErrorCode.NO_ERROR) {
                        try {
                            System.out.println(response);
                            IndexSearchDateList dateList = JSONUtil.fromJSON(response, IndexSearchDateList.class);
                            // A first page replaces whatever was shown before.
                            if (page == 1) {
                                getAdapter().clear();
                            }
                            if (dateList.getData() != null && dateList.getData().size() != 0) {
                                getAdapter().addAll(dateList.getData());

                                getAdapter().notifyDataSetChanged();
                            }
                            // An empty later page means the end was reached, and lowering page
                            // makes the next load-more ask for the same number again: page 4
                            // returns nothing, page drops to 3, and the next scroll requests 4
                            // again.
                            if (dateList.getData() == null || dateList.getData().size() == 0) {
                                if (page > 1) {
                                    page--;
                                }
                            }

                            // Passes whether any rows are present; when there are none, the empty
                            // message below is also set.
                            showNewHasNetWorkView(getAdapter().getItemCount() > 0);

                            if (getAdapter().getItemCount() == 0) {
                                setEmpty("暂无数据～");
                            }
                            // The list's loading state and the footer spinner are reset on every
                            // successful response, whether or not it held rows.
                            mLRecyclerView.refreshComplete();
                            recyclerview_footer_anim.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showLoadFailed();
                        }
                    } else {
                        // On failure the loaders are stopped and the page increment is undone. The
                        // retry action then requests the failed page again.
                        showLoadFailed();
                    }
                    return null;
                });
    }

    /**
     * Stops the loaders, undoes the page increment and shows the retry view; a retry requests the
     * failed page again.
     */
    private void showLoadFailed() {
        mDrawable.stop();
        mRl_loading.setVisibility(View.GONE);
        mLRecyclerView.refreshComplete();
        recyclerview_footer_anim.setVisibility(View.GONE);
        // Captured before page is lowered, so the retry knows whether to raise it again; on page 1
        // nothing changes. Example: loading page 3 fails, page becomes 2, and a retry sets it back
        // to 3 and requests it.
        final boolean retryNextPage = page > 1;
        if (retryNextPage) {
            page--;
        }
        // The flag tells the retry view whether rows are already on screen.
        showNewNoNetWorkView(getAdapter().getItemCount() > 0, v -> {
            if (retryNextPage) {
                page++;
            }
            initData();
        });
    }

    /**
     * Does nothing; the first request is made from initView.
     */
    @Override
    protected void lazyLoad() {

    }

    /**
     * Called by the list when its end is reached. It raises page before requesting it, and
     * initData or showLoadFailed lower it again when that page comes back empty or fails.
     */
    @Override
    public void onLoadMore() {
        page++;
        initData();
    }

    /**
     * Holds the result rows and binds them to holders from BlindDateRecycledViewPoolPreloadHelper;
     * the fragment fills it through clear and addAll.
     */
    private class SearchResultNAdapter extends RecyclerView.Adapter<BlindDateRecycledViewPoolPreloadHelper.SearchResultViewHolder> {

        private final LayoutInflater inflater;
        private List<IndexSearchDateList.Date> mData = new ArrayList<>();
        private Context mContext;

        public SearchResultNAdapter(Context context) {
            this.mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        public void clear() {
            if (mData != null) {
                mData.clear();
            }
            notifyDataSetChanged();
        }

        /**
         * Notifies only the appended range: 20 rows plus 10 gives an insert of 10 rows at position
         * 20. An empty list adds nothing and sends no notification.
         */
        public void addAll(List<IndexSearchDateList.Date> list) {
            int oldSize = mData.size();
            if (mData.addAll(list)) {
                notifyItemRangeInserted(oldSize, list.size());
            }
        }

        /**
         * One listener is shared by every row and its avatar; it finds the row through the
         * position tag set in onBindViewHolder.
         */
        private View.OnClickListener onClickListener = (v) -> {
            int position = (int) v.getTag();
            IndexSearchDateList.Date date = mData.get(position);

            // A tap on the avatar always opens the user's homepage. A tap elsewhere on the row
            // opens it too, unless the user has a room id other than empty or 0, in which case
            // that room is entered instead.
            if ((v.getId() == R.id.avatar) || TextUtils.isEmpty(date.getInRoom()) || "0".equals(date.getInRoom())) {
                mContext.startActivity(new Intent(mContext, HomepageActivity.class).putExtra("uid", date.getUid()));
            } else {
                RoomInUtil.INSTANCE.roomIn(mContext, date.getInRoom());
            }
        };


        @Override
        public BlindDateRecycledViewPoolPreloadHelper.SearchResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BlindDateRecycledViewPoolPreloadHelper.SearchResultViewHolder(inflater.inflate(R.layout.index_near_by_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(BlindDateRecycledViewPoolPreloadHelper.SearchResultViewHolder holder, int position) {
            IndexSearchDateList.Date date = mData.get(position);
            holder.avatarView.setImageURI(OtherUtils.getFileUrl(date.getAvatar()));
            holder.nicknameView.setText(date.getNickname());
            holder.genderView.setGenderAngAge(date.getGender(), date.getAge());
            showLeftVipIcon(holder, date.isVip());
            holder.itemView.setTag(position);
            holder.avatarView.setTag(position);
            // In-room text takes precedence and hides the online line. Otherwise the online line
            // is shown, led by the distance only when the distance text contains km: a distance of
            // 3km gives 3km • followed by the last-online text.
            if (!TextUtils.isEmpty(date.getInRoomText())) {
                holder.inRoomTextView.setText(date.getInRoomText());
                holder.inRoomTextView.setVisibility(View.VISIBLE);
                holder.onlineTextView.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(date.getDistanceText()) && date.getDistanceText().contains("km")) {
                    holder.onlineTextView.setText(String.format("%1$s • %2$s", date.getDistanceText(), date.getLastOnlineAtText()));
                } else {
                    holder.onlineTextView.setText(date.getLastOnlineAtText());
                }
                holder.onlineTextView.setVisibility(View.VISIBLE);
                holder.inRoomTextView.setVisibility(View.GONE);
            }

            // Height is hidden when missing or equal to the marker 秘密, the same marker checked for
            // the city below. Otherwise cm is appended, so 170 shows as 170cm.
            if (TextUtils.isEmpty(date.getHeight()) || date.getHeight().equals("秘密")) {
                holder.heightView.setVisibility(View.GONE);
            } else {
                holder.heightView.setVisibility(View.VISIBLE);
                holder.heightView.setText(String.format("%1$scm", date.getHeight()));
            }

            if (!TextUtils.isEmpty(date.getCity()) && !date.getCity().equals("秘密")) {
                holder.areaView.setVisibility(View.VISIBLE);
                holder.areaView.setText(date.getCity());
            } else {
                holder.areaView.setVisibility(View.GONE);
            }
            holder.signView.setText(date.getSign());

            // The same shared listener is set on each bind; only the position tags above differ
            // between rows.
            holder.itemView.setOnClickListener(onClickListener);
            holder.avatarView.setOnClickListener(onClickListener);
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * Every row reports the same type, taken from the helper's enum.
         */
        @Override
        public int getItemViewType(int position) {
            return BlindDateRecycledViewPoolPreloadHelper.ItemViewType.TYPE_SEARCH_ITEM.ordinal();
        }

        /**
         * Any positive isVip shows the badge; zero or a negative value hides it.
         */
        private void showLeftVipIcon(BlindDateRecycledViewPoolPreloadHelper.SearchResultViewHolder holder, int isVip) {
            if (isVip > 0) {
                holder.isVip.setVisibility(View.VISIBLE);
            } else {
                holder.isVip.setVisibility(View.GONE);
            }
        }
    }
}
