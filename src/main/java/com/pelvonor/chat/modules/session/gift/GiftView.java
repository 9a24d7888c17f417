/*
 * Shows a gift list as pages of GIFT_PER_PAGE cells in a ViewPager, with one dot per page in
 * pageNumberLayout. showGiftGridView builds one GridView and GiftAdapter per page over the same
 * list, then moves the pager and dots to the page holding the current selection. The selection
 * itself is kept in GiftAdapter's static fields; clicks here update them and redraw the affected
 * pages, and GiftAdapter reports the selected cell back through onGiftSelected. The gift picker
 * receives the send or buy title, the gift intro and the gift's send numbers.
 */
package com.pelvonor.chat.modules.session.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftView implements GiftSelectedListener{
    /**
     * Cells per page. A selection index divided by GIFT_PER_PAGE gives its page, e.g. index 10 is
     * on page 1.
     */
    public static final int GIFT_PER_PAGE = 8;
    private ViewPager emotPager;
    private LinearLayout pageNumberLayout;
    private Context context;
    /**
     * Passed by reference to every page's adapter, so all pages read the same list.
     */
    public List<GiftList.GiftItem> giftItemList = new ArrayList<>();
    private GiftViewPaperAdapter pagerAdapter = new GiftViewPaperAdapter();
    /**
     * Zero until showGiftGridView runs; the pager adapter then reports one empty page.
     */
    private int pageCount;
    private boolean isLimoGift;//是否是 Limo礼物界面
    /**
     * Cleared and refilled by showGiftGridView; entry i is page i of the pager.
     */
    ArrayList<GridView> gridViews = new ArrayList<GridView>();
    private GiftPickerView giftPickerView;

    public GiftView(Context context, ViewPager emotPager, LinearLayout pageNumberLayout, GiftPickerView giftPickerView , boolean isLimo) {
        // Views, drawables and adapters created later all use the application context.
        this.context = context.getApplicationContext();
        this.pageNumberLayout = pageNumberLayout;
        this.emotPager = emotPager;
        this.giftPickerView = giftPickerView;
        this.isLimoGift = isLimo;
        // Swiping to a page updates the dots, clears the intro and redraws that page, so its
        // selected cell can refill the intro.
        emotPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                setCurGiftPage(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        this.emotPager.setAdapter(pagerAdapter);
        // Keeps one page on each side alive. Their adapters draw too, which is why onGiftSelected
        // checks the page.
        this.emotPager.setOffscreenPageLimit(1);
    }

    public String getSelectedGiftId() {
        int currSelected = isLimoGift ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected();
        // An index outside the list, including -1 before any selection, yields "-1".
        if (currSelected >= 0 && currSelected < giftItemList.size()) {
            return giftItemList.get(currSelected).getId();
        }
        return "-1";
    }

    public GiftList.GiftItem getSelectedGift() {
        int currSelected = isLimoGift ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected();
        if (currSelected >= 0 && currSelected < giftItemList.size()) {
            return giftItemList.get(currSelected);
        }
        return null;
    }

    /**
     * Reuses existing dots, hides surplus ones and adds new 10x4 dp ones as needed. With 5 dots
     * and 3 pages, dots 3 and 4 are hidden. page is the page whose dot is marked.
     */
    private void setCurPage(int page, int totalPages) {
        int curChildCount = pageNumberLayout.getChildCount();
        // Loops over whichever count is larger, so surplus dots are hidden and missing ones are
        // created in one pass.
        int  leng = Math.max(curChildCount, totalPages);
        for (int i = 0; i < leng; i++) {
            ImageView imageView;
            if (totalPages <= curChildCount) {
                if (i >= totalPages) {
                    pageNumberLayout.getChildAt(i).setVisibility(View.GONE);
                    continue;
                }
                imageView = (ImageView) pageNumberLayout.getChildAt(i);
            } else {
                if (i < curChildCount)
                    imageView = (ImageView) pageNumberLayout.getChildAt(i);
                else {
                    imageView = new ImageView(context);
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.view_pager_indicator_selector));
                    pageNumberLayout.addView(imageView, OtherUtils.dpToPx(10), OtherUtils.dpToPx(4));
                }
            }
            imageView.setId(i);
            imageView.setSelected(i == page);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public void showGiftGridView(List<GiftList.GiftItem> giftItemList) {
        if (giftItemList == null || giftItemList.size() == 0)
            return;
        this.giftItemList = giftItemList;
        gridViews.clear();
        // Rounds up so a partial last page counts: 19 gifts give ceil(2.375) = 3 pages.
        this.pageCount = (int) Math.ceil(giftItemList.size() / (GIFT_PER_PAGE + 0.0f));
        for (int i = 0; i < pageCount; i++) {
            GridView giftGridView = (GridView) LayoutInflater.from(context).inflate(R.layout.room_gift_grid_view, null);
            giftGridView.setOnItemClickListener(giftListener);
            GiftAdapter adapter = new GiftAdapter(context, giftItemList, i * GIFT_PER_PAGE , isLimoGift);
            adapter.setGiftSelectedListener(this);
            giftGridView.setAdapter(adapter);
            gridViews.add(giftGridView);
        }
        // Because getItemPosition returns POSITION_NONE, this makes the pager drop its old pages
        // and instantiate the new grids.
        pagerAdapter.notifyDataSetChanged();
        // Moves the pager and dots to the page of the stored selection, which may be left over
        // from an earlier list.
        resetGiftPager();
        int currSelected = isLimoGift ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected();
        // On first display, or when the selection is outside this list, the first gift is
        // selected, and page 0 is redrawn to show it.
        if (currSelected < 0 || currSelected >= giftItemList.size()) {
            if (isLimoGift) {
                GiftAdapter.setLimo_selected(0);
            } else {
                GiftAdapter.setSelected(0);
            }
            resetGiftPager();
            if (gridViews.size()>0){
                ((GiftAdapter)gridViews.get(0).getAdapter()).notifyDataSetChanged();
            }
        }
        GiftList.GiftItem selectedGift = getSelectedGift();
        // Pack "1" gets the buy title; "0" and every other value get the send title. The gift's
        // send numbers then go to the picker's bag view.
        if (selectedGift != null) {
            if ("0".equalsIgnoreCase(selectedGift.getPack())) {
                if(this.giftPickerView!=null)
                    this.giftPickerView.setSendTitle("赠送");
            } else if ("1".equalsIgnoreCase(selectedGift.getPack())) {
                if(this.giftPickerView!=null)
                    this.giftPickerView.setSendTitle("购买");
            }else {
                if(this.giftPickerView!=null)
                    this.giftPickerView.setSendTitle("赠送");
            }
            this.giftPickerView.setbagGiftViewReset(selectedGift.getSend_number());
        }else{
            // Reached when the list holds null at the selected index; the selection then moves to
            // index 1.
            if (isLimoGift) {
                GiftAdapter.setLimo_selected(1);
            } else {
                GiftAdapter.setSelected(1);
            }
            if(giftPickerView != null)
                giftPickerView.setSendTitle("赠送");
        }
    }

    //设置圆点所指的礼物页
    private void resetGiftPager() {
        // Integer division maps the selection to its page; a selection of -1 gives page 0.
        int currPage = (isLimoGift ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected()) / GIFT_PER_PAGE;
        setCurGiftPage(currPage);
        // Passing false jumps to the page without a scroll animation.
        emotPager.setCurrentItem(currPage, false);
    }

    private void setCurGiftPage(int currPage) {
        setCurPage(currPage, pageCount);
        // The intro is cleared on every page change. onGiftSelected refills it when the selected
        // cell of the new current page is drawn, so that page is redrawn here.
        giftPickerView.setGiftIntro("");
        if (currPage >= 0 && currPage < gridViews.size()) {
            ((GiftAdapter) gridViews.get(currPage).getAdapter()).notifyDataSetChanged();
        }

    }

    public AdapterView.OnItemClickListener giftListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Grid positions are page-relative; adding the current page's offset gives the
            // absolute index, e.g. cell 2 on page 1 is index 10.
            int id = arg2 + emotPager.getCurrentItem() * GIFT_PER_PAGE;
            if (id < giftItemList.size()) {
                List<Integer> num = new ArrayList<>();
                GiftAdapter giftAdapter = (GiftAdapter) arg0.getAdapter();
                int currSelected = isLimoGift ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected();
                // Tapping the gift that is already selected changes nothing.
                if (currSelected != id) {
                    if ("0".equalsIgnoreCase(giftItemList.get(id).getPack())) {
                        if(giftPickerView!=null) {
                            giftPickerView.setSendTitle("赠送");
                            giftPickerView.setGiftIntro(giftItemList.get(id).getIntro());
                        }
                    } else if ("1".equalsIgnoreCase(giftItemList.get(id).getPack())) {
                        if(giftPickerView!=null) {
                            giftPickerView.setSendTitle("购买");
                            giftPickerView.setGiftIntro(giftItemList.get(id).getIntro());
                        }
                    }else {
                        if(giftPickerView!=null) {
                            giftPickerView.setSendTitle("赠送");
                            giftPickerView.setGiftIntro(giftItemList.get(id).getIntro());
                        }
                    }
                    num = giftItemList.get(id).getSend_number();
                    if (isLimoGift) {
                        // The old selection is saved before the new one overwrites it, so its page
                        // can be found below.
                        GiftAdapter.setLimo_pre_selected(GiftAdapter.getLimo_selected());
                    } else {
                        GiftAdapter.setPre_selected(GiftAdapter.getSelected());
                    }
                    if (isLimoGift) {
                        GiftAdapter.setLimo_selected(id);
                    } else {
                        GiftAdapter.setSelected(id);
                    }
                    //之前选中的礼物在别的页时刷新那一页
                    int currLimoSelected = isLimoGift ? GiftAdapter.getLimo_pre_selected() : GiftAdapter.getPre_selected();
                    int currLimoNewSelected = isLimoGift ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected();
                    // A value of -1 means nothing was selected before. When the old gift sat on
                    // another page, e.g. old 3 on page 0 and new 10 on page 1, that page is
                    // redrawn to drop its highlight.
                    if (currLimoSelected != -1) {
                        if (currLimoSelected / GIFT_PER_PAGE != currLimoNewSelected / GIFT_PER_PAGE) {
                            int prePage = (isLimoGift ? GiftAdapter.getLimo_pre_selected() : GiftAdapter.getPre_selected()) / GIFT_PER_PAGE;
                            GiftAdapter adapter = (GiftAdapter) gridViews.get(prePage).getAdapter();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    giftPickerView.setbagGiftViewReset(num);
                    // Redraws the tapped page so the new cell is highlighted and the old one, if
                    // it is on this page, is cleared.
                    giftAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    private class GiftViewPaperAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Reports one page while no grids exist; instantiateItem then returns null for it.
            return pageCount == 0 ? 1 : pageCount;
        }
        
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
        	// Each page's key object is its GridView itself.
        	return arg0 == arg1;
        }
        
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged recreate all pages, so rebuilt grids
            // replace the old ones.
            return POSITION_NONE;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            pageNumberLayout.setVisibility(View.VISIBLE);
            if (gridViews.size() > position) {
            	// A view can have only one parent, so a GridView still attached elsewhere is
            	// detached by clearing that parent before it is added here.
            	ViewParent viewParent = gridViews.get(position).getParent();
                if (viewParent != null) {
                    ViewGroup vp = (ViewGroup) viewParent;
                    vp.removeAllViews();
                }
                GridView view = gridViews.get(position);
                container.addView(gridViews.get(position));
                return view;
            }
            return null;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    public void onGiftSelected(int selected, String intro) {
        // Neighbouring pages kept alive by the pager also draw, but only a selection on the
        // current page sets the intro; otherwise the intro stays as setCurGiftPage left it.
        if (selected / GiftView.GIFT_PER_PAGE == emotPager.getCurrentItem()) {
            giftPickerView.setGiftIntro(intro);
        }
    }
}
