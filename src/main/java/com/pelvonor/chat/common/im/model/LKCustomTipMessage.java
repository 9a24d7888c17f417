package com.pelvonor.chat.common.im.model;

import android.content.Context;

import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.db.ChatRepository;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONObject;

/**
 * 提示消息 (msg_type 6, "tip"): a hint from the server shown as a centred line. The text is
 * data.content, or data itself when it is plain text.
 */
public class LKCustomTipMessage extends Message {

    public LKCustomTipMessage(LKMessage msg) {
        message = msg;
    }

    public LKCustomTipMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.tip);
        readServerNotice(jsonObject);
        Object data = jsonObject.opt("data");
        if (data instanceof JSONObject) {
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
        return message.getMsg_content() == null ? "" : message.getMsg_content();
    }

    @Override
    public void repeat(Context context) {

    }
}
