/*
 * Shows the user's block list in a paged RecyclerView2, fetching each page from the user-info API
 * with Volley. Pull-to-refresh resets page to 1 and load-more increments it, and both go through
 * initData. Its response handler clears the adapter on page 1, appends the entries and sets the
 * list's load status. The first fetch starts from initView through lazyLoad once the views are
 * ready.
 */
package com.pelvonor.chat.modules.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.selrolix.recyclerview2.LoadStatus;
import com.selrolix.recyclerview2.RecyclerView2;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Black_list;
import com.pelvonor.chat.modules.me.adapter.BlackListAdapter;
import com.pelvonor.chat.utils.ApiUtils;

public class BlackListActivity extends BaseActivity implements View.OnClickListener {

    private boolean isPrepared;
    private boolean isFirstLoad = true;
    //当前页码
    private int page = 1;
    private RecyclerView2 mLRecyclerView;
    private BlackListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blacklist);
        initView();
    }

    private void initView() {
        TextView title = findViewById(R.id.title);
        title.setText("黑名单");

        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);

        mLRecyclerView = findViewById(R.id.lrv_one_to_one_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mLRecyclerView.setLayoutManager(layoutManager);
        adapter = new BlackListAdapter(this);
        SimpleItemAnimator animator = (SimpleItemAnimator) mLRecyclerView.getItemAnimator();
        if (animator != null) animator.setSupportsChangeAnimations(false);
        mLRecyclerView.setAdapter(adapter);
        mLRecyclerView.setHasFixedSize(true);
        // The page counter is changed before the request is made, so initData always fetches the
        // current value.
        mLRecyclerView.setOnLoadStatusChangedListener(status -> {
            if (status == LoadStatus.STATUS_REFRESHING) {
                page = 1;
                mLRecyclerView.setLoadStatus(LoadStatus.STATUS_REFRESHING);
                initData();
            } else if (status == LoadStatus.STATUS_LOADING_MORE) {
                page++;
                initData();
            }
            return null;
        });
        isPrepared = true;
        lazyLoad();
    }

    protected void initData() {
        // The page number is appended to the black_list action passed to ApiUtils.
        String url = ApiUtils.getApiUserInfo("black_list&page=" + page);
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            LoadStatus status = LoadStatus.STATUS_NORMAL;
            // When showErrorCode reports an error, the list is left unchanged and the status goes
            // back to normal.
            if (!MySingleton.showErrorCode(this, response)) {
                Black_list black_list = JSON.parseObject(response.toString(), Black_list.class);
                if (page == 1)
                    adapter.clear();
                if (black_list != null && black_list.getBlack_list() != null && black_list.getBlack_list().size() != 0) {
                    adapter.addAll(black_list.getBlack_list());
                    // A page with fewer than 10 entries counts as the last one and stops
                    // load-more; an empty or missing list does the same.
                    if (black_list.getBlack_list().size() < 10) {
                        status = LoadStatus.STATUS_NO_MORE_DATA;
                    }
                } else {
                    status = LoadStatus.STATUS_NO_MORE_DATA;
                }
            }
            mLRecyclerView.setLoadStatus(status);
        }, error -> {
            // A failed load-more rolls page back, so the next attempt requests the same page
            // again.
            if (page != 1)
                page--;
            mLRecyclerView.setLoadStatus(LoadStatus.STATUS_LOAD_FAILED);
        });
        // 5000 ms timeout and up to 3 retries, with a backoff multiplier of 1 so every retry keeps
        // the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.backBtn:
                finish();
                break;
            case R.id.err_btn:
                initData();
                break;
            default:
                break;
        }
    }

    protected void lazyLoad() {
        // Fetches only after initView has set isPrepared and while the activity is not finishing.
        if (!isPrepared || isFinishing() || !isFirstLoad) {
            return;
        }
        initData();
    }
}
