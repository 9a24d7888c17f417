package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.util.RoomInUtil;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * 直播间特效(跑道): a luxury gift shown on the banner that runs across the room. The data is the
 * gift's log, with the keys of a gift message: user_nickname (sender), to_nickname (receiver),
 * name and filename (the gift), created_by (sender id) and roomid (the room it was sent in).
 */
public class RoomRoadEntity extends CommonChatEntity {

    private String paoDaoNickName = "";
    private String paoDaoToNickName = "";
    private String paoDaoGiftName = "";
    private String imgUrl;
    private long roadRoomId;

    /**
     * Any parse failure is printed; the fields read before it stay set and the texts stay empty
     * after it.
     */
    public RoomRoadEntity(UIType uiType, String roomId, String data) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_ROAD.getKey());
        try {
            JSONObject json = JSONObject.parseObject(data);
            if (json.getString("user_nickname") != null) {
                paoDaoNickName = json.getString("user_nickname");
            }
            if (json.getString("to_nickname") != null) {
                paoDaoToNickName = json.getString("to_nickname");
            }
            if (json.getString("name") != null) {
                paoDaoGiftName = json.getString("name");
            }
            imgUrl = json.getString("filename");
            if (json.get("created_by") != null) {
                setUid(json.getLongValue("created_by"));
            }
            roadRoomId = json.getLongValue("roomid");
            setSenderName(paoDaoNickName);
            setContent("送给" + paoDaoToNickName + paoDaoGiftName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPaoDaoNickName() {
        return paoDaoNickName;
    }

    public String getPaoDaoToNickName() {
        return paoDaoToNickName;
    }

    public String getPaoDaoGiftName() {
        return paoDaoGiftName;
    }

    /**
     * File name of the gift's picture.
     */
    public String getImgUrl() {
        return imgUrl;
    }

    /**
     * Goes to the room the gift was sent in; nothing happens when it is not known.
     */
    public void doJump(Activity context) {
        if (context == null || roadRoomId <= 0) {
            return;
        }
        RoomInUtil.INSTANCE.roomIn(context, String.valueOf(roadRoomId));
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        return getSpannableString(context, null);
    }

    /**
     * "sender 送给 receiver gift"; the image is not used.
     */
    public SpannableStringBuilder getSpannableString(Context context, Bitmap image) {
        String text = paoDaoNickName + " 送给 " + paoDaoToNickName + " " + paoDaoGiftName;
        return new SpannableStringBuilder(new SpannableString(text));
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }
}
