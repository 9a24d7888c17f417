/*
 * A homepage tab that sets its title in the constructor and otherwise builds its view exactly as
 * TitleFragment does.
 */
package com.pelvonor.chat.modules.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvalia.qingshu.modules.me.TitleFragment;

public class HomePageDynamicFragment extends TitleFragment {

    public HomePageDynamicFragment() {
        setTitle("动态");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
