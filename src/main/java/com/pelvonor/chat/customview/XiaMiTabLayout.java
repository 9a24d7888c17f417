package com.pelvonor.chat.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of text tabs bound to a ViewPager: one TextView per page, titled by the adapter's
 * getPageTitle. The tab of the current page takes the select colour and size, the others the
 * normal ones; tapping a tab moves the pager to its page. The tabs are rebuilt from the adapter by
 * notifyDataSetChanged (and by setupWithViewPager).
 */
public class XiaMiTabLayout extends HorizontalScrollView {

    private final LinearLayout tabContainer;
    private ViewPager viewPager;

    private int normalTextColor = 0xFF999999;
    private int selectTextColor = Color.BLACK;
    /** Text sizes in px. */
    private float normalTextSize;
    private float selectTextSize;
    /** Left and right padding of each tab in px. */
    private int tabPadding;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            updateSelection(position);
        }
    };

    public XiaMiTabLayout(Context context) {
        this(context, null);
    }

    public XiaMiTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XiaMiTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        float density = context.getResources().getDisplayMetrics().density;
        normalTextSize = 14 * density;
        selectTextSize = 16 * density;
        tabPadding = (int) (15 * density);
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(tabContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Binds the tabs to the pager and builds them from its adapter. Call after the adapter is set.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the adapter's page count and titles and marks the current page.
     */
    public void notifyDataSetChanged() {
        tabContainer.removeAllViews();
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            final int position = i;
            tab.setOnClickListener(v -> {
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabContainer.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateSelection(viewPager.getCurrentItem());
    }

    private void updateSelection(int position) {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabContainer.getChildAt(i);
            boolean selected = i == position;
            tab.setTextColor(selected ? selectTextColor : normalTextColor);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectTextSize : normalTextSize);
            tab.getPaint().setFakeBoldText(selected);
            tab.setSelected(selected);
        }
        View selectedTab = tabContainer.getChildAt(position);
        if (selectedTab != null) {
            // Keeps the selected tab in view when the row is wider than the screen.
            smoothScrollTo(Math.max(0, selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2), 0);
        }
    }

    /**
     * Width in px of the first tab, measured if the tabs are not laid out yet; 0 when there is no
     * tab.
     */
    public int getTextViewWidth() {
        View tab = tabContainer.getChildAt(0);
        if (tab == null) {
            return 0;
        }
        if (tab.getWidth() > 0) {
            return tab.getWidth();
        }
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        tab.measure(unspecified, unspecified);
        return tab.getMeasuredWidth();
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        refreshSelection();
    }

    public void setSelectTextColor(int color) {
        selectTextColor = color;
        refreshSelection();
    }

    /** @param px text size of the unselected tabs in px */
    public void setNormalTextSize(int px) {
        normalTextSize = px;
        refreshSelection();
    }

    /** @param px text size of the selected tab in px */
    public void setSelectTextSize(int px) {
        selectTextSize = px;
        refreshSelection();
    }

    /** @param padding left and right padding of each tab in px */
    public void setPadding(int padding) {
        tabPadding = padding;
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            tabContainer.getChildAt(i).setPadding(padding, 0, padding, 0);
        }
    }

    private void refreshSelection() {
        if (viewPager != null) {
            updateSelection(viewPager.getCurrentItem());
        }
    }
}
