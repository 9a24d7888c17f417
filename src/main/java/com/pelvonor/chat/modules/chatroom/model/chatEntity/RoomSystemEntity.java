package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.utils.OtherUtils;
import com.tencent.qcloud.timchat.model.NoticeText;

/**
 * 系统消息(举报提示等): a system line of the room. The data has "content" (the text, in which each
 * "[##]" stands for the next option), "custom" (the options: {"title", "action", "params"}, shown
 * as clickable titles, see NoticeText) and "img" (file name of an icon put in front, optional).
 */
public class RoomSystemEntity extends CommonChatEntity {

    private NoticeText noticeText = new NoticeText("");
    private String img;

    public RoomSystemEntity(UIType uiType, String roomId, String data) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_SYS_MSG.getKey());
        setSenderName("系统消息");
        try {
            JSONObject json = JSONObject.parseObject(data);
            noticeText = new NoticeText(data);
            img = json.getString("img");
        } catch (Exception e) {
            // Not JSON: the data is the text itself.
            noticeText = new NoticeText(data);
        }
        setContent(noticeText.getContent());
    }

    /**
     * True when the line has an icon to load before it is shown.
     */
    public boolean existImg() {
        return img != null && !img.trim().isEmpty();
    }

    /**
     * Address of the icon; null when there is none.
     */
    public String getImgUrl() {
        return existImg() ? OtherUtils.getFileUrl(img) : null;
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        return getSpannableString(context, null);
    }

    /**
     * "系统消息: " then the loaded icon, when one is given, and the text with its clickable
     * options.
     */
    public SpannableStringBuilder getSpannableString(Context context, Bitmap image) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(getSenderName()).append(": ");
        builder.append(noticeText.getSpannableString(context, image, R.color.has_guard_bg_color));
        return builder;
    }

    @Override
    public int getTextColor() {
        return R.color.global_color;
    }
}
