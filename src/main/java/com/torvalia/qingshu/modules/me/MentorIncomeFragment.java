/*
 * Hosts four child fragments in a ViewPager linked to a TabLayout, and each tab's label comes from
 * its fragment's getTitle. The tab listener replaces each tab's view with a TextView so that the
 * selected tab is drawn at 14dp bold and the others at 12dp plain. The page index from
 * setIntentData is used as the starting page only if it is set before the view is first created,
 * since initView reads it once.
 */
package com.torvalia.qingshu.modules.me;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.yixin.qingshu.R;

import java.util.ArrayList;
import java.util.List;

public class MentorIncomeFragment extends TitleFragment {
    private View rootView;
    private TabLayout tableLayout;
    private ViewPager tabViewPager;
    private List<TitleFragment> fragments = null;
    /**
     * Starting page index into the four-page list, read only by initView. It defaults to 0, the
     * first page.
     */
    private int showPage = 0;

    public MentorIncomeFragment() {
        super();
        this.setTitle("师徒收益");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_mentor_income_list, container, false);
            initView();
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    /**
     * Has an effect only before onCreateView first runs. After that the cached view is reused and
     * this value is not read again.
     */
    public void setIntentData(int showPage){
        this.showPage = showPage;
    }

    private void initView() {
        tableLayout = rootView.findViewById(R.id.mentor_tabLayout);
        tabViewPager = rootView.findViewById(R.id.mentor_viewPager);
        tableLayout.setTabTextColors(0xff666666, 0xff333333);
        tableLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView title;
                // A tab selected for the first time has no custom view yet, so a centred TextView
                // is created. Later selections reuse it.
                if (tab.getCustomView() == null) {
                    title = new TextView(getContext());
                    title.setGravity(Gravity.CENTER);
                } else {
                    title = (TextView) tab.getCustomView();
                }

                tab.setText(title.getText());
                tab.setCustomView(title);
                // Styling is handed to onTabReselected, which applies the selected size and weight
                // and sets the text from the fragment's title.
                onTabReselected(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Expects the tab to have been selected before, so that it already has a custom
                // TextView. The tab is restored to 12dp, not bold.
                TextView title = (TextView) tab.getCustomView();
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                title.getPaint().setFakeBoldText(false);
                title.setText(fragments.get(tab.getPosition()).getTitle());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                TextView title = (TextView) tab.getCustomView();
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                title.getPaint().setFakeBoldText(true);
                title.setText(fragments.get(tab.getPosition()).getTitle());
            }
        });

        // The adapter must be set before setupWithViewPager so that tabs are built from its page
        // titles. setCurrentItem then selects the requested page, which fires the listener above.
        initViewPager();
        tableLayout.setupWithViewPager(tabViewPager);
        tabViewPager.setCurrentItem(showPage);
    }

    private void initViewPager() {
        // A limit of 3 with four pages keeps every page alive once it is created, so switching
        // tabs does not rebuild them.
        tabViewPager.setOffscreenPageLimit(3);
        fragments = new ArrayList<>();
        ApprenticeFragment apprenticeFragment = new ApprenticeFragment();
        SevenTaskFragment sevenTaskFragment = new SevenTaskFragment();
        ThirtyTaskFragment thirtyTaskFragment = new ThirtyTaskFragment();
        ApprenticeApplyFragment apprenticeApplyFragment = new ApprenticeApplyFragment();
        fragments.add(apprenticeFragment);
        fragments.add(sevenTaskFragment);
        fragments.add(thirtyTaskFragment);
        fragments.add(apprenticeApplyFragment);

        // The child fragment manager ties the pages to this fragment's lifecycle rather than to
        // the activity's.
        MFragmentAdapter adapter = new MFragmentAdapter(getChildFragmentManager());
        tabViewPager.setAdapter(adapter);
    }

    /**
     * Serves pages and titles straight from the fragments list, so the order of that list is the
     * tab order.
     */
    private class MFragmentAdapter extends FragmentPagerAdapter {

        public MFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).getTitle();
        }
    }
}
