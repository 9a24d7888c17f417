/*
 * Supplies a pager with fragments and tab titles from lists given through setters, reporting zero
 * pages until setFragments is called.
 */
package com.pelvonor.chat.modules.index;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class IndexFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mFragments;
    private List<String> mTitles;

    public IndexFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setTitles(List<String> titles) {
        mTitles = titles;
    }

    /**
     * The list is stored by reference, not copied, and the pager sees changes only after it is
     * notified.
     */
    public void setFragments(List<Fragment> fragments) {
        mFragments = fragments;
    }

    @Override
    public int getCount() {
        return mFragments == null ? 0 : mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments == null ? null : mFragments.get(position);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Without titles, tabs get generated numbered titles; position 0 yields 标题1.
        return mTitles == null ? "标题" + (position + 1) : mTitles.get(position);
    }
}
