/*
 * Shows the incoming coin log as a paged list with pull-to-refresh, or, when the "from" extra is
 * non-zero, hosts two invite fragments instead. The radio group picks the tab. In mode 0 a tab
 * sets the sum period and reloads page 1; otherwise it swaps a fragment into the container.
 * initData builds the request from the shared fields sum and page. Its callbacks decide whether to
 * replace or append rows, and roll page back when a load fails or returns nothing. isPullUpRefresh
 * must be set before initData runs so the response knows a load-more is in progress.
 */
package com.pelvonor.chat.modules.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.widgets.GenderView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.jdsjlzx.interfaces.OnLoadMoreListener;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.Coin_log_list;
import com.pelvonor.chat.model.FriendModelBean;
import com.pelvonor.chat.modules.invite.InviteTodayDetailFragment;
import com.pelvonor.chat.modules.invite.InviteUserFragment;
import com.pelvonor.chat.modules.me.adapter.DayAdapter;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own listener for tab changes, refresh, load-more and the back button, so all of them
 * share page, sum and isPullUpRefresh.
 */
public class IntegralCountActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, OnRefreshListener, OnLoadMoreListener, View.OnClickListener {
    private SimpleItemAnimator mItemAnimator;
    private LRecyclerView mRecycle;
    private View mInflate;
    private LinearLayout mFooterView;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;
    private LRecyclerViewAdapter mFriendAdapter;
    private DayAdapter dayAdapter;
    private RadioGroup rg;
    private InviteUserFragment inviteUserFragment;
    private InviteTodayDetailFragment friendsFragment;
    private FrameLayout fragment;
    private int fromType;//0代表积分统计，否则是收益明细和邀请列表
    /**
     * Period sent as the sum query parameter; onCheckedChanged sets it to "day" or "month".
     */
    private String sum = "day";
    /**
     * 1-based page of the coin log. Refresh and tab changes reset it to 1, load-more raises it,
     * and a failed or empty load lowers it again.
     */
    private int page = 1;
    private boolean isFirstLoad = true;
    /**
     * True only between onLoadMore and the end of its response; tells the response to append rows
     * and notify a range instead of rebuilding the list.
     */
    private boolean isPullUpRefresh;
    /**
     * Rows bound by FriendsAdapter; that adapter's item count is this list's size.
     */
    private ArrayList<FriendModelBean.FriendListBean> datas=new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_count);
        initIntent();
        friendsFragment=new InviteTodayDetailFragment();
        inviteUserFragment=new InviteUserFragment();
        // Mode 0 labels the tabs as daily and monthly earnings. Any other value labels them as
        // earnings detail and invite list, matching the two branches in onCheckedChanged.
        if (fromType==0){
            ((TextView) findViewById(R.id.title)).setText("积分统计");
            ((TextView) findViewById(R.id.day_rb)).setText("日赚");
            ((TextView) findViewById(R.id.month_rb)).setText("月赚");
        }else {
            ((TextView) findViewById(R.id.title)).setText("收益明细");
            ((TextView) findViewById(R.id.day_rb)).setText("收益明细");
            ((TextView) findViewById(R.id.month_rb)).setText("邀请列表");
        }
        findViewById(R.id.bottom_line).setVisibility(View.GONE);
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtn).setVisibility(View.GONE);
        mRecycle = findViewById(R.id.recycler);
        fragment = findViewById(R.id.fragment);
        mRecycle.setLayoutManager(new LinearLayoutManager(this));
        dayAdapter = new DayAdapter(this, 1);
        FriendsAdapter friendsAdapter=new FriendsAdapter();
        // Change animations are turned off so rows updated through notifyItemRangeChanged redraw
        // in place instead of cross-fading. The cast expects the recycler's item animator to be a
        // SimpleItemAnimator.
        mItemAnimator = (SimpleItemAnimator)mRecycle.getItemAnimator();
        mItemAnimator.setSupportsChangeAnimations(false);
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(dayAdapter);
        mFriendAdapter = new LRecyclerViewAdapter(friendsAdapter);
        mRecycle.setAdapter(mLRecyclerViewAdapter);
        mRecycle.setHasFixedSize(true);
        // One loading footer is inflated with the content view as parent for layout params but is
        // not attached to it. It is added to both wrapper adapters, and mFooterView is hidden
        // after every response.
        mInflate = LayoutInflater.from(this).inflate(R.layout.layout_recyclerview_footer_loading, (ViewGroup) findViewById(android.R.id.content), false);
        mFooterView = mInflate.findViewById(R.id.ll_loading_view);
        mLRecyclerViewAdapter.addFooterView(mInflate);
        mFriendAdapter.addFooterView(mInflate);
        mRecycle.setOnRefreshListener(this);
        mRecycle.setOnLoadMoreListener(this);
        rg = findViewById(R.id.countRg);
        rg.setOnCheckedChangeListener(this);
        // Checking the day tab runs onCheckedChanged when that id was not already checked, which
        // loads or shows the first tab's content.
        rg.check(R.id.day_rb);

        initData();
    }

    private void initIntent() {
        fromType=getIntent().getIntExtra("from",0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // In mode 0 both tabs hide the fragment container, restart at page 1 with their period and
        // reload. In the other mode they show the container and replace its content with the tab's
        // fragment, leaving the recycler's data as it is.
        switch (checkedId) {
            case R.id.day_rb:
                if (fromType==0){
                fragment.setVisibility(View.GONE);
                    sum = "day";
                    page = 1;
                dayAdapter.setType(1);
                initData();}
                else {
                    fragment.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment,friendsFragment).commit();
                }
                break;
            case R.id.month_rb:
                if (fromType==0){
                fragment.setVisibility(View.GONE);
                    sum = "month";
                    page = 1;
                dayAdapter.setType(1);
                initData();}
                else {
                    fragment.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragment,inviteUserFragment).commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoadMore() {
        // Set before page is raised and initData runs, so the response appends. Example: page 2
        // becomes 3 and the URL ends in "&page=3".
        isPullUpRefresh = true;
        page++;
        initData();
    }

    @Override
    public void onRefresh() {
        // Page 1 makes the response clear the adapter first; isPullUpRefresh stays false, so the
        // whole list is redrawn.
        page = 1;
        initData();
    }

    private void initData() {
        // With sum "month" and page 2, the path passed in is
        // "coin_log_list&flow=in&sum=month&page=2", and the returned string is used as the request
        // URL.
        String url = ApiUtils.getApiUserInfo("coin_log_list" + "&flow=in&sum=" +sum+
                "&page=" + page);
        final JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final Coin_log_list list=JSON.parseObject(response.toString(),Coin_log_list.class);
                            // Page 1 replaces the list, so a refresh or tab change does not keep
                            // rows from the previous period.
                            if (page == 1) {
                                    dayAdapter.clear();
                            }
                            // A null result, a missing list or an empty list adds nothing, leaving
                            // the cleared or existing rows.
                            if (list != null &&
                                    list.getCoin_log_list() != null && list.getCoin_log_list().size() != 0) {
                                dayAdapter.addAll(list.getCoin_log_list());
                                if (isFirstLoad) {
                                    isFirstLoad = false;
                                }
                            }
                            if (isPullUpRefresh) {
                                // Number of rows this page added, counting a missing list as 0.
                                int added = (list == null || list.getCoin_log_list() == null) ? 0 : list.getCoin_log_list().size();
                                // Example: 10 rows arrive and the adapter now holds 20, so the
                                // call gets start 11 and count 20.
                                mLRecyclerViewAdapter.notifyItemRangeChanged(dayAdapter.getItemCount() - added + 1, dayAdapter.getItemCount());
                                // An empty page steps page back, so the next load-more asks for
                                // the same page again. For example, page 4 returns nothing, page
                                // becomes 3, and the next pull requests 4 again.
                                if (added == 0) {
                                    page--;
                                }
                            } else {
                                mLRecyclerViewAdapter.notifyDataSetChanged();
                            }
                            // Ends the refresh or load-more indicator and hides the footer on the
                            // success path.
                            mRecycle.refreshComplete();
                            mFooterView.setVisibility(View.GONE);
                            isPullUpRefresh = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (isPullUpRefresh && page != 1) {
                                page--;
                            }
                            isPullUpRefresh = false;
                            mRecycle.refreshComplete();
                            mFooterView.setVisibility(View.GONE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isFirstLoad) {
                            isFirstLoad = false;
                        }
                        isPullUpRefresh = false;
                        mRecycle.refreshComplete();
                        mFooterView.setVisibility(View.GONE);
                        // Page 1 is left as is so the counter never drops below 1; any later page
                        // is rolled back so the same page can be requested again.
                        if (page != 1) {
                            page--;
                        }

                    }
                });
        // 5000 ms initial timeout, up to 3 retries, backoff multiplier 1.0.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000, 3, 1.0f));
        // Sent through the shared Volley queue, whose callbacks are delivered on the main thread,
        // so they touch views and the shared fields directly.
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }


    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener; it closes the activity.
        switch (v.getId()){
            case R.id.backBtn:
                finish();
                break;
        }
    }

    /**
     * Binds rows from datas using the friend_list_item layout; this adapter is the one wrapped in
     * mFriendAdapter.
     */
    private class FriendsAdapter extends RecyclerView.Adapter<FriendsViewHolder> {
        @Override
        public FriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FriendsViewHolder(LayoutInflater.from(IntegralCountActivity.this).inflate(R.layout.friend_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FriendsViewHolder holder, int position) {
            FriendModelBean.FriendListBean friendListBean = datas.get(position);
            String avatar = friendListBean.avatar;
            // The stored avatar path goes through OtherUtils.getFileUrl before it is loaded into
            // the image view.
            holder.avatar.setImageURI(OtherUtils.getFileUrl(avatar));
            holder.nickname.setText(friendListBean.nickname);
            holder.sign.setText(friendListBean.sign);
            holder.gender.setGenderAngAge(friendListBean.gender,friendListBean.age);
            holder.city.setText(friendListBean.city);
            // Height is shown only when positive and hidden otherwise, because a recycled holder
            // keeps the visibility set for its previous row.
            if(friendListBean.detail_height_num > 0){
                holder.height.setText(getString(R.string._height,friendListBean.detail_height_num));
                holder.height.setVisibility(View.VISIBLE);
            }else{
                holder.height.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return datas.size();
        }
    }

    /**
     * Holds the row's views, looked up once at creation, so binding does not search the layout
     * again.
     */
    private class FriendsViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView avatar;
        private TextView nickname;
        private GenderView gender;
        private TextView sign;
        private TextView height;
        private TextView city;

        public FriendsViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            nickname = itemView.findViewById(R.id.nickname);
            gender = itemView.findViewById(R.id.gender);
            sign = itemView.findViewById(R.id.sign);
            height = itemView.findViewById(R.id.height);
            city=itemView.findViewById(R.id.city);
        }

    }
}
