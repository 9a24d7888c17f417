/*
 * Builds an ordinary room bullet chat message from a JSON payload. The constructor copies the
 * sender's profile from the "user" object and the text from "msg.content" into the inherited
 * CommonChatEntity fields. getSpannableString later renders only that text. Parsing is
 * best-effort: any exception is printed, and the entity keeps whatever fields were set before it.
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

//  普通弹幕实体类
public class RoomBulletEntity extends CommonChatEntity {

    /**
     * Sets only the message type. Every other field keeps its default until the caller fills it
     * through the setters.
     */
    public RoomBulletEntity() {
        setType(MsgTypeEnum.ROOM_BULLET.getKey());
    }

    /**
     * ui_type, room_id and the type are assigned before parsing, so they survive even when
     * responseMsg cannot be parsed.
     */
    public RoomBulletEntity(UIType uiType, String roomId, String responseMsg) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_BULLET.getKey());
        try {
            JSONObject roomJSONObject = JSONObject.parseObject(responseMsg);
            // Without a "user" object nothing else is read, so the message has no sender and no
            // content.
            if (roomJSONObject.getJSONObject("user") != null) {
                JSONObject userJSONObject = roomJSONObject.getJSONObject("user");
                // These four keys are tested with containsKey, so a key present with a null value
                // still reaches its setter. The later keys are tested with get(...) != null
                // instead.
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
                // msg.content is read inside the user block, so a message with "msg" but no "user"
                // keeps its content null.
                if (roomJSONObject.getJSONObject("msg") != null) {
                    setContent(roomJSONObject.getJSONObject("msg").getString("content"));
                }

                // Uid, name and avatar are set after all the level and content fields. A parse
                // failure above leaves them unset, while one in vip_data or ward_data below leaves
                // them set.
                setUid(userId);
                setSenderName(nickName);
                setAvatar(avatar);

                if (roomJSONObject.getJSONObject("user").get("vip_data") != null) {
                    setVip_data(JSONObject.parseObject(roomJSONObject.getJSONObject("user").getString("vip_data"), Vip_data.class));
                }

                if (roomJSONObject.getJSONObject("user").get("ward_data") != null) {
                    setWard_data(JSONObject.parseObject(roomJSONObject.getJSONObject("user").getString("ward_data"), Ward_data.class));
                }

            }

        } catch (Exception e) {
            // Whatever was set before the failing step stays on the entity. Nothing is rolled
            // back.
            e.printStackTrace();
        }

    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        // Content may be null here. It is set only when both the "user" and "msg" objects
        // arrived; otherwise empty text is shown.
        String content = getContent();
        SpannableString spannableString = new SpannableString(content == null ? "" : content);
        return new SpannableStringBuilder(spannableString);
    }
}
