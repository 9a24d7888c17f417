/*
 * Shows the daily invite ranking as the second page of InviteRankFragment's pager. initData
 * fetches the rank list with Volley, fills the adapter, and sets the footer row that shows the
 * current user's own rank, tip and award button. It also reports the rule text back to the parent
 * through setTv_rule with page index 1, so it only works while hosted by InviteRankFragment.
 * Errors and malformed responses both end in the no-network view, whose click listener calls
 * initData again.
 */
package com.pelvonor.chat.modules.invite;

import android.graphics.Color;
import android.os.Bundle;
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
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.RankReceiveVip;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.invite.adapter.InviteDayRankAdapter;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

import org.json.JSONObject;

public class InviteDayRankFragment extends BaseLazyFragment {
    /**
     * The data adapter is wrapped by mLRecyclerViewAdapter, which the list actually uses, so
     * changes must be announced on the wrapper.
     */
    private InviteDayRankAdapter mInviteDayRankAdapter;

    private LRecyclerViewAdapter mLRecyclerViewAdapter;

    /**
     * Footer container holding the user's avatar, rank, tip and award button; setFoot hides or
     * shows it as a whole.
     */
    private View fragment_ranking_my_layout;
    private SimpleDraweeView my_avator;
    private TextView my_rank;
    private Button my_award_btn;
    private TextView tv_difference;

    /**
     * rootView and mLRecyclerView are inherited fields that the base fragment and this class
     * share.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(R.layout.fragment_ranking, inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Called by the lazy-loading base; it runs the same request as the end of initView.
     */
    @Override
    protected void lazyLoad() {
        initData();
    }

    /**
     * Restyles the shared ranking layout for this page: transparent backgrounds, a visible shadow,
     * and black and half-black texts in the footer.
     */
    @Override
    protected void initView() {
        super.initView();
        // The root background is made transparent so the parent's background shows through.
        rootView.findViewById(R.id.root).setBackgroundColor(Color.TRANSPARENT);
        fragment_ranking_my_layout = rootView.findViewById(R.id.fragment_ranking_my_layout);
        fragment_ranking_my_layout.setBackgroundColor(Color.TRANSPARENT);
        rootView.findViewById(R.id.iv_shadow).setVisibility(View.VISIBLE);

        //RecyclerView
        mLRecyclerView = rootView.findViewById(R.id.fragment_ranking_recyclerview);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mInviteDayRankAdapter = new InviteDayRankAdapter();
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mInviteDayRankAdapter);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        // Pull-to-refresh is turned off and the footer view removed, so the list only reloads
        // through initData.
        mLRecyclerView.setPullRefreshEnabled(false);
        mLRecyclerView.setHasFixedSize(true);
        // With the footer view removed, the list has no load-more row.
        RecyclerViewUtils.removeFooterView(mLRecyclerView);

        // Sets the empty-state background before any data arrives.
        setNewEmptyBg(0, getResources().getColor(R.color.black3));

        my_rank = rootView.findViewById(R.id.fragment_ranking_my_rank);
        my_rank.setTextColor(Color.BLACK);
        my_avator = rootView.findViewById(R.id.fragment_ranking_my_avator);
        my_award_btn = rootView.findViewById(R.id.fragment_ranking_my_btn);
        // Red selector background set here; setFoot replaces it once data with button text
        // arrives.
        my_award_btn.setBackgroundResource(R.drawable.invite_receive_btn_bg_selector_red);
        tv_difference = rootView.findViewById(R.id.tv_difference);
        tv_difference.setTextColor(getResources().getColor(R.color.black50));

        // Only onScrollStateChanged does any work; the other callbacks are required by the
        // interface.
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

