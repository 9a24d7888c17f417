/*
 * Fills one page of a gift grid: each adapter shows up to GIFT_PER_PAGE gifts from a shared list,
 * starting at startIndex, and marks the cell whose absolute index equals the selection. The
 * selection lives in static fields, so every adapter on every page reads the same value. One pair
 * of fields serves the Limo grid and another the regular grid, chosen by isLimo. GiftView writes
 * these fields on clicks and then asks the adapters to redraw, and drawing the selected cell
 * passes its index and intro to the GiftSelectedListener.
 */
package com.pelvonor.chat.modules.session.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

public class GiftAdapter extends BaseAdapter {
    /**
     * Absolute index of this page's first gift in giftItemList; page p starts at p *
     * GIFT_PER_PAGE.
     */
    private   int startIndex;
    private Context context;
    /**
     * The whole list is shared with GiftView and the other pages rather than sliced, so lookups
     * use startIndex + position.
     */
    public List<GiftList.GiftItem> giftItemList;
    private   Animation mGiftAnimation;
    /**
     * Absolute index of the selected gift in the regular grid, -1 until a gift is chosen. It is
     * static, so it outlives any one adapter and survives the grid being rebuilt.
     */
    private   static int selected = -1;
    /**
     * Selection held before the latest click; GiftView uses it to find and redraw the page whose
     * highlight must be cleared.
     */
    private   static int pre_selected = -1;
    private   static int limo_selected = -1;//limo礼物选中
    private   static int limo_pre_selected = -1;//limo礼物上次选中
    /**
     * Chooses whether this adapter reads the limo_* pair of selection fields or the plain pair.
     */
    private boolean isLimo;
    public static void setSelected(int selected) {
        GiftAdapter.selected = selected;
    }
    public  static int getSelected() {
        return selected;
    }
    public  static int getPre_selected() {
        return pre_selected;
    }
    public  static void setPre_selected(int pre_selected) {
        GiftAdapter.pre_selected = pre_selected;
    }

    public  static int getLimo_selected() {
        return limo_selected;
    }

    public static void setLimo_selected(int limo_selected) {
        GiftAdapter.limo_selected = limo_selected;
    }

    public static int getLimo_pre_selected() {
        return limo_pre_selected;
    }

    public static void setLimo_pre_selected(int limo_pre_selected) {
        GiftAdapter.limo_pre_selected = limo_pre_selected;
    }
    private GiftSelectedListener listener;
    public void setGiftSelectedListener(GiftSelectedListener listener) {
        this.listener = listener;
    }

    public GiftAdapter(Context context, List<GiftList.GiftItem> giftItemList, int startIndex , boolean isLimo) {
        this.context = context;
        this.startIndex = startIndex;
        this.giftItemList = giftItemList;
        this.isLimo = isLimo;
    }

    @Override
    public int getCount() {
        // The last page holds the remainder: with 19 gifts, the page at startIndex 16 shows min(3,
        // 8) = 3 cells.
        return Math. min(giftItemList.size()-startIndex, GiftView.GIFT_PER_PAGE);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are absolute list indexes, so they stay unique across pages.
        return startIndex+position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Recycled views keep their ViewHolder in the tag, so findViewById runs only when a cell
        // is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.room_gift_item, parent, false);
            holder = new ViewHolder();
            holder.root_view = convertView.findViewById(R.id.root);
            holder.imageView_gift = convertView.findViewById(R.id.imageView_gift_icon);
            holder.imageView_award = convertView.findViewById(R.id.imageView_gift_award);
            holder.imageView_xingyun = convertView.findViewById(R.id.imageView_gift_xingyun);
            holder.imageView_fans = convertView.findViewById(R.id.imageView_gift_fans);
            holder.imageView_ward = convertView.findViewById(R.id.imageView_gift_ward);
            holder.imageView_active = convertView.findViewById(R.id.imageView_gift_active);
            holder.imageView_yitian = convertView.findViewById(R.id.imageView_gift_yitian);
            holder.textView_price = convertView.findViewById(R.id.textView_price);
            holder.textView_name = convertView.findViewById(R.id.textView_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int giftItemLen = giftItemList.size();
        final int index = startIndex+position;
        // A position past the list end is returned as it was, without rebinding.
        if (index < giftItemLen) {
            GiftList.GiftItem giftItem = giftItemList.get(index);

             if (giftItem != null) {
                OtherUtils.displayImage(context, giftItem.getFilename(), holder.imageView_gift);

                holder.imageView_award.setVisibility(giftItem.isStar() ? View.VISIBLE : View.GONE);
                holder.imageView_xingyun.setVisibility(giftItem.isLuck() ? View.VISIBLE : View.GONE);
                holder.imageView_fans.setVisibility(giftItem.isFans() ? View.VISIBLE : View.GONE);
                holder.imageView_ward.setVisibility(giftItem.isWard() ? View.VISIBLE : View.GONE);
                holder.imageView_active.setVisibility(giftItem.isActive() ? View.VISIBLE : View.GONE);

                holder.imageView_yitian.setVisibility(giftItem.getType() == 5 ? View.VISIBLE : View.GONE);//type=5 显示飞天礼物标识
                holder.textView_name.setText(giftItem.getName());
                holder.textView_price.setText(OtherUtils.format3Num(giftItem.getPrice()) + context.getResources().getString(R.string.text_coin));
            }
            // The highlight and the intro report both depend on this comparison with the absolute
            // index, so a selection on another page leaves every cell here unhighlighted.
            int currSelected = isLimo ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected();
            if (currSelected == index) {
                // Loaded once per adapter and reused on later redraws.
                if (mGiftAnimation == null) {
                    mGiftAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_gift_show);
                }
                holder.imageView_gift.startAnimation(mGiftAnimation);
                holder.root_view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.room_gift_item_bg));

                // Drawing the selected cell is what hands its intro to the listener; GiftView
                // relies on redraws after page changes to refill the intro.
                if (listener != null && giftItem != null) {
                    int currSelected1 = isLimo ? GiftAdapter.getLimo_selected() : GiftAdapter.getSelected();
                    listener.onGiftSelected(currSelected1, giftItem.getIntro());
                }
                holder.textView_price.setTextColor(context.getResources().getColor(R.color.room_msg_text_nickname_new));//礼物列表中选中时礼物价格变色
            }else {
                // A recycled view may still carry the animation from when it showed the selected
                // gift, so the animation is cancelled and detached here.
                if(holder.imageView_gift.getAnimation() != null) {
                    holder.imageView_gift.getAnimation().cancel();
                    holder.imageView_gift.clearAnimation();
                    holder.imageView_gift.setAnimation(null);
                }
                holder.root_view.setBackgroundDrawable(null);
                holder.textView_price.setTextColor(context.getResources().getColor(R.color.white60));

            }
        }
        return convertView;
    }

    /**
     * Caches the cell's child views; stored as the convertView tag.
     */
    class ViewHolder {
        View root_view;
        ImageView imageView_gift;
        ImageView imageView_award;
        ImageView imageView_xingyun;
        ImageView imageView_fans;
        ImageView imageView_ward;
        ImageView imageView_active;
        ImageView imageView_yitian;
        TextView textView_price;
        TextView textView_name;
    }
}
