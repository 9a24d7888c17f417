/*
 * Wraps a friend-application record as a chat message. One constructor adopts an existing
 * LKMessage. The other builds a msg_type 19 message from a server JSON object, marks it SendSucc
 * and stores it through save(). Here showMessage and repeat do nothing, and getSummary returns
 * null.
 */
package com.pelvonor.chat.common.im.model;

import android.content.Context;

import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFriendMessage extends Message {
    public static final String TAG ="LKCustomSystemMessage";

    public ApplyFriendMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Every field but "push" is read with getString, which throws JSONException when its key is
     * missing. That exception is caught below, so save() is skipped and message keeps only the
     * fields set before the failure. A uid that is not numeric throws NumberFormatException, which
     * is not caught here and reaches the caller.
     */
    public ApplyFriendMessage(JSONObject jsonObject) {

        message = new LKMessage();
        message.setMsg_type(19);
        message.setState(LKMessageStatus.SendSucc);

        try {

            message.setTimestamp(Long.parseLong(jsonObject.getString("created_at_ms")));
            message.setServer_msg_id(jsonObject.getString("msg_id"));

            message.setChat_text_id(jsonObject.getString("chat_text_id"));

            message.setCustom_content(jsonObject.getString("data"));

            message.setTo_uid(Long.parseLong(jsonObject.getString("to_uid")));
            message.setFrom_uid(Long.parseLong(jsonObject.getString("uid")));
            message.setMsg_uid(Long.parseLong(jsonObject.getString("uid")));
            message.setNickname(jsonObject.getString("nickname"));
            message.setAvatar(jsonObject.getString("avatar"));
            // optInt gives 0 when "push" is absent, so this field alone never stops the save.
            message.setPush(jsonObject.optInt("push"));

            save();
        }catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomSystemMessage JSONException error");
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {

    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        // Callers get null here, while the other message classes return an empty string.
        return null;
    }

    @Override
    public void repeat(Context context) {

    }
}
