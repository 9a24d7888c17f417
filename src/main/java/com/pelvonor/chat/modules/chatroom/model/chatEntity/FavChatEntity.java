/*
 * Turns a follow event's JSON into a chat entry. When a "user" object is present, its identity,
 * level, badge and role fields are copied onto the shared entity base, and the content becomes a
 * fixed followed-the-host phrase. Nested objects such as couple, guard, VIP and ward data are
 * parsed again from their string form into model classes. Rendering shows only the content, or an
 * empty string when the content is null.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.CoupleInfo;
import com.pelvonor.chat.model.GuardInfo;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

public class FavChatEntity extends CommonChatEntity {

    public FavChatEntity(UIType type, String roomId, String data) {
        this.ui_type = type;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_FAV.getKey());
        initData(data);
    }

    /**
     * Parsing stops at the first exception, which is printed, and fields already set are kept.
     * Without a "user" object, nothing is set beyond type, room id and UI type.
     */
    private void initData(String data) {
        try {
            JSONObject jo = JSONObject.parseObject(data);

            if (jo.get("user") != null) {
                JSONObject userJB = jo.getJSONObject("user");
                if (userJB.containsKey("couple_info"))
                    setCouple_info(JSONObject.parseObject(userJB.getString("couple_info"), CoupleInfo.class));
                if (userJB.containsKey("guard_info"))
                    setGuard_info(JSONObject.parseObject(userJB.getString("guard_info"), GuardInfo.class));
                if (userJB.containsKey("matchmaker_level"))
                    setMatchmaker_level(userJB.getIntValue("matchmaker_level"));
                if (userJB.containsKey("is_angel"))
                    setIs_angel(userJB.getIntValue("is_angel"));

                setSenderName(jo.getJSONObject("user").getString("nickname"));
                setAvatar(jo.getJSONObject("user").getString("avatar"));
                // getInteger returns null when "uid" is missing, and unboxing that null into int
                // throws, so uid must be present for the fields after this line to be filled.
                int uid = jo.getJSONObject("user").getInteger("uid");

                // Each level and the gender are set only when their key is present, so the base
                // value stays untouched otherwise.
                if (jo.getJSONObject("user").get("wealth_level") != null)
                    setWealth_level(jo.getJSONObject("user").getInteger("wealth_level"));
                if (jo.getJSONObject("user").get("live_level") != null)
                    setLive_level(jo.getJSONObject("user").getInteger("live_level"));
                if (jo.getJSONObject("user").get("gender") != null)
                    setGender(jo.getJSONObject("user").getIntValue("gender"));

                setUid(uid);
                setContent("关注了主播");

                if (jo.getJSONObject("user").get("vip_data") != null)
                    setVip_data(JSONObject.parseObject(jo.getJSONObject("user").getString("vip_data"), Vip_data.class));
                if (jo.getJSONObject("user").get("ward_data") != null)
                    setWard_data(JSONObject.parseObject(jo.getJSONObject("user").getString("ward_data"), Ward_data.class));
                if (jo.getJSONObject("user").get("role") != null)
                    setRole(JSON.parseArray(jo.getJSONObject("user").getString("role"), String.class));

                // Club fields come from the top level of the payload, not from "user"; getIntValue
                // gives 0 when club_level is absent.
                setClub_name(jo.getString("club_name"));
                setClub_level(jo.getIntValue("club_level"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public SpannableStringBuilder getSpannableString(Context mContext) {
        SpannableString spStr = new SpannableString(getContent() == null ? "" : getContent());
        return new SpannableStringBuilder(spStr);
    }

    @Override
    public int getTextColor() {
        return R.color.room_msg_gift_new;
    }
}
