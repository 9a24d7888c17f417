/*
 * Builds a system notice for a user forced off the mic from a JSON payload, keyed on the "to_user"
 * object rather than a sender. The constructor stores the target's id and nickname as the entity's
 * uid and sender name. It also keeps the notice text and the per-target text, and reads an
 * optional dialog title and confirm label. getSpannableString shows the notice with a fixed
 * system-message prefix.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

//  被强制下麦
public class RoomEndTalkEntity extends CommonChatEntity {

    String to_nickname;
    long to_id;
    String msg;
    String to_user_msg;
    //    结束密聊弹窗标题和内容
    String title;
    String confirm;

    public RoomEndTalkEntity(UIType uiType, String roomId, String responseMsg) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_MIC_FORCE_OFF.getKey());
        try {
            JSONObject roomJSONObject = JSONObject.parseObject(responseMsg);
            // Every field, including msg, is read only when "to_user" exists. Otherwise all of
            // them stay null or zero.
            if (roomJSONObject.getJSONObject("to_user") != null) {
                to_nickname = roomJSONObject.getJSONObject("to_user").getString("nickname");
                to_id = roomJSONObject.getJSONObject("to_user").getLong("id");
                msg = roomJSONObject.getString("msg");
                to_user_msg = roomJSONObject.getString("to_user_msg");
                if (roomJSONObject.getJSONObject("msg_detail") != null) {
                    title = roomJSONObject.getJSONObject("msg_detail").getString("title");
                    confirm = roomJSONObject.getJSONObject("msg_detail").getString("confirm");
                }

                setUid(to_id);
                setSenderName(to_nickname);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        // Content is overwritten from msg on every render. A null msg renders as the prefix
        // followed by "null", because string concatenation writes null that way.
        setContent(msg);
        String content = "系统消息: " + getContent();
        SpannableString spannableString = new SpannableString(content);
        return new SpannableStringBuilder(spannableString);
    }

    public String getTo_user_msg() {
        return to_user_msg;
    }

    public long getTo_id() {
        return to_id;
    }

    public String getTitle() {
        return title;
    }

    public String getConfirm() {
        return confirm;
    }

    @Override
    public int getTextColor() {
        return R.color.global_color;
    }
}
