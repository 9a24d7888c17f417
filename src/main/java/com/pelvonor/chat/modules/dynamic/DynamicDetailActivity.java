/*
 * Shows one post and its paginated comments, taking the post id from the "id" extra (0 when
 * missing). initData fetches page pageIndex over Volley. Page 1 clears the adapter and installs
 * the post itself, and later pages append comments. Pull-to-refresh resets to page 1 and load-more
 * moves forward a page. On failure pageIndex is moved back, so a retry requests the same page
 * again. Fresco image loading is paused while the list scrolls and resumed when it settles.
 */
package com.pelvonor.chat.modules.dynamic;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.LoadMoreRecyclerView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Dynamic;
import com.pelvonor.chat.modules.dynamic.adapter.DynamicListCommentAdapter;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.Objects;

import org.json.JSONObject;

public class DynamicDetailActivity extends BaseActivity implements View.OnClickListener {
    private DynamicListCommentAdapter dynamicCommentAdapter;
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreRecyclerView recyclerView;
    /**
     * Page to request next; starts at 1 and is raised only by load-more.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dynamic_detail_activity);
        initView();
        initData();
    }

    private void initView() {
        ((TextView) findViewById(R.id.title)).setText("详情");
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        findViewById(R.id.rl_comment).setOnClickListener(this);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(0xFFFF4D81, 0xFFFFA940, 0xFF00FFFF, 0xFF0000FF);
        refreshLayout.setOnRefreshListener(() -> {
            // Clears any earlier end-of-list status before reloading page 1, so load-more can fire
            // again afterwards.
            pageIndex = 1;
            recyclerView.setStatus(LoadMoreRecyclerView.Status.STATUS_NONE);
            initData();
        });

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setPreloadOffset(1);
        recyclerView.setOnLoaMoreListener(() -> {
            // The page advances only if something is already loaded. With an empty adapter, page 1
            // is requested again.
            if (dynamicCommentAdapter.getItemCount() > 0) {
                pageIndex++;
            }
            initData();
        });

        dynamicCommentAdapter = new DynamicListCommentAdapter(this);
        recyclerView.setAdapter(dynamicCommentAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Decoding stays paused during drags and flings and resumes only when
                        // scrolling stops.
                        Fresco.getImagePipeline().resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Fresco.getImagePipeline().pause();
                        break;
                    default:
                        break;
                }

            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.rl_comment:
                // Commenting is allowed only once the adapter holds a post, which page 1 supplies.
                if (dynamicCommentAdapter != null && dynamicCommentAdapter.getDynamic() != null) {
                    dynamicCommentAdapter.comment();
                }
                break;
            default:
                break;
        }
    }

    public void initData() {
        int id = getIntent().getIntExtra("id", 0);
        String url = ApiUtils.getApiDynamicView("&id=" + id + "&page=" + pageIndex);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A server-side error code is handled like a network failure: the page is
                    // rolled back and both loading indicators stop.
                    if (MySingleton.showErrorCode(DynamicDetailActivity.this, response)) {
                        // Rolling back means that, if page 3 failed, pageIndex returns to 2, and
                        // the next load-more asks for page 3 again.
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                        refreshLayout.setRefreshing(false);
                        recyclerView.loadingComplete();
                    } else {
                        Dynamic dynamic = JSON.parseObject(response.toString(), Dynamic.class);
                        // Page 1 replaces the list; clearing here stops a refresh from adding the
                        // same comments twice.
                        if (pageIndex == 1) {
                            dynamicCommentAdapter.clear();
                        }
                        LoadMoreRecyclerView.Status status = LoadMoreRecyclerView.Status.STATUS_NORMAL;
                        if (dynamic != null) {
                            if (pageIndex == 1) {
                                dynamicCommentAdapter.setDynamicData(dynamic);
                            }

                            if (dynamic.getComment_list().size() > 0) {
                                dynamicCommentAdapter.addAll(dynamic.getComment_list());
                                // A page of 20 counts as full. Fewer comments, such as 7, or none
                                // at all marks the end, and load-more stops.
                                if (dynamic.getComment_list().size() < 20) {
                                    status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                                }
                            } else {
                                status = LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA;
                            }
                        }

                        final LoadMoreRecyclerView.Status statuss = status;
                        // Status and indicator updates are queued on the view, so they run after
                        // the adapter changes above have been applied.
                        recyclerView.post(() -> {
                            recyclerView.setStatus(statuss);
                            refreshLayout.setRefreshing(false);
                            recyclerView.loadingComplete();
                            Objects.requireNonNull(recyclerView.getAdapter()).notifyDataSetChanged();
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    refreshLayout.setRefreshing(false);
                    recyclerView.loadingComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // pageIndex never drops below 1, so page 1 failures leave it unchanged.
                if (pageIndex != 1) {
                    pageIndex--;
                }
                refreshLayout.setRefreshing(false);
                recyclerView.loadingComplete();
            }
        });
        // Volley waits 5000 ms, retries up to 3 times, and uses a backoff multiplier of 1.0, so
        // each retry keeps the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }
}
