/*
 * Fills one page of a grid with room activity entries, showing each entry's icon and title and
 * attaching a click handler. The handler routes by the entry's custom action string or, when the
 * entry has no custom data, by its title or URL. Each adapter reads a shared list from startIndex
 * onward and shows at most GIFT_PER_PAGE entries of it, so GiftActionView creates one adapter per
 * page over the same list. The selected index is static, so every instance shares it.
 */
package com.pelvonor.chat.modules.session.gift.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torvalia.qingshu.base.ActivityList;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.util.string.StringUtil;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.GiftActionList;
import com.pelvonor.chat.modules.chatroom.widget.RoomTeacherRewardDialog;
import com.pelvonor.chat.modules.me.DiamondRankActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.turntable.TurntableDialog;
import com.pelvonor.chat.utils.ApiUtils;

import java.util.ArrayList;
import java.util.List;

public class GiftActionAdapter extends BaseAdapter {
	/**
	 * Static, so one value is shared by every page and instance; it starts at -1, which matches no
	 * list index.
	 */
	private static int selected = -1;
	private Context context;
	/**
	 * Absolute list index of this page's first entry; getView adds the row position to it.
	 */
	private int startIndex;
	
	/**
	 * The constructor replaces this with the caller's list itself, so changes the caller makes to
	 * that list are seen here.
	 */
	public List<GiftActionList.RoomActivityBean> bagItemList = new ArrayList<>();


	public GiftActionAdapter(Context context, List<GiftActionList.RoomActivityBean> bagItemList, int startIndex) {
		this.context = context;
		this.startIndex = startIndex;
		this.bagItemList = bagItemList;
	}

	public static void setSelected(int selected) {
		GiftActionAdapter.selected = selected;
	}
	
	public static int getSelected() {
		return selected;
	}


	@Override
	public int getCount() {
		// Remaining entries from startIndex, capped at one page: with 14 entries and a page
		// starting at 12, min(14 - 12, 6) = 2 rows.
		return Math.min(bagItemList.size() - startIndex, GiftActionView.GIFT_PER_PAGE);
	}

	@Override
	public Object getItem(int position) {
		// Rows are bound straight from the list in getView, so no item object is handed out here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Returns the absolute index into the whole list rather than the page-local position.
		return startIndex + position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated; recycled rows reuse the
		// holder kept in the view's tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.room_gift_action_item, parent, false);
			holder = new ViewHolder();
			holder.root_view = convertView.findViewById(R.id.root);
			holder.imageView_action = convertView.findViewById(R.id.gift_action_item_img);
			holder.textView_action = convertView.findViewById(R.id.gift_action_item_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final int Count = bagItemList.size();
		final int index = startIndex + position;

		// A position past the end of the list leaves the row unbound.
		if (index < Count) {
			final GiftActionList.RoomActivityBean item = bagItemList.get(index);
			if (item != null) {
				// The icon URI is the asset host joined with the item's icon path. Passing the old
				// controller lets Fresco reuse it on recycled rows, and animated icons play on
				// their own.
				AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
						   .setUri(Uri.parse(ApiUtils.getAssetHost() + item.getIcon()))
						   .setAutoPlayAnimations(true)
						   .setOldController(holder.imageView_action.getController())
						   .build();
				holder.imageView_action.setController(controller);

				holder.textView_action.setText(item.getTitle());
				// The listener is set again on every bind, so a recycled row always acts on the
				// item it currently shows.
				holder.root_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Entries with custom data route only by the action string, compared
						// case-insensitively; a null or empty action, or any other string, does
						// nothing.
						if (item.getCustom() != null) {
							if (item.getCustom().getAction() == null || item.getCustom().getAction().isEmpty())
								return;
							if ("rank/diamond".equalsIgnoreCase(item.getCustom().getAction())){
								context.startActivity(new Intent(context, DiamondRankActivity.class));
							} else if ("rank/invite-winner".equalsIgnoreCase(item.getCustom().getAction())) {
								new RoomTeacherRewardDialog(context).show();
							} else if ("game/wheel".equalsIgnoreCase(item.getCustom().getAction())) {
								// The dialog is built on the top activity from ActivityList rather
								// than on the adapter's context.
								new TurntableDialog(ActivityList.INSTANCE.top()).show();
							}
						} else {
							// Without custom data, this title opens the turntable and then closes
							// the gift picker of the current room type, live or voice. Any other
							// title opens its URL in the web view, but only when the URL is not
							// empty.
							if ("幸运转盘".equals(item.getTitle())) {
								new TurntableDialog(ActivityList.INSTANCE.top()).show();
								if (!RoomController.getInstance().getRoomManager().isVoiceRoom()) {
									RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().dismissGiftPickerView();
								} else {
									RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().dismissGiftPickerView();
								}
							} else {
								String url = item.getUrl();
								String title = item.getTitle();
								if (url != null && !StringUtil.isEmpty(url)) {
									MyWebView.getInstance().setTitle(title).setUrl(url).show(context);
								}
							}
						}
					}
				});
			}
		}
		return convertView;
	}

	class ViewHolder {
		SimpleDraweeView imageView_action;
		View root_view;
		TextView textView_action;
	}
}
