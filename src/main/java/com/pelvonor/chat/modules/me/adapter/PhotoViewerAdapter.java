/*
 * Pages through a list of image strings, building one PhotoViewFragment from each string on
 * demand. A null list gives zero pages.
 */
package com.pelvonor.chat.modules.me.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.pelvonor.chat.modules.me.PhotoViewFragment;

import java.util.ArrayList;

public class PhotoViewerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<String> mDatas;

    public PhotoViewerAdapter(FragmentManager fm, ArrayList<String> data) {
        super(fm);
        this.mDatas = data;
    }

    public Fragment getItem(int position) {
        return PhotoViewFragment.newInstance(this.mDatas.get(position));
    }

    public int getCount() {
        return this.mDatas == null ? 0 : this.mDatas.size();
    }
}
