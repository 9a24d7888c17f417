package com.pelvonor.chat.modules.index;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.model.MenuConfigModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The live page of the older home: a strip of tabs from the server menu (the "tabs" argument, the
 * children of the "live" menu entries) over one room list per tab
 * ({@link IndexLiveListChildFragment3}, with the tab's name as its type). Without tabs there is one
 * list, the default type "". The tab marked pick "1" (or the first) is shown first; switching tabs
 * hides the other lists and lets the shown one load.
 */
public class IndexLiveListFragment3 extends BaseFragment {

    private static final String DEFAULT_NORMAL_COLOR = "#999999";
    private static final String DEFAULT_SELECTED_COLOR = "#333333";

    private View contentView;
    private LinearLayout tabLayout;
    private final List<LiveIndexTabView> tabViews = new ArrayList<>();
    private final List<IndexLiveListChildFragment3> childFragments = new ArrayList<>();
    private boolean tabsPending;
    private int currentIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_index_live_list, container, false);
            tabLayout = contentView.findViewById(R.id.live_tab_layout);
            if (tabsPending) {
                tabsPending = false;
                buildTabs();
            }
        } else if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        return contentView;
    }

    /**
     * Builds the tabs once the page is first shown; the menu's tabs arrive as arguments before.
     */
    @Override
    protected void innerLazyLoad() {
        if (contentView == null) {
            tabsPending = true;
            return;
        }
        buildTabs();
    }

    @SuppressWarnings("unchecked")
    private List<MenuConfigModel.Children> readTabs() {
        List<MenuConfigModel.Children> tabs = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null) {
            Serializable serializable = args.getSerializable("tabs");
            if (serializable instanceof List) {
                for (Object item : (List<Object>) serializable) {
                    if (item instanceof MenuConfigModel.Children) {
                        tabs.add((MenuConfigModel.Children) item);
                    }
                }
            }
        }
        if (tabs.isEmpty()) {
            MenuConfigModel.Children children = new MenuConfigModel.Children();
            children.setName("");
            children.setLabel("全部");
            children.setPick("1");
            tabs.add(children);
        }
        return tabs;
    }

    private void buildTabs() {
        List<MenuConfigModel.Children> tabs = readTabs();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (IndexLiveListChildFragment3 fragment : childFragments) {
            transaction.remove(fragment);
        }
        childFragments.clear();
        tabViews.clear();
        tabLayout.removeAllViews();

        int select = 0;
        int margin = ScreenUtil.dip2px(6);
        for (int i = 0; i < tabs.size(); i++) {
            MenuConfigModel.Children children = tabs.get(i);
            if (TextUtils.isEmpty(children.getText_normal_color())) {
                children.setText_normal_color(DEFAULT_NORMAL_COLOR);
            }
            if (TextUtils.isEmpty(children.getText_selected_color())) {
                children.setText_selected_color(DEFAULT_SELECTED_COLOR);
            }
            if (TextUtils.equals("1", children.getPick())) {
                select = i;
            }

            LiveIndexTabView tabView = new LiveIndexTabView(getContext());
            tabView.setData(children);
            final int index = i;
            tabView.setOnClickListener(v -> changeTab(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.leftMargin = margin;
            params.rightMargin = margin;
            tabLayout.addView(tabView, params);
            tabViews.add(tabView);

            IndexLiveListChildFragment3 fragment = new IndexLiveListChildFragment3();
            Bundle bundle = new Bundle();
            bundle.putString("type", children.getName() == null ? "" : children.getName());
            fragment.setArguments(bundle);
            childFragments.add(fragment);
            transaction.add(R.id.live_list_container, fragment);
            transaction.hide(fragment);
        }
        // A single list needs no tab strip.
        contentView.findViewById(R.id.live_tab_scroll).setVisibility(tabs.size() > 1 ? View.VISIBLE : View.GONE);
        transaction.commit();
        currentIndex = -1;
        changeTab(select);
    }

    private void changeTab(int index) {
        if (index < 0 || index >= childFragments.size() || index == currentIndex) {
            return;
        }
        currentIndex = index;
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelect(i == index);
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (int i = 0; i < childFragments.size(); i++) {
            Fragment fragment = childFragments.get(i);
            if (i == index) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        // The shown list loads itself; one without a view yet does so when its view is ready.
        childFragments.get(index).lazyLoad();
    }
}
