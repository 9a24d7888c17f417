/*
 * Hosts the invite leaderboards in a two-page ViewPager, the 桃李榜 teacher ranking at index 0 and
 * the 日榜 daily ranking at index 1, and holds a shared rule button. The root view is inflated once
 * and reused across onCreateView calls. mCurItem tracks the selected page and is set by setType or
 * by swiping. Child pages call setTv_rule with their own index, and only the visible page may
 * change the rule button and the stored rule text.
 */
package com.pelvonor.chat.modules.invite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * One click listener serves the root, the close button and the rule-detail button, and onClick
 * tells them apart by id.
 */
public class InviteRankFragment extends BaseFragment implements View.OnClickListener {
    private InviteDetailFragmentPagerAdapter mInviteDetailAdapter;
    private ViewPager mVp;
    /**
     * Selected page index, 0 for the teacher ranking and 1 for the daily ranking; it is kept both
     * before and after the pager exists.
     */
    private int mCurItem;
    private View mRoot;
    private View mBtnClose;
    private View mBtnRuleDetail;
    /**
     * Last rule text accepted by setTv_rule; clicking the rule-detail button passes it on.
     */
    private String mRuleContent;
    private View rootView;

    /**
     * The cached view keeps the pager and child fragments alive when the fragment's view is
     * recreated.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates and wires the views only on the first call; later calls reuse the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_invite_rank, null);
            initView();
        }
        // A View with a parent cannot be added again, so the cached root is detached from its old
        // container before being returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initView() {
        mRoot = rootView.findViewById(R.id.root);
        mBtnClose = rootView.findViewById(R.id.btn_close);
        mBtnRuleDetail = rootView.findViewById(R.id.btn_rule_detail);

        mVp = rootView.findViewById(R.id.vp);
        initListener();
        initPager();
    }

    private void initListener() {
        mRoot.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);
        mBtnRuleDetail.setOnClickListener(this);
    }

    /**
     * Fragments and titles are built in the same order, so index 0 is the teacher ranking and
     * index 1 is the daily ranking; setTv_rule callers rely on these indices.
     */
    private void initPager() {
        mInviteDetailAdapter = new InviteDetailFragmentPagerAdapter(getChildFragmentManager());
        List<Fragment> fragments = new ArrayList<>();
        // Pages come from getChildFragmentManager, so the parent can be reached from them through
        // getParentFragment.
        fragments.add(new InviteTeacherRankFragment());
        fragments.add(new InviteDayRankFragment());
        List<String> titles = new ArrayList<>();
        titles.add("桃李榜");
        titles.add("日榜");
        mInviteDetailAdapter.setTitles(titles);
        mInviteDetailAdapter.setFragments(fragments);
        mVp.setAdapter(mInviteDetailAdapter);
        // Applies any index stored by setType before the view existed.
        mVp.setCurrentItem(mCurItem);
        // Only onPageSelected is used, to keep mCurItem in step with swipes.
        mVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeping this current makes setTv_rule accept updates only from the page the user
                // sees.
                mCurItem = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Safe to call before the view exists: the index is stored and initPager applies it later.
     */
    public void setType(int type) {
        mCurItem = type;
        if (mVp != null) {
            mVp.setCurrentItem(mCurItem);
        }
    }

    /**
     * Ignores callers whose type differs from the selected page; e.g. the day page sends 1, so
     * while page 0 is showing its rule text is dropped.
     */
    public void setTv_rule(int visibility, String ruleContent, int type) {
        if (mCurItem != type) {
            return;
        }
        // The null check covers calls made before initView has found the button; the text is
        // stored either way.
        if (mBtnRuleDetail != null) {
            mBtnRuleDetail.setVisibility(visibility);
        }
        mRuleContent = ruleContent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the background or the close button takes the same path.
            case R.id.root:
            case R.id.btn_close: {
                close();
            }
            break;
            case R.id.btn_rule_detail:{
                showRuleContent(mRuleContent);
            }
            break;
            default:
                break;
        }
    }

    private void close() {
        if (getActivity() instanceof InviteActivity) {
            InviteActivity rankActivity = (InviteActivity) getActivity();
        }
    }
    private void showRuleContent(String ruleContent) {
        if (getActivity() instanceof InviteActivity) {
            InviteActivity rankActivity = (InviteActivity) getActivity();
        }
    }

    /**
     * Inner adapter; setFragments and setTitles must both be called before it is attached for
     * counts and titles to match.
     */
    public class InviteDetailFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mFragments;
        private List<String> mTitles;

        public InviteDetailFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setTitles(List<String> titles) {
            mTitles = titles;
        }

        public void setFragments(List<Fragment> fragments) {
            this.mFragments = fragments;
        }

        /**
         * Reports 0 pages until setFragments is called.
         */
        @Override
        public int getCount() {
            return mFragments == null ? 0 : mFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null while no list is set; a set list is indexed directly.
            return mFragments == null ? null : mFragments.get(position);
        }

        //重写这个方法，将设置每个Tab的标题
        @Override
        public CharSequence getPageTitle(int position) {
            // Without titles, position 0 gives "标题1", position 1 gives "标题2".
            return mTitles == null ? "标题" + (position + 1) : mTitles.get(position);
        }
    }
}
