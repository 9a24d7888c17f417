/*
 * Wraps a room announcement as a chat entry with a fixed system-notice sender name and the
 * announcement's content, rendered as plain "name: content" text in a fixed color.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.pelvonor.chat.R;
import com.pelvonor.chat.model.RoomAnnounce;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

public class RoomAnnEntity extends CommonChatEntity {
    /**
     * No room id is set, unlike the other entries, and the announcement is read only once, at
     * construction.
     */
    public RoomAnnEntity(UIType type, RoomAnnounce roomAnnounce) {
        this.ui_type = type;
        setType(MsgTypeEnum.ROOM_ANN.getKey());
        setSenderName("系统公告");
        setContent(roomAnnounce.getContent());
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context mContext) {
        String msg = getSenderName() + ": " + getContent();
        SpannableString spStr = new SpannableString(msg);
        return new SpannableStringBuilder(spStr);
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }
}
