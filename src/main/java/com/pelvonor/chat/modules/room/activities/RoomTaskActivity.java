/*
 * Screen that slides in from the bottom and holds two pages in a ViewPager, a task page and a
 * salary-calculator page, switched by two tab labels. While the pager scrolls, a white pill
 * indicator moves under the tabs and the header background blends between the two pages'
 * gradients. onPageSelected then sets the resting gradient and tab styling. The window draws
 * behind a transparent status bar, and a spacer view takes the status bar height. setSalaries
 * fills the header's salary figures, which use a font loaded from assets.
 */
package com.pelvonor.chat.modules.room.activities;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.base.RootActivity;
import com.pelvonor.chat.utils.OtherUtils;

public class RoomTaskActivity extends BaseActivity {

    private Typeface typeface;

    private TextView todaySalaryView;
    private TextView tomorrowSalaryView;
    private View todaySalaryHintView;
    private TextView disableHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // custom_status_bar is assigned before super.onCreate, so the base class's onCreate
        // already sees false.
        overridePendingTransition(R.anim.slide_in_from_bottom_fast, 0);
        custom_status_bar = false;
        super.onCreate(savedInstanceState);
        setWindowAttributes();
        setContentView(R.layout.activity_room_task);
        // The content draws behind the status bar; the topLine spacer sized in initView takes that
        // height instead.
        mainView.setFitsSystemWindows(false);

        // Loaded before initView, which applies it to the salary figures.
        typeface = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf");

        initView();
    }

    /**
     * A salaryBalance of 1 hides today's figure and its hint with INVISIBLE, which keeps their
     * space, and shows the disable hint; any other value shows both and removes the hint with
     * GONE.
     */
    void setSalaries(String todaySalary, String tomorrowSalary, int salaryBalance) {
        todaySalaryView.setText(todaySalary);
        tomorrowSalaryView.setText(tomorrowSalary);
        if (salaryBalance == 1) {
            todaySalaryView.setVisibility(View.INVISIBLE);
            todaySalaryHintView.setVisibility(View.INVISIBLE);
            disableHintView.setVisibility(View.VISIBLE);
        } else {
            todaySalaryView.setVisibility(View.VISIBLE);
            todaySalaryHintView.setVisibility(View.VISIBLE);
            disableHintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super so leaving slides the screen down instead of using the default
        // transition.
        overridePendingTransition(0, R.anim.slide_out_to_bottom_fast);
    }

    private void initView() {
        // On API 19 and above the content sits under the status bar, so the spacer gets the status
        // bar height.
        if (Build.VERSION.SDK_INT >= 19) {
            int topLineHeight = OtherUtils.getStatusBarHeight(this);
            View topLine = findViewById(R.id.topLine);
            ViewGroup.LayoutParams layoutParams = topLine.getLayoutParams();
            layoutParams.height = topLineHeight;
        }
        findViewById(R.id.backButton).setOnClickListener(v -> onBackPressed());
        View bgView = findViewById(R.id.bgView);
        bgView
            .setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xffff4d81, 0xffffa940}));
        View indicatorView = findViewById(R.id.indicator);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(0xffffffff);
        // A large radius rounds the indicator's ends into a pill.
        gradientDrawable.setCornerRadius(100);
        indicatorView.setBackground(gradientDrawable);
        ViewPager viewPager = findViewById(R.id.viewPager);
        TextView taskTabView = findViewById(R.id.taskTab);
        taskTabView.setTypeface(Typeface.DEFAULT_BOLD);
        taskTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        taskTabView.setOnClickListener(v -> {
            viewPager.setCurrentItem(0, true);
        });
        TextView salaryTabView = findViewById(R.id.salaryTab);
        salaryTabView.setOnClickListener(v -> {
            viewPager.setCurrentItem(1, true);
        });
        salaryTabView.setTypeface(Typeface.DEFAULT);
        salaryTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // Width of one tab, so the indicator moves one tab width per page.
            private int tabSize = OtherUtils.dpToPx(122);
            private ArgbEvaluator argbEvaluator = new ArgbEvaluator();

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Runs only strictly between pages; resting states are styled in onPageSelected.
                // Indicator x is (i + v) times 122 dp, so page 0 halfway gives 61 dp, and both
                // gradient ends blend by v from the task page's colours to the salary page's.
                if (v > 0 && v < 1) {
                    indicatorView.setTranslationX(i * tabSize + tabSize * v);

                    int startColor = 0xffff4d81;
                    int endColor = 0xff6d73ff;
                    int evaluate = (int) argbEvaluator.evaluate(v, startColor, endColor);
                    int startColor1 = 0xffffa940;
                    int endColor1 = 0xff32d3ff;
                    int evaluate1 = (int) argbEvaluator.evaluate(v, startColor1, endColor1);
                    bgView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{evaluate, evaluate1}));
                }
            }

            @Override
            public void onPageSelected(int i) {
                // The selected tab is bold at 16 sp and the other plain at 14 sp.
                if (i == 0) {
                    bgView
                        .setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xffff4d81, 0xffffa940}));
                } else {
                    bgView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff6d73ff, 0xff32d3ff}));
                }
                if (i == 0) {
                    taskTabView.setTypeface(Typeface.DEFAULT_BOLD);
                    taskTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    salaryTabView.setTypeface(Typeface.DEFAULT);
                    salaryTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                } else {
                    salaryTabView.setTypeface(Typeface.DEFAULT_BOLD);
                    salaryTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    taskTabView.setTypeface(Typeface.DEFAULT);
                    taskTabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            // One instance of each page is created with the adapter and returned for every request
            // of its position.
            private SalaryCalculatorFragment salaryCalculatorFragment = new SalaryCalculatorFragment();
            private RoomTaskFragment roomTaskFragment = new RoomTaskFragment();

            @Override
            public Fragment getItem(int i) {
                if (i == 0) {
                    return roomTaskFragment;
                } else {
                    return salaryCalculatorFragment;
                }
            }

            @Override
            public int getCount() {
                return 2;
            }

        });

        // Posted so the pager is laid out first; the index extra picks a page by clicking its tab,
        // and any value other than 0 or 1 leaves the first page.
        viewPager.post(() -> {
            int page = getIntent().getIntExtra("index", 0);
            switch (page) {
                case 0:
                    taskTabView.performClick();
                    break;
                case 1:
                    salaryTabView.performClick();
                    break;
            }
        });

        todaySalaryView = findViewById(R.id.todaySalary);
        todaySalaryView.setTypeface(typeface);
        tomorrowSalaryView = findViewById(R.id.tomorrowSalary);
        tomorrowSalaryView.setTypeface(typeface);
        disableHintView = findViewById(R.id.disableHint);
        todaySalaryHintView = findViewById(R.id.todaySalaryHint);

    }

    /**
     * Empty, so no status-bar setup runs through this call; the window is configured in
     * setWindowAttributes.
     */
    @Override
    protected void initStatusBar() {

    }

    @Override
    protected void setWindowAttributes() {
        // On API 21+ the status bar is transparent and drawn by the app, the navigation bar is
        // white, and the icon style is set to LIGHT through the base class; on 19 and 20 the
        // status bar is translucent.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.WHITE);
                setStatusBarIconAndTextStyle(RootActivity.StatusBarIconAndTextStyle.LIGHT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * This and the status-bar overrides below are empty, so calls to them have no effect on this
     * screen.
     */
    @Override
    public void showStatusBar() {

    }

    @Override
    public void hideStatusBar() {

    }

    @Override
    public void setStatusBarColor(int color) {

    }

    @Override
    public void setStatusBarStyle(int style, boolean animated, boolean expanded) {
    }

}
