/*
 * Shows the same tabbed ranking pages as a fragment, but fetches its own data. After the activity
 * is created, and only while no ranks are loaded, IndexHelper delivers the menu config JSON.
 * setData parses that JSON into a MenuConfigModel and takes its rank list. Each rank's children
 * and type become arguments of the matching child page. The inflated view is kept in a field, so
 * later onCreateView calls return it without rebuilding the pager or fragments.
 */
package com.pelvonor.chat.modules.rank;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.model.MenuConfigModel;
import com.pelvonor.chat.modules.index.IndexHelper;
import com.pelvonor.chat.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RankFragment extends BaseFragment {

    private ViewPager viewPager;
    private List<Fragment> fragments = new ArrayList<>();
    private List<MenuConfigModel.Rank> mRankList = new ArrayList<>();
    /**
     * Cached root view; once set, onCreateView skips inflation and setup.
     */
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The fragments and the adapter are created only on the first inflation, so pages are
        // never added twice.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_rank, container, false);
            initChildFragments();
            initView();
        }
        return contentView;
    }

    private void initChildFragments() {
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
        fragments.add(new RankChildrenFragment());
    }

    private void initView() {
        viewPager = contentView.findViewById(R.id.viewPager);
        // Keeps up to eight pages on each side alive, more than the five pages that exist.
        viewPager.setOffscreenPageLimit(8);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return mRankList.size();
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return mRankList.get(position).getLabel();
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips the fetch once ranks are loaded, so re-creating the view does not reload the
        // config.
        if (mRankList.isEmpty()) {
            IndexHelper.getInstance().getMenuConfig(getContext(), result -> {
                System.out.println("mRankList == " + result);
                setData(result);
            });
        }
    }

    /**
     * Replaces the ranks with those in the config, gives each page its tab children and parent
     * type, refreshes the adapter and selects the picked page.
     */
    private void setData(String configJson) {
        mRankList.clear();
        MenuConfigModel config = JSONUtil.fromJSON(configJson, MenuConfigModel.class);
        List<MenuConfigModel.Rank> rank = config.getRank();
        // When the config has no rank list, mRankList stays empty and the pager shows zero pages.
        if (rank != null) {
            mRankList.addAll(rank);
            for (int i = 0; i < mRankList.size(); i++) {
                String type = mRankList.get(i).getType();
                ArrayList children = new ArrayList<>(mRankList.get(i).getChildren());
                Bundle args = new Bundle();
                args.putSerializable("tabs", children);
                // The rank type goes under the key "parent".
                args.putSerializable("parent", type);
                fragments.get(i).setArguments(args);
            }
        }
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        // Uses the first rank whose pick is "1", or page 0 if none has it.
        int index = 0;
        for (int i = 0; i < mRankList.size(); i++) {
            if (TextUtils.equals(mRankList.get(i).getPick(), "1")) {
                index = i;
                break;
            }
        }
        int finalIndex = index;
        viewPager.post(() -> viewPager.setCurrentItem(finalIndex));
    }
}
