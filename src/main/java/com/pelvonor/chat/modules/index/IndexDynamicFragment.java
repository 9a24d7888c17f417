/*
 * Shows a row of tabs made of styled CheckBox views, each backed by its own
 * IndexDynamicChildFragment in the same container; only the selected child is visible.
 * onCreateView inflates once and later reuses the view. initData supplies three fixed tabs to
 * laodTab. laodTab discards the old tabs and children, builds one tab and one child per entry, and
 * selects an entry; changeTab restyles the tabs, shows the chosen child and asks it to load
 * lazily.
 */
package com.pelvonor.chat.modules.index;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.model.MenuConfigModel;

import java.util.ArrayList;
import java.util.List;

public class IndexDynamicFragment extends Fragment {
    private Context context;
    private View contentView;
    private LinearLayout tabLayout;
    private LinearLayout.LayoutParams tabLayoutParams;
    /**
     * Kept in tab order, so a tab's tag index is also its child's position in this list.
     */
    private List<IndexDynamicChildFragment> childFragments = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = getContext();
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_dynamic, container, false);
            initView();
            initData();
        } else {
            // A reused view may still belong to its old container, and Android refuses to add a
            // view that already has a parent, so it is detached first.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
        return contentView;
    }

    /**
     * Three fixed tabs whose names (hot, fav, all) become each child's "type" argument. None is
     * marked picked, so the first tab is selected.
     */
    private void initData() {
        ArrayList<MenuConfigModel.Children> dataList = new ArrayList<>();
        MenuConfigModel.Children children = new MenuConfigModel.Children();
        children.setName("hot");
        children.setLabel("热门");
        MenuConfigModel.Children children1 = new MenuConfigModel.Children();
        children1.setName("fav");
        children1.setLabel("关注");
        MenuConfigModel.Children children2 = new MenuConfigModel.Children();
        children2.setName("all");
        children2.setLabel("最新");
        dataList.add(children);
        dataList.add(children1);
        dataList.add(children2);
        laodTab(dataList);
    }

    public void laodTab(ArrayList<MenuConfigModel.Children> dataList) {
        tabLayout.removeAllViews();
        childFragments.clear();
        // Old children are removed in their own transaction, committed before any new child is
        // added.
        FragmentTransaction removeTransaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof IndexDynamicChildFragment) {
                removeTransaction.remove(fragment);
            }
        }
        removeTransaction.commit();
        if (dataList == null) return;
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        // An empty list becomes a single picked "all" tab; since only one tab remains, the tab bar
        // is hidden further down.
        if (dataList.isEmpty()) {
            MenuConfigModel.Children children = new MenuConfigModel.Children();
            children.setLabel("全部");
            children.setName("all");
            children.setPick("1");
            dataList.add(children);
        }
        int select = 0;
        for (int index = 0; index < dataList.size(); index++) {
            MenuConfigModel.Children children = dataList.get(index);
            CheckBox tabView = new CheckBox(getContext());
            // Vertical padding is 5/4 of topBottomPadding. For example, 8 px becomes 8 / 4 * 5 =
            // 10 px.
            tabView.setPadding(leftRightPadding, (int) (topBottomPadding / 4f * 5), leftRightPadding, (int) (topBottomPadding / 4f * 5));
            tabView.setMinHeight(0);
            tabView.setMinWidth(0);
            tabView.setButtonDrawable(null);
            tabView.setGravity(Gravity.CENTER);
            tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tabView.setFocusable(true);
            tabView.setClickable(true);
            // The tag stores the tab's index, which the click listener reads back to select this
            // tab and its child.
            tabView.setTag(index);
            tabView.setText(children.getLabel());
            tabView.setOnClickListener(tabClickListener);
            tabLayout.addView(tabView, tabLayoutParams);

            IndexDynamicChildFragment indexDynamicChildFragment = new IndexDynamicChildFragment();
            childFragments.add(indexDynamicChildFragment);
            Bundle bundle = new Bundle();
            bundle.putString("type", children.getName());
            indexDynamicChildFragment.setArguments(bundle);
            // Each child is added to the same container in its own transaction, so all of them
            // stack there and changeTab hides all but one.
            getChildFragmentManager().beginTransaction().add(R.id.fragment, indexDynamicChildFragment).commit();

            // If several entries have pick "1", the last one wins; if none does, select stays 0.
            if (TextUtils.equals(children.getPick(), "1")) {
                select = index;
            }
        }
        if (dataList.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        }
        changeTab(select);
    }

    private View.OnClickListener tabClickListener = v -> {
        int tag = ((int) v.getTag());
        changeTab(tag);
    };

    private void changeTab(int position) {
        int childPosition = 0;
        // childPosition advances with i, so it always equals the child index.
        for (int i = 0, count = tabLayout.getChildCount(); i < count; i++, childPosition++) {
            CheckBox child = (CheckBox) tabLayout.getChildAt(i);
            // The selected tab is filled pink with white text and checked; the others get a pink
            // outline with pink text and are unchecked.
            if (position == childPosition) {
                child.setBackgroundResource(R.drawable.shape_corners_solid_pink_1);
                child.setTextColor(ContextCompat.getColor(context, R.color.white));
                child.setChecked(true);
            } else {
                child.setBackgroundResource(R.drawable.shape_corners_stroke_pink_1);
                child.setTextColor(ContextCompat.getColor(context, R.color.pink_1));
                child.setChecked(false);
            }
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Hides every child and shows the chosen one in one transaction, so exactly one child is
        // visible after the commit.
        for (IndexDynamicChildFragment indexDynamicChildFragment : childFragments) {
            transaction.hide(indexDynamicChildFragment);
        }
        // position must be a valid index into childFragments, and it is also the tab index.
        IndexDynamicChildFragment indexDynamicChildFragment = childFragments.get(position);
        transaction.show(indexDynamicChildFragment);
        transaction.commit();
        indexDynamicChildFragment.lazyLoad();
    }

    /**
     * Field initializers run when the fragment is constructed, so these paddings are set before
     * laodTab uses them.
     */
    private int leftRightPadding = ScreenUtil.dip2px(10);
    private int topBottomPadding = ScreenUtil.dip2px(4);

    private void initView() {
        tabLayout = contentView.findViewById(R.id.tabLayout);
        tabLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 on every tab splits the leftover width of the row evenly among the tabs.
        tabLayoutParams.weight = 1;
        tabLayoutParams.rightMargin = margin;
    }

    /**
     * Declared after initView but set at construction, so the margin is already set when initView
     * reads it.
     */
    int margin = ScreenUtil.dip2px(10);
}
