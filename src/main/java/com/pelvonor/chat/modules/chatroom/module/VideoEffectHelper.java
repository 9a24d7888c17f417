package com.pelvonor.chat.modules.chatroom.module;

import android.text.TextUtils;

import com.benqu.demo.wutasdk.WTBeautyController;
import com.pelvonor.chat.modules.room.Helper.BaseRoomHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.pelvonor.chat.modules.room.presenters.BaseRoomPresenter;
import com.torvalia.wtbeautylibrary.WTBeautyApiManager;

import java.io.File;

/**
 * The face sticker of the beauty camera. {@link #current_effect_path} is the sticker the anchor
 * wears by choice (empty for none); a gift's video effect replaces it for a while, and when the
 * effect ends the room helper puts it back with {@link #setSticker(String)}.
 */
public class VideoEffectHelper {

    /**
     * Path of the sticker the anchor chose; empty when none.
     */
    public static String current_effect_path = "";

    private static VideoEffectHelper instance;

    public static synchronized VideoEffectHelper getInstance() {
        if (instance == null) {
            instance = new VideoEffectHelper();
        }
        return instance;
    }

    private VideoEffectHelper() {
    }

    /**
     * Puts on the sticker at the given path (its file name, without extension, is the sticker's
     * name for the beauty SDK), or takes the sticker off for an empty path.
     */
    public void setSticker(String path) {
        if (TextUtils.isEmpty(path)) {
            WTBeautyApiManager.setStickerEnable(false);
            return;
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        WTBeautyController controller = getBeautyController();
        if (controller != null) {
            controller.onStickerChanged(0, name);
        }
        WTBeautyApiManager.setStickerEnable(true);
    }

    private static WTBeautyController getBeautyController() {
        BaseRoomHelper helper = RoomController.getInstance().getBaseRoomHelper();
        if (helper == null) {
            return null;
        }
        BaseRoomPresenter presenter = helper.getBaseRoomPresenter();
        return presenter == null || presenter.getWidgetsHelper() == null ? null : presenter.getWidgetsHelper().getWtBeautyController();
    }
}
