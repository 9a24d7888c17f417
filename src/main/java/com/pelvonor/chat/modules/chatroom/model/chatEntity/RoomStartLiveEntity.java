package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * Chat line for the start of a live broadcast. The data's "user" is the anchor who started it.
 */
public class RoomStartLiveEntity extends CommonChatEntity {

    public RoomStartLiveEntity(UIType uiType, String roomId, String data) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_START_LIVE.getKey());
        setSenderName("房间公告");
        try {
            JSONObject basicObj = JSONObject.parseObject(data);
            JSONObject user = basicObj.getJSONObject("user");
            if (user != null) {
                setUid(user.getLongValue("id"));
                setContent(user.getString("nickname") + "开始了直播");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context mContext) {
        String msg = getSenderName() + ": " + getContent();
        return new SpannableStringBuilder(new SpannableString(msg));
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }
}
