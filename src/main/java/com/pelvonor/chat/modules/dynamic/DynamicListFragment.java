/*
 * Shows one user's dynamics as a paged, pull-to-refresh list that is fetched with Volley and drawn
 * by DynamicAdapter. The view tree is built once and kept in contentView. Loads are started by
 * lazy loading, onActivityCreated, swipe refresh, scrolling to the end, or a local broadcast.
 * pageIndex is shared by all of these: each refresh sets it to 1, load-more raises it, a failed
 * request lowers it again if it is above 1, and parseData reads it to choose between replacing and
 * appending. A broadcast carrying a dynamic id either removes that row or refetches only that
 * item.
 */
package com.pelvonor.chat.modules.dynamic;

import android.app.Activity;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Dynamic;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.index.DynamicAdapter;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.Objects;

import org.json.JSONObject;

public class DynamicListFragment extends BaseFragment {
    private View contentView;
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    private DynamicAdapter adapter;
    /**
     * Whose dynamics are requested; a bundle without the "uid" key gives -1, which parseArguments
     * replaces with the stored user id.
     */
    private int uid;
    private Activity context;
    /**
     * 1-based page number sent as the "page" query value.
     */
    private int pageIndex = 1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when a load was asked for before contentView existed, so onActivityCreated can run it.
     */
    private boolean isLazyLoaded;
    private int receivePos = -1;

