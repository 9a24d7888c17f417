/*
 * Shows a mentor dashboard: a summary header filled from the "master/overview" endpoint, a
 * collapsing app bar whose action bar fades to white as it scrolls, and a tab strip bound to a
 * ViewPager of four TitleFragment pages. onCreate binds the views and installs the scroll and tab
 * listeners. It must call initViewPager before setupWithViewPager, so the tabs can take their
 * labels from the adapter's page titles. The shared fragments list feeds both the adapter and the
 * tab listener's title restoring. The header is refetched on every resume, and clicks are routed
 * through onClick.
 */
package com.torvalia.qingshu.modules.me;

import android.animation.ArgbEvaluator;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torvalia.qingshu.base.RootActivity;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.MentorSystemInfo;
import com.torvalia.qingshu.widgets.BindMentorDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.utils.FontsUtil;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.List;

public class MentorSystemActivity extends RootActivity implements View.OnClickListener {

    private TextView mTitle;
    private ImageView backButton;
    private ConstraintLayout actionBarLayout;
    private TextView apprenticeCount, totalIncome, bindMentor, masterNike, masterComplete;
    private TextView angelTextView;
    private SimpleDraweeView masterImg;
    private ViewPager tabViewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menttor_system);

        int statusBarHeight = ScreenUtil.getStatusBarHeight(this);

        View mentor_collapsingToolbarLayout = findViewById(R.id.mentor_collapsingToolbarLayout);
        // The collapsed height is the status bar plus 44dp, so a fully collapsed bar still leaves
        // room for the status bar and the action bar row.
        mentor_collapsingToolbarLayout.setMinimumHeight(statusBarHeight + ScreenUtil.dip2px(44));

        actionBarLayout = findViewById(R.id.mentor_actionBar);
        backButton = findViewById(R.id.mentor_backButton);
        mTitle = findViewById(R.id.mentor_system_title);

        apprenticeCount = findViewById(R.id.mentor_system_apprentice_count);
        totalIncome = findViewById(R.id.mentor_system_income);
        bindMentor = findViewById(R.id.mentor_system_my_mentor);
        masterImg = findViewById(R.id.mentor_system_master_iv);
        masterNike = findViewById(R.id.mentor_system_master_nike);
        masterComplete = findViewById(R.id.mentor_system_master_complete);

        tableLayout = findViewById(R.id.mentor_tabLayout);
        tabViewPager = findViewById(R.id.mentor_viewPager);

        angelTextView = findViewById(R.id.mentor_system_angel_count);
        backButton.setOnClickListener(this);

        bindMentor.setOnClickListener(this);
        findViewById(R.id.mentor_system_income_detail).setOnClickListener(this);

        apprenticeCount.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());
        totalIncome.setTypeface(FontsUtil.INSTANCE.getDINCondensedBoldWoff());

        final AppBarLayout appBarLayout = findViewById(R.id.mentor_appBarLayout);
        final ArgbEvaluator evaluator = new ArgbEvaluator();
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The collapsed fraction (offset over total scroll range, 0 to 1) is scaled by
                // 0.2868, so the fade completes early. For example, offset -100 with range 1000
                // gives 0.1 / 0.2868 ≈ 0.35.
                float percent = Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()) / 0.2868f;
                if (percent <= 1.f) {
                    // ArgbEvaluator interpolates each channel between transparent white and opaque
                    // white. Values above 1 are clamped by the else branch to solid white.
                    actionBarLayout.setBackgroundColor((int) evaluator.evaluate(percent, 0x00_ff_ff_ff, 0xff_ff_ff_ff));
                } else {
                    actionBarLayout.setBackgroundColor(0xff_ff_ff_ff);
                }
                // Past the scaled midpoint the bar is light enough that the dark back icon, dark
                // status bar icons and dark title are used instead of white ones.
                if (percent > 0.5f) {
                    backButton.setImageResource(R.drawable.icon_back_hei);
                    setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.DARK);
                    mTitle.setTextColor(0xCC_00_00_00);
                } else {
                    backButton.setImageResource(R.drawable.icon_back_bai);
                    setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.LIGHT);
                    mTitle.setTextColor(0xff_ff_ff_ff);
                }
            }
        });


        tableLayout.setTabTextColors(0xff_66_66_66, 0xff_33_33_33);
        tableLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView textView;
                // A tab gets its TextView custom view the first time it is selected. The styling
                // itself is delegated to onTabReselected, which sets 14dp bold text and the
                // fragment's title.
                if (tab.getCustomView() == null) {
                    textView = new TextView(MentorSystemActivity.this);
                    textView.setGravity(Gravity.CENTER);
                } else {
                    textView = (TextView) tab.getCustomView();
                }
                tab.setText(textView.getText());
                tab.setCustomView(textView);
                onTabReselected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Only reached for a tab that was selected before, so onTabSelected has already
                // installed the TextView custom view. The tab reverts to 12dp non-bold with its
                // title read again from fragments.
                TextView textView = (TextView) tab.getCustomView();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                textView.getPaint().setFakeBoldText(false);
                textView.setText(fragments.get(tab.getPosition()).getTitle());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                TextView textView = (TextView) tab.getCustomView();
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.getPaint().setFakeBoldText(true);
                textView.setText(fragments.get(tab.getPosition()).getTitle());
            }
        });
        // The adapter must exist before setupWithViewPager, because the tabs are built from the
        // adapter's page count and titles.
        initViewPager();
        tableLayout.setupWithViewPager(tabViewPager);

        if (getIntent() != null) {
            // A missing "page" extra falls back to the first page, index 0.
            tabViewPager.setCurrentItem(getIntent().getIntExtra("page", 0));
        }
    }

    /**
     * Fetches the overview asynchronously and fills the counts and the angel text on success. It
     * then picks one of three header states from my_master: null shows the bind button, status "1"
     * shows the avatar and nickname, and status "3" shows the completed label. Any other status
     * leaves visibility as it was. The loading popup is hidden whether or not the request failed.
     */
    private void initData() {
        final RequestUtil requestUtil = RequestUtil.Companion.getInstance();
        requestUtil.get("master/overview").start((s, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                MentorSystemInfo response = JSONUtil.fromJSON(s, MentorSystemInfo.class);
                apprenticeCount.setText(response.getData().getApprentice_count());
                totalIncome.setText(response.getData().getTotal_income());
                angelTextView.setText(response.getData().getAngelText());
                if (response.getData().getMy_master() == null) {
                    bindMentor.setVisibility(View.VISIBLE);
                    masterImg.setVisibility(View.GONE);
                    masterNike.setVisibility(View.GONE);
                    masterComplete.setVisibility(View.GONE);
                } else {
                    if ("1".equals(response.getData().getMy_master().getStatus())) {
                        masterImg.setImageURI(OtherUtils.getFileUrl(response.getData().getMy_master().getField_avatar()));
                        masterNike.setText(response.getData().getMy_master().getNickname());
                        bindMentor.setVisibility(View.GONE);
                        masterImg.setVisibility(View.VISIBLE);
                        masterNike.setVisibility(View.VISIBLE);
                        masterComplete.setVisibility(View.GONE);
                    } else if ("3".equals(response.getData().getMy_master().getStatus())) {
                        bindMentor.setVisibility(View.GONE);
                        masterImg.setVisibility(View.GONE);
                        masterNike.setVisibility(View.GONE);
                        masterComplete.setVisibility(View.VISIBLE);
                    }
                }
            }
            PopLoading.getInstance().hide(this);
            // The callback's declared return type requires a value, so null is returned.
            return null;
        });

    }

    /**
     * The pages come straight from fragments.
     */
    private class MFragmentAdapter extends FragmentPagerAdapter {

        public MFragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // These titles become the tab labels through setupWithViewPager.
            return fragments.get(position).getTitle();
        }
    }

    private TabLayout tableLayout;
    /**
     * Stays null until initViewPager runs. The adapter and the tab listener index it by tab or
     * page position.
     */
    private List<TitleFragment> fragments = null;

    private void initViewPager() {
        // With four pages, a limit of 3 on each side keeps every page's fragment alive once
        // created.
        tabViewPager.setOffscreenPageLimit(3);
        fragments = new ArrayList<>();
        ApprenticeFragment apprenticeFragment = new ApprenticeFragment();
        SevenTaskFragment sevenTaskFragment = new SevenTaskFragment();
        ThirtyTaskFragment thirtyTaskFragment = new ThirtyTaskFragment();
        ApprenticeApplyFragment mApplyFragment = new ApprenticeApplyFragment();

        fragments.add(apprenticeFragment);
        fragments.add(sevenTaskFragment);
        fragments.add(thirtyTaskFragment);
        fragments.add(mApplyFragment);

        MFragmentAdapter fragmentAdapter = new MFragmentAdapter(getSupportFragmentManager());
        tabViewPager.setAdapter(fragmentAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mentor_backButton:
                finish();
                break;
            case R.id.mentor_system_my_mentor:
                // Binding is offered only when the launching intent carries a non-zero
                // "matchmaker_level". A missing extra defaults to 0 and shows the toast instead.
                if (getIntent() != null && getIntent().getIntExtra("matchmaker_level", 0) != 0) {
                    new BindMentorDialog(this).show(0);
                } else {
                    ToastUtils.getInstance().showToast("只有红娘才可以绑定师傅");
                }
                break;
            case R.id.mentor_system_income_detail:
                startActivity(new Intent(this, IncomeDetailActivity.class));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first start and again on each return, for example from IncomeDetailActivity,
        // so the header reflects the latest server data.
        initData();
    }
}
