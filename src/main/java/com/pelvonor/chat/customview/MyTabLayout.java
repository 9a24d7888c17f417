package com.pelvonor.chat.customview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A fixed row of text tabs for a ViewPager: the tabs share the width equally, one per page, titled
 * by the adapter's getPageTitle, with a short bar under the current tab that follows the swipe.
 * The current tab takes the select colour and size, the others the normal ones; tapping a tab
 * moves the pager to it. {@link #notifyDataSetChanged()} rebuilds the tabs from the adapter.
 */
public class MyTabLayout extends FrameLayout {

    private final LinearLayout tabContainer;
    private final View indicator;
    private ViewPager viewPager;

    private int normalTextColor = 0xFF999999;
    private int selectTextColor = Color.BLACK;
    /** Text sizes in px. */
    private float normalTextSize;
    private float selectTextSize;
    private final int indicatorWidth;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            moveIndicator(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            updateSelection(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public MyTabLayout(Context context) {
        this(context, null);
    }

    public MyTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        normalTextSize = 14 * density;
        selectTextSize = 14 * density;
        indicatorWidth = (int) (16 * density);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicator = new View(context);
        indicator.setBackground(createIndicatorDrawable(selectTextColor, density));
        LayoutParams indicatorParams = new LayoutParams(indicatorWidth, (int) (3 * density), Gravity.BOTTOM | Gravity.START);
        indicatorParams.bottomMargin = (int) (2 * density);
        addView(indicator, indicatorParams);
    }

    private static GradientDrawable createIndicatorDrawable(int color, float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(2 * density);
        return drawable;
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
            indicator.setVisibility(GONE);
            return;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            final int position = i;
            tab.setOnClickListener(v -> {
                if (viewPager != null) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        indicator.setVisibility(count > 0 ? VISIBLE : GONE);
        int current = viewPager.getCurrentItem();
        updateSelection(current);
        post(() -> moveIndicator(viewPager == null ? 0 : viewPager.getCurrentItem(), 0f));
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
    }

    /**
     * Centres the bar under the tab at position, moved on by offset (0..1) toward the next tab.
     */
    private void moveIndicator(int position, float offset) {
        int count = tabContainer.getChildCount();
        if (count == 0 || getWidth() == 0) {
            return;
        }
        float tabWidth = (float) getWidth() / count;
        indicator.setTranslationX(tabWidth * (position + offset) + (tabWidth - indicatorWidth) / 2f);
    }

    public void setNormalTextColor(int color) {
        normalTextColor = color;
        refreshSelection();
    }

    public void setSelectTextColor(int color) {
        selectTextColor = color;
        indicator.setBackground(createIndicatorDrawable(color, getResources().getDisplayMetrics().density));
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

    private void refreshSelection() {
        if (viewPager != null) {
            updateSelection(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (viewPager != null) {
            moveIndicator(viewPager.getCurrentItem(), 0f);
        }
    }
}
