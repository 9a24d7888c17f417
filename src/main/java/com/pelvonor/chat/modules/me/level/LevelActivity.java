/*
 * Shows a screen with two header pages and two matching lists of level rows, one set for wealth
 * and one for live, each filled from its own user-info request. The header ViewPager and the list
 * ViewPager each get a BaseLinkPageChangeListener that copies its scroll offset onto the other
 * pager, so the two move together. The same listener moves the tab indicator, restyles the tabs
 * and shifts the wave background, with help from the shared pageScrolledPosition field and the
 * Handler. The order in onCreate matters: views must exist before the collapse listener, the
 * Handler message and the network callbacks touch them.
 */
package com.pelvonor.chat.modules.me.level;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.util.ResUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.appbar.AppBarLayout;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.WaveView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.LevelModel;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.speeddating.widgets.RoundAngleFrameLayout;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity owns every view reference and both data lists; the inner listener and adapter
 * classes are non-static so they can reach them directly.
 */
public class LevelActivity extends BaseActivity {

    private TextView tv_distance_upgrade_live, tv_distance_upgrade_wealth;
    private ImageView tv_level_live, tv_level_wealth;
    private IndicatorSeekBar level_seekbar_live, level_seekbar_wealth;
    private SimpleDraweeView sdv_avatar_live, sdv_avatar_wealth;
    private LevelAdapter liveLevelAdapter, wealthLevelAdapter;
    private ViewPager topViewPager;
    private Typeface typeface;
    private ImageView backButton;
    /**
     * Backing list for the wealth adapter; it is refilled in place, so the adapter always reads
     * this same list instance.
     */
    private List<LevelModel> wealthLevelDatas = new ArrayList<>();
    /**
     * Backing list for the live adapter, refilled in place in the same way.
     */
    private List<LevelModel> liveLevelDatas = new ArrayList<>();
    /**
     * One pool is shared by both RecyclerViews; this works because the two adapters report
     * different view types, so wealth and live holders are never handed to the wrong list.
     */
    private RecyclerView.RecycledViewPool recycledViewPool;
    private TextView leftTabView, rightTabView;
    private WaveView waveView;
    private View indicatorView;
    /**
     * Width of one tab in pixels; the indicator's translation is this value multiplied by the page
     * position plus the scroll offset.
     */
    private int tabSize = OtherUtils.dpToPx(122);
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        hideStatusBar();
        setWindowAttributes();
        initData();
        initView();
        initCoordinatorLayout();
        // Message 1 may jump the pages to index 1; see mHandler.
        mHandler.sendEmptyMessage(1);
        getWealthLevelFromServer();
        getLiveLevelFromServer();
    }

    @Override
    protected void setWindowAttributes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * setSystemUiVisibility replaces the whole flag set, so both branches repeat the fullscreen
     * and stable layout flags. Dropping them would stop the content drawing under the status bar.
     * LIGHT_STATUS_BAR gives dark icons; this only exists from Marshmallow on.
     */
    private void updateStatusBarIconStyle(boolean isBlackTextAndIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isBlackTextAndIcon) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    private void initData() {
        recycledViewPool = new RecyclerView.RecycledViewPool();
        // The font is loaded once here and applied to the upgrade-distance texts and the seek bar
        // indicator texts.
        typeface = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf");
        inflater = LayoutInflater.from(this);
    }

    /**
     * Makes the list vertical and turns off the over-scroll glow; it returns the same RecyclerView
     * so calls can be chained.
     */
    private RecyclerView initRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(LevelActivity.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        return recyclerView;
    }

    private void initView() {
        waveView = findViewById(R.id.waveView);
        waveView.setColor(0x66FFE4A8);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF000000, 0xFF000000});
        waveView.setBackground(gradientDrawable);
        RoundAngleFrameLayout roundAngleFrameLayout = findViewById(R.id.roundAngleFrameLayout);
        // The rounded frame is twice the screen width and shifted left by a quarter of that width,
        // so it stays centred and only the curve of the rounded corners shows. With a 1080 px
        // screen: width 2160, x -540, radius 864.
        int width = OtherUtils.getScreenWidth(this) * 2;
        float radius = width / 2.5f;
        roundAngleFrameLayout.getLayoutParams().width = width;
        roundAngleFrameLayout.setX(-width / 4f);
        roundAngleFrameLayout.setRoundLayoutRadius(0, 0, radius, radius);
        topViewPager = findViewById(R.id.topViewPager);
        ViewPager viewPager = findViewById(R.id.viewPager);
        indicatorView = findViewById(R.id.indicator);
        // Both header pages are inflated once with no parent; the adapter below hands these same
        // two views to the pager.
        View levelWealthTopLayout = inflater.inflate(R.layout.level_wealth_top_layout, null, false);
        View levelLiveTopLayout = inflater.inflate(R.layout.level_live_top_layout, null, false);
        // With only two pages, a limit of 3 keeps both pages attached, so the pre-inflated views
        // are not removed and added back while swiping.
        topViewPager.setOffscreenPageLimit(3);
        viewPager.setOffscreenPageLimit(3);
        topViewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Position 0 is the wealth header and any other position is the live header; the
                // list pager below uses the same order, which keeps the linked pagers matched.
                View view = position == 0 ? levelWealthTopLayout : levelLiveTopLayout;
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        topViewPager.addOnPageChangeListener(new BaseLinkPageChangeListener(topViewPager, viewPager));
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(view -> finish());
        leftTabView = findViewById(R.id.leftTab);
        leftTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, OtherUtils.dpToPx(16));
        leftTabView.getPaint().setFakeBoldText(true);
        // Tapping a tab only moves the header pager; the list pager follows through the linked
        // listener.
        leftTabView.setOnClickListener(view -> topViewPager.setCurrentItem(0, true));
        rightTabView = findViewById(R.id.rightTab);
        rightTabView.setOnClickListener(view -> topViewPager.setCurrentItem(1, true));
        View wealthLevelListLayout = LayoutInflater.from(this).inflate(R.layout.layout_level_list_wealth_card, null, false);
        RecyclerView wealthLevelRecyclerView = initRecyclerView(wealthLevelListLayout.findViewById(R.id.recyclerView));
        wealthLevelRecyclerView.setRecycledViewPool(recycledViewPool);
        wealthLevelAdapter = new LevelAdapter(0);
        wealthLevelRecyclerView.setAdapter(wealthLevelAdapter);
        View liveLevelListLayout = LayoutInflater.from(this).inflate(R.layout.layout_level_list_live_card, null, false);
        RecyclerView liveLevelRecyclerView = initRecyclerView(liveLevelListLayout.findViewById(R.id.recyclerView));
        liveLevelRecyclerView.setRecycledViewPool(recycledViewPool);
        liveLevelAdapter = new LevelAdapter(1);
        liveLevelRecyclerView.setAdapter(liveLevelAdapter);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = position == 0 ? wealthLevelListLayout : liveLevelListLayout;
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        viewPager.addOnPageChangeListener(new BaseLinkPageChangeListener(viewPager, topViewPager));

        sdv_avatar_wealth = levelWealthTopLayout.findViewById(R.id.sdv_avatar);
        ConstraintLayout.LayoutParams avatarLayoutParams = (ConstraintLayout.LayoutParams) sdv_avatar_wealth.getLayoutParams();
        // The content draws under the transparent status bar, so the avatar's top margin grows by
        // the status bar height. The live header does the same below.
        avatarLayoutParams.topMargin += OtherUtils.getStatusBarHeight(this);
        tv_level_wealth = levelWealthTopLayout.findViewById(R.id.tv_level);
        level_seekbar_wealth = levelWealthTopLayout.findViewById(R.id.level_seekbar);
        tv_distance_upgrade_wealth = levelWealthTopLayout.findViewById(R.id.tv_distance_upgrade);
        tv_distance_upgrade_wealth.setTypeface(typeface);

        sdv_avatar_live = levelLiveTopLayout.findViewById(R.id.sdv_avatar);
        ConstraintLayout.LayoutParams avatarLayoutParams2 = (ConstraintLayout.LayoutParams) sdv_avatar_live.getLayoutParams();
        avatarLayoutParams2.topMargin += OtherUtils.getStatusBarHeight(this);
        tv_level_live = levelLiveTopLayout.findViewById(R.id.tv_level);
        level_seekbar_live = levelLiveTopLayout.findViewById(R.id.level_seekbar);
        tv_distance_upgrade_live = levelLiveTopLayout.findViewById(R.id.tv_distance_upgrade);
        tv_distance_upgrade_live.setTypeface(typeface);
    }

    private void initCoordinatorLayout() {
        // The status bar height is read once and reused for the collapsed height and the mask
        // offset.
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        View topLine = findViewById(R.id.topLine);
        ConstraintLayout.LayoutParams topLineLayoutParams = (ConstraintLayout.LayoutParams) topLine.getLayoutParams();
        topLineLayoutParams.height = ScreenUtil.getStatusBarHeight(this);
        topLine.setLayoutParams(topLineLayoutParams);

        View collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // The collapsing area stops shrinking at the status bar height plus 48 dp, which leaves
        // room for the action bar; the mask view starts at that same offset.
        collapsingToolbarLayout.setMinimumHeight(statusBarHeight + ScreenUtil.dip2px(48));
        View maskView = findViewById(R.id.maskView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) maskView.getLayoutParams();
        params.topMargin = statusBarHeight + ScreenUtil.dip2px(48);
        maskView.setLayoutParams(params);
        View actionBarLayout = findViewById(R.id.actionBarLayout);
        View actionBarLayoutLine = findViewById(R.id.actionBarLayoutLine);
        ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout1, verticalOffset) -> {
            // fraction reaches 1 once the bar has collapsed by 32% of its scroll range. For
            // example, with a range of 500 and an offset of -80: 80/500 = 0.16, and 0.16/0.32 =
            // 0.5. Past -160 the value is clamped to 1.
            float fraction = Math.abs(((float) verticalOffset / appBarLayout1.getTotalScrollRange())) / 0.32f;
            if (fraction > 1) {
                fraction = 1;
            }
            // The mask is either fully shown or fully hidden; it appears only at the clamped
            // fraction of 1.
            maskView.setAlpha(fraction == 1 ? 1 : 0);
            actionBarLayout.setBackgroundColor((int) argbEvaluator.evaluate(fraction, 0x00FFFFFF, 0xFFFFFFFF));
            actionBarLayoutLine.setBackgroundColor((int) argbEvaluator.evaluate(fraction, 0x00000000, 0x0F000000));
            // Above the halfway point the action bar is mostly white, so the back icon and status
            // bar icons switch to their dark form.
            if (fraction > 0.5) {
                backButton.setImageResource(R.drawable.icon_back_hei);
                updateStatusBarIconStyle(true);
            } else {
                backButton.setImageResource(R.drawable.icon_back_bai);
                updateStatusBarIconStyle(false);
            }
            int tabTextColor = (int) argbEvaluator.evaluate(fraction, 0xFFFFFFFF, 0xCC000000);
            rightTabView.setTextColor(tabTextColor);
            leftTabView.setTextColor(tabTextColor);
            // A new rounded drawable is built on every offset change so the indicator takes the
            // same colour as the tab text.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(tabTextColor);
            gradientDrawable.setCornerRadius(100);
            indicatorView.setBackground(gradientDrawable);
        });
    }

    private void getWealthLevelFromServer() {
        // The pipe-separated field names list what the response must hold for the User getters
        // used in setWealthLevelData.
        String url = ApiUtils.getApiUserInfo("avatar|exp|wealth_level|wealth_next_level|wealth_next_level_progress|wealth_next_level_need_coins|wealth_level_list");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            // The response is parsed into a User and shown only when showErrorCode returns false.
            if (!MySingleton.showErrorCode(this, response)) {
                setWealthLevelData(JSON.parseObject(response.toString(), User.class));
            }
        }, error -> {
        });
        // The timeout starts at 5000 ms and allows 3 retries. Volley grows the timeout by the
        // backoff multiplier on each retry, so with the default multiplier of 1 it runs 5000,
        // 10000, 20000 and 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Fills the wealth header, then replaces the wealth list's contents with the server list. The
     * adapter is told to redraw only when the server sent a list.
     */
    private void setWealthLevelData(User user) {
        sdv_avatar_wealth.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        tv_level_wealth.setImageResource(ResUtil.INSTANCE.getUserLevelResId(user.getWealth_level()));
        tv_distance_upgrade_wealth.setText(String.valueOf(user.getWealth_next_level_need_coins()));
        level_seekbar_wealth.setProgress(user.getWealth_next_level_progress());
        // The progress text sits inside the seek bar's indicator view, so it is found through
        // getIndicator().getContentView() and not through the activity layout.
        TextView seekbarText = level_seekbar_wealth.getIndicator().getContentView().findViewById(R.id.tv_progress);
        seekbarText.setTextColor(getResources().getColor(R.color.level_wealth_text));
        seekbarText.setText(user.getExp());
        seekbarText.setTypeface(typeface);
        wealthLevelDatas.clear();
        List<LevelModel> wealthLevels = user.getWealth_level_list();
        if (wealthLevels != null) {
            wealthLevelDatas.addAll(wealthLevels);
            wealthLevelAdapter.notifyDataSetChanged();
        }
    }

    private void getLiveLevelFromServer() {
        // Same request shape as the wealth call, but with the live-level field names that
        // setLiveLevelData reads.
        String url = ApiUtils.getApiUserInfo("avatar|income|live_level|live_next_level|live_next_level_progress|live_next_level_need_money|live_level_list");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            if (!MySingleton.showErrorCode(this, response)) {
                setLiveLevelData(JSON.parseObject(response.toString(), User.class));
            }
        }, error -> {
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Mirrors setWealthLevelData for the live header and list. It also sets the tick-mark drawable
     * and uses a different indicator text colour.
     */
    private void setLiveLevelData(User user) {
        sdv_avatar_live.setImageURI(OtherUtils.getFileUrl(user.getAvatar()));
        tv_level_live.setImageResource(ResUtil.INSTANCE.getLiveLevelResId(user.getLive_level()));
        tv_distance_upgrade_live.setText(String.valueOf(user.getLive_next_level_need_money()));
        level_seekbar_live.setTickMarksDrawable(getResources().getDrawable(R.drawable.icon_jyz_cf));
        level_seekbar_live.setProgress(user.getLive_next_level_progress());
        TextView seekbarText = level_seekbar_live.getIndicator().getContentView().findViewById(R.id.tv_progress);
        seekbarText.setTextColor(getResources().getColor(R.color.global_color));
        seekbarText.setText(user.getIncome());
        seekbarText.setTypeface(typeface);
        liveLevelDatas.clear();
        List<LevelModel> liveLevels = user.getLive_level_list();
        if (liveLevels != null) {
            liveLevelDatas.addAll(liveLevels);
            liveLevelAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shared by both link listeners and the Handler. It holds the page last seen in
     * onPageSelected, which lets a second selection of the same page set the settled background.
     */
    private int pageScrolledPosition = 0;

    /**
     * The Handler is created with the activity, on the thread that builds it, and serves only
     * message 1, which onCreate sends after the views exist.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1:
                    // canClick is false only when the stored gender equals 1; in every other case
                    // the pages move to index 1.
                    boolean canClick = PreferenceManager.getInstance().getUserGender() == 1 ? false : true; //设置 true 可修改中间页位置
                    if (canClick) {
                        // pageScrolledPosition is set before setCurrentItem so that
                        // onPageSelected(1) finds a match and applies the settled orange-to-pink
                        // background.
                        pageScrolledPosition = 1;
                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFFFA940, 0xFFFF4D81});
                        waveView.setBackground(gradientDrawable);
                        topViewPager.setCurrentItem(1);
                    }
                    break;
            }
        }
    };

    /**
     * Watches one pager (self) and copies its scroll onto the other (link). One instance is
     * attached to each pager, each pointing at the other.
     */
    public class BaseLinkPageChangeListener implements ViewPager.OnPageChangeListener {
        private ViewPager selfViewPager, linkViewPager;
        private int pos;
        private int leftWaveColor = 0x66FFE4A8;
        /**
         * Both wave colours are equal, so the wave colour set in onPageScrolled never changes.
         */
        private int rightWaveColor = 0x66FFE4A8;
        private ArgbEvaluator argbEvaluator = new ArgbEvaluator();
        private int mSelectTextSize = OtherUtils.dpToPx(16);
        private int mNormalTextSize = OtherUtils.dpToPx(14);

        public BaseLinkPageChangeListener(ViewPager selfViewPager, ViewPager linkViewPager) {
            this.linkViewPager = linkViewPager;
            this.selfViewPager = selfViewPager;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Turns the self pager's page position into an absolute scroll X, then scales it to
            // the link pager's page width. Example: width 1080, margin 0, position 0, offset 540
            // px gives 540; on a linked page 1000 px wide that becomes 540*1000/1080 = 500.
            int scrollX = (selfViewPager.getWidth() + selfViewPager.getPageMargin()) * position + positionOffsetPixels;
            scrollX = scrollX * (linkViewPager.getWidth() + linkViewPager.getPageMargin()) / (selfViewPager.getWidth() + selfViewPager.getPageMargin());
            // The scroll call is skipped when the linked pager already sits at the mapped offset.
            if (linkViewPager.getScrollX() != scrollX) {
                linkViewPager.scrollTo(scrollX, 0);
            }

            // Only offsets strictly between 0 and 1 are handled. A settled page reports 0, so
            // resting positions leave the background to onPageSelected.
            if (positionOffset > 0 && positionOffset < 1) {
                // Example: at position 0 with offset 0.5, the indicator sits half a tab width to
                // the right.
                indicatorView.setTranslationX(tabSize * position + tabSize * positionOffset);
                waveView.setColor((int) argbEvaluator.evaluate(position, leftWaveColor, rightWaveColor));

                // Both gradient stops fade from black toward orange and pink as the offset goes
                // from 0 to 1, so the background blends while the pager is dragged.
                int t_start = (int) argbEvaluator.evaluate(positionOffset, 0xFF000000, 0xFFFFA940);
                int t_end = (int) argbEvaluator.evaluate(positionOffset, 0xFF000000, 0xFFFF4D81);
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{t_start, t_end});
                waveView.setBackground(gradientDrawable);
            }
        }

        @Override
        public void onPageSelected(int position) {
            this.pos = position;
            indicatorView.setTranslationX(tabSize * position);
            // On the first selection of a new page the values differ and only the position is
            // recorded, so the drag gradient stays. When the same page is selected again, for
            // example through the other pager's idle-state setCurrentItem or the Handler, the
            // settled background is applied.
            if (pageScrolledPosition == position) {
                if (position == 0) {
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFF000000, 0xFF000000});
                    waveView.setBackground(gradientDrawable);
                } else {
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xFFFFA940, 0xFFFF4D81});
                    waveView.setBackground(gradientDrawable);
                }
            } else {
                pageScrolledPosition = position;
            }

            // The selected tab turns bold and uses the 16 dp size, and the other tab returns to 14
            // dp.
            if (position == 0) {
                leftTabView.setTypeface(Typeface.DEFAULT_BOLD);
                leftTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                rightTabView.setTypeface(Typeface.DEFAULT);
                rightTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
            } else {
                rightTabView.setTypeface(Typeface.DEFAULT_BOLD);
                rightTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                leftTabView.setTypeface(Typeface.DEFAULT);
                leftTabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops, the linked pager is moved to the same item. Until then it has
            // only been scrolled by pixels, and its current item has not changed.
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    linkViewPager.setCurrentItem(pos);
                    break;
            }
        }
    }

    /**
     * The ordinals 0 and 1 serve as the RecyclerView view types.
     */
    private enum ViewType {
        WEALTH_ITEM,
        LIVE_ITEM
    }

    public class LevelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * 0 selects the wealth list and row layout; any other value selects the live list and
         * layout.
         */
        private int type;

        public LevelAdapter(int type) {
            this.type = type;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Wealth rows use the wealth layout and holder; every other view type gets the live
            // layout and holder.
            if (viewType == ViewType.WEALTH_ITEM.ordinal()) {
                return new WealthViewHolder(inflater.inflate(R.layout.item_level_wealth, parent, false));
            } else {
                return new LiveViewHolder(inflater.inflate(R.layout.item_level_live, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The holder class, not the type field, decides which list is read; this matches
            // because each adapter only creates one kind of holder.
            if (holder instanceof WealthViewHolder) {
                WealthViewHolder viewHolder = (WealthViewHolder) holder;
                LevelModel level = wealthLevelDatas.get(position);
                // The level code is turned into an int to look up the badge drawable through
                // ResUtil.
                int levelId = Integer.valueOf(level.getCode());
                viewHolder.sdv_level.setImageResource(ResUtil.INSTANCE.getUserLevelResId(levelId));
                viewHolder.tv_number.setText(level.getNumber());
            } else if (holder instanceof LiveViewHolder) {
                LiveViewHolder viewHolder = (LiveViewHolder) holder;
                LevelModel level = liveLevelDatas.get(position);
                int levelId = Integer.valueOf(level.getCode());
                viewHolder.sdv_level.setImageResource(ResUtil.INSTANCE.getLiveLevelResId(levelId));
                viewHolder.tv_rate.setText(level.getRate_text());
                viewHolder.tv_number.setText(level.getNumber());
            }
        }

        @Override
        public int getItemCount() {
            // The count is read from the activity's lists, so it changes only after they are
            // refilled and notifyDataSetChanged is called.
            if (type == 0) {
                return wealthLevelDatas.size();
            } else {
                return liveLevelDatas.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each adapter returns one view type for every position, based on its type field.
            if (type == 0) {
                return ViewType.WEALTH_ITEM.ordinal();
            } else {
                return ViewType.LIVE_ITEM.ordinal();
            }
        }
    }

    /**
     * Caches the badge and number views of a wealth row so binding does not have to call
     * findViewById again.
     */
    public class WealthViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView sdv_level;
        private final TextView tv_number;

        public WealthViewHolder(@NonNull View itemView) {
            super(itemView);
            sdv_level = itemView.findViewById(R.id.sdv_level);
            tv_number = itemView.findViewById(R.id.tv_number);
        }
    }

    /**
     * Caches the badge, rate and number views of a live row; the rate text exists only in live
     * rows.
     */
    public class LiveViewHolder extends RecyclerView.ViewHolder {

        private final SimpleDraweeView sdv_level;
        private final TextView tv_rate, tv_number;

        public LiveViewHolder(@NonNull View itemView) {
            super(itemView);
            sdv_level = itemView.findViewById(R.id.sdv_level);
            tv_rate = itemView.findViewById(R.id.tv_rate);
            tv_number = itemView.findViewById(R.id.tv_number);
        }
    }
}
