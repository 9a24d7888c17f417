/*
 * Builds a room like notice from a JSON payload. The constructor fills the sender profile from
 * "user", plus the content, a sender-only raw text, club data and the like count.
 * getSpannableString then picks the raw text when the current user is the sender, and the shared
 * content otherwise. is_fav is a separate flag that starts false and changes only through its
 * setter.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.GuardInfo;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * 房间点赞实体类
 */

public class RoomFavTipsEntity extends CommonChatEntity {

    /**
     * Text shown only to the sender. It is taken from the top-level "raw_content" when present.
     */
    private String my_content;
    private Boolean is_fav = false;


    public RoomFavTipsEntity(UIType ui_type, String room_id, String responseMsg) {

        this.ui_type = ui_type;
        this.room_id = room_id;
        setType(MsgTypeEnum.FAVORITE.getKey());

        try {
            JSONObject roomJSONObject = JSONObject.parseObject(responseMsg);
            // Everything is read only when a "user" object is present, including the top-level
            // content, the club fields and like_count.
            if (roomJSONObject.getJSONObject("user") != null) {
                JSONObject userJSONObject = roomJSONObject.getJSONObject("user");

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
                long userId = roomJSONObject.getJSONObject("user").getLongValue("id");
                if (roomJSONObject.getJSONObject("user").get("avatar") != null) {
                    setAvatar(roomJSONObject.getJSONObject("user").getString("avatar"));
                }
                if (roomJSONObject.getJSONObject("user").get("wealth_level") != null) {
                    setWealth_level(roomJSONObject.getJSONObject("user").getInteger("wealth_level"));
                }
                if (roomJSONObject.getJSONObject("user").get("live_level") != null) {
                    setLive_level(roomJSONObject.getJSONObject("user").getInteger("live_level"));
                }
                if (roomJSONObject.getString("raw_content") != null) {
                    my_content = roomJSONObject.getString("raw_content");
                }
                if (roomJSONObject.getJSONObject("user").get("gender") != null) {
                    setGender(roomJSONObject.getJSONObject("user").getIntValue("gender"));
                }

                setUid(userId);
                setSenderName(nickName);
                // Content is taken from the top level, not from a "msg" object as in bullet
                // messages, and it may be null.
                setContent(roomJSONObject.getString("content"));
                if (roomJSONObject.getJSONObject("user").get("vip_data") != null) {
                    setVip_data(JSONObject.parseObject(roomJSONObject.getJSONObject("user").getString("vip_data"), Vip_data.class));
                }
                if (roomJSONObject.getJSONObject("user").get("ward_data") != null) {
                    setWard_data(JSONObject.parseObject(roomJSONObject.getJSONObject("user").getString("ward_data"), Ward_data.class));
                }
                if (roomJSONObject.getJSONObject("user").get("role") != null) {
                    setRole(JSON.parseArray(roomJSONObject.getJSONObject("user").getString("role"), String.class));
                }
                // club_name and club_level are read from the top level, not from "user".
                // getIntValue gives 0 when club_level is missing.
                setClub_name(roomJSONObject.getString("club_name"));
                setClub_level(roomJSONObject.getIntValue("club_level"));
                if (roomJSONObject.getString("like_count") != null) {
                    setLike_Count(roomJSONObject.getString("like_count"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Boolean getIs_fav() {
        return is_fav;
    }

    public void setIs_fav(Boolean is_fav) {
        this.is_fav = is_fav;
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        try {
            // Example: with uid equal to the stored user id, raw_content "A" and content "B", the
            // text is "A". For any other viewer it is "B". The sender also gets "B" when
            // raw_content was absent.
            String _content = getUid() == PreferenceManager.getInstance().getUserId() ?
                    my_content != null ? my_content : getContent() : getContent();
            SpannableString spannableString = new SpannableString(_content);
            return new SpannableStringBuilder(spannableString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
