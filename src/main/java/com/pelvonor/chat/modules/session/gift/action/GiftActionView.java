/*
 * Loads the room activity list from the server once and lays it out in a ViewPager as pages of
 * grids, with one GiftActionAdapter per page over the shared list. The first showGifts call sends
 * the request; later calls only restore the remembered page. A response fills actionItemList,
 * builds gridViews and notifies the pager adapter, whose instantiateItem returns those prebuilt
 * grids by position. A null or empty list, or a failed request, adds a single placeholder page
 * instead.
 */
package com.pelvonor.chat.modules.session.gift.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.GiftActionList;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GiftActionView {
    /**
     * Entries per page; GiftActionAdapter also caps its row count with this value.
     */
    public static final int GIFT_PER_PAGE = 6;

    private GiftViewPaperAdapter pagerAdapter = new GiftViewPaperAdapter();
    private ViewPager emotPager;
    /**
     * Static, so the last viewed page is kept when a new view is created; onPageSelected updates
     * it.
     */
    private static int pagerIndex;
    /**
     * Prebuilt page views, indexed by pager position; the pager adapter only attaches and detaches
     * them.
     */
    ArrayList<GridView> gridViews = new ArrayList<>();
    /**
     * Zero until data arrives; the pager still reports one page in that state.
     */
    private int pageCount;
    private Context context;
    public List<GiftActionList.RoomActivityBean> actionItemList = new ArrayList<>();
    /**
     * Set only after a successful parse. A failed request, a null list or a parse error leaves it
     * false, so the next showGifts call sends the request again.
     */
    private boolean isDataInitialized = false;

    public GiftActionView(Context context, ViewPager emotPager) {
        this.context = context;
        this.emotPager = emotPager;

        this.emotPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int arg0) {
                pagerIndex = arg0;
            }
        });

        this.emotPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current page attached.
        this.emotPager.setOffscreenPageLimit(1);
    }

    public void showGifts() {
        if (!isDataInitialized) {
            initData();
        } else {
            resetGiftPager();
        }
    }

    private void showGiftGridView() {
        // Rounds up so that a partial last page is kept: 14 entries give ceil(14 / 6.0) = 3 pages,
        // starting at indexes 0, 6 and 12.
        pageCount = (int) Math.ceil(actionItemList.size() / (float) GIFT_PER_PAGE);
        // Cleared first so that a rebuild does not append new pages after the old ones.
        gridViews.clear();
        for (int i = 0; i < pageCount; i++) {
            GridView gv = (GridView) LayoutInflater.from(context).inflate(R.layout.room_gift_action_view, null);
            gridViews.add(gv);
            gv.setAdapter(new GiftActionAdapter(context, actionItemList, i * GIFT_PER_PAGE));
        }

        // Because getItemPosition returns POSITION_NONE, this makes the pager drop every page and
        // instantiate each one again from the new gridViews.
        pagerAdapter.notifyDataSetChanged();
        resetGiftPager();
    }

    private void resetGiftPager() {
        // Clamps the remembered page to the last valid page: pagerIndex 4 with 3 pages becomes 2.
        pagerIndex = pagerIndex >= pageCount ? pageCount - 1 : pagerIndex;
        emotPager.setCurrentItem(pagerIndex, false);
    }

    private void initData() {
        if (isDataInitialized) return;
        // Reset so that the pager shows its single default page while the request is pending.
        pageCount = 0;
        String url = ApiUtils.getApiUserInfo("room_activity");
        final JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Parsed with fastjson. Any exception while parsing or building pages is only
                    // printed, and isDataInitialized stays false.
                    GiftActionList giftActionList = JSON.parseObject(response.toString(), GiftActionList.class);
                    final List<GiftActionList.RoomActivityBean> data = giftActionList.getRoom_activity();
                    if (data == null) {
                        setEmpty();
                        return;
                    }
                    // Refilled in place because every page adapter holds a reference to this same
                    // list.
                    if (actionItemList != null) {
                        actionItemList.clear();
                        actionItemList.addAll(data);
                    }

                    // An empty list falls back to the placeholder page, the same as a null one.
                    if (data != null && data.size() > 0) {
                        showGiftGridView();
                    } else {
                        setEmpty();
                    }

                    isDataInitialized = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                setEmpty();
            }

        });
        // Uses a 5-second initial timeout and up to 3 retries; the backoff multiplier of 1.0 keeps
        // the same timeout on each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void setEmpty() {
        // Shows one page holding a single-column grid with one row, inflated from the empty-bag
        // layout.
        pageCount = 1;
        GridView emptyGridView = (GridView) LayoutInflater.from(context).inflate(R.layout.room_gift_grid_view, null);
        gridViews.add(emptyGridView);
        emptyGridView.setNumColumns(1);
        emptyGridView.setAdapter(new BaseAdapter() {

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(context).inflate(R.layout.room_bag_gift_empty, null);
                return convertView;
            }
        });


        pagerAdapter.notifyDataSetChanged();
        resetGiftPager();
    }

    private class GiftViewPaperAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reports at least one page, so the pager has a page even before data arrives.
            return pageCount == 0 ? 1 : pageCount;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A position with no prebuilt grid, such as the default page before data loads, gets
            // no view and returns null.
            if (gridViews.size() > position) {
                GridView child = gridViews.get(position);
                container.addView(gridViews.get(position));
                return child;
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Treats every page as removed on notifyDataSetChanged, so rebuilt grids replace the
            // old ones.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
