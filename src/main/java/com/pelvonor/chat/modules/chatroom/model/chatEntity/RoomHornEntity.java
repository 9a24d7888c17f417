/*
 * Builds a room horn (small speaker) message from a JSON payload, the same way bullet messages are
 * built but with the speaker type. The constructor copies the sender profile from "user" and the
 * text from "msg.content" into the inherited fields. getSpannableString renders only that text.
 * Parse errors are printed, and the entity keeps the fields set before the failure.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.GuardInfo;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

//  小喇叭实体类
public class RoomHornEntity extends CommonChatEntity {

    /**
     * end_in is never read from the payload. It is zero until setEnd_in is called.
     */
    private int end_in;

    /**
     * Sets only the type, for callers that fill the fields through setters.
     */
    public RoomHornEntity() {
        setType(MsgTypeEnum.ROOM_SPEAKER.getKey());
    }

    /**
     * ui_type, room_id and the type are assigned before parsing, so they remain even when
     * responseMsg is not valid JSON.
     */
    public RoomHornEntity(UIType uiType, String roomId, String responseMsg) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_SPEAKER.getKey());
        try {
            JSONObject roomJSONObject = JSONObject.parseObject(responseMsg);
            // Without a "user" object the entity carries only the type, the room and the UI type.
            if (roomJSONObject.getJSONObject("user") != null) {
                JSONObject userJSONObject = roomJSONObject.getJSONObject("user");
                // These keys use containsKey, so a key present with a null value still calls its
                // setter. This differs from the get(...) != null checks further down.
                if (userJSONObject.containsKey("couple_info")) {
                    setCouple_info(JSONObject.parseObject(userJSONObject.getString("couple_info"), CoupleInfo.class));
                }
                if (userJSONObject.containsKey("guard_info")) {
                    setGuard_info(JSONObject.parseObject(userJSONObject.getString("guard_info"), GuardInfo.class));
                }
                if (userJSONObject.containsKey("matchmaker_level")) {
                    setMatchmaker_level(userJSONObject.getIntValue("matchmaker_level"));
                }
                if (userJSONObject.containsKey("is_angel")) {
                    setIs_angel(userJSONObject.getIntValue("is_angel"));
                }
                String nickName = roomJSONObject.getJSONObject("user").getString("nickname");
                // A missing id gives uid 0, and the fields after this line are still set.
                long userId = roomJSONObject.getJSONObject("user").getLongValue("id");
                String avatar = roomJSONObject.getJSONObject("user").getString("avatar");
                if (roomJSONObject.getJSONObject("user").get("wealth_level") != null) {
                    setWealth_level(roomJSONObject.getJSONObject("user").getInteger("wealth_level"));
                }
                if (roomJSONObject.getJSONObject("user").get("live_level") != null) {
                    setLive_level(roomJSONObject.getJSONObject("user").getInteger("live_level"));
                }
                if (roomJSONObject.getJSONObject("user").get("gender") != null) {
                    setGender(roomJSONObject.getJSONObject("user").getIntValue("gender"));
                }
                if (roomJSONObject.getJSONObject("user").get("in_room") != null) {
                    setIn_room(roomJSONObject.getJSONObject("user").getString("in_room"));
                }
                // Content stays unset without a "msg" object, and rendering then shows empty
                // text.
                if (roomJSONObject.getJSONObject("msg") != null) {
                    setContent(roomJSONObject.getJSONObject("msg").getString("content"));
                }

                // Uid, name and avatar are applied only after every level and the content have
                // been read, so a failure above leaves them unset.
                setUid(userId);
                setSenderName(nickName);
                setAvatar(avatar);
                // vip_data and ward_data are parsed as nested objects. A failure here keeps
                // everything set above.
                if (roomJSONObject.getJSONObject("user").get("vip_data") != null) {
                    setVip_data(JSONObject.parseObject(roomJSONObject.getJSONObject("user").getString("vip_data"), Vip_data.class));
                }
                if (roomJSONObject.getJSONObject("user").get("ward_data") != null) {
                    setWard_data(JSONObject.parseObject(roomJSONObject.getJSONObject("user").getString("ward_data"), Ward_data.class));
                }

            }

        } catch (Exception e) {
            // Nothing is rolled back. The partly filled entity still comes back to the caller.
            e.printStackTrace();
        }

    }

    public int getEnd_in() {
        return end_in;
    }

    public void setEnd_in(int end_in) {
        this.end_in = end_in;
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        // Content may be null; it comes only from "msg.content".
        SpannableString spannableString = new SpannableString(getContent() == null ? "" : getContent());
        return new SpannableStringBuilder(spannableString);
    }
}
