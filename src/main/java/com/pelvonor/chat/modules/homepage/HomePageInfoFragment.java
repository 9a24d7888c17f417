/*
 * A homepage tab that sets its title when constructed and delegates view creation entirely to
 * TitleFragment.
 */
package com.pelvonor.chat.modules.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvalia.qingshu.modules.me.TitleFragment;

public class HomePageInfoFragment extends TitleFragment {


    public HomePageInfoFragment(){
        setTitle("资料");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
