/*
 * Shows a paged two-column grid of live rooms of one type, with an optional full-width ad banner
 * placed among them. Loading starts from innerLazyLoad, or from onActivityCreated when the lazy
 * load came before the view existed. With an empty type the banner position and ad list are
 * requested first and the room list afterwards; otherwise only rooms are fetched. Replies are
 * parsed on a single worker thread and applied on the main thread through recyclerView.post, where
 * pageIndex decides whether rooms replace or extend the list. The adapter inserts the banner at
 * bannerIndex and shifts later rooms down by one.
 */
package com.pelvonor.chat.modules.index;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.RequestUtil;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.customview.NoDoubleClickListener;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Ad_list;
import com.pelvonor.chat.model.LiveList2Model;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.speeddating.activity.SpeedDatingActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class IndexLiveListChildFragment3 extends BaseFragment {
    private Context context;
    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    /**
     * One worker, so parses run in the order queued; it is shut down in onDestroy.
     */
    private ExecutorService parseDataThreadPool = Executors.newFixedThreadPool(1);
    /**
     * Page to request, starting at 1; page 1 replaces the list and later pages append to it.
     */
    private int pageIndex;
    private List<LiveList2Model.LiveList2Bean> datas = new ArrayList<>();
    /**
     * Set when a lazy load arrives before the view exists, so onActivityCreated performs it
     * instead.
     */
    private boolean isLazyLoaded;
    /**
     * Room type sent with each request; the empty default also routes loading through the banner
     * request.
     */
    private String type = "";
    /**
     * Adapter position of the banner, or -1 for none; it comes from the server and is clamped to
     * the data size in parseData.
     */
    private int bannerIndex = -1;
    /**
     * Ads shown by the banner row; emptied or replaced only on the main thread.
     */
    private List<Ad_list.AdListBean> adListBeans = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Type is read here and again in innerLazyLoad, so arguments set after attach are
            // still seen.
            type = bundle.getString("type", type);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Kept for the click listener, which enters rooms with it.
        context = getContext();
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_index_live_list_child, container, false);
            initView();
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker and drops queued parses; parseData and the ad reply check isShutdown,
        // so nothing new is queued after this.
        parseDataThreadPool.shutdownNow();
    }

    private void initView() {
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(Color.rgb(0xff, 0x4d, 0x81), Color.rgb(0xff, 0xa9, 0x40),
                Color.rgb(0x00, 0xff, 0xff), Color.rgb(0x00, 0x00, 0xff));
        // Pull-to-refresh restarts at page 1 and clears the no-more state but fetches rooms only,
        // keeping the current banner position and ads.
        refreshLayout.setOnRefreshListener(() -> {
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        });
        recyclerView = contentView.findViewById(R.id.recyclerView);
        IndexLiveList3RecycledViewPoolPreloadHelper.getInstance().association(recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // Banner rows span both columns; each room takes one.
                return Objects.requireNonNull(recyclerView.getAdapter()).getItemViewType(pos) ==
                        IndexLiveList3RecycledViewPoolPreloadHelper.ViewType.TYPE_BANNER.ordinal() ? 2 : 1;
            }
        });

        gridLayoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // 2dp on every side of each cell, so neighbouring cells sit 4dp apart.
            int padding = ScreenUtil.dip2px(2);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(padding, padding, padding, padding);
            }
        });

        recyclerView.setPreloadOffset(9);//预加载设置
        recyclerView.setOnLoaMoreListener(() -> {
            // The page advances only once more than one room is held; with zero or one room the
            // same page is requested again.
            if (datas.size() > 1) {
                pageIndex += 1;
            }

            getDataFromServer();
        });

        recyclerView.setAdapter(new Adapter());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs the load that innerLazyLoad deferred, then clears the flag so it happens once.
        if (isLazyLoaded) {
            refreshLayout.setRefreshing(true);
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            if ("".equals(type)) {
                getBannerFromServer();
            } else {
                getDataFromServer();
            }
            isLazyLoaded = false;
        }
    }

    @Override
    protected void innerLazyLoad() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getString("type", type);
        }
        // With the view built the load starts now; otherwise it waits for onActivityCreated.
        if (contentView != null) {
            refreshLayout.setRefreshing(true);
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            // An empty type goes through the banner request, which loads rooms afterwards.
            if ("".equals(type)) {
                getBannerFromServer();
            } else {
                getDataFromServer();
            }
        } else {
            isLazyLoaded = true;
        }
    }

    private void getDataFromServer() {
        RequestUtil.Companion.getInstance()
                .get("/user/info")
                .addParam("infos", "live_list2")
                .addParam("type", type)
                .addParam("page", pageIndex)
                .start((response, code) -> {
                    JSONObject data_object = null;
                    try {
                        // An unparsable reply leaves data_object null and takes the failure path
                        // below.
                        data_object = new JSONObject(response);
                    } catch (Exception e) {
                    }
                    if (!Objects.isNull(data_object) && !MySingleton.showErrorCode(getContext(), data_object)) {
                        parseData(data_object);
                    } else {
                        // On an error code or an unreadable reply, undo the page advance so the
                        // next load-more asks for the same page.
                        if (pageIndex > 1) {
                            pageIndex -= 1;
                        }
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                    }
                    return null;
                });
    }

    private void getBannerFromServer() {
        // Asks for the banner position first; both its success and error handlers then fetch
        // rooms, without waiting for the ad list.
        final String bannerAdUrl = ApiUtils.getApiUserInfo("live_banner_index");
        JsonObjectRequest request = new JsonObjectRequest(bannerAdUrl, null, response -> {
            if (!MySingleton.showErrorCode(getContext(), response)) {
                // A reply lacking the field keeps the previous position.
                bannerIndex = response.optInt("live_banner_index", bannerIndex);
                // A negative position skips the ad request.
                if (bannerIndex >= 0) {
                    final String adListUrl = ApiUtils.getApiUserInfo("ad_list&code=live_banner");
                    JsonObjectRequest adListRequest = new JsonObjectRequest(adListUrl, null, Response -> {
                        if (!MySingleton.showErrorCode(getContext(), Response) && !parseDataThreadPool.isShutdown()) {
                            // The ad JSON is parsed on the worker thread; only the list swap runs
                            // on the main thread.
                            parseDataThreadPool.execute(() -> {
                                final Ad_list ad_list = JSONUtil.fromJSON(Response, Ad_list.class);
                                // The ad list is read by the adapter, so it changes on the main
                                // thread. The room list may have been shown before the ads arrived.
                                recyclerView.post(() -> {
                                    adListBeans.clear();
                                    try {
                                        // A missing ad list leaves adListBeans empty, which hides
                                        // the banner.
                                        adListBeans.addAll(ad_list.getAd_list());
                                    } catch (Exception ignored) {
                                    }
                                    Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                                });
                            });
                        }
                    }, error -> {

                    });
                    // Each request waits 5000 ms and is retried up to 3 times with the default
                    // backoff.
                    adListRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    MySingleton.getInstance().getRequestQueue().add(adListRequest);
                }
            }
            getDataFromServer();
        }, error -> {
            getDataFromServer();
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void parseData(JSONObject data) {
        if (parseDataThreadPool.isShutdown()) {
            return;
        }
        parseDataThreadPool.execute(() -> {
            // Parsed off the main thread; only the merge below runs on it.
            LiveList2Model model = JSONUtil.fromJSON(data, LiveList2Model.class);
            // The list and banner position are read by the adapter, so they change on the main
            // thread.
            recyclerView.post(() -> {
                // Page 1 starts a fresh list; pageIndex is read when this merge runs, not when the
                // request was sent.
                if (pageIndex == 1) {
                    datas.clear();
                }

                LoadMoreRecyclerView.Status status = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                // An empty page ends paging.
                if (model.live_list2 == null || model.live_list2.size() == 0) {
                    status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                } else {
                    if (datas.isEmpty()) {
                        datas.addAll(model.live_list2);
                    } else {
                        for (LiveList2Model.LiveList2Bean liveList2Bean : model.live_list2) {
                            // Later pages add only rooms the list does not already contain, so
                            // rooms repeated across pages appear once.
                            if (!datas.contains(liveList2Bean)) {
                                datas.add(liveList2Bean);
                            }
                        }
                    }

                    // A first page under 20 rooms is taken as the whole list; for example 12 rooms
                    // set no more data.
                    if (pageIndex == 1 && datas.size() < 20) {
                        status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                    }
                }

                // A banner position beyond the data moves to the end, right after the last room;
                // being full width it starts its own row. For example, 4 rooms give 4, 5 rooms
                // give 5, and 0 rooms give 2.
                if (bannerIndex > datas.size()) {
                    if (datas.size() > 0) {
                        bannerIndex = datas.size();
                    } else {
                        bannerIndex = 2;
                    }
                }

                // The load-more state is set before loadingComplete so the next scroll sees it,
                // then the grid redraws with the merged list.
                recyclerView.setStatus(status);
                refreshLayout.setRefreshing(false);
                recyclerView.loadingComplete();
                Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
            });
        });
    }

    /**
     * Lays out rooms with the banner row inserted at bannerIndex whenever showsBanner holds.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater = LayoutInflater.from(getContext());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == IndexLiveList3RecycledViewPoolPreloadHelper.ViewType.TYPE_BANNER.ordinal()) {
                return new IndexLiveList3RecycledViewPoolPreloadHelper.BannerViewHolder(inflater.inflate(R.layout.index_live_list_item_type_banner, parent, false));
            } else {
                return new IndexLiveList3RecycledViewPoolPreloadHelper.ItemViewHolder(inflater.inflate(R.layout.index_live_list_item_type_default, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof IndexLiveList3RecycledViewPoolPreloadHelper.BannerViewHolder) {
                ((IndexLiveList3RecycledViewPoolPreloadHelper.BannerViewHolder) holder).bindViewHolder(adListBeans,getContext());
            } else {
                try {
                    // Positions after the banner read one room back; with bannerIndex 2 and 5
                    // rooms, position 3 shows datas[2] and position 5 shows datas[4].
                    final LiveList2Model.LiveList2Bean itemModel = !showsBanner() ? datas.get(position) :
                            position < bannerIndex ? datas.get(position) : datas.get(position - 1);
                    ((IndexLiveList3RecycledViewPoolPreloadHelper.ItemViewHolder) holder).bindViewHolder(itemModel, onClickListener);
                    ((IndexLiveList3RecycledViewPoolPreloadHelper.ItemViewHolder) holder).setHotFlagViewStatus(type, position);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra row when the banner shows, so 5 rooms with a banner give 6 items.
            return (showsBanner() ? 1 : 0) + datas.size();
        }

        private boolean showsBanner() {
            // The banner needs a position other than -1, at least one ad and at least one room.
            return !(bannerIndex == -1 || adListBeans.size() == 0 || datas.size() == 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position equal to bannerIndex is a banner row.
            return (showsBanner() && position == bannerIndex ? IndexLiveList3RecycledViewPoolPreloadHelper.ViewType.TYPE_BANNER :
                    IndexLiveList3RecycledViewPoolPreloadHelper.ViewType.TYPE_ITEM).ordinal();
        }
    }

    private View.OnClickListener onClickListener = view -> {
        // The clicked cell carries its room bean as the view tag.
        LiveList2Model.LiveList2Bean tag = (LiveList2Model.LiveList2Bean) view.getTag();

        RoomController.getInstance().setRoom_cover(tag.room_cover);
        RoomController.getInstance().setRoom_enter_cover(tag.room_enter_cover);
        // Rooms with a nonzero chosen value also hand chosen and, when live_count parses as an
        // int, the live count to the room controller before entering.
        if (tag.chosen != 0) {
            Bundle info = new Bundle();
            info.putInt("chosen", tag.chosen);
            try {
                int liveCount = Integer.parseInt(tag.live_count);
                info.putInt("liveCount", liveCount);
            } catch (Exception ignored) {

            }


            RoomController.getInstance().setExtraInfo(context, info);
        }

        // Enters the room by its id as a string.
        RoomController.getInstance().startVoiceRoom(context, String.valueOf(tag.id));
    };


    /**
     * Opens speed dating from the hosting activity, which must be a BaseActivity or the cast
     * throws.
     */
    private View.OnClickListener speedDatingListener = new NoDoubleClickListener(2000) {
        @Override
        public void onNoDoubleClick(View v) {
            SpeedDatingActivity.start((BaseActivity) getActivity());
        }
    };



}
