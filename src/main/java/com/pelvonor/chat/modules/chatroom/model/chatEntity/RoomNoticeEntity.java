package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * 房间话题: the topic of a voice room (room_notice as title, room_notice_content as text), shown
 * at the top of the message list when the room is entered.
 */
public class RoomNoticeEntity extends CommonChatEntity {

    public RoomNoticeEntity(UIType uiType, String content, String title) {
        this.ui_type = uiType;
        setType(MsgTypeEnum.ROOM_NOTICE.getKey());
        setTitle(title == null ? "" : title);
        setSenderName(getTitle());
        setContent(content);
    }

    /**
     * "title: content", or the content alone when there is no title.
     */
    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        String msg = getTitle().isEmpty() ? getContent() : getTitle() + ": " + getContent();
        return new SpannableStringBuilder(new SpannableString(msg));
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }
}
