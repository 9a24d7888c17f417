/* Stand-in for BannerViewPager 2.x (not served): a ViewPager banner whose pages are inflated from ViewHolder
   layouts, that turns pages automatically with a Handler and drives an IndicatorView. */
package com.zhpan.bannerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zhpan.bannerview.holder.HolderCreator;
import com.zhpan.bannerview.holder.ViewHolder;
import com.zhpan.bannerview.indicator.IndicatorView;

import java.util.ArrayList;
import java.util.List;

public class BannerViewPager<T, VH extends ViewHolder<T>> extends FrameLayout {

    private static final long INTERVAL = 3000;

    private final ViewPager viewPager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<T> data = new ArrayList<>();
    private HolderCreator<VH> holderCreator;
    private IndicatorView indicatorView;
    private int normalColor = 0x88FFFFFF;
    private int checkedColor = 0xFFFFFFFF;
    private int indicatorStyle;
    private int indicatorRadius = -1;
    private int indicatorWidth = -1;
    private int indicatorHeight = -1;
    private int[] indicatorMargin;
    private boolean playing;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            if (data.size() > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % data.size(), true);
                handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public BannerViewPager(Context context) {
        this(context, null);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (indicatorView != null) {
                    indicatorView.setCurrentPosition(position);
                }
            }
        });
    }

    public BannerViewPager<T, VH> setIndicatorView(IndicatorView indicatorView) {
        this.indicatorView = indicatorView;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorColor(int normalColor, int checkedColor) {
        this.normalColor = normalColor;
        this.checkedColor = checkedColor;
        return this;
    }

    /** 0: circles; other values: rounded bars. */
    public BannerViewPager<T, VH> setIndicatorStyle(int style) {
        indicatorStyle = style;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorRadius(int radius) {
        indicatorRadius = radius;
        return this;
    }

    /** Margins of the indicator view inside its parent. */
    public BannerViewPager<T, VH> setIndicatorMargin(int left, int top, int right, int bottom) {
        indicatorMargin = new int[]{left, top, right, bottom};
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorWidth(int width) {
        indicatorWidth = width;
        return this;
    }

    public BannerViewPager<T, VH> setIndicatorHeight(int height) {
        indicatorHeight = height;
        return this;
    }

    public BannerViewPager<T, VH> setHolderCreator(HolderCreator<VH> holderCreator) {
        this.holderCreator = holderCreator;
        return this;
    }

    /** Shows the pages; with more than one page they turn every 3 seconds. */
    public void create(List<T> list) {
        data = list == null ? new ArrayList<T>() : list;
        viewPager.setAdapter(new BannerAdapter());
        setupIndicator();
        stopLoop();
        startLoop();
    }

    public void startLoop() {
        if (!playing && data.size() > 1) {
            playing = true;
            handler.postDelayed(turnTask, INTERVAL);
        }
    }

    public void stopLoop() {
        playing = false;
        handler.removeCallbacks(turnTask);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    private void setupIndicator() {
        if (indicatorView == null) {
            return;
        }
        indicatorView.setColors(normalColor, checkedColor);
        indicatorView.setStyle(indicatorStyle);
        if (indicatorRadius >= 0) {
            indicatorView.setRadius(indicatorRadius);
        }
        indicatorView.setDotSize(indicatorWidth, indicatorHeight);
        if (indicatorWidth > 0) {
            indicatorView.setGap(indicatorWidth);
        }
        if (indicatorMargin != null && indicatorView.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams lp = (MarginLayoutParams) indicatorView.getLayoutParams();
            lp.setMargins(indicatorMargin[0], indicatorMargin[1], indicatorMargin[2], indicatorMargin[3]);
            indicatorView.setLayoutParams(lp);
        }
        indicatorView.setPageSize(data.size());
        indicatorView.setCurrentPosition(viewPager.getCurrentItem());
        indicatorView.setVisibility(data.size() > 1 ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startLoop();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLoop();
        super.onDetachedFromWindow();
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            VH holder = holderCreator.createViewHolder();
            View page = LayoutInflater.from(container.getContext()).inflate(holder.getLayoutId(), container, false);
            holder.onBind(page, data.get(position), position, data.size());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
