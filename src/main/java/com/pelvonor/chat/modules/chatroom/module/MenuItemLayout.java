package com.pelvonor.chat.modules.chatroom.module;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.RoomIcon;
import com.pelvonor.chat.utils.ApiUtils;

/**
 * An activity icon of a room in the fold-out panel of RoomActivityList: the icon (a path on the
 * asset host, animated images play) in its own item view. The caller adds {@link #getView()} to
 * the panel and handles its clicks.
 */
public class MenuItemLayout {

    private final View view;

    public MenuItemLayout(Activity activity, RoomIcon roomIcon) {
        view = LayoutInflater.from(activity).inflate(R.layout.room_activity_menu_item, null, false);
        SimpleDraweeView iconView = view.findViewById(R.id.menu_item_icon);
        if (roomIcon != null && roomIcon.getIcon() != null) {
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(Uri.parse(ApiUtils.getAssetHost() + roomIcon.getIcon()))
                    .setAutoPlayAnimations(true)
                    .setOldController(iconView.getController())
                    .build();
            iconView.setController(controller);
        }
        if (roomIcon != null && roomIcon.getTitle() != null) {
            view.setContentDescription(roomIcon.getTitle());
        }
    }

    public View getView() {
        return view;
    }
}
