package com.pelvonor.chat.common.im.model;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.chat.model.GiftList;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 礼物消息 (msg_type 2): a gift sent in the chat, with its picture, name and number.
 */
public class LKCustomGiftMessage extends Message {

    private static final String TAG = "LKCustomGiftMessage";

    public LKCustomGiftMessage(LKMessage msg) {
        message = msg;
    }

    /**
     * Gift message received from the server (data_type gift: data.filename, data.name,
     * data.number); stored at once. A missing key leaves it unsaved.
     */
    public LKCustomGiftMessage(JSONObject jsonObject) {
        message = new LKMessage();
        message.setMsg_type(LKMessageType.gift);
        try {
            readServerMessage(jsonObject);
            JSONObject data = jsonObject.getJSONObject("data");
            GiftList.GiftItem giftItem = new GiftList.GiftItem();
            giftItem.setFilename(data.getString("filename"));
            giftItem.setName(data.getString("name"));
            giftItem.setNumber(Integer.parseInt(data.getString("number")));
            message.setGift_log(giftItem);
            save();
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            Log.e(TAG, " LKCustomGiftMessage JSONException error");
        }
    }

    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context) {
        clearView(viewHolder);
        GiftList.GiftItem gift = message.getGift_log();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView giftImage = new ImageView(context);
        int size = OtherUtils.dpToPx(48);
        giftImage.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        if (gift != null) {
            OtherUtils.displayImage(context, gift.getFilename(), giftImage);
        }
        layout.addView(giftImage);

        TextView textView = new TextView(MyApplication.applicationContext);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setTextColor(MyApplication.applicationContext.getResources().getColor(isSelf() ? R.color.white : R.color.gray_3));
        textView.setText(getSummary());
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftMargin = OtherUtils.dpToPx(8);
        layout.addView(textView, textParams);

        getBubbleView(viewHolder).addView(layout);
        showStatus(viewHolder);
        showPayStatus(viewHolder);
    }

    @Override
    public void save() {
        ChatRepository.getInstance().insertMessages(message);
    }

    /**
     * "送出" for an own gift, "收到" for a received one, then name and number, e.g. "送出 玫瑰 x3".
     */
    @Override
    public String getSummary() {
        GiftList.GiftItem gift = message.getGift_log();
        if (gift == null) {
            return "[礼物]";
        }
        return (isSelf() ? "送出 " : "收到 ") + gift.getName() + " x" + gift.getNumber();
    }

    @Override
    public void repeat(Context context) {

    }
}
