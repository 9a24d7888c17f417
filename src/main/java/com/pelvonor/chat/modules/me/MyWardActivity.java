/*
 * Shows two MyWardChildFragment pages, created with "type" 0 and 1, under a tab strip titled from
 * my_shouhu and shouhu_my, plus a back button. onCreate calls initview, initdata and setListener
 * in that order. setListener wires page scrolling to a separate indicator view, then measures the
 * tabs to place that indicator. The indicator moves tx pixels per page, and tx comes from the tab
 * text width.
 */
package com.pelvonor.chat.modules.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.XiaMiTabLayout;
import com.pelvonor.chat.modules.me.fragment.MyWardChildFragment;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class MyWardActivity extends BaseActivity {
    private ImageView backView;
    private ViewPager viewPager;
    private List<Fragment> fragments;
    private XiaMiTabLayout tabLayout;
    private View pagerIndicator;
    /**
     * Pixel distance between neighbouring pages' indicator positions; it stays 0 until
     * setPagerIndicator runs.
     */
    private float tx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_my_ward);
        initview();
        initdata();
        setListener();
    }

    private void initview() {
        backView = findViewById(R.id.back);
        viewPager = findViewById(R.id.viewPager_);
        tabLayout = findViewById(R.id.tabLayout);
        pagerIndicator = findViewById(R.id.viewPagerIndicator);
    }

    private void initdata() {
        fragments = new ArrayList<>();
        MyWardChildFragment myWardFragment = new MyWardChildFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        myWardFragment.setArguments(bundle);
        fragments.add(myWardFragment);

        MyWardChildFragment shouhu_myFragment = new MyWardChildFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 1);
        shouhu_myFragment.setArguments(bundle2);
        fragments.add(shouhu_myFragment);

        // An offscreen limit equal to the page count keeps both pages alive while swiping.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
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
                return position == 0 ? getString(R.string.my_shouhu) : getString(R.string.shouhu_my);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // -2 is PagerAdapter.POSITION_NONE, so after a data-set change the pager treats
                // each page as changed and asks getItem again.
                return -2;
            }
        });
        viewPager.setCurrentItem(0);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectTextSize(OtherUtils.dpToPx(16));
        tabLayout.setNormalTextSize(OtherUtils.dpToPx(14));
        tabLayout.setSelectTextColor(Color.BLACK);
        tabLayout.setNormalTextColor(0xFF333333);

        tabLayout.setPadding(OtherUtils.dpToPx(30));
    }

    private void setListener() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the swipe linearly: with tx of 200 px, halfway from page 0
                // to 1 (offset 0.5) gives 100 px, and resting on page 1 gives 200 px.
                pagerIndicator.setTranslationX((tx * position) + (positionOffset * tx));
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The tabs are refreshed before setPagerIndicator reads their width.
        tabLayout.notifyDataSetChanged();
        setPagerIndicator();
    }

    private void setPagerIndicator() {
        // The indicator is hidden when there are no pages.
        pagerIndicator.setAlpha(fragments.size() == 0 ? 0.0f : 1.0f);
        int textViewWidth = tabLayout.getTextViewWidth();
        // Puts the indicator's left edge 5 dp before the middle of the first tab's text. Example:
        // a 200 px width on a screen where 5 dp is 15 px gives an 85 px margin.
        int margin = textViewWidth / 2 - OtherUtils.dpToPx(5);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pagerIndicator.getLayoutParams();
        params.leftMargin = margin;
        pagerIndicator.setLayoutParams(params);
        tx = textViewWidth;
    }
}
