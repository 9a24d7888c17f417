/*
 * Shows a three-page swipeable screen whose tab labels and sliding indicator follow the pager. The
 * launch intent's user id, name and avatar extras go to the first page. The second and third pages
 * are the same fragment type, each built with a different list key. Tapping a tab moves the pager,
 * and the page-change listener then restyles the tabs and slides the indicator.
 */
package com.pelvonor.chat.modules.protect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class WardActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;
    private View indicatorView;
    private TextView tab1;
    private TextView tab2;
    private TextView tab3;

    /**
     * Width of one tab in px, used as the indicator's step per page; the indicator lines up with
     * the labels only if each tab is this wide.
     */
    private int tabSize = OtherUtils.dpToPx(90);

    //选中的文字大小
    private int mSelectTextSize = OtherUtils.dpToPx(16);

    //未选中的文字大小
    private int mNormalTextSize = OtherUtils.dpToPx(14);

    /**
     * Opens the screen with no target user, so initPager passes empty strings to the first page.
     */
    public static void startWardActivity(Context context) {
        context.startActivity(new Intent(context, WardActivity.class));
    }

    /**
     * The extras are read back under these same keys in initPager, and any null argument arrives
     * there as an empty string.
     */
    public static void startWardActivity(Context context, String toUserId, String toUserName, String toUserAvatar) {
        Intent intent = new Intent(context, WardActivity.class);
        intent.putExtra("user_id", toUserId);
        intent.putExtra("user_name", toUserName);
        intent.putExtra("user_avatar", toUserAvatar);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ward);
        initView();
    }

    private void initView() {
        viewPager = findViewById(R.id.viewPager);
        // With three pages, a limit of 3 keeps every page's fragment alive while swiping instead
        // of destroying the off-screen ones.
        viewPager.setOffscreenPageLimit(3);
        indicatorView = findViewById(R.id.indicator);
        findViewById(R.id.back).setOnClickListener(this);
        tab1 = findViewById(R.id.tab1);
        // Starts with the first tab styled as selected, because onPageSelected does not fire for
        // the initial page.
        tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
        tab1.getPaint().setFakeBoldText(true);
        tab1.setOnClickListener(v -> viewPager.setCurrentItem(0, true));
        tab2 = findViewById(R.id.tab2);
        tab2.setOnClickListener(v -> viewPager.setCurrentItem(1, true));
        tab3 = findViewById(R.id.tab3);
        tab3.setOnClickListener(v -> viewPager.setCurrentItem(2, true));

        // Runs after the tab fields are assigned, because the page-change listener added there
        // restyles them.
        initPager();
    }

    private void initPager() {
        viewPager.addOnPageChangeListener(new MyPageChangeListener());
        List<Fragment> fragments = new ArrayList<>();

        String toUserId = "";
        String toUserName = "";
        String toUserAvatar = "";

        // getStringExtra gives null for a missing key even when the intent exists, hence the
        // null-to-empty conversions below.
        Intent pIntent = getIntent();
        if (pIntent != null) {
            toUserId = pIntent.getStringExtra("user_id");
            toUserName = pIntent.getStringExtra("user_name");
            toUserAvatar = pIntent.getStringExtra("user_avatar");
        }

        fragments.add(BuyWardFragment.getInstance(
                toUserId == null ? "" : toUserId,
                toUserName == null ? "" : toUserName,
                toUserAvatar == null ? "" : toUserAvatar));
        // Page order must match tab order: index 0 belongs to tab1, 1 to tab2 and 2 to tab3, both
        // for the tap handlers and for onPageSelected.
        fragments.add(ProtectForMeFragment.newInstance("to_ward_list"));
        fragments.add(ProtectForMeFragment.newInstance("ward_list"));
        viewPager.setAdapter(new MyFragmentPageAdapter(getSupportFragmentManager(), fragments));
    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener, since the tabs use their own
        // lambdas.
        if (view.getId() == R.id.back) {
            onBackPressed();
        }
    }


    class MyPageChangeListener implements ViewPager.OnPageChangeListener {   //菜单滑动监听器

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int currentItem, float offset, int offsetPixels) {    //当前菜单位置距离
            // offset is the 0–1 fraction of the way toward the next page, so the indicator moves
            // smoothly; halfway from page 1 to page 2 it sits at 1×90dp + 0.5×90dp = 135dp, in px.
            indicatorView.setTranslationX(currentItem * tabSize + tabSize * offset);
        }

        @Override
        public void onPageSelected(int currentItem) {
            // Bolds and enlarges the selected tab and resets the other two; any index other than 0
            // or 1 is treated as the third tab.
            if (currentItem == 0) {
                tab1.getPaint().setFakeBoldText(true);
                tab2.getPaint().setFakeBoldText(false);
                tab3.getPaint().setFakeBoldText(false);
                tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
            } else if (currentItem == 1) {
                tab1.getPaint().setFakeBoldText(false);
                tab2.getPaint().setFakeBoldText(true);
                tab3.getPaint().setFakeBoldText(false);
                tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
                tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
            } else {
                tab1.getPaint().setFakeBoldText(false);
                tab2.getPaint().setFakeBoldText(false);
                tab3.getPaint().setFakeBoldText(true);
                tab1.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                tab2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNormalTextSize);
                tab3.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSelectTextSize);
            }
        }
    }

    /**
     * Serves the prebuilt fragment list; a null or empty list gives a count of zero, so getItem is
     * never asked for a position.
     */
    private class MyFragmentPageAdapter extends FragmentStatePagerAdapter {

        private List<Fragment> fragmentList;

        public MyFragmentPageAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            if (fragmentList == null || fragmentList.size() == 0)
                return null;
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            if (fragmentList == null || fragmentList.size() == 0)
                return 0;
            return fragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and rebuild every page whenever
            // notifyDataSetChanged is called, instead of keeping the existing fragments.
            return POSITION_NONE;
        }
    }
}
