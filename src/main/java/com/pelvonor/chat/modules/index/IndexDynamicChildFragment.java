/*
 * Shows a paged feed of dynamics of one type, with an optional topic filter, inside a
 * RecyclerView2 that drives refresh and load-more through load-status callbacks. Arguments give
 * the type and topicId; they are read on attach and again on each lazy load. Outside
 * DynamicTopicActivity the first load fetches the topic list before the feed; inside it the feed
 * loads directly and its topic count is passed back to the activity. pageIndex is shared paging
 * state: it is reset to 1 on refresh, advanced on load-more and stepped back when a request fails,
 * and parseData clears the list only for page 1. A local broadcast can refresh or remove one item,
 * or reload the whole feed.
 */
package com.pelvonor.chat.modules.index;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.DynamicTopic;
import com.torvalia.qingshu.modules.index.TabClickRefreshDataCallback;
import com.selrolix.recyclerview2.LoadStatus;
import com.selrolix.recyclerview2.RecyclerView2;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Dynamic;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.dynamic.DynamicTopicActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;

import java.util.Objects;

import org.json.JSONObject;

public class IndexDynamicChildFragment extends BaseFragment implements TabClickRefreshDataCallback {

    private Context context;
    private String type = "";
    private int topicId;

    private View contentView;

    private RecyclerView2 recyclerView;
    private DynamicAdapter mIndexDynamicAdapter;

    private int pageIndex = 1;