    /**
     * The uid travels in the arguments bundle, so it is read back in parseArguments when the view
     * is first built.
     */
    public static DynamicListFragment getInstance(int uid) {
        DynamicListFragment fragment = new DynamicListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getActivity();

        // Views, listeners and the broadcast receiver are set up only on the first call; later
        // calls return the same cached view tree, so nothing is registered twice.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_dynamic_list, container, false);
            parseArguments(getArguments());
            initView();
            receiveAdDownload();
        }
        return contentView;
    }

    private void parseArguments(Bundle arguments) {
        if (arguments != null) {
            uid = arguments.getInt("uid", -1);
        }
        if (uid == -1) {
            uid = PreferenceManager.getInstance().getUserId();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A load deferred by innerLazyLoad or by the receiver runs now from page 1 and the flag is
        // cleared; otherwise the base class's lazyLoad decides.
        if (isLazyLoaded) {
            refreshLayout.setRefreshing(true);
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();

            isLazyLoaded = false;
        } else {
            lazyLoad();
        }
    }

    @Override
    protected void innerLazyLoad() {
        // With no view yet, the load is only recorded and onActivityCreated performs it later.
        if (contentView != null) {
            refreshLayout.setRefreshing(true);
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        } else {
            isLazyLoaded = true;
        }
    }

    protected void initView() {
        refreshLayout = contentView.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(0xFFFF4D81, 0xFFFFA940, 0xFF00FFFF, 0xFF0000FF);
        refreshLayout.setOnRefreshListener(() -> {
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            getDataFromServer();
        });

        recyclerView = contentView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Child views go back to the shared pool when the RecyclerView is detached from its
        // window.
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            int padding = ScreenUtil.dip2px(12.0f);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every row gets 12dp on the left, top and right and none at the bottom, so the
                // gap between rows comes only from the top offset.
                outRect.set(padding, padding, padding, 0);
            }
        });
        recyclerView.setPreloadOffset(1);
        recyclerView.setOnLoaMoreListener(() -> {
            // The page advances only when the list already holds more than one item; with an empty
            // list the same page is requested again, e.g. page 1 after a failed first load.
            if (adapter.getItemCount() > 1) {
                pageIndex++;
            }
            getDataFromServer();
        });

        adapter = new DynamicAdapter(getContext());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // 当屏幕停止滚动，加载图片
                        Fresco.getImagePipeline().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // 当屏幕滚动开始，暂停加载图片
                        Fresco.getImagePipeline().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        // 由于用户的操作，屏幕产生惯性滑动，暂停加载图片
                        Fresco.getImagePipeline().pause();
                        break;
                }
            }
        });
    }

    public void getDataFromServer() {
        // For uid 42 and page 3 this sends "dynamic_list&type=default&uid=42&page=3" to
        // ApiUtils.getApiUserInfo.
        String api = "dynamic_list&type=default&uid=" + uid + "&page=" + pageIndex;
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiUserInfo(api), null, response -> {
            if (!MySingleton.showErrorCode(getContext(), response)) {
                parseData(response);
            } else {
                // Undoes the load-more increment so the next attempt asks for the same page; page
                // 1 is never lowered.
                if (pageIndex > 1)
                    pageIndex--;

                refreshLayout.setRefreshing(false);
                recyclerView.loadingComplete();
            }
        }, error -> {
            if (pageIndex > 1)
                pageIndex--;

            refreshLayout.setRefreshing(false);
            recyclerView.loadingComplete();
        });
        // The timeout starts at 5000 ms with 3 retries, and a multiplier of 1.0 doubles it on each
        // retry: 5, 10, 20 and then 40 seconds, so there are at most four attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void parseData(JSONObject response) {
        // The whole response maps to a User, whose dynamic list holds this page's items.
        User user = JSON.parseObject(response.toString(), User.class);
        // Page 1 replaces the current rows; later pages are appended.
        if (pageIndex == 1)
            adapter.clear();
        LoadMoreRecyclerView.Status status = LoadMoreRecyclerView.Status.STATUS_NORMAL;
        if (user.getDynamic_list() == null || user.getDynamic_list().size() == 0) {
            status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
        } else {
            adapter.addAll(user.getDynamic_list());
            // A first page with fewer than 10 items is taken as the last one, e.g. 7 items gives
            // STATUS_NO_MORE_DATA; a later page ends the list only when it is empty.
            if (pageIndex == 1 && adapter.getItemCount() < 10) {
                status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
            }
        }

        LoadMoreRecyclerView.Status finalStatus = status;
        // The status, spinner and full refresh are queued on the view's message queue rather than
        // applied inside this callback.
        recyclerView.post(() -> {
            recyclerView.setStatus(finalStatus);

            refreshLayout.setRefreshing(false);
            recyclerView.loadingComplete();

            Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1000 with result 2000 is handled; the "pos" extra names the row index to
        // remove.
        if (requestCode == 1000 && resultCode == 2000) {
            if (data.hasExtra("pos")) {
                int pos = data.getIntExtra("pos", 0);
                adapter.removeData(pos);
            }
        }
    }

    private void receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentfilter = new IntentFilter();
        // This is the action DynamicTopicActivity sends after a post is added.
        intentfilter.addAction("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        broadcastManager.registerReceiver(mAdDownLoadReceiver, intentfilter);
    }

    /**
     * A missing or non-positive id reloads from page 1. A positive id acts on the first row with
     * that id: it deletes the row when "delete" is true and refetches it otherwise. If no row
     * matches, nothing happens. Before the view exists, the broadcast only marks a deferred load.
     */
    BroadcastReceiver mAdDownLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (contentView != null) {
                if (intent.getIntExtra("id", 0) <= 0 || adapter == null) {
                    refreshLayout.setRefreshing(true);
                    pageIndex = 1;
                    recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
                    getDataFromServer();
                } else {
                    int id = intent.getIntExtra("id", 0);
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        if (adapter.getItem(i).getId() == id) {
                            // Stored as the index of the matched row. A newer broadcast
                            // replaces it.
                            receivePos = i;
                            if (intent.getBooleanExtra("delete", false)) {
                                adapter.removeData(receivePos);
                            } else {
                                getData(id);
                            }
                            return;
                        }
                    }
                }
            } else {
                isLazyLoaded = true;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is set only while building the view, so a fragment destroyed before
        // onCreateView has nothing to unregister.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(mAdDownLoadReceiver);
        }
    }

    private void getData(int id) {
        // Fetches a single dynamic by id, and the response replaces the row that holds that id now.
        String api = "&id=" + id + "&page=1";
        // The query "&id=<id>&page=1" goes to ApiUtils.getApiDynamicView.
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiDynamicView(api), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(getContext(), response)) {
                        Dynamic dynamic = JSON.parseObject(response.toString(), Dynamic.class);
                        // Only the first row with the id is replaced; if that row was removed
                        // while the request ran, the response is dropped.
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            if (adapter.getItem(i).getId() == id) {
                                adapter.updataDynamic(i, dynamic);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored and the row stays as it was.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }
}
