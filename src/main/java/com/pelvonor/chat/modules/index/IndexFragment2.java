/*
 * Shows the home screen's top-level tabs as a ViewPager whose pages come from a menu config
 * fetched through IndexHelper. onCreateView builds a fixed list of seven page fragments and the
 * pager once. onActivityCreated then loads the config when no entries are held. setData filters
 * the config, hands each page type its child tabs as arguments, rebuilds every page and selects
 * the picked one. The adapter maps each entry's type to a slot in the fragment list and records
 * the fragment at each position in fragmentPositions, which onPageSelected reads to start that
 * page's lazy load.
 */
package com.pelvonor.chat.modules.index;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torvalia.qingshu.modules.groupchat.GroupChatActivity;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.customview.BaseFragment;
import com.torvalia.qingshu.base.BaseLazyLoadFragment;
import com.pelvonor.chat.customview.XiaMiTabLayout;
import com.pelvonor.chat.model.MenuConfigModel;
import com.pelvonor.chat.modules.faction.FactionActivity;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class IndexFragment2 extends BaseFragment {
    private View contentView;
    private ViewPager viewPager;
    /**
     * Fixed page slots filled by initChildFragments: 0 for type fav, 1 live, 2 voice, 3 near, 4
     * dynamic, 5 the EmptyFragment for other types, 6 speed_dating; getItem and setData pick pages
     * by these indexes, so the order must match.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private XiaMiTabLayout tabLayout;

    private View pagerIndicator;
    /**
     * Menu entries left after filtering, in pager order: page i shows entry i, whose label is the
     * tab title and whose type picks the fragment.
     */
    private List<MenuConfigModel.Index> mIndexList = new ArrayList<>();

    /**
     * Width in pixels of one tab, set by setPagerIndicator; the indicator moves this far for each
     * page scrolled.
     */
    private float tx;

    /**
     * Fragment that getItem returned for each page position, read by onPageSelected to lazy load
     * that page and by getItem to spot a fragment already placed.
     */
    private Map<Integer, Fragment> fragmentPositions = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept, so a later onCreateView on the same instance returns it
        // without building the child pages and pager again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_index_2, container, false);
            initChildFragments();
            initView();
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Config is fetched only while no entries are held, so coming back with entries does not
        // fetch again.
        if(mIndexList.isEmpty()){
            loadMenuConfig();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the permission result on to each child page slot, skipping null ones.
        for(Fragment fragment: fragments) {
            if(fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    private void loadMenuConfig(){
        // The callback passes the config text straight to setData.
        IndexHelper.getInstance().getMenuConfig(getContext(), new IndexHelper.IMenuConfigCallBack() {
            @Override
            public void onMenuConfig(String data) {
                setData(data);
            }
        });
    }

    private void setData(String data) {
        // Entries are rebuilt from scratch; if the config has no index list, the list stays empty
        // and the pager ends up with no pages.
        mIndexList.clear();
        MenuConfigModel model = JSONUtil.fromJSON(data, MenuConfigModel.class);
        List<MenuConfigModel.Index> indexList = model.getIndex();
        if (indexList != null) {
            for (MenuConfigModel.Index index : indexList) {
                //先去掉闪恋配置
                if("speed_dating".equals(index.getType())) {
                    // Dropped speed_dating entries take no pager position, so the pick search
                    // below counts positions without them.
                    continue;
                }
                mIndexList.add(index);
            }

            // Children of every entry of one type are merged, so two live entries give the live
            // page a single list holding both sets of tabs.
            ArrayList<MenuConfigModel.IndexChildren> liveTabs = new ArrayList<>();
            ArrayList<MenuConfigModel.IndexChildren> voiceTabs = new ArrayList<>();
            ArrayList<MenuConfigModel.IndexChildren> nearTabs = new ArrayList<>();
            ArrayList<MenuConfigModel.IndexChildren> dynamicTabs = new ArrayList<>();
            for (MenuConfigModel.Index index : mIndexList) {
                if ("live".equals(index.getType())) {
                    liveTabs.addAll(index.getChildren());
                }

                if ("voice".equals(index.getType())) {
                    voiceTabs.addAll(index.getChildren());
                }

                if ("near".equals(index.getType())) {
                    nearTabs.addAll(index.getChildren());
                }

                if ("dynamic".equals(index.getType())) {
                    dynamicTabs.addAll(index.getChildren());
                }
            }

            // Arguments are set before the adapter is notified below, so each page built
            // afterwards finds its tabs under the key tabs; slots 0, 5 and 6 get none.
            Bundle liveTabsBundle = new Bundle();
            liveTabsBundle.putSerializable("tabs", liveTabs);
            fragments.get(1).setArguments(liveTabsBundle);

            Bundle voiceTabsBundle = new Bundle();
            voiceTabsBundle.putSerializable("tabs", voiceTabs);
            fragments.get(2).setArguments(voiceTabsBundle);

            Bundle nearTabsBundle = new Bundle();
            nearTabsBundle.putSerializable("tabs", nearTabs);
            fragments.get(3).setArguments(nearTabsBundle);

            Bundle dynamicTabsBundle = new Bundle();
            dynamicTabsBundle.putSerializable("tabs", dynamicTabs);
            fragments.get(4).setArguments(dynamicTabsBundle);

            tabLayout.notifyDataSetChanged();
        }

        // The first entry whose pick is "1" opens, else page 0; for example fav, live with pick
        // "1", near give pickIndex 1.
        int pickIndex = 0;
        for (int i = 0; i < mIndexList.size(); i++) {
            if (TextUtils.equals(mIndexList.get(i).getPick(), "1")) {
                pickIndex = i;
                break;
            }
        }

        // Every page is made again, so each type takes its page anew.
        fragmentPositions.clear();
        // Since getItemPosition returns POSITION_NONE, this drops every current page and getItem
        // builds them again.
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        // ViewPager ignores a move to the page already current, so stepping one page ahead and
        // back makes it report pickIndex as newly selected and onPageSelected starts its lazy load
        // even if it was showing.
        viewPager.setCurrentItem(pickIndex + 1);
        viewPager.setCurrentItem(pickIndex);

        setPagerIndicator();
    }

    private void setPagerIndicator(){
        // The indicator is hidden only when the fragment list is empty.
        pagerIndicator.setAlpha(fragments.size() == 0 ? 0 : 1);
        int width = tabLayout.getTextViewWidth();
        // Left margin is half a tab width less 5dp; for example a 200px tab where 5dp is 15px
        // gives 100 - 15 = 85px.
        int margin = width / 2 - OtherUtils.dpToPx(5);
        ConstraintLayout.LayoutParams indicatorLayout = (ConstraintLayout.LayoutParams) pagerIndicator.getLayoutParams();
        indicatorLayout.leftMargin = margin;
        pagerIndicator.setLayoutParams(indicatorLayout);

        tx = width;
    }

    private void initView() {
        // From KitKat on, the top line is pushed down by the status bar height so content starts
        // below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View topLine = contentView.findViewById(R.id.topLine);
            ConstraintLayout.LayoutParams con_params = (ConstraintLayout.LayoutParams) topLine.getLayoutParams();
            con_params.topMargin = ScreenUtil.getStatusBarHeight(getContext());
            topLine.setLayoutParams(con_params);
        }

        pagerIndicator = contentView.findViewById(R.id.viewPagerIndicator);
        viewPager = contentView.findViewById(R.id.viewPager);
        // Pages up to 8 positions either side of the current one stay created.
        viewPager.setOffscreenPageLimit(8);

        setViewPager();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the indicator by whole tab widths plus the fraction scrolled; with tx 200,
                // position 1 and offset 0.5 it sits at 300px.
                pagerIndicator.setTranslationX(tx * position + tx * positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // A position getItem has not yet built maps to null and nothing is loaded.
                Fragment fragment = fragmentPositions.get(position);
                if (fragment instanceof BaseFragment) {
                    ((BaseFragment) fragment).lazyLoad();
                } else if (fragment instanceof BaseLazyLoadFragment) {
                    // the nearby page (IndexNearByFragment2) is one of the newer lazy pages
                    ((BaseLazyLoadFragment) fragment).lazyLoad();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout = contentView.findViewById(R.id.tabLayout);

        tabLayout.setupWithViewPager(viewPager);

        contentView.findViewById(R.id.factionButton).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), FactionActivity.class);
            startActivity(intent);
        });
        contentView.findViewById(R.id.searchButton).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), GroupChatActivity.class);
            startActivity(intent);
        });
    }

    private void setViewPager() {
        // Positions recorded for the old adapter are forgotten and it is detached before a new
        // adapter is attached.
        fragmentPositions.clear();
        viewPager.setAdapter(null);
        FragmentStatePagerAdapter pagerAdapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                Fragment fragment;
                // Each entry's type selects its fixed slot; a type not listed falls to the
                // EmptyFragment in slot 5.
                switch (mIndexList.get(position).getType()) {
                    case "fav":
                        fragment = fragments.get(0);
                        break;
                    case "live":
                        fragment = fragments.get(1);
                        break;
                    case "voice":
                        fragment = fragments.get(2);
                        break;
                    case "near":
                        fragment = fragments.get(3);
                        break;
                    case "dynamic":
                        fragment = fragments.get(4);
                        break;
                    case "speed_dating":
                        fragment = fragments.get(6);
                        break;
                    default:
                        fragment = fragments.get(5);
                }
                // A fragment can be added only once, so a second entry of a type that has its page
                // already, or a second unknown type, gets a placeholder of its own.
                if (fragmentPositions.containsValue(fragment)) {
                    fragment = new EmptyFragment();
                }
                // Recorded for every page built, so onPageSelected can find it later.
                fragmentPositions.put(position, fragment);
                return fragment;
            }

            @Override
            public int getCount() {
                // Zero until a config has been set, so the pager starts empty.
                return mIndexList.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mIndexList.get(position).getLabel();
            }

            @Override
            public int getItemPosition(Object object) {
                // Treating every page as changed makes notifyDataSetChanged rebuild all pages,
                // which setData and reloadMenuConfig rely on after changing the entries.
                return POSITION_NONE;
            }
        };

        viewPager.setAdapter(pagerAdapter);
    }

    private void initChildFragments() {
        // Runs on first view creation and again on reload, each time replacing all seven slots
        // with new instances.
        fragments.clear();

        fragments.add(new IndexFavFragment2());
        fragments.add(new IndexLiveListFragment3());
        fragments.add(new VoiceChatFragment());
        fragments.add(new IndexNearByFragment2());
        fragments.add(new IndexDynamicChildFragment());
        // 占位
        fragments.add(new EmptyFragment());
        fragments.add(new IndexSpeedDatingPullFragment());
    }

    /**
     * Blank page used for slot 5 and for entries whose fragment is already placed.
     */
    public static class EmptyFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getContext());
        }
    }

    /**
     * Empties the entries and notifies the old adapter first, so its pages go before the slots get
     * new instances and a new adapter is set; the helper's config is cleared and fetched again
     * only when load is true, otherwise the pager stays empty.
     */
    public void reloadMenuConfig(boolean load) {
        mIndexList.clear();
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        initChildFragments();
        setViewPager();
        IndexHelper.getInstance().clearMenuConfig();
        if(load){
            loadMenuConfig();
        }
    }
}
