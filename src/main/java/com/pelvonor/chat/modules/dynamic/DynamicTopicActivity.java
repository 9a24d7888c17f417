/*
 * Shows a topic page with two IndexDynamicChildFragment tabs, "hot" and "all", both filtered by
 * the topicId from the launching intent, in a ViewPager tied to MyTabLayout. A tab-click refresh
 * broadcast is sent on to whichever tab is showing. When an activity started from here returns
 * RESULT_OK, a local broadcast is sent on the action that DynamicListFragment listens for, so its
 * list reloads. The title comes from the intent, and setTopicCount fills in the participant count.
 */
package com.pelvonor.chat.modules.dynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.torvalia.qingshu.util.GuestChecker;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.MyTabLayout;
import com.pelvonor.chat.modules.index.IndexDynamicChildFragment;
import com.pelvonor.chat.modules.news.NoticeActivity;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class DynamicTopicActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Stays 0 when the intent has no "topicId" extra.
     */
    private int topicId;

    private List<IndexDynamicChildFragment> fragments = new ArrayList<>();

    private ViewPager viewPager;
    private MyTabLayout tabLayout;

    private TextView tabNoticeImageBtnNumber;
    private TextView title;
    private TextView count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic_topic);

        findViewById(R.id.top_left_back_img).setOnClickListener(this);
        findViewById(R.id.tabNoticeImageBtn).setOnClickListener(this);
        findViewById(R.id.addDynamic).setOnClickListener(this);
        title = findViewById(R.id.dynamic_topic_title);
        count = findViewById(R.id.dynamic_topic_count);
        tabNoticeImageBtnNumber = findViewById(R.id.tabNoticeImageBtnNumber);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        // Must be read before initFragments, which copies it into each fragment's arguments.
        if (getIntent() != null) {
            topicId = getIntent().getIntExtra("topicId", 0);
        }

        if (getIntent() != null && getIntent().getStringExtra("topicName") != null) {
            title.setText(getIntent().getStringExtra("topicName"));
        } else {
            title.setText("");
        }

        initFragments();

        // With a limit equal to the page count (2), both tabs stay alive whichever one is showing.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public int getItemPosition(Object object) {
                // Makes the pager treat every page as changed whenever the adapter is notified.
                return POSITION_NONE;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The order matches initFragments: index 0 is "hot" (热门) and index 1 is "all"
                // (最新).
                if (position == 0)
                    return "热门";
                else if (position == 1)
                    return "最新";
                else
                    return "";
            }
        });
        // Normal and selected text share the 12dp size, so only the colour marks the selected tab.
        tabLayout.setNormalTextColor(Color.parseColor("#333333"));
        tabLayout.setSelectTextColor(Color.parseColor("#FF4D81"));
        tabLayout.setNormalTextSize(OtherUtils.dpToPx(12));
        tabLayout.setSelectTextSize(OtherUtils.dpToPx(12));
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.notifyDataSetChanged();

        viewPager.setCurrentItem(0);

        // Registered here and removed in onDestroy, matching the activity's lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshDataReceiver, new IntentFilter("com.yixin.qingshu.action.tabClickRefreshData"));

    }

    private void initFragments() {
        IndexDynamicChildFragment fragment0 = new IndexDynamicChildFragment();
        Bundle bundle0 = new Bundle();
        bundle0.putString("type", "hot");
        bundle0.putInt("topicId", topicId);
        fragment0.setArguments(bundle0);
        fragments.add(fragment0);

        IndexDynamicChildFragment fragment1 = new IndexDynamicChildFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putString("type", "all");
        bundle1.putInt("topicId", topicId);
        fragment1.setArguments(bundle1);
        fragments.add(fragment1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_left_back_img:
                finish();
                break;
            case R.id.tabNoticeImageBtn:
                // Both the notice screen and the new-post screen open only when checkGuest returns
                // false.
                if (!GuestChecker.INSTANCE.checkGuest()) {
                    startActivity(new Intent(this, NoticeActivity.class));
                }
                break;
            case R.id.addDynamic:
                if (!GuestChecker.INSTANCE.checkGuest())
                    startActivityForResult(new Intent(this, DynamicAddActivity.class).putExtra("topicId", topicId), 0);
                break;
        }

    }

    private BroadcastReceiver refreshDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The pager index is used directly as the list index, which matches because fragments
            // are added in tab order.
            fragments.get(viewPager.getCurrentItem()).onTabClickRefreshData();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshDataReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            registerLocalBroadcast();
        }
    }

    /**
     * 发送本地广播
     */
    private void registerLocalBroadcast() {
        // Sent with no extras, so DynamicListFragment reads id 0 and reloads from page 1.
        Intent intent = new Intent("com.pelvonor.chat.modules.index.IndexDynamicChildFragment");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setTopicCount(int viewers) {
        // For example, 25 viewers shows "25人参与".
        count.setText(viewers + "人参与");
    }
}