            // Fresco image requests are paused while the list is being dragged or settling after a
            // fling, and resumed once it stops.
            @Override
            public void onScrollStateChanged(int state) {
                switch (state) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Fresco.getImagePipeline().pause();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Fresco.getImagePipeline().pause();
                        break;
                    // Other scroll states leave the pipeline as it is.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        Fresco.getImagePipeline().resume();
                        break;
                }
            }
        });
        // Loads data right after the views exist, so the first page does not wait for lazyLoad.
        initData();
    }


    /**
     * Each call shows the loading view and sends a fresh request; retries from the empty or error
     * view come back here.
     */
    private void initData() {
        showLoadingView();//显示正在加载页面
        // Asks for the invite ranking over the daily period.
        String url = ApiUtils.getApiRank("&type=invite&time_type=day");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The whole response handling is in one try, so any parse or binding
                        // failure is shown as the no-network state.
                        try {
                            hideLoadingView();//隐藏正在加载页面
                            // fastjson parses the raw JSON text into RankReceiveVip; missing
                            // fields come back null or default.
                            RankReceiveVip rankReceiveVip = JSON.parseObject(response.toString(), RankReceiveVip.class);
                            List<User> users = rankReceiveVip.getList();
                            // Old rows are cleared before new ones arrive, so a reload never
                            // appends to the previous list.
                            mInviteDayRankAdapter.clear();
                            // Runs before the list check, so the rule button is updated even when
                            // the list is empty.
                            setRuleVisiblity(rankReceiveVip);
                            // With a list present, the first argument is true when it has rows,
                            // e.g. 5 users give true and 0 users give false. A null list skips
                            // this call.
                            if (users != null) {
                                showNewNoNetWorkView(users.size() > 0, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        initData();
                                    }
                                });
                            }
                            // The footer appears only when at least one ranked user exists;
                            // otherwise setFoot(null) hides it.
                            if (users != null && users.size() != 0) {
                                setFoot(rankReceiveVip);
                                mInviteDayRankAdapter.addAll(users);
                            } else {
                                setFoot(null);
                            }
                            // Notifies the wrapper, not the inner adapter, because the wrapper is
                            // what the RecyclerView holds.
                            mLRecyclerViewAdapter.notifyDataSetChanged();
                            mLRecyclerView.refreshComplete();
                        } catch (Exception e) {
                            // Falls back to the same retryable state as a network error.
                            e.printStackTrace();
                            showNewNoNetWorkView(false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    initData();
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {
            // Network failures end the refresh and show the retry view; the list keeps whatever
            // rows it had.
            @Override
            public void onErrorResponse(VolleyError error) {
                mLRecyclerView.refreshComplete();
                showNewNoNetWorkView(false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        initData();
                    }
                });
            }
        });
        // 5000 ms timeout, up to 3 retries, backoff multiplier 1.0 so every attempt waits the same
        // time.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Passes 1, this page's index in the parent pager, so the parent ignores the update unless the
     * day page is showing; a non-empty intro shows the rule button, anything else hides it with
     * empty text.
     */
    private void setRuleVisiblity(RankReceiveVip rankReceiveVip) {
        if (rankReceiveVip != null && rankReceiveVip.getIntro() != null && !rankReceiveVip.getIntro().isEmpty()) {
            ((InviteRankFragment) getParentFragment()).setTv_rule(View.VISIBLE, rankReceiveVip.getIntro(), 1);
        } else {
            ((InviteRankFragment) getParentFragment()).setTv_rule(View.GONE, "", 1);
        }
    }

    /**
     * A null argument hides the whole footer and clears its rank text.
     */
    private void setFoot(RankReceiveVip rankReceiveVip) {
        if (rankReceiveVip == null) {
            my_rank.setText("");
            my_award_btn.setVisibility(View.GONE);
            tv_difference.setVisibility(View.GONE);
            fragment_ranking_my_layout.setVisibility(View.GONE);
            return;
        }
        // The footer avatar always comes from the locally stored user avatar, not from the
        // response.
        fragment_ranking_my_layout.setVisibility(View.VISIBLE);
        my_avator.setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));

        // The tip line is shown only for a non-empty my_tips string.
        if (rankReceiveVip.getMy_tips() != null && !rankReceiveVip.getMy_tips().isEmpty()) {
            tv_difference.setVisibility(View.VISIBLE);
            tv_difference.setText(rankReceiveVip.getMy_tips());
        } else {
            tv_difference.setVisibility(View.GONE);
        }
        // Rank 37 shows "排名：37", rank 1500 shows "排名：1000+", and rank 0 or below shows "暂无排名".
        my_rank.setText(rankReceiveVip.getRank() > 0 ? ("排名：" + (rankReceiveVip.getRank() > 1000 ? "1000+" : +rankReceiveVip.getRank())) : "暂无排名");

        // The raw rank is kept as the button tag for whoever handles the button later.
        my_award_btn.setTag(rankReceiveVip.getRank());

        // No button text means no button; with text, button_click "1" gives the primary gradient,
        // white text and a clickable button.
        if (rankReceiveVip.getButton_text() != null && !rankReceiveVip.getButton_text().isEmpty()) {
            my_award_btn.setVisibility(View.VISIBLE);
            // Any button_click value other than "1" gets the dim background, half-white text and
            // an unclickable button.
            my_award_btn.setBackgroundResource(rankReceiveVip.getButton_click().equals("1") ? R.drawable.shape_gradient_primary_secondary_corners_100 : R.drawable.btn_white10_corners100_bg);
            my_award_btn.setTextColor(rankReceiveVip.getButton_click().equals("1") ? getActivity().getResources().getColor(R.color.white) : getActivity().getResources().getColor(R.color.white50));
            my_award_btn.setText(rankReceiveVip.getButton_text());
            my_award_btn.setClickable(rankReceiveVip.getButton_click().equals("1"));
        } else {
            my_award_btn.setVisibility(View.GONE);
        }
    }

}
