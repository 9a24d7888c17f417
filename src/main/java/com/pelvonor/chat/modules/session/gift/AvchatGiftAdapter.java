/*
 * Shows one page of gifts from a shared list: at most eight cells starting at startIndex, each
 * with an icon, star and luck badges, a name and a price in coins. The selection lives in static
 * fields, so every adapter instance, and so every page, sees the same value. selected is an
 * absolute index into giftItemList, so each page highlights a gift only if it falls in that page's
 * range. Binding the selected cell also reports that gift's intro to the listener. pre_selected is
 * only stored and read through its accessors.
 */
package com.pelvonor.chat.modules.session.gift;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

public class AvchatGiftAdapter extends BaseAdapter {

    private Context context;
    public List<GiftList.GiftItem> giftItemList;
    /**
     * Absolute index of the selected gift, shared by all instances; -1 means none.
     */
    private static int selected = -1;
    private static int pre_selected = -1;
    private int startIndex;
    private GiftSelectedListener listener;

    public static void setSelected(int selected) {
        AvchatGiftAdapter.selected = selected;
    }

    public static int getSelected() {
        return selected;
    }

    public static void setPre_selected(int pre_selected) {
        AvchatGiftAdapter.pre_selected = pre_selected;
    }

    public static int getPre_selected() {
        return pre_selected;
    }

    public void setGiftSelectedListener(GiftSelectedListener listener) {
        this.listener = listener;
    }

    public AvchatGiftAdapter(Context context, List<GiftList.GiftItem> giftItemList, int startIndex) {
        this.context = context;
        this.startIndex = startIndex;
        this.giftItemList = giftItemList;
    }

    @Override
    public int getCount() {
        // E.g. 19 gifts: startIndex 0 gives 8 cells and startIndex 16 gives 3.
        return Math.min(giftItemList.size() - startIndex, 8);
    }

    @Override
    public Object getItem(int position) {
        // No item object is returned; getItemId gives the absolute index instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Turns the page-relative position into the absolute index into giftItemList.
        return startIndex + position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A recycled view brings its holder through the tag, so the views are looked up only when
        // the cell is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.avchat_gift_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.rl_root = convertView.findViewById(R.id.rl_root);
            viewHolder.iv_gift_icon = convertView.findViewById(R.id.iv_gift_icon);
            viewHolder.avchat_gift_award = convertView.findViewById(R.id.avchat_gift_award);
            viewHolder.avchat_gift_xingyun = convertView.findViewById(R.id.avchat_gift_xingyun);
            viewHolder.tv_name = convertView.findViewById(R.id.tv_name);
            viewHolder.tv_price = convertView.findViewById(R.id.tv_price);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int count = giftItemList.size();
        int realPosition = startIndex + position;
        // Positions past the end of the list leave the view as it was handed in.
        if (realPosition < count) {
            GiftList.GiftItem item = giftItemList.get(realPosition);
            if (item != null) {
                OtherUtils.displayImage(context, item.getFilename(), viewHolder.iv_gift_icon);
                viewHolder.avchat_gift_award.setVisibility(item.isStar() ? View.VISIBLE : View.GONE);
                viewHolder.avchat_gift_xingyun.setVisibility(item.isLuck() ? View.VISIBLE : View.GONE);
                viewHolder.tv_name.setText(item.getName());
                viewHolder.tv_price.setText(OtherUtils.format3Num(item.getPrice()) + context.getResources().getString(R.string.text_coin));
            }
            // Compares absolute indices, so a selection on one page is not highlighted on another.
            if (selected == realPosition) {
                viewHolder.rl_root.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avchat_gift_item_bg));
                if (listener != null && item != null) {
                    // Fires on every bind of the selected cell, so redraws can report the same
                    // gift again.
                    listener.onGiftSelected(getSelected(), item.getIntro());
                }
                viewHolder.tv_price.setTextColor(context.getResources().getColor(R.color.room_msg_text_nickname_new));
            } else {
                viewHolder.rl_root.setBackgroundDrawable(null);
                viewHolder.tv_price.setTextColor(context.getResources().getColor(R.color.white60));
            }
        }
        return convertView;
    }

    class ViewHolder {
        View rl_root;
        ImageView iv_gift_icon;
        ImageView avchat_gift_award;
        ImageView avchat_gift_xingyun;
        TextView tv_name;
        TextView tv_price;
    }

}
