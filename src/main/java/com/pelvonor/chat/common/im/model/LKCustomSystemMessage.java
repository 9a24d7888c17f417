package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.customview.ClickableMovementMethod;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.NoticeText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用语/系统自定义消息 (msg_type 17, data_type custom). The whole data object is kept as
 * custom_content: its "content" text with "[##]" option places and its "custom" options, shown as
 * clickable titles (see NoticeText).
 */
public class LKCustomSystemMessage extends Message {

    private static final String TAG = "LKCustomSystemMessage";

    public LKCustomSystemMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Custom message received from the server; stored at once. A missing key leaves it unsaved.
     */
    public LKCustomSystemMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.custom);
        try {
            readServerMessage(jsonObject);
            message.setCustom_content(jsonObject.getJSONObject("data").toString());
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomSystemMessage JSONException error");
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        TextView contentWidget = new TextView(MyApplication.applicationContext);
        contentWidget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contentWidget.setLineSpacing(10, 1.5f);
        contentWidget.setTextColor(MyApplication.applicationContext.getResources().getColor(isSelf() ? R.color.white : R.color.gray_3));
        NoticeText noticeText = new NoticeText(message.getCustom_content());
        contentWidget.setText(noticeText.getSpannableString(context, null, R.color.has_guard_bg_color));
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
        return new NoticeText(message.getCustom_content()).getContent();
    }

    @Override
    public void repeat(Context context) {

    }
}
