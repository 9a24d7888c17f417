/*
 * Turns one room text message, given as a JSON string, into a chat entity. The constructor tags
 * the entity with the "room_text" type key and parses the root object. It copies sender profile
 * fields from the nested "user" object, and content, raw_content, club and like fields from the
 * root, into inherited setters. Any exception is printed, and the entity keeps whatever was set
 * before it. getSpannableString later picks the text to show by comparing the sender uid with the
 * logged-in user id from PreferenceManager.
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
 * 用于存聊天内容文本的相关字段
 */
public class RoomTextEntity extends CommonChatEntity {
    /**
     * Filled only from root raw_content; getSpannableString reads it only for the viewer's own
     * messages.
     */
    private String my_content;
    public RoomTextEntity(UIType ui_type, String room_id, String message_json) {
        this.ui_type = ui_type;
        this.room_id = room_id;
        // The key set here is MsgTypeEnum.TEXT_TYPE's, "room_text", and it is set before parsing
        // so it holds even when parsing fails.
        setType(MsgTypeEnum.TEXT_TYPE.getKey());
        JSONObject jsonObject_root = null;
        try {
            // Malformed JSON throws here and is caught below, leaving only ui_type, room_id and
            // type set.
            jsonObject_root = JSONObject.parseObject(message_json);
            // Everything below is gated on a "user" object, so a message without one gets no
            // content, club or like fields even though those sit on the root.
            if(jsonObject_root.getJSONObject("user")!=null){
                {
                    final JSONObject user = jsonObject_root.getJSONObject("user");
                    if(user.containsKey("couple_info")) {
                        // couple_info is read back as a string and parsed again into CoupleInfo;
                        // guard_info follows the same route below.
                        setCouple_info(JSONObject.parseObject(user.getString("couple_info"), CoupleInfo.class));
                    }
                    if(user.containsKey("guard_info")) {
                        setGuard_info(JSONObject.parseObject(user.getString("guard_info"), GuardInfo.class));
                    }
                    if(user.containsKey("matchmaker_level")) {
                        // getIntValue gives 0 for a JSON null value, so a present but null
                        // matchmaker_level stores 0.
                        setMatchmaker_level(user.getIntValue("matchmaker_level"));
                    }
                    if(user.containsKey("is_angel")) {
                        setIs_angel(user.getIntValue("is_angel"));
                    }
                }
                // A user object without id gives uid 0, and the fields below are still read.
                String sender_name = jsonObject_root.getJSONObject("user").getString("nickname");
                long sender_uid = jsonObject_root.getJSONObject("user").getLongValue("id");
                if(jsonObject_root.getJSONObject("user").get("avatar")!=null){
                    setAvatar(jsonObject_root.getJSONObject("user").getString("avatar"));
                }
                if(jsonObject_root.getJSONObject("user").get("wealth_level")!=null){
                    // The null check on get() keeps getInteger from passing a null Integer to the
                    // setter; live_level below works the same way.
                    setWealth_level(jsonObject_root.getJSONObject("user").getInteger("wealth_level"));
                }
                if(jsonObject_root.getJSONObject("user").get("live_level")!=null){
                    setLive_level(jsonObject_root.getJSONObject("user").getInteger("live_level"));
                }

                // raw_content is read from the root, not from user, and stays null in my_content
                // when absent.
                if(jsonObject_root.getString("raw_content")!=null){
                    my_content = jsonObject_root.getString("raw_content");
                }
                if(jsonObject_root.getJSONObject("user").get("gender")!=null){
                    setGender(jsonObject_root.getJSONObject("user").getIntValue("gender"));
                }
                //初始化uid
                setUid(sender_uid);
                //初始化senderName
                setSenderName(sender_name);
                //初始化content
                setContent(jsonObject_root.getString("content"));


                if(jsonObject_root.getJSONObject("user").get("vip_data")!=null){
                    setVip_data(JSONObject.parseObject(jsonObject_root.getJSONObject("user").getString("vip_data"),Vip_data.class));
                }

                if(jsonObject_root.getJSONObject("user").get("ward_data")!=null){
                    setWard_data(JSONObject.parseObject(jsonObject_root.getJSONObject("user").getString("ward_data"),Ward_data.class));
                }

                if(jsonObject_root.getJSONObject("user").get("role")!=null){
                    // role must be JSON array text; each element is read as a String.
                    setRole(JSON.parseArray(jsonObject_root.getJSONObject("user").getString("role"),String.class));
                }

                // The club fields are not guarded: a missing club_name stores null and a missing
                // club_level stores 0.
                setClub_name(jsonObject_root.getString("club_name"));
                setClub_level(jsonObject_root.getIntValue("club_level"));

                // like_count is kept as a string, so numeric and text values are stored alike.
                if(jsonObject_root.getString("like_count")!=null){
                    setLike_Count(jsonObject_root.getString("like_count") );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public SpannableStringBuilder getSpannableString(Context context) {
        try {
            // Example: with sender uid 42, logged-in id 42 and raw_content present, my_content is
            // shown; with a different uid, or no raw_content, content is shown.
            final String content = (getUid() == PreferenceManager.getInstance().getUserId()) ? (my_content!=null) ? my_content : getContent() : getContent();
            SpannableString spannableString = new SpannableString(content);
            return new SpannableStringBuilder(spannableString);
        } catch (Exception e) {
            // Any exception while building the text is printed and the method returns null, so
            // callers must handle a null result.
            e.printStackTrace();
        }
        return null;
    }
}
