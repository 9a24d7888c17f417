/*
 * Binds one page of up to eight bag items to a grid, showing each item's image, name and count.
 * The row whose absolute index equals the static selection is highlighted. Each adapter reads a
 * shared list from startIndex onward, so one instance per page can cover the same list. The
 * selection and the previous selection are static and shared by every page, and a row only
 * reflects a change to them when it is bound again.
 */
package com.pelvonor.chat.modules.session.gift.bag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.BagItemList;
import com.pelvonor.chat.utils.OtherUtils;

import java.util.ArrayList;
import java.util.List;

public class BagGiftAdapter extends BaseAdapter {
	private static int pre_selected = -1;
	/**
	 * Both selection values start at -1, which equals no list index, so no row is highlighted at
	 * first.
	 */
	private static int selected = -1;
	private Context context;
	private int startIndex;
	
	public List<BagItemList.BagItem> bagItemList = new ArrayList<>();
	

	public BagGiftAdapter(Context context, List<BagItemList.BagItem> bagItemList, int startIndex) {
		this.context = context;
		this.startIndex = startIndex;
		this.bagItemList = bagItemList;
	}

	public static void setSelected(int selected) {
		BagGiftAdapter.selected = selected;
	}
	
	public static int getSelected() {
		return selected;
	}

	public static int getPre_selected() {
		return pre_selected;
	}

	public static void setPre_selected(int pre_selected) {
		BagGiftAdapter.pre_selected = pre_selected;
	}

	@Override
	public int getCount() {
		// Up to eight items from startIndex: 19 items with startIndex 16 give min(3, 8) = 3 rows.
		return Math.min(bagItemList.size() - startIndex, 8);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Absolute index into the whole list, on the same scale as selected.
		return startIndex + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) {
			// Child views are looked up only for a new row; recycled rows reuse the holder kept in
			// the tag.
			convertView = LayoutInflater.from(context).inflate(R.layout.room_bag_gift_item, parent, false);
			holder = new ViewHolder();
			holder.root_view = convertView.findViewById(R.id.root);
			holder.imageView_gift = convertView.findViewById(R.id.imageView_gift_icon);
			holder.textView_name = convertView.findViewById(R.id.textView_name);
			holder.textView_num = convertView.findViewById(R.id.textView_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final int Count = bagItemList.size();
		final int index = startIndex + position;

		if (index < Count) {
			final BagItemList.BagItem item = bagItemList.get(index);
			if (item != null) {
				// Image, name and count come from the bag item and its nested item; a null entry
				// is skipped.
				OtherUtils.displayImage(context, item.getItem().getFilename(), holder.imageView_gift);
				holder.textView_name.setText(item.getItem().getName());
				holder.textView_num.setText(item.getNumber());
			}

			// The highlight and text color are set or cleared on every bind, including for a null
			// entry, so a recycled row never keeps another row's highlight.
			holder.textView_num.setTextColor(selected == index ? context.getResources().getColor(R.color.room_msg_text_nickname_new) : context.getResources().getColor(R.color.white60));
			holder.root_view.setBackgroundDrawable(selected == index ? context.getResources().getDrawable(R.drawable.room_gift_item_bg) : null);
		}
		return convertView;
	}

	class ViewHolder {
		ImageView imageView_gift;
		View root_view;
		TextView textView_name;
		TextView textView_num;
	}
}
