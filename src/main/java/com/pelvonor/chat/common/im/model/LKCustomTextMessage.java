package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.customview.ClickableMovementMethod;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文字消息 (msg_type 1)
 */
public class LKCustomTextMessage extends Message {

    private static final String TAG = "LKCustomTextMessage";

    public LKCustomTextMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Own text message to to_uid, not yet sent and not stored. The sender adds state, time and id.
     *
     * @param content  the text
     * @param to_uid   the receiver, who is also the conversation
     * @param nickname name shown for the conversation
     * @param avatar   avatar shown for the conversation
     */
    public LKCustomTextMessage(String content, long to_uid, String nickname, String avatar) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.text);
        message.setMsg_content(content);
        message.setFrom_uid(PreferenceManager.getInstance().getUserId());
        message.setTo_uid(to_uid);
        message.setMsg_uid(to_uid);
        message.setNickname(nickname);
        message.setAvatar(avatar);
    }

    /**
     * Text message received from the server ("text" with data_type text); stored at once. A
     * missing key leaves it unsaved.
     */
    public LKCustomTextMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.text);
        try {
            readServerMessage(jsonObject);
            message.setMsg_content(jsonObject.getJSONObject("data").getString("content"));
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomTextMessage JSONException error");
        }
    }

    /**
     * Marks the message as failed and stores it so.
     */
    public void setLKCustomTextMessageFail() {
        message.setState(LKMessageStatus.SendFail);
        save();
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        TextView contentWidget = new TextView(MyApplication.applicationContext);
        contentWidget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentWidget.setLineSpacing(10, 1.5f);
        contentWidget.setTextColor(MyApplication.applicationContext.getResources().getColor(isSelf() ? R.color.white : R.color.gray_3));
        String content = message.getMsg_content() == null ? "" : message.getMsg_content();
        contentWidget.setText(MoonUtil.makeSpannableStringTags(context, content, 0.6f, 0));
        contentWidget.setMovementMethod(ClickableMovementMethod.getInstance());
        getBubbleView(viewHolder).addView(contentWidget);
        showStatus(viewHolder);
        showPayStatus(viewHolder);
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
