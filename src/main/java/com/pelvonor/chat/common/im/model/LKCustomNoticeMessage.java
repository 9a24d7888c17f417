package com.pelvonor.chat.common.im.model;

import android.content.Context;

import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.db.ChatRepository;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONObject;

/**
 * 通知消息: a notice about the conversation, shown as a centred line: a private photo was paid for
 * ("photo_pay", msg_type 8), a private video was paid for ("video_pay", msg_type 9), or the
 * relation between the two users changed ("user_relation", msg_type 11); any other kind is a plain
 * notice (msg_type 13). The notice's data is kept as custom_content and its "content" as the text.
 */
public class LKCustomNoticeMessage extends Message {

    public LKCustomNoticeMessage(LKMessage msg) {
        message = msg;
    }

    public LKCustomNoticeMessage(JSONObject jsonObject) {
        message = new LKMessage();
        String type = jsonObject.optString("type");
        if ("photo_pay".equalsIgnoreCase(type)) {
            message.setMsg_type(LKMessageType.photo_pay);
        } else if ("video_pay".equalsIgnoreCase(type)) {
            message.setMsg_type(LKMessageType.video_pay);
        } else if ("user_relation".equalsIgnoreCase(type)) {
            message.setMsg_type(LKMessageType.user_relation);
        } else {
            message.setMsg_type(LKMessageType.notice);
        }
        readServerNotice(jsonObject);
        Object data = jsonObject.opt("data");
        if (data instanceof JSONObject) {
            message.setCustom_content(data.toString());
            message.setMsg_content(((JSONObject) data).optString("content"));
        } else if (data != null) {
            message.setMsg_content(data.toString());
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        showSystemMessage(viewHolder, getSummary());
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        String content = message.getMsg_content();
        if (content != null && !content.isEmpty()) {
            return content;
        }
        switch (message.getMsg_type()) {
            case LKMessageType.photo_pay:
                return "私密照片已付费";
            case LKMessageType.video_pay:
                return "私密视频已付费";
            case LKMessageType.user_relation:
                return "好友关系已改变";
            default:
                return "";
        }
    }

    @Override
    public void repeat(Context context) {

    }
}
