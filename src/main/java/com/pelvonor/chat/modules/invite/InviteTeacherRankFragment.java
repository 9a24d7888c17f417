package com.pelvonor.chat.modules.invite;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.util.RecyclerViewUtils;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RankReceiveVip;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.invite.adapter.InviteTeacherRankAdapter;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;

import org.json.JSONObject;

import java.util.List;

/**
 * The teachers' ranking (桃李榜) of the invite page: who invited the most apprentices, shown as
 * page 0 of InviteRankFragment (it must be a child of that fragment). Ranked teachers with a prize
 * to collect get a receive button on their row ({@link #getPrize(int)}); the current user's own
 * place is shown below the list.
 */
public class InviteTeacherRankFragment extends BaseLazyFragment {

    /**
     * Query of the teachers' ranking on the rank route.
     */
    private static final String RANK_ARGS = "&type=invite&time_type=teacher";

    private InviteTeacherRankAdapter mAdapter;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;

    private View fragment_ranking_my_layout;
    private SimpleDraweeView my_avator;
    private TextView my_rank;
    private Button my_award_btn;
    private TextView tv_difference;
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(R.layout.fragment_ranking, inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void lazyLoad() {
        if (isVisible && mAdapter != null && mAdapter.getItemCount() == 0 && !loading) {
            initData();
        }
    }

    @Override
    protected void initView() {
        super.initView();
        rootView.findViewById(R.id.root).setBackgroundColor(Color.TRANSPARENT);
        fragment_ranking_my_layout = rootView.findViewById(R.id.fragment_ranking_my_layout);
        fragment_ranking_my_layout.setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.iv_shadow).setVisibility(View.VISIBLE);

        mLRecyclerView = rootView.findViewById(R.id.fragment_ranking_recyclerview);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new InviteTeacherRankAdapter(this);
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerView.setPullRefreshEnabled(false);
        mLRecyclerView.setHasFixedSize(true);
        RecyclerViewUtils.removeFooterView(mLRecyclerView);

        setNewEmptyBg(0, getResources().getColor(R.color.black3));

        my_rank = rootView.findViewById(R.id.fragment_ranking_my_rank);
        my_rank.setTextColor(Color.BLACK);
        my_avator = rootView.findViewById(R.id.fragment_ranking_my_avator);
        my_award_btn = rootView.findViewById(R.id.fragment_ranking_my_btn);
        my_award_btn.setBackgroundResource(R.drawable.invite_receive_btn_bg_selector_red);
        // The tag holds the user's own rank, set with the footer.
        my_award_btn.setOnClickListener(v -> {
            Object tag = v.getTag();
            if (tag instanceof Integer && (Integer) tag > 0) {
                getPrize((Integer) tag);
            }
        });
        tv_difference = rootView.findViewById(R.id.tv_difference);
        tv_difference.setTextColor(getResources().getColor(R.color.black50));

        mLRecyclerView.setLScrollListener(new LRecyclerView.LScrollListener() {
            @Override
            public void onScrolled(int dx, int dy) {
            }

            @Override
            public void onScrollUp() {
            }

            @Override
            public void onScrollDown() {
            }

            @Override
            public void onScrollStateChanged(int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    Fresco.getImagePipeline().resume();
                } else {
                    Fresco.getImagePipeline().pause();
                }
            }
        });
        initData();
    }

    private void initData() {
        loading = true;
        showLoadingView();
        String url = ApiUtils.getApiRank(RANK_ARGS);
        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loading = false;
                        try {
                            hideLoadingView();
                            RankReceiveVip rankReceiveVip = JSON.parseObject(response.toString(), RankReceiveVip.class);
                            List<User> users = rankReceiveVip.getList();
                            mAdapter.clear();
                            setRuleVisiblity(rankReceiveVip);
                            showNewHasNetWorkView(users != null && !users.isEmpty());
                            if (users != null && !users.isEmpty()) {
                                setFoot(rankReceiveVip);
                                mAdapter.addAll(users);
                            } else {
                                setFoot(null);
                            }
                            mLRecyclerViewAdapter.notifyDataSetChanged();
                            mLRecyclerView.refreshComplete();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showNewNoNetWorkView(mAdapter.getItemCount() > 0, v -> initData());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                mLRecyclerView.refreshComplete();
                showNewNoNetWorkView(mAdapter.getItemCount() > 0, v -> initData());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Collects the prize of the given place (one-based) of the ranking and reloads it.
     */
    public void getPrize(int rank) {
        if (getActivity() == null) {
            return;
        }
        PopLoading.getInstance().show(getActivity());
        String url = ApiUtils.getApiRank(RANK_ARGS + "&receive=1&rank=" + rank
                + "&uid=" + PreferenceManager.getInstance().getUserId());
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (getActivity() == null) {
                return;
            }
            PopLoading.getInstance().hide(getActivity());
            try {
                if (MySingleton.showErrorCode(getActivity(), response)) {
                    return;
                }
                String msg = response.optString("msg", "");
                ToastUtils.getInstance().showToast(getActivity(), TextUtils.isEmpty(msg) ? "领取成功" : msg);
                initData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            if (getActivity() != null) {
                PopLoading.getInstance().hide(getActivity());
                MySingleton.showVolleyError(getActivity(), error);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1.0f));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    /**
     * Type 0 marks the teachers' tab; the parent shows the rule only while that tab is current.
     */
    private void setRuleVisiblity(RankReceiveVip rankReceiveVip) {
        if (!(getParentFragment() instanceof InviteRankFragment)) {
            return;
        }
        InviteRankFragment parent = (InviteRankFragment) getParentFragment();
        if (rankReceiveVip != null && !TextUtils.isEmpty(rankReceiveVip.getIntro())) {
            parent.setTv_rule(View.VISIBLE, rankReceiveVip.getIntro(), 0);
        } else {
            parent.setTv_rule(View.GONE, "", 0);
        }
    }

    private void setFoot(RankReceiveVip rankReceiveVip) {
        if (rankReceiveVip == null) {
            my_rank.setText("");
            my_award_btn.setVisibility(View.GONE);
            tv_difference.setVisibility(View.GONE);
            fragment_ranking_my_layout.setVisibility(View.GONE);
            return;
        }
        fragment_ranking_my_layout.setVisibility(View.VISIBLE);
        my_avator.setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));

        if (!TextUtils.isEmpty(rankReceiveVip.getMy_tips())) {
            tv_difference.setVisibility(View.VISIBLE);
            tv_difference.setText(rankReceiveVip.getMy_tips());
        } else {
            tv_difference.setVisibility(View.GONE);
        }
        my_rank.setText(rankReceiveVip.getRank() > 0 ? ("排名：" + (rankReceiveVip.getRank() > 1000 ? "1000+" : String.valueOf(rankReceiveVip.getRank()))) : "暂无排名");
        my_award_btn.setTag(rankReceiveVip.getRank());

        if (!TextUtils.isEmpty(rankReceiveVip.getButton_text())) {
            boolean enable = "1".equals(rankReceiveVip.getButton_click());
            my_award_btn.setVisibility(View.VISIBLE);
            my_award_btn.setBackgroundResource(enable ? R.drawable.shape_gradient_primary_secondary_corners_100 : R.drawable.btn_white10_corners100_bg);
            my_award_btn.setTextColor(getResources().getColor(enable ? R.color.white : R.color.white50));
            my_award_btn.setText(rankReceiveVip.getButton_text());
            my_award_btn.setClickable(enable);
        } else {
            my_award_btn.setVisibility(View.GONE);
        }
    }
}
