/*
 * Shows today's share rates: a header with the default, current and maximum rate, above a list of
 * rate tasks. onCreateView builds rootView through the base class's createView, and initView
 * builds the list and header and then calls initData. initData requests "rate_data", appends the
 * tasks to the adapter and fills the header through setData. lazyLoad does nothing, so data loads
 * only from initView.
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

import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.github.jdsjlzx.recyclerview.LRecyclerView;
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter;
import com.github.jdsjlzx.util.RecyclerViewUtils;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseLazyFragment;
import com.pelvonor.chat.model.RateToday;
import com.pelvonor.chat.modules.me.adapter.RateTaskAdapter;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.JSONUtil;

public class RateTodayFragment extends BaseLazyFragment {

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
        // rootView must be set here, because initView finds every view through it.
        rootView = createView(R.layout.fragment_rate_today,inflater,container,savedInstanceState);

        return rootView;
    }

    /**
     * Empty on purpose in effect: the fragment becoming visible starts no reload, only initView
     * loads data.
     */
    @Override
    protected void lazyLoad() {

    }


    @Override
    protected void initView() {
        super.initView();
        // mLRecyclerView is a field inherited from the base class.
        mLRecyclerView = rootView.findViewById(R.id.rate_recycleview);
        mAdapter = new RateTaskAdapter(getActivity());
        // The wrapper adds header support, so the header takes the first position ahead of the
        // task rows.
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(mAdapter);
        mLRecyclerView.setAdapter(mLRecyclerViewAdapter);
        mLRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLRecyclerView.setHasFixedSize(true);
        // Pull-to-refresh is off and the footer is removed, so the list is filled once and shows
        // no load-more footer.
        mLRecyclerView.setPullRefreshEnabled(false);
        RecyclerViewUtils.removeFooterView(mLRecyclerView);

        // rootView is passed only for layout parameters. The header is attached through
        // addHeaderView instead.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.divide_head_view_layout, (ViewGroup) rootView, false);
        mLRecyclerViewAdapter.addHeaderView(header);


        mRateDefaultPercent = header.findViewById(R.id.tv_default_num);
        tv_today = header.findViewById(R.id.tv_today);
        // The header layout is shared with the tomorrow screen. Only this label tells the two
        // apart.
        tv_today.setText("今日分成");
        mRateNowPercent = header.findViewById(R.id.tv_today_num);
        mRateMostPercent = header.findViewById(R.id.tv_tomorrow_num);


        // The cast assumes the list's animator is a SimpleItemAnimator. Turning off change
        // animations stops rows from flashing when they update.
        SimpleItemAnimator animator = (SimpleItemAnimator) mLRecyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        animator.setChangeDuration(0);

        initData();
    }

    /**
     * Depends on initView having found the three text views. Each value gets the DIN font and a
     * "%" suffix; for example, a default_rate of 30 shows "30%".
     */
    public void setData(RateToday data){

        mRateDefaultPercent.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        mRateNowPercent.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        mRateMostPercent.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());

        mRateDefaultPercent.setText(data.getRate_data().getDefault_rate() + "%");
        mRateNowPercent.setText(data.getRate_data().getRate() + "%");
        mRateMostPercent.setText(data.getRate_data().getMax_rate() + "%");
    }


    public void initData() {

        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("rate_data")).start((response, code) -> {

            // On any other code nothing changes, so the header keeps its layout defaults.
            if (code == Request.ErrorCode.NO_ERROR) {
                RateToday rateTodayData = (RateToday) JSONUtil.fromJSON(response, RateToday.class);
                // The header figures are filled whether or not there are tasks. addAll appends, so
                // every initData call adds the tasks again.
                if(!rateTodayData.getRate_data().getTask().isEmpty() && rateTodayData.getRate_data().getTask().size() > 0){
                    mAdapter.addAll(rateTodayData.getRate_data().getTask());
                }
                setData(rateTodayData);

            }

            // Returning null satisfies the Kotlin Unit-returning callback.
            return null;
        });

    }

}
