/*
 * Shows one gift treasure-draw log line as a system message, taking only the first object of a
 * JSON array sent by the server. The constructor copies the text and both users' ids, nicknames
 * and genders into fields. getSpannableString later finds each nickname in the rendered line and
 * makes it a coloured, clickable span that opens that user through RoomController. A parse failure
 * leaves the defaults: empty text and names, and ids and genders of 0.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.room.manager.RoomController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：礼物夺宝
 */
public class BoxDrawLogEntity extends CommonChatEntity {

    private String msgText = "";
    private int uid = 0;
    private int toUid = 0;
    private String userNickname = "";
    private String toUserNickname = "";
    private int userGender;
    private int toUserGender;

    /**
     * Package-private, so instances are created only from within this package.
     */
    BoxDrawLogEntity(UIType uiType, String roomId, String boxDrawText) {
        ui_type = uiType;
        room_id = roomId;
        setSenderName("系统消息");
        setType(MsgTypeEnum.BOX_DRAW_LOG.getKey());
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        try {
            // Throws on input that is not a JSON array. The empty catch then keeps the entity
            // usable with its default values.
            jsonArray = new JSONArray(boxDrawText);
            jsonObject = jsonArray.optJSONObject(0);// 只取下标为0的元素
        } catch (Exception ignored) {
        }
        if (jsonObject != null) {
            msgText = jsonObject.optString("msg_text", "");
            uid = jsonObject.optInt("uid", 0);
            toUid = jsonObject.optInt("to_uid", 0);
            userNickname = jsonObject.optString("user_nickname", "");
            toUserNickname = jsonObject.optString("to_user_nickname", "");
            userGender = jsonObject.optInt("user_gender", 0);//sex, 1=男，2=女
            toUserGender = jsonObject.optInt("to_user_gender", 0);//sex, 1=男，2=女
        }
    }

    @Override
    public String getContent() {
        return msgText;
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        // Uses a full-width colon. For example, "系统消息" plus "：" is 5 characters, so for the text
        // "Amy ..." the nickname "Amy" starts at 5 and ends at 8.
        String content = getSenderName() + "：" + getContent();
        SpannableString spannableString = new SpannableString(content);

        // 区分男性用户和女性用户昵称的颜色，男性显示#8AB1FF，女性显示#FF87AA
        // 设置昵称色值
        int startName = content.indexOf(userNickname);// 得到前者名字索引
        int endName = startName + userNickname.length();// 得到前者名字结束索引
        // indexOf finds only the first match, so the span lands on the earliest occurrence of the
        // name. An empty nickname matches at 0 and produces a zero-length span.
        if (startName != -1) {
            // Gender 2 gives pink; any other value, including the default 0, gives blue.
            int color = userGender == 2 ? 0xFFFF87AA : 0xFF8AB1FF;
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    // The click passes the uid as text, with an empty third argument, to the room
                    // widgets helper.
                    RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().onUserClicked(String.valueOf(uid), userNickname, "");
                }
            }, startName, endName, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // 设置被赠送者昵称色值
        int startName2 = content.indexOf(toUserNickname);// 得到后者名字索引
        int endName2 = startName2 + toUserNickname.length();// 得到后者名字结束索引
        // The same rules apply to the receiver. If both nicknames are equal, both spans land on
        // the same first occurrence.
        if (startName2 != -1) {
            int color = toUserGender == 2 ? 0xFFFF87AA : 0xFF8AB1FF;
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().onUserClicked(String.valueOf(toUid), toUserNickname, "");
                }
            }, startName2, endName2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return new SpannableStringBuilder(spannableString);
    }

    @Override
    public int getTextColor() {
        return R.color.pink_1;
    }
}
