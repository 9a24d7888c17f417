/*
 * Models robot FAQ messages, all stored as msg_type 20. The local constructor records the user's
 * outgoing text to the fixed id 9999. The MsgListItem constructor packs the bot reply text and its
 * option list into a JSON string kept as msg_content. Each building constructor saves at once, and
 * showMessage renders msg_content through NoticeText into a clickable TextView in the bubble.
 */
package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.emoji.MoonUtil;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.customview.ClickableMovementMethod;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.model.MsgListItem;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.NoticeText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能机器人客服消息
 */

public class LKCustomFAQMessage extends Message {

    private String TAG = "LKCustomFAQMessage";
    private NoticeText noticeText;

    /**
     * Same fields as the local constructor of LKCustomArtificialMessage: 9999 as msg_uid and
     * to_uid, and clock-based ids.
     */
    public LKCustomFAQMessage(Context context,String content,int myUid) {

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

    public LKCustomFAQMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Bot reply built from MsgListItem, also msg_type 20. msg_content becomes a JSON string holding
     * "content" and "custom". Both uid and data's to_uid must parse as long.
     */
    public LKCustomFAQMessage(MsgListItem x) {

        message = new LKMessage();
        message.setMsg_type(20);
        message.setState(LKMessageStatus.SendSucc);
        message.setServer_msg_id(x.getMsgId());
        message.setNickname(x.getNickname());
        message.setAvatar(x.getAvatar());

        message.setChat_text_id(x.getChatTextId());
        message.setFrom_uid(Long.parseLong(x.getUid()));
        message.setMsg_uid(Long.parseLong(x.getUid()));
        message.setTimestamp(x.getCreatedAtMs());

        // Appends one "[##]" marker per option after the reply text.
        StringBuilder custom = new StringBuilder();
        custom.append(x.getData().getContent());

        // A newline follows the text only when there are two or more options. Content "Hi" with 3
        // options gives "Hi\n[##]\n[##]\n[##]", with 1 option "Hi[##]", and with none just "Hi".
        if (x.getData().getCustom().size() > 1) {
            custom.append("\n");
        }

        for (int i = 0; i < x.getData().getCustom().size(); i++) {
            if (i == x.getData().getCustom().size() - 1) {
                custom.append("[##]"); //组装数据[##]
            } else
                custom.append("[##]" + "\n"); //组装数据[##]
        }

        JSONObject jsonObject = new JSONObject();
        try {
            // substring over the full length keeps the whole built text.
            jsonObject.put("content", custom.toString().substring(0, custom.length())); //获取文本内容
            // Gson turns the option list into a string, so "custom" holds a JSON string nested
            // inside this object, not an array.
            jsonObject.put("custom", new Gson().toJson(x.getData().getCustom())); //获取选项列表
        } catch (JSONException e) {
            e.printStackTrace();
        }

        message.setMsg_content(jsonObject.toString());
        // Set after msg_content. If to_uid is not numeric, NumberFormatException stops the
        // constructor before save().
        message.setTo_uid(Long.parseLong(x.getData().getToUid()));
        save();
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, final Context context) {
        clearView(viewHolder);

        TextView contentWidget = new TextView(MyApplication.applicationContext);
        contentWidget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentWidget.setLineSpacing(10, 1.5f);

        // For messages built from MsgListItem, NoticeText receives the whole JSON string, not
        // plain text.
        noticeText = new NoticeText(message.getMsg_content());
        contentWidget.setTextColor(MyApplication.applicationContext.getResources().getColor(isSelf() ? R.color.white : R.color.gray_3));

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();

        Spannable spannable = MoonUtil.makeSpannableStringTags(context, noticeText.getContent(), 0.6f, 0);
        stringBuilder.append(spannable);
        contentWidget.setText(noticeText.getSpannableString(context, null,R.color.has_guard_bg_color)); //设置 content 的内容
        contentWidget.setMovementMethod(ClickableMovementMethod.getInstance()); //使TextView中的链接可点击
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
