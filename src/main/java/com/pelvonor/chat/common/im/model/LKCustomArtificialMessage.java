/*
 * Models a customer-service chat message. The local constructor builds an outgoing msg_type 20
 * message from the local uid to the fixed id 9999, with ids taken from the clock. The JSON
 * constructor builds a msg_type 21 message from server fields. Both persist at once through
 * save(). showMessage renders msg_content in a new TextView with clickable spans inside the
 * bubble.
 */
package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.customview.ClickableMovementMethod;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.NoticeText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人工客服消息
 */

public class LKCustomArtificialMessage extends Message {

    private String TAG = "LKCustomArtificialMessage";
    /**
     * Rebuilt from msg_content on every showMessage call.
     */
    private NoticeText noticeText;

    /**
     * Uses 9999 as both msg_uid and to_uid. timestamp, server_msg_id and chat_text_id each read
     * the clock separately, so the ids can differ by a millisecond; a read of 1000 gives "1000".
     */
    public LKCustomArtificialMessage(Context context,String content,int myUid) {

        message = new LKMessage();
        message.setMsg_type(20);
        message.setState(LKMessageStatus.SendSucc);

        message.setMsg_content(content);
        message.setMsg_uid(9999);
        message.setFrom_uid(myUid);
        message.setTo_uid(9999);
        message.setAvatar("assets/logo/128.png");
        message.setNickname(context.getString(R.string.customer));
        message.setTimestamp(System.currentTimeMillis());
        message.setServer_msg_id(System.currentTimeMillis() + "");
        message.setChat_text_id(System.currentTimeMillis() + "");
        save();
    }

    public LKCustomArtificialMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * A missing key throws JSONException, which is caught, so save() is skipped. A non-numeric
     * "uid", "created_at_ms" or "to_uid" throws NumberFormatException, which reaches the caller.
     */
    public LKCustomArtificialMessage(JSONObject jsonObject) {

        message = new LKMessage();
        message.setMsg_type(21);
        message.setState(LKMessageStatus.SendSucc);

        try {

            message.setServer_msg_id(jsonObject.getString("msg_id"));
            message.setNickname(jsonObject.getString("nickname"));
            message.setAvatar(jsonObject.getString("avatar"));

            message.setChat_text_id(jsonObject.getString("chat_text_id"));
            message.setFrom_uid(Long.parseLong(jsonObject.getString("uid")));
            message.setMsg_uid(Long.parseLong(jsonObject.getString("uid")));
            message.setTimestamp(Long.parseLong(jsonObject.getString("created_at_ms")));
            message.setMsg_content(jsonObject.getString("data"));
            message.setTo_uid(Long.parseLong(jsonObject.getString("to_uid")));

            save();
        }catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomArtificialMessage JSONException error");
        }

    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        clearView(viewHolder);
        // The view and its colour use the application context rather than the context passed in.
        TextView contentWidget = new TextView(MyApplication.applicationContext);
        contentWidget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentWidget.setLineSpacing(10, 1.5f);
        noticeText = new NoticeText(message.getMsg_content());
        contentWidget.setTextColor(MyApplication.applicationContext.getResources().getColor(isSelf() ? R.color.white : R.color.gray_3));
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        Spannable spannable = MoonUtil.makeSpannableStringTags(context, noticeText.getContent(), 0.6f, 0);
        stringBuilder.append(spannable);
        // The displayed text comes only from noticeText, highlighted with has_guard_bg_color.
        contentWidget.setText(noticeText.getSpannableString(context, null,R.color.has_guard_bg_color)); //设置 content 的内容
        contentWidget.setMovementMethod(ClickableMovementMethod.getInstance()); //使TextView中的链接可点击
        // Added after clearView, so the bubble holds just this text view.
        getBubbleView(viewHolder).addView(contentWidget); //添加此布局到 原布局中
        showStatus(viewHolder);
        showPayStatus(viewHolder);
        viewHolder.systemMessage.setVisibility(View.GONE);
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    @Override
    public String getSummary() {
        return "";
    }

    @Override
    public void repeat(Context context) {

    }
}
