/*
 * Shows ranking lists as swipeable pages with a tab strip, inside a full activity. The intent
 * carries a list of JSON strings, and each string is parsed into one MenuConfigModel.Rank that
 * drives one page. The activity closes at once if that list is missing or empty. onCreate builds
 * the fragments and views before setData runs, because setData writes arguments into those
 * fragments and refreshes the adapter and tab layout. A separate indicator view under the tabs
 * slides with the pager by one tab width per page.
 */
package com.pelvonor.chat.modules.rank;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.XiaMiTabLayout;
import com.pelvonor.chat.model.MenuConfigModel;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RankActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key whose value is a string ArrayList; each entry is one JSON-encoded rank, and
     * entry order becomes page order.
     */
    public static final String RANK_CONFIG = "rank_config";

    private ViewPager viewPager;
    /**
     * Five pages are created up front; setData gives page i the arguments built from rank i.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private XiaMiTabLayout tabLayout;
    /**
     * Parsed ranks; its size is the adapter's page count, so the pager shows no pages until
     * setData fills it.
     */
    private List<MenuConfigModel.Rank> mRankList = new ArrayList<>();
    private View pagerIndicator;
    /**
     * Pixels the indicator moves per page, taken from the tab text width in setPagerIndicator; it
     * stays 0 until then.
     */
    private float tx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_rank);
        hideStatusBar();
        initChildFragments();
        initView();
        List<String> ranks = getIntent().getStringArrayListExtra(RANK_CONFIG);
        if (ranks == null || ranks.isEmpty()) {
            finish();
        } else {
            setData(ranks);
        }
    }

    private void initChildFragments() {
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
    }

    private void initView() {
        ConstraintLayout titleBar = findViewById(R.id.title_bar);
        // The title bar grows by the status bar height so its 44dp of content sits below the
        // status bar hidden by hideStatusBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleBar.getLayoutParams();
            params.height = OtherUtils.dpToPx(44) + OtherUtils.getStatusBarHeight(this);
            titleBar.setLayoutParams(params);
        }
        findViewById(R.id.iv_back).setOnClickListener(this);
        viewPager = findViewById(R.id.viewPager);
        // Keeps up to four pages on each side alive, which covers all five pages, so none is
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                // The count follows mRankList, not fragments, so only as many pages as parsed
                // ranks are shown.
                return mRankList.size();
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return mRankList.get(position).getLabel();
            }
        });

        pagerIndicator = findViewById(R.id.viewPagerIndicator);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {
                // The offset within the page is added to the page index, e.g. tx 120, position 1,
                // offset 0.5 gives 120 + 60 = 180 px.
                pagerIndicator.setTranslationX(tx * position + tx * v);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setSelectTextSize(OtherUtils.dpToPx(16));
        tabLayout.setNormalTextSize(OtherUtils.dpToPx(14));
        tabLayout.setSelectTextColor(0xFF000000);
        tabLayout.setNormalTextColor(0xFF333333);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Parses every JSON entry, gives each page its tab children and the current room id, refreshes
     * pager and tabs, then selects the picked page.
     */
    private void setData(List<String> rankList) {
        mRankList.clear();
        for (String json : rankList) {
            MenuConfigModel.Rank rank = JSONUtil.fromJSON(json, MenuConfigModel.Rank.class);
            mRankList.add(rank);
        }
        if (mRankList != null) {
            for (int i = 0; i < mRankList.size(); i++) {
                // The children are copied into an ArrayList so they can be stored as a
                // Serializable argument.
                ArrayList children = new ArrayList<>(mRankList.get(i).getChildren());
                Bundle args = new Bundle();
                args.putSerializable("tabs", children);
                // The room id is read once, when the arguments are built.
                args.putString("room_id", RoomController.getInstance().getRoomManager().getRoomId());
                fragments.get(i).setArguments(args);
            }
        }
        // The pager and tab strip must both be notified, or they keep the old page count and
        // titles.
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        tabLayout.notifyDataSetChanged();

        // Selects the first rank whose pick is "1" and otherwise page 0, e.g. picks "0","1","1"
        // give index 1.
        int index = 0;
        for (int i = 0; i < mRankList.size(); i++) {
            if (TextUtils.equals(mRankList.get(i).getPick(), "1")) {
                index = i;
                break;
            }
        }
        int finalIndex = index;
        // Posted, so the selection runs on a later UI pass after the pager has taken in the new
        // data.
        viewPager.post(() -> viewPager.setCurrentItem(finalIndex));
        setPagerIndicator();
    }

    /**
     * Places the indicator under the first tab: left margin = half the tab text width minus 5dp,
     * e.g. width 120 px and 5dp = 15 px give margin 45. That width also becomes tx.
     */
    private void setPagerIndicator() {
        pagerIndicator.setAlpha(fragments.size() == 0 ? 0f : 1f);
        int width = tabLayout.getTextViewWidth();
        int margin = width / 2 - OtherUtils.dpToPx(5);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) pagerIndicator.getLayoutParams();
        params.leftMargin = margin;
        pagerIndicator.setLayoutParams(params);
        tx = width;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        }
    }
}
