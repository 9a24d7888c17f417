package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * An operation on a user of the room, shown as a system line: shut up / allowed to speak again,
 * made / no longer admin, kicked out, leveled up, or shared the room (the type tells which).
 * <p>
 * The data has the acting user in "user" and, for operations on another user, that user in
 * "to_user" ({"id", "nickname"}). uid is the user the operation is about: to_user when present,
 * otherwise user (who leveled up or shared). The line is the data's "msg" (a text, or an object
 * with "content"), or a text made from the type when it has none.
 */
public class RoomOperaEntity extends CommonChatEntity {

    public RoomOperaEntity(UIType uiType, String type, String roomId, String data) {
        super(uiType, type, data);
        this.room_id = roomId;
        try {
            JSONObject json = JSONObject.parseObject(data);
            JSONObject toUser = json.getJSONObject("to_user");
            if (toUser != null) {
                if (toUser.get("id") != null) {
                    setUid(toUser.getLongValue("id"));
                }
                if (toUser.getString("nickname") != null) {
                    setSenderName(toUser.getString("nickname"));
                }
            }
            String content = null;
            Object msg = json.get("msg");
            if (msg instanceof JSONObject) {
                content = ((JSONObject) msg).getString("content");
            } else if (msg != null) {
                content = msg.toString();
            }
            if (content == null || content.isEmpty()) {
                content = defaultContent(type);
            }
            setContent(content);
        } catch (Exception e) {
            e.printStackTrace();
            setContent(defaultContent(type));
        }
    }

    private String defaultContent(String type) {
        String name = getSenderName() == null ? "" : getSenderName();
        if (MsgTypeEnum.ROOM_SET_SHUT_UP.getKey().equalsIgnoreCase(type)) {
            return name + "被禁言";
        } else if (MsgTypeEnum.ROOM_UNSET_SHUT_UP.getKey().equalsIgnoreCase(type)) {
            return name + "被解除禁言";
        } else if (MsgTypeEnum.ROOM_SET_ADMIN.getKey().equalsIgnoreCase(type)) {
            return name + "被设为管理员";
        } else if (MsgTypeEnum.ROOM_UNSET_ADMIN.getKey().equalsIgnoreCase(type)) {
            return name + "被取消管理员";
        } else if (MsgTypeEnum.ROOM_KICK.getKey().equalsIgnoreCase(type)) {
            return name + "被踢出房间";
        } else if (MsgTypeEnum.ROOM_LEVEL_UP.getKey().equalsIgnoreCase(type)) {
            return name + "升级到" + getLive_level() + "级";
        } else if (MsgTypeEnum.ROOM_SHARE.getKey().equalsIgnoreCase(type)) {
            return name + "分享了房间";
        }
        return "";
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        String content = "系统消息: " + getContent();
        return new SpannableStringBuilder(new SpannableString(content));
    }

    @Override
    public int getTextColor() {
        return R.color.global_color;
    }
}
