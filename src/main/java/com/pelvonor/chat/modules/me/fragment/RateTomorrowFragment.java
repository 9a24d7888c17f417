/*
 * Shows the expected next-day share rates with the same header layout and task list as the today
 * screen, labelled "预计分成". initView wires an LRecyclerView with a header and no footer or
 * pull-to-refresh, then calls initData. initData requests "next_day_rate_data", parses it with
 * fastjson, and appends the tasks. It fills the header through setData only when the task list is
 * not empty. lazyLoad does nothing, so loading happens only from initView.
 */
package com.pelvonor.chat.modules.me.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.alibaba.fastjson.JSON;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.util.RecyclerViewUtils;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.model.RateTomorrow;
import com.pelvonor.chat.modules.me.adapter.RateTaskAdapter;
import com.pelvonor.chat.utils.FontsUtil;

public class RateTomorrowFragment extends BaseLazyFragment {

    private TextView tv_today;
    private TextView mRateDefaultPercent;
    private TextView mRateNowPercent;
    private TextView mRateMostPercent;
    private RateTaskAdapter mAdapter;
    private LRecyclerViewAdapter mLRecyclerViewAdapter;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be assigned here before initView runs, since every view is found through
        // it.
        rootView = createView(R.layout.fragment_room_rate_tomorrow,inflater,container,savedInstanceState);

        return rootView;
    }

    /**
     * Empty, so becoming visible does not trigger a reload.
     */
    @Override
    protected void lazyLoad() {

    }


    @Override
    protected void initView() {
        super.initView();
        // mLRecyclerView is inherited from the base class. The wrapper adapter below lets the
        // header sit at the first position.
        mLRecyclerView = rootView.findViewById(R.id.rate_recycleview);
        mAdapter = new RateTaskAdapter(getActivity());
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLRecyclerView.setHasFixedSize(true);
        // The list is loaded once: no pull-to-refresh and no footer.
        mLRecyclerView.setPullRefreshEnabled(false);
        RecyclerViewUtils.removeFooterView(mLRecyclerView);

        // rootView supplies layout parameters only, and addHeaderView does the attaching.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.divide_head_view_layout, (ViewGroup) rootView, false);
        mLRecyclerViewAdapter.addHeaderView(header);


        tv_today = header.findViewById(R.id.tv_today);
        // The shared header layout's label is the only thing marking this as the expected-rate
        // view.
        tv_today.setText("预计分成");
        mRateDefaultPercent = header.findViewById(R.id.tv_default_num);
        mRateNowPercent = header.findViewById(R.id.tv_today_num);
        mRateMostPercent = header.findViewById(R.id.tv_tomorrow_num);


        // The cast assumes a SimpleItemAnimator. Disabling change animations avoids flicker on row
        // updates.
        SimpleItemAnimator animator = (SimpleItemAnimator) mLRecyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        animator.setChangeDuration(0);

        initData();
    }

    /**
     * addAll appends, so every call adds the returned tasks again after any already shown.
     */
    public void initData() {

        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("next_day_rate_data")).start((response, code) -> {

            if (code == Request.ErrorCode.NO_ERROR) {
                RateTomorrow rateTodayData = JSON.parseObject(response,RateTomorrow.class);
                // Here the header is set only inside this branch. An empty task list therefore
                // leaves the rate figures at their layout defaults.
                if(!rateTodayData.getNext_day_rate_data().getTask().isEmpty() && rateTodayData.getNext_day_rate_data().getTask().size() > 0){
                    mAdapter.addAll(rateTodayData.getNext_day_rate_data().getTask());
                    setData(rateTodayData);
                }

            }

            // null stands for the Kotlin Unit the callback must return.
            return null;
        });

    }

    /**
     * Needs the views found in initView. Each rate gets the DIN font and a "%" suffix; for
     * example, a max_rate of 50 becomes "50%".
     */
    public void setData(RateTomorrow data){
        mRateDefaultPercent.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        mRateNowPercent.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        mRateMostPercent.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());

        mRateDefaultPercent.setText(data.getNext_day_rate_data().getDefault_rate() + "%");
        mRateNowPercent.setText(data.getNext_day_rate_data().getRate() + "%");
        mRateMostPercent.setText(data.getNext_day_rate_data().getMax_rate() + "%");
    }

}
