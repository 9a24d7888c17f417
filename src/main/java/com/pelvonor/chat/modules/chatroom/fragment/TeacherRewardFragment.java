/*
 * Loads a list of entries for the current user from the server and shows the first entry in a
 * header card and the rest in a pull-to-refresh list. initView builds the list and header and then
 * calls loadData. loadData sends a GET through Volley, parses the reply into TeacherRewardList and
 * passes it to setData, which fills the header from entry 0 and gives the rest to the adapter. The
 * header button and adapter row clicks both go to onClickRewardListener. That method posts a
 * claim, reloads the list on success and shows a result dialog. The header view fields are set
 * only in initView and used later by setData.
 */
package com.pelvonor.chat.modules.chatroom.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.jdsjlzx.interfaces.OnRefreshListener;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.util.RecyclerViewUtils;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.TeacherRewardList;
import com.pelvonor.chat.model.TeacherWinSuccessBean;
import com.pelvonor.chat.modules.chatroom.activity.TeacherRewardActivity;
import com.pelvonor.chat.modules.chatroom.adapter.TeacherRewardAdapter;
import com.pelvonor.chat.modules.chatroom.widget.RoomTeacherWinSuccessDialog;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Being a refresh listener lets a pull-down rerun loadData. Being an adapter click listener sends
 * row clicks to the same claim request as the header button.
 */
public class TeacherRewardFragment extends BaseLazyFragment implements OnRefreshListener, TeacherRewardAdapter.onClickReward {

    /**
     * Holds every entry except the first, which setData moves into the header card.
     */
    private TeacherRewardAdapter mTeacherRewardAdapter;

    /**
     * These header views are looked up once in initView and filled on each successful load, so
     * setData depends on initView having run first.
     */
    private SimpleDraweeView mRewardToadyAvatar;
    private LinearLayout mRewardToadyLayout;
    private TextView mRewardToadyName;
    private TextView mRewardToadyMoney;
    private TextView mRewardToadyBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = createView(R.layout.fragment_teacher_reward, inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    protected void initView() {
        super.initView();
        // mLRecyclerView comes from the base class. The request callbacks in this class use it to
        // end the refresh spinner.
        mLRecyclerView = rootView.findViewById(R.id.fragment_recyclerview);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mTeacherRewardAdapter = new TeacherRewardAdapter(getActivity(), new ArrayList<>());
        // The wrapping adapter is what lets the header view sit above the rows of
        // mTeacherRewardAdapter.
        LRecyclerViewAdapter lRecyclerViewAdapter = new LRecyclerViewAdapter(mTeacherRewardAdapter);
        mLRecyclerView.setAdapter(lRecyclerViewAdapter);
        mLRecyclerView.setHasFixedSize(true);
        // Only pull-to-refresh is used, so there is no load-more footer and each refresh reloads
        // the whole list.
        RecyclerViewUtils.removeFooterView(mLRecyclerView);
        mLRecyclerView.setOnRefreshListener(this);
        mTeacherRewardAdapter.setOnClickRewardListener(this);

        // The parent is passed only so layout params resolve, with attachToRoot false;
        // addHeaderView does the actual attaching.
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_teacher_reward_head, (ViewGroup) rootView.getParent(), false);
        lRecyclerViewAdapter.addHeaderView(headerView);

        mRewardToadyLayout = headerView.findViewById(R.id.teacher_reward_today_layout);
        mRewardToadyAvatar = headerView.findViewById(R.id.teacher_reward_today_avatar);
        mRewardToadyName = headerView.findViewById(R.id.teacher_reward_today_name);
        mRewardToadyMoney = headerView.findViewById(R.id.teacher_reward_today_jifen);
        mRewardToadyBtn = headerView.findViewById(R.id.teacher_reward_today_btn);

        // Loading starts here because lazyLoad is empty.
        loadData();
    }