    /**
     * True while a first load is still owed. It starts true so onActivityCreated performs the
     * first load, and the receiver sets it back to true when it fires before the view exists.
     */
    private boolean isLazyLoaded = true;
    /**
     * Position of the item last matched by a broadcast; -1 until a broadcast matches an item.
     */
    private int receivePos = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The current type is the default, so a missing key keeps the empty string.
            type = arguments.getString("type", type);
            topicId = arguments.getInt("topicId", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getContext();
        // The view is inflated once and then reused. The receiver is registered only on this first
        // pass, so it is registered once per fragment instance.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_dynamic_child, container, false);
            initView();
            receiveAdDownload();
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only while a load is owed, then clears the flag so a later onActivityCreated does
        // not repeat the first load.
        if (isLazyLoaded) {
            pageIndex = 1;
            recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING);
            if (context instanceof DynamicTopicActivity) {
                getDataFromServer();
            } else {
                getTopicData();
            }
            isLazyLoaded = false;
        }
    }

    @Override
    protected void innerLazyLoad() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getString("type", type);
            topicId = arguments.getInt("topicId", 0);
        }
        // Before the view exists there is no list to load into, so the load is only marked as owed
        // and onActivityCreated performs it.
        if (contentView != null) {
            pageIndex = 1;
            recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING);
            if (context instanceof DynamicTopicActivity) {
                getDataFromServer();
            } else {
                getTopicData();
            }
        } else {
            isLazyLoaded = true;
        }
    }

    protected void initView() {
        recyclerView = contentView.findViewById(R.id.recyclerView);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Gives every item a 14dp inset on its left and right and none on top or bottom; the
            // pixel value is computed once for the decoration.
            int padding = ScreenUtil.dip2px(14);
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.set(padding, 0, padding, 0);
            }
        });
        recyclerView.setPreloadOffset(1);
        recyclerView.setOnLoadStatusChangedListener(loadStatus -> {
            // A pull-to-refresh starts again from page 1, using the feed request only and not the
            // topic request.
            if (loadStatus == LoadStatus.STATUS_REFRESHING) {
                pageIndex = 1;
                recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING);
                getDataFromServer();
            } else if (loadStatus == LoadStatus.STATUS_LOADING_MORE) {
                // The page advances only when items are already shown. If the list is empty,
                // load-more requests page 1 again; if page 1 is shown, it requests page 2.
                if (mIndexDynamicAdapter.getItemCount() > 0) {
                    pageIndex += 1;
                }
                getDataFromServer();
            }
            return null;
        });
        // onTabClickRefreshData starts the fast scroll, and this listener performs the refresh
        // once the list is back at the top.
        recyclerView.setFastScrollToTopCompleteListener(() -> {
            refreshData();
            return null;
        });
        mIndexDynamicAdapter = new DynamicAdapter(getContext());
        recyclerView.setAdapter(mIndexDynamicAdapter);
    }

    private void getDataFromServer() {
        // Example: type "hot", page 2 and topicId 0 give
        // "dynamic_list|dynamic_topic_count&uid=0&type=hot&page=2". topic_id is appended only for
        // a positive topicId.
        String url = "dynamic_list|dynamic_topic_count&uid=0&type=" + type + "&page=" + pageIndex;
        if (topicId > 0) {
            url += "&topic_id=" + topicId;
        }
        url = ApiUtils.getApiUserInfo(url);
        System.out.println(url);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(getContext(), response)) {
                parseData(response);
            } else {
                // Undoes the load-more step so that the next load-more asks for the same page
                // again; page 1 is never lowered.
                if (pageIndex > 1) {
                    pageIndex = pageIndex - 1;
                }
                recyclerView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED);
            }
        }, error -> {
            if (pageIndex > 1) {
                pageIndex = pageIndex - 1;
            }
            recyclerView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED);
        });
        // Each attempt waits 5000 ms. With 3 retries and a backoff multiplier of 1.0, the timeout
        // never grows.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonRequest);
    }

    /**
     * A failed or empty topic reply does not block the feed, because getDataFromServer runs after
     * the topic reply whatever its outcome.
     */
    private void getTopicData() {
        RequestUtil.Companion.getInstance()
                .get(Apis.INSTANCE.getApiUserInfo("dynamic_topic"))
                .start((string, errorCode) -> {
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        DynamicTopic topic = JSONUtil.fromJSON(string, DynamicTopic.class);
                        if (topic != null) {
                            mIndexDynamicAdapter.setTopicList(topic.getTopicList());
                        }
                    }
                    getDataFromServer();
                    return null;
                });
    }

    private void parseData(JSONObject response) {
        // The whole reply is read as a User, whose dynamic list and topic count carry the two
        // parts named in the request.
        User user = JSON.parseObject(response.toString(), User.class);

        if (context instanceof DynamicTopicActivity) {
            ((DynamicTopicActivity) context).setTopicCount(user.getDynamic_topic_count());
        }
        // Page 1 replaces the list; later pages are appended to it.
        if (pageIndex == 1) {
            mIndexDynamicAdapter.clear();
        }
        LoadStatus loadStatus = LoadStatus.STATUS_NORMAL;
        // A missing or empty page adds nothing and marks the list as having no more data.
        if (user.getDynamic_list() == null || user.getDynamic_list().size() == 0) {
            loadStatus = LoadStatus.STATUS_NO_MORE_DATA;
        } else {
            mIndexDynamicAdapter.addAll(user.getDynamic_list());
        }
        LoadStatus finalLoadStatus = loadStatus;
        // The status change and the full notify are posted to the view's queue, so they run
        // together after the current work.
        recyclerView.post(() -> {
            recyclerView.setLoadStatus(finalLoadStatus);
            Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        });
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Listens for the action string equal to this class's full name. A positive "id" extra targets
     * one item; a missing id or an id of 0 reloads the whole feed. If the view does not exist yet,
     * the receiver only marks a load as owed.
     */
    private BroadcastReceiver mAdDownLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (contentView != null) {
                if (intent.getIntExtra("id", 0) > 0 && mIndexDynamicAdapter != null) {
                    int did = intent.getIntExtra("id", 0);
                    // Only the first item whose id matches is handled; the break stops the loop. A
                    // "delete" flag removes the item, and otherwise the item is fetched again.
                    for (int i = 0; i < mIndexDynamicAdapter.getmDatas().size(); i++) {
                        if (mIndexDynamicAdapter.getmDatas().get(i).getId() == did) {
                            // Position of the matched item. getData's response looks the item up
                            // again by id, since the list may change before it arrives.
                            receivePos = i;
                            if (intent.getBooleanExtra("delete", false)) {
                                mIndexDynamicAdapter.removeData(receivePos);
                            } else {
                                getData(did);
                            }
                            break;
                        }
                    }

                } else {
                    pageIndex = 1;
                    recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING);
                    getDataFromServer();
                }
            } else {
                isLazyLoaded = true;
            }
        }
    };

    private void receiveAdDownload() {
        // requireNonNull throws if the fragment is not attached to an activity when the view is
        // first created.
        broadcastManager = LocalBroadcastManager.getInstance(Objects.requireNonNull(getActivity()));
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        broadcastManager.registerReceiver(mAdDownLoadReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreateView; broadcastManager is null if the view
        // was never created.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(mAdDownLoadReceiver);
        }
    }

    /**
     * Fetches one dynamic by id (page 1) and writes it over the matching entry in the list.
     */
    private void getData(int did) {
        String params = "&id=" + did + "&page=" + 1;
        String url = ApiUtils.getApiDynamicView(params);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, null, response -> {
            // Parsing or update errors are caught and printed, and network errors are ignored, so
            // a bad reply leaves the list unchanged.
            try {
                if (!MySingleton.showErrorCode(getContext(), response)) {
                    Dynamic data = JSON.parseObject(response.toString(), Dynamic.class);
                    for (int i = 0; i < mIndexDynamicAdapter.getmDatas().size(); i++) {
                        if (mIndexDynamicAdapter.getmDatas().get(i).getId() == did) {
                            mIndexDynamicAdapter.updataDynamic(i, data);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {

        });
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonRequest);
    }

    @Override
    public void onTabClickRefreshData() {
        // Scrolls only; the refresh follows from the fast-scroll-complete listener set in
        // initView.
        recyclerView.fastScrollToTop();
    }

    /**
     * Starts a fresh first-page feed load without fetching the topic list again.
     */
    private void refreshData() {
        pageIndex = 1;
        recyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING);
        getDataFromServer();
    }
}
