package com.pelvonor.chat.common.im.model;

import android.content.Context;

import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONObject;

/**
 * 输入状态消息 (msg_type 0, "typing"): the other user is typing. It only tells the open chat; it is
 * neither drawn as a row nor stored.
 */
public class LKCustomMessage extends Message {

    public LKCustomMessage(LKMessage msg) {
        message = msg;
    }

    public LKCustomMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.typing);
        readServerNotice(jsonObject);
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        viewHolder.leftPanel.setVisibility(android.view.View.GONE);
        viewHolder.rightPanel.setVisibility(android.view.View.GONE);
    }

    /**
     * Typing notices are not stored.
     */
    @Override
    public void save() {
    }

    @Override
    public String getSummary() {
        return "对方正在输入...";
    }

    @Override
    public void repeat(Context context) {

    }
}
