package com.pelvonor.chat.modules.session.gift.bag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.R;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.BagItemList;
import com.pelvonor.chat.modules.session.gift.GiftPickerView;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The bag tab of the room gift panel: the user's bag items (user/info bag_item_list) in pages of
 * {@link #ITEM_PER_PAGE} inside the panel's pager, with the dot indicator in step. The selection is
 * BagGiftAdapter's shared index. Picking a gift item offers the quantities the user has enough
 * of; a pack offers none (it is opened, not sent).
 */
public class BagGiftView {

    public static final int ITEM_PER_PAGE = 8;

    /**
     * Quantities offered for a bag gift, kept only while the user holds at least that many.
     */
    private static final int[] QUANTITIES = {1, 10, 66, 99, 188, 520, 1314};

    private final Context context;
    private ViewPager pager;
    private final LinearLayout pageNumberLayout;
    private final GiftPickerView giftPickerView;
    private final List<BagItemList.BagItem> bagItemList = new ArrayList<>();
    private final List<GridView> gridViews = new ArrayList<>();
    private final BagPagerAdapter pagerAdapter = new BagPagerAdapter();
    private int pageCount;

    public BagGiftView(Context context, ViewPager pager, LinearLayout pageNumberLayout, GiftPickerView giftPickerView) {
        this.context = context;
        this.pager = pager;
        this.pageNumberLayout = pageNumberLayout;
        this.giftPickerView = giftPickerView;
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurPage(position);
            }
        });
        pager.setAdapter(pagerAdapter);
        pager.setOffscreenPageLimit(1);
    }

    /**
     * Shows the bag; the items are read from the server.
     */
    public void showGifts() {
        refreshData();
    }

    /**
     * Reads the bag again (after a gift was sent or a pack opened elsewhere).
     */
    public void refreshData() {
        JsonObjectRequest request = new JsonObjectRequest(ApiUtils.getApiUserInfo("bag_item_list"), null, response -> {
            if (MySingleton.showErrorCode(context, response)) {
                return;
            }
            try {
                BagItemList list = JSON.parseObject(response.toString(), BagItemList.class);
                bagItemList.clear();
                if (list != null && list.getBag_item_list() != null) {
                    for (BagItemList.BagItem item : list.getBag_item_list()) {
                        if (item != null && item.getItem() != null && count(item) > 0) {
                            bagItemList.add(item);
                        }
                    }
                }
                buildPages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> MySingleton.showVolleyError(context, error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        MySingleton.getInstance().addToRequestQueue(request);
    }

    public BagItemList.BagItem getSelectedGift() {
        int selected = BagGiftAdapter.getSelected();
        if (selected >= 0 && selected < bagItemList.size()) {
            return bagItemList.get(selected);
        }
        return null;
    }

    /**
     * The bag entry's id, "-1" with nothing selected.
     */
    public String getSelectedGiftId() {
        BagItemList.BagItem item = getSelectedGift();
        return item == null ? "-1" : item.getId();
    }

    /**
     * num of the entry were used: its count goes down, and an empty entry leaves the bag.
     */
    public void refreshBagItem(String gift_id, int num) {
        for (int i = 0; i < bagItemList.size(); i++) {
            BagItemList.BagItem item = bagItemList.get(i);
            if (gift_id != null && gift_id.equals(item.getId())) {
                int left = count(item) - num;
                if (left > 0) {
                    item.setNumber(String.valueOf(left));
                    notifyPages();
                    if (i == BagGiftAdapter.getSelected()) {
                        onItemSelected(item);
                    }
                } else {
                    bagItemList.remove(i);
                    if (BagGiftAdapter.getSelected() >= bagItemList.size()) {
                        BagGiftAdapter.setSelected(bagItemList.size() - 1);
                    }
                    buildPages();
                }
                return;
            }
        }
    }

    private static int count(BagItemList.BagItem item) {
        try {
            return Integer.parseInt(item.getNumber());
        } catch (Exception e) {
            return 0;
        }
    }

    private void buildPages() {
        gridViews.clear();
        if (bagItemList.isEmpty()) {
            pageCount = 1;
            gridViews.add(emptyPage());
            BagGiftAdapter.setSelected(-1);
            giftPickerView.setbagGiftViewReset(new ArrayList<>());
            giftPickerView.setGiftIntro("");
        } else {
            pageCount = (int) Math.ceil(bagItemList.size() / (float) ITEM_PER_PAGE);
            for (int i = 0; i < pageCount; i++) {
                GridView gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.room_gift_grid_view, null);
                gridView.setNumColumns(ITEM_PER_PAGE / 2);
                gridView.setAdapter(new BagGiftAdapter(context, bagItemList, i * ITEM_PER_PAGE));
                gridView.setOnItemClickListener(itemClickListener);
                gridViews.add(gridView);
            }
            int selected = BagGiftAdapter.getSelected();
            if (selected < 0 || selected >= bagItemList.size()) {
                BagGiftAdapter.setSelected(0);
            }
            onItemSelected(bagItemList.get(BagGiftAdapter.getSelected()));
        }
        pagerAdapter.notifyDataSetChanged();
        int page = Math.max(0, BagGiftAdapter.getSelected()) / ITEM_PER_PAGE;
        pager.setCurrentItem(Math.min(page, pageCount - 1), false);
        setCurPage(pager.getCurrentItem());
    }

    private void notifyPages() {
        for (GridView gridView : gridViews) {
            if (gridView.getAdapter() instanceof BaseAdapter) {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
        int index = position + pager.getCurrentItem() * ITEM_PER_PAGE;
        if (index >= bagItemList.size() || index == BagGiftAdapter.getSelected()) {
            return;
        }
        BagGiftAdapter.setPre_selected(BagGiftAdapter.getSelected());
        BagGiftAdapter.setSelected(index);
        notifyPages();
        onItemSelected(bagItemList.get(index));
    };

    private void onItemSelected(BagItemList.BagItem item) {
        List<Integer> quantities = new ArrayList<>();
        if ("gift".equalsIgnoreCase(item.getType())) {
            int held = count(item);
            for (int quantity : QUANTITIES) {
                if (quantity <= held) {
                    quantities.add(quantity);
                }
            }
            giftPickerView.setSendTitle(context.getString(R.string.rs_send));
        } else {
            giftPickerView.setSendTitle(context.getString(R.string.rs_open));
        }
        giftPickerView.setbagGiftViewReset(quantities);
        giftPickerView.setGiftIntro(item.getItem() == null ? "" : item.getItem().getName());
    }

    private GridView emptyPage() {
        GridView gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.room_gift_grid_view, null);
        gridView.setNumColumns(1);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.room_bag_gift_empty, parent, false);
                }
                return convertView;
            }
        });
        return gridView;
    }

    /**
     * Marks the current page's dot, adding dots as needed and hiding surplus ones.
     */
    private void setCurPage(int page) {
        int childCount = pageNumberLayout.getChildCount();
        for (int i = 0; i < Math.max(childCount, pageCount); i++) {
            ImageView dot;
            if (i < childCount) {
                dot = (ImageView) pageNumberLayout.getChildAt(i);
            } else {
                dot = new ImageView(context);
                dot.setImageDrawable(context.getResources().getDrawable(R.drawable.view_pager_indicator_selector));
                pageNumberLayout.addView(dot, OtherUtils.dpToPx(10), OtherUtils.dpToPx(4));
            }
            if (i >= pageCount || pageCount <= 1) {
                dot.setVisibility(View.GONE);
                continue;
            }
            dot.setSelected(i == page);
            dot.setVisibility(View.VISIBLE);
        }
    }

    private class BagPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageCount == 0 ? 1 : pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position < gridViews.size()) {
                GridView gridView = gridViews.get(position);
                ViewParent parent = gridView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(gridView);
                }
                container.addView(gridView);
                return gridView;
            }
            View placeholder = new View(context);
            container.addView(placeholder);
            return placeholder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