    public void loadData() {
        // Returns when the fragment is detached, because the callbacks below need an activity for
        // dialogs, colours and error views.
        if (getActivity() == null)
            return;
        showLoadingView();
        // The user id is added as an extra query fragment that starts with "&".
        String getRecordUrl = ApiUtils.getApiRankInviteWinnerHistory("&uid=" + PreferenceManager.getInstance().getUserId());
        JsonObjectRequest jor = new JsonObjectRequest(getRecordUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A false result from showErrorCode is treated as a usable reply. A true
                    // result takes the else branch and only clears the loading state.
                    if (!MySingleton.showErrorCode(getActivity(), response)) {
                        hideLoadingView();
                        TeacherRewardList teacherRewardList = JSON.parseObject(response.toString(), TeacherRewardList.class);
                        setData(teacherRewardList);
                    } else {
                        // Stopping the animation, hiding the overlay and ending the refresh keep
                        // the pull-to-refresh spinner from staying up after a server error code.
                        mDrawable.stop();
                        mRl_loading.setVisibility(View.GONE);
                        mLRecyclerView.refreshComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mLRecyclerView.refreshComplete();
                    showNewNoNetWorkView(false, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadData();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLRecyclerView.refreshComplete();
                showNewNoNetWorkView(false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadData();
                    }
                });
            }
        });
        // The timeout starts at 5 s, with 3 retries and a backoff multiplier of 1.0. Volley adds
        // timeout×multiplier on each retry, so the four attempts wait 5, 10, 20 and 40 s.
        jor.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jor);
    }

    private void setData(TeacherRewardList teacherRewardList) {
        // A null reply, a missing list or an empty list all show the same retry view as a network
        // failure. The title below is still applied when present.
        if (teacherRewardList == null || teacherRewardList.getList() == null || teacherRewardList.getList().size() == 0) {
            showNewNoNetWorkView(false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData();
                }
            });
        } else {
            showHasNetWorkView(true);
            // For example, a reply with 5 entries puts entry 0 in the header and the remaining 4
            // in the adapter.
            TeacherRewardList.ListBean listBean = teacherRewardList.getList().get(0);
            mRewardToadyLayout.setVisibility(View.VISIBLE);
            mRewardToadyAvatar.setImageURI(OtherUtils.getFileUrl(listBean.getAvatar()));
            mRewardToadyAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), HomepageActivity.class);
                    // The uid string is parsed to an int because the extra is read as an integer.
                    intent.putExtra("uid", Integer.parseInt(listBean.getUid()));
                    getActivity().startActivity(intent);
                }
            });
            mRewardToadyName.setText(listBean.getNickname());
            mRewardToadyMoney.setText(listBean.getPrize_text());
            mRewardToadyBtn.setText(listBean.getButton_text());
            // Only the exact string "1" enables the button. Null or any other value gives the
            // dimmed, non-clickable style.
            if (listBean.getButton_click() != null && "1".equals(listBean.getButton_click())) {
                mRewardToadyBtn.setBackgroundResource(R.drawable.shape_gradient_primary_secondary_corners_100);
                mRewardToadyBtn.setTextColor(getActivity().getResources().getColor(R.color.white));
                mRewardToadyBtn.setClickable(true);
            } else {
                mRewardToadyBtn.setBackgroundResource(R.drawable.btn_white10_corners100_bg);
                mRewardToadyBtn.setTextColor(getActivity().getResources().getColor(R.color.white50));
                mRewardToadyBtn.setClickable(false);
            }
            // Copied into a local so the listener claims the winner id from this load, not a later
            // one.
            String winner_id = listBean.getWinner_id();
            mRewardToadyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickRewardListener(winner_id);
                }
            });
            // Calling setOnClickListener makes a view clickable again, so the clickable flag has
            // to be reapplied after the listener is set.
            mRewardToadyBtn.setClickable("1".equals(listBean.getButton_click()));

            // Removing entry 0 from the parsed list keeps the header entry from showing twice.
            teacherRewardList.getList().remove(0);
            // Clearing first makes each refresh replace the rows instead of adding to them.
            mTeacherRewardAdapter.clear();
            mTeacherRewardAdapter.addAll(teacherRewardList.getList());
        }

        // The title is pushed only when the host is TeacherRewardActivity. This runs even when the
        // list was empty.
        if (teacherRewardList != null && !TextUtils.isEmpty(teacherRewardList.getTitle()) && getActivity()instanceof TeacherRewardActivity) {
            ((TeacherRewardActivity) getActivity()).setTitle(teacherRewardList.getTitle());
        }
        mLRecyclerView.refreshComplete();
    }

    /**
     * Intentionally empty, since loading is driven by initView and onRefresh.
     */
    @Override
    protected void lazyLoad() {
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void onClickRewardListener(String winner_id) {
        // The blocking popup is hidden in both the success and the error callback.
        PopLoading.getInstance().show(getActivity());
        String getRecordUrl = ApiUtils.getApiRankGetInviteWinnerPrize("&uid=" + PreferenceManager.getInstance().getUserId() + "&winner_id=" + winner_id);
        JsonObjectRequest jor = new JsonObjectRequest(getRecordUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    PopLoading.getInstance().hide(getActivity());
                    if (!MySingleton.showErrorCode(getContext(), response)) {
                        // The list is reloaded so the header button reflects the new state. The
                        // dialog is built from the same claim reply.
                        loadData();
                        TeacherWinSuccessBean teacherWinSuccessBean = JSON.parseObject(response.toString(), TeacherWinSuccessBean.class);
                        RoomTeacherWinSuccessDialog roomTeacherWinSuccessDialog = new RoomTeacherWinSuccessDialog(getActivity(), teacherWinSuccessBean);
                        roomTeacherWinSuccessDialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(getActivity());
                error.printStackTrace();
            }
        });
        // Zero retries, so a claim is sent only once with a single 5 s timeout and is never
        // repeated after a timeout.
        jor.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jor);
    }
}
