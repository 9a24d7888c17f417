package com.pelvonor.chat.modules.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.GiftSendList;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the gifts the user may ask for (gift_list of GiftSendList), one cell per gift showing
 * its name. Positions match the list given last.
 */
public class EditInformationGiftAdapter extends BaseAdapter {

    private final Context context;
    private List<GiftSendList.GiftItem> giftList;

    public EditInformationGiftAdapter(Context context, List<GiftSendList.GiftItem> giftList) {
        this.context = context;
        this.giftList = giftList == null ? new ArrayList<>() : giftList;
    }

    /**
     * Shows the given list from now on; the caller notifies the change.
     */
    public void updateGiftListData(List<GiftSendList.GiftItem> giftList) {
        this.giftList = giftList == null ? new ArrayList<>() : giftList;
    }

    @Override
    public int getCount() {
        return giftList.size();
    }

    @Override
    public GiftSendList.GiftItem getItem(int position) {
        return giftList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.edit_information_gift_item, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.edit_information_gift_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GiftSendList.GiftItem item = getItem(position);
        holder.name.setText(item == null ? "" : item.getName());
        return convertView;
    }

    private static class ViewHolder {
        TextView name;
    }
}
