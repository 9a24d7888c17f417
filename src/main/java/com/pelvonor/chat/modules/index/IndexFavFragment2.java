/*
 * Shows a paged list of favorited users under a count header and, when that list is short, appends
 * a recommend header and a two-column grid of recommended live rooms. getDataFromServer loads
 * favorites into datas and, if six or fewer are held, chains to getRecommendsServer, which fills
 * recommends. Both requests share the page counter: swipe refresh resets it to 1, load-more
 * advances it, and failure handlers roll it back. FavListAdapter maps both lists onto one flat
 * position range, and the span lookup and item decoration read its view types to give recommend
 * cells half width and padding.
 */
package com.pelvonor.chat.modules.index;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.LiveList2Model;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IndexFavFragment2 extends BaseFragment {

    /**
     * Load-more pages favorites while at least six are held, and a favorites response leaving six
     * or fewer starts a recommend request, so exactly six does both.
     */
    private static final int SHOW_RECOMMEND_MIN_COUNT = 6;

    /**
     * The ordinals serve as RecyclerView view type ids, so reordering these constants changes the
     * ids returned by getItemViewType and checked by the span lookup and decoration.
     */
    private enum ViewType {

        FAV_HEADER,
        FAV_LIST,
        RECOMMENDS_HEADER,
        RECOMMENDS_LIST
    }


    /**
     * Inflated once and kept across onCreateView calls, so initView runs only for the first
     * inflation.
     */
    private View contentView;

    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private FavListAdapter adapter;
    private List<FavListModel.FavListBean> datas = new ArrayList<>();
    private List<LiveList2Model.LiveList2Bean> recommends = new ArrayList<>();

    /**
     * One 1-based page index shared by the favorites and recommend requests; error handlers
     * decrement it only when it is above 1.
     */
    private int page;
    /**
     * Taken from the most recent page-1 response and shown in the count header.
     */
    private int favCount;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_index_fav2, container, false);
            initView();
        }
        return contentView;
    }

    private void initView() {
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(Color.parseColor("#FF4D81"), Color.parseColor("#FFA940"), Color.CYAN, Color.BLUE);
        // Pull to refresh restarts at page 1, and the page-1 response clears both favorites and
        // recommends.
        refreshLayout.setOnRefreshListener(() -> {
            page = 1;
            getDataFromServer();
        });

        recyclerView = contentView.findViewById(R.id.recyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        // Example: with 3 favorites and 4 recommends, positions 0 to 4 (count header, favorites,
        // recommend header) take span 2, and positions 5 to 8 take span 1, giving two recommend
        // cells per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 推荐项占半宽，其余占全宽
                boolean isRecommendItem = Objects.requireNonNull(recyclerView.getAdapter()).
                        getItemViewType(position) == ViewType.RECOMMENDS_LIST.ordinal();
                return isRecommendItem ? 1 : 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            private int padding = ScreenUtil.dip2px(2);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // A position of -1 falls into the FAV_LIST branch of getItemViewType, so such a
                // view gets no offset.
                int position = parent.getChildAdapterPosition(view);
                if (Objects.requireNonNull(recyclerView.getAdapter()).
                        getItemViewType(position) == ViewType.RECOMMENDS_LIST.ordinal()) {
                    // 2dp on each side of every recommend cell, so neighbouring cells sit 4dp
                    // apart.
                    outRect.set(padding, padding, padding, padding);
                }
            }
        });
        adapter = new FavListAdapter();
        recyclerView.setAdapter(adapter);

        // Example: with 10 favorites the page goes from 1 to 2 and the next favorites page is
        // requested; with 3 favorites and no recommends yet, the page is not advanced and the
        // current recommend page is requested again.
        recyclerView.setOnLoaMoreListener(() -> {
            //列表数据不少于6个，直接请求
            if (datas.size() >= SHOW_RECOMMEND_MIN_COUNT) {
                page++;
                getDataFromServer();
                return;
            }
            //如果已经加载过更多推荐数据，则分页加载更多推荐数据，否则先请求推荐列表头数据
            if (!recommends.isEmpty()) page++;
            getRecommendsServer();
        });
    }

    // 第一次页面显示时，会进入
    @Override
    protected void innerLazyLoad() {
        // The first visible load starts at page 1 and shows the spinner until a response handler
        // clears it.
        page = 1;
        refreshLayout.setRefreshing(true);
        getDataFromServer();
    }

    private void getDataFromServer() {
        // One request returns both the favorite count and one page of favorites.
        String url = ApiUtils.getApiUserInfo("fav_count|fav_list&page=" + page);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(getContext(), response)) {
                FavListModel favListModel = JSONUtil.fromJSON(response, FavListModel.class);

                // Page 1 replaces all data, so a refresh also drops recommend items until they are
                // fetched again.
                if (page == 1) {
                    favCount = favListModel.fav_count;
                    datas.clear();
                    recommends.clear();
                }

                LoadMoreRecyclerView.Status status;
                if (favListModel.fav_list != null) {
                    for (FavListModel.FavListBean favListBean : favListModel.fav_list) {
                        // contains uses FavListBean.equals, which compares uid, so a user already
                        // present from an earlier page is skipped.
                        if (!datas.contains(favListBean)) {
                            datas.add(favListBean);
                        }
                    }
                    // A page shorter than 10 is taken as the last one; for example, 7 items give
                    // STATUS_NO_MORE_DATA.
                    status = favListModel.fav_list.size() < 10 ? LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA : LoadMoreRecyclerView.Status.STATUS_NORMAL;
                } else {
                    status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                }


                // With six or fewer favorites, the list status and redraw are left to the
                // recommend response; for example, 4 favorites lead to a live_list2 request with
                // the same page number.
                if (datas.size() <= SHOW_RECOMMEND_MIN_COUNT) {
                    getRecommendsServer();
                } else {
                    recyclerView.setStatus(status);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // showErrorCode returning true marks a failed response; undoing the load-more
                // increment lets the next attempt request the same page.
                if (page > 1) page--;
            }
            // Both indicators are cleared on every outcome here, even while a chained recommend
            // request is still pending.
            refreshLayout.setRefreshing(false);
            recyclerView.loadingComplete();
        }, error -> {
            if (page > 1) page--;
            refreshLayout.setRefreshing(false);
            recyclerView.loadingComplete();
        });
        // 5000 ms initial timeout, up to 3 retries, default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    private void getRecommendsServer() {
        // Uses the same page counter as the favorites request.
        String url = ApiUtils.getApiUserInfo("live_list2&type=&page=" + page);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(getContext(), response)) {
                LiveList2Model liveList2Model = JSONUtil.fromJSON(response, LiveList2Model.class);

                if (page == 1) {
                    recommends.clear();
                }

                LoadMoreRecyclerView.Status state = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                // A missing or empty page ends recommend paging and adds nothing.
                if (liveList2Model.live_list2 == null || liveList2Model.live_list2.size() == 0) {
                    state = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                } else {
                    // The first batch is added as is; later batches are filtered with contains, so
                    // dropping duplicates depends on LiveList2Bean's equals.
                    if (recommends.isEmpty()) {
                        recommends.addAll(liveList2Model.live_list2);
                    } else {
                        for (LiveList2Model.LiveList2Bean bean : liveList2Model.live_list2) {
                            if (!recommends.contains(bean)) {
                                recommends.add(bean);
                            }
                        }
                    }
                }
                // Set on every successful response, so when chained from the favorites handler it
                // replaces that handler's status.
                recyclerView.setStatus(state);

                refreshLayout.setRefreshing(false);
                recyclerView.loadingComplete();
                adapter.notifyDataSetChanged();

            } else {
                if (page > 1) page--;
                refreshLayout.setRefreshing(false);
                recyclerView.loadingComplete();
            }


        }, error -> {
            if (page > 1) page--;
            refreshLayout.setRefreshing(false);
            recyclerView.loadingComplete();
        });
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }


    /**
     * Flat layout: position 0 is the count header, positions 1 to n are the n favorites, and when
     * recommends is non-empty, n+1 is the recommend header followed by the recommends.
     * getItemCount, getItemViewType and getItemData all assume this layout, so they must change
     * together.
     */
    private class FavListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Created with the fragment's context when initView builds the adapter.
         */
        private LayoutInflater inflater = LayoutInflater.from(getContext());

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder;

            // The final else reuses the recommend layout for any unknown type.
            if (viewType == ViewType.FAV_HEADER.ordinal()) {
                viewHolder = new FavCountViewHolder(inflater.inflate(R.layout.index_fav_count_list_item, parent, false));
            } else if (viewType == ViewType.FAV_LIST.ordinal()) {
                viewHolder = new FavListViewHolder(inflater.inflate(R.layout.index_fav_list_item, parent, false));
            } else if (viewType == ViewType.RECOMMENDS_HEADER.ordinal()) {
                viewHolder = new FavRecommendsHeaderViewHolder(inflater.inflate(R.layout.index_fav_recommends_header_list_item, parent, false));
            } else if (viewType == ViewType.RECOMMENDS_LIST.ordinal()) {
                viewHolder = new IndexLiveList3RecycledViewPoolPreloadHelper.ItemViewHolder(
                        inflater.inflate(R.layout.index_live_list_item_type_default, parent, false));
            } else {
                viewHolder = new IndexLiveList3RecycledViewPoolPreloadHelper.ItemViewHolder(
                        inflater.inflate(R.layout.index_live_list_item_type_default, parent, false));
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Holders are matched by class; the recommend header holder matches no branch and
            // binds nothing.
            if (holder instanceof FavCountViewHolder) {

                FavCountViewHolder itemHolder = (FavCountViewHolder) holder;
                itemHolder.favCountView.setText(getString(R.string.fav_count, favCount));

                // With no favorites, the title and count are hidden and an empty-state image takes
                // their place.
                if (datas.isEmpty()) {
                    itemHolder.favTitleVIew.setVisibility(View.GONE);
                    itemHolder.favCountView.setVisibility(View.GONE);
                    itemHolder.noFavImgView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.favTitleVIew.setVisibility(View.VISIBLE);
                    itemHolder.favCountView.setVisibility(View.VISIBLE);
                    itemHolder.noFavImgView.setVisibility(View.GONE);
                }

            } else if (holder instanceof FavListViewHolder) {
                FavListModel.FavListBean item = (FavListModel.FavListBean) getItemData(position);
                FavListViewHolder itemHolder = (FavListViewHolder) holder;
                itemHolder.avatarView.setImageURI(OtherUtils.getFileUrl(item.avatar));
                itemHolder.nicknameView.setText(item.nickname);
                itemHolder.signView.setText(item.sign);

                itemHolder.tv_age.setText(String.valueOf(item.age));
                itemHolder.gender_layout.setBackgroundResource(item.gender == 2 ? R.drawable.me_gender_box_girl_bg : R.drawable.me_gender_box_boy_bg); // 2: female
                itemHolder.sdv_gender.setImageResource(item.gender == 2 ? R.drawable.icon_female : R.drawable.icon_male);

                // The table is indexed with wealth_level minus 1, so level 1 maps to index 0;
                // wealth_level must be at least 1 and within the table's length.
                itemHolder.levelView.setImageResource(ImageRes.imageWealthRes[item.wealth_level - 1]);

                // A null, empty or "0" in_room means the user is not in a room; "0".equals is
                // null-safe, so it can run before the null check.
                if ("0".equals(item.in_room) || item.in_room == null || item.in_room.isEmpty()) {
                    itemHolder.statusView.setVisibility(View.GONE);
                } else {
                    itemHolder.statusView.setText(item.in_room_text);
                    itemHolder.statusView.setVisibility(View.VISIBLE);
                }
                itemHolder.timeView.setText(item.last_online_at_text);
                // Stored so the shared click listener can read the bound item through the holder
                // tag.
                itemHolder.data = item;
            } else if (holder instanceof IndexLiveList3RecycledViewPoolPreloadHelper.ItemViewHolder) {
                ((IndexLiveList3RecycledViewPoolPreloadHelper.ItemViewHolder)holder).bindViewHolder(
                        (LiveList2Model.LiveList2Bean)getItemData(position),
                        recommendOnClickListener);
            }
        }

        @Override
        public int getItemCount() {
            // Example: 3 favorites and no recommends give 4 items (header plus 3); adding 4
            // recommends gives 3 + 1 + 4 + 1 = 9.
            return (recommends.isEmpty() ? datas.size() : datas.size() + 1 + recommends.size()) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Without recommends the last position is n, so the recommend header branch at n+1 is
            // never reached.
            if (position == 0) {
                return ViewType.FAV_HEADER.ordinal();
            } else if (position < datas.size() + 1) {
                return ViewType.FAV_LIST.ordinal();
            } else if (position == datas.size() + 1) {
                return ViewType.RECOMMENDS_HEADER.ordinal();
            }

            return ViewType.RECOMMENDS_LIST.ordinal();
        }

        /**
         * Returns null for header positions. Example: with 3 favorites, position 6 maps to
         * recommend index 6 - 3 - 1 - 1 = 1.
         */
        private Object getItemData(int position) {
            int itemType = getItemViewType(position);
            if (itemType == ViewType.FAV_LIST.ordinal()) {
                return datas.get(position - 1);
            } else if (itemType == ViewType.RECOMMENDS_LIST.ordinal()) {
                return recommends.get(position - datas.size() - 1 - 1);
            }
            return null;
        }
    }

    /**
     * 推荐列表头Holder
     */
    private class FavRecommendsHeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looks up no views, so binding leaves the header layout unchanged.
         */
        public FavRecommendsHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * 收藏数量头Holder
     */
    private class FavCountViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shown or hidden by onBindViewHolder depending on whether datas is empty.
         */
        private View noFavImgView;
        private View favTitleVIew;
        private TextView favCountView;


        public FavCountViewHolder(@NonNull View itemView) {
            super(itemView);
            noFavImgView = itemView.findViewById(R.id.noFavImg);
            favTitleVIew = itemView.findViewById(R.id.title);
            favCountView = itemView.findViewById(R.id.favCount);
        }
    }

    /**
     * 语聊收藏Holder
     */
    private class FavListViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatarView;
        private TextView nicknameView;
        private TextView statusView;
        private TextView tv_age;
        private TextView signView;
        private TextView timeView;
        private ImageView levelView;
        private View gender_layout;
        private SimpleDraweeView sdv_gender;
        private FavListModel.FavListBean data;

        /**
         * The row and the avatar both carry this holder as their tag, so onClickListener can
         * recover the bound item from either view.
         */
        public FavListViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(onClickListener);
            itemView.setTag(this);
            avatarView = itemView.findViewById(R.id.avatar);
            avatarView.setOnClickListener(onClickListener);
            avatarView.setTag(this);
            nicknameView = itemView.findViewById(R.id.nickname);
            statusView = itemView.findViewById(R.id.status);
            gender_layout = itemView.findViewById(R.id.gender_layout);
            sdv_gender = itemView.findViewById(R.id.sdv_gender);
            tv_age = itemView.findViewById(R.id.tv_age);
            // The typeface is loaded from assets again for every new holder.
            tv_age.setTypeface(Typeface.createFromAsset(tv_age.getContext().getAssets(), "DINCondensedBold.woff.ttf"));
            levelView = itemView.findViewById(R.id.level);
            signView = itemView.findViewById(R.id.sign);
            timeView = itemView.findViewById(R.id.time);
        }
    }

    /**
     * Avatar taps, and taps on a favorite who is not in a room, open HomepageActivity for result
     * with request code 1; uid must parse as an int. Other taps set the room covers on the
     * RoomController singleton before entering the room whose id is in_room.
     */
    private View.OnClickListener onClickListener = view -> {
        FavListViewHolder holder = (FavListViewHolder) view.getTag();
        if (view.getId() == R.id.avatar || holder.data.in_room == null || holder.data.in_room.isEmpty() || "0".equals(holder.data.in_room)) {
            Objects.requireNonNull(getActivity()).startActivityForResult(new Intent(getActivity(), HomepageActivity.class).
                    putExtra("uid", Integer.parseInt(holder.data.uid)).
                    putExtra("avatar", holder.data.avatar).
                    putExtra("nickname", holder.data.nickname), 1);
        } else {
            RoomController.getInstance().setRoom_cover(holder.data.room_cover);
            RoomController.getInstance().setRoom_enter_cover(holder.data.room_enter_cover);
            RoomController.getInstance().startVoiceRoom(getContext(), holder.data.in_room);

        }
    };

    /**
     * The clicked view's tag must hold a LiveList2Bean or the cast fails; the bean's numeric id is
     * used as the room id.
     */
    private View.OnClickListener recommendOnClickListener = v -> {
        LiveList2Model.LiveList2Bean data = (LiveList2Model.LiveList2Bean)v.getTag();
        RoomController.getInstance().setRoom_cover(data.room_cover);
        RoomController.getInstance().setRoom_enter_cover(data.room_enter_cover);
        RoomController.getInstance().startVoiceRoom(OtherUtils.scanForActivity(getContext()), String.valueOf(data.id));
    };

    /**
     * Filled from the fav_count|fav_list response by JSONUtil.fromJSON in getDataFromServer.
     */
    public static class FavListModel {
        public int fav_count;
        public List<FavListBean> fav_list;

        public static class FavListBean {
            public String uid;
            public String id;
            public String avatar;
            public String nickname;
            public int gender;
            public int age;
            public String live_level;
            public String city;
            public String sign;

            public String online_count;
            public String room_cover;
            public String room_enter_cover;
            public String room_cover_url;
            public String room_notice;
            public String live_play_url;

            public String in_room;
            public String in_room_text;
            public String last_online_at;
            public String last_online_at_text;
            public String money;
            public String roomid;
            public int is_fav;
            public int is_in_live;
            public int wealth_level;

            /**
             * Identity is by uid alone, which lets datas.contains skip users repeated across
             * pages; uid must be non-null on the receiver, and hashCode matches this rule.
             */
            @Override
            public boolean equals(Object obj) {
                if (obj instanceof FavListBean) {
                    return uid.equals(((FavListBean) obj).uid);
                }
                return false;
            }

            @Override
            public int hashCode() {
                return uid.hashCode();
            }
        }
    }
}
