/*
 * Lists the gift entries of a bag item, showing each entry's picture, name and count, using the
 * row layout passed to the constructor. Rows reuse recycled views through a holder stored in the
 * view's tag.
 */
package com.pelvonor.chat.modules.session.gift.bag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.BagItemList;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.List;

public class BagGiftItemAdapter extends ArrayAdapter<BagItemList.BagItem.Item.GiftBagItem>{

    private final int resourceId;
    /**
     * The last bound row and its holder are stored as fields and overwritten on every getView
     * call.
     */
    private View view;
    private ViewHolder viewHolder;

    public BagGiftItemAdapter(Context context, int resource, List<BagItemList.BagItem.Item.GiftBagItem> objects) {
        super(context, resource, objects);
        resourceId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            // Inflated without a parent, so the root layout parameters from the row layout are not
            // applied.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.iv_pic = view.findViewById(R.id.iv_pic);
            viewHolder.tv_name = view.findViewById(R.id.tv_name);
            viewHolder.tv_number = view.findViewById(R.id.tv_number);
            view.setTag(viewHolder);
        }
        // The guard keeps getItem within the list bounds; a position outside it returns the row
        // unchanged.
        if (position < getCount()) {
            BagItemList.BagItem.Item.GiftBagItem giftBagItem = getItem(position);
            OtherUtils.displayImage(getContext(), giftBagItem.getPic(), viewHolder.iv_pic);
            viewHolder.tv_name.setText(giftBagItem.getName());
            // The count follows " X ", so a number of 3 displays as " X 3".
            viewHolder.tv_number.setText(" X " + giftBagItem.getNumber());
        }
        return view;
    }

    public class ViewHolder {
        public ImageView iv_pic;
        public TextView tv_name;
        public TextView tv_number;
    }
}
