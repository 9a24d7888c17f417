/*
 * Turns one @-mention room message, given as a JSON string, into a chat entity tagged with the
 * "room_user_at" type key. The constructor stores the root to_uid, then copies sender nickname,
 * id, avatar, levels, gender, vip_data and ward_data from the nested "user" object. It also copies
 * content and raw_content from the root, the same route RoomTextEntity takes for these fields.
 * Couple, guard, role, club and like fields are not read here. Exceptions are printed, and the
 * entity keeps whatever was set before the failure.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.model.Ward_data;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

public class RoomUserAtEntity extends CommonChatEntity {
    /**
     * Target of the mention, kept as a string; null when the message has no to_uid or an empty
     * one.
     */
    private String to_uid;
    private String my_content;

    public RoomUserAtEntity(UIType ui_type, String room_id, String message_json) {
        this.ui_type = ui_type;
        this.room_id = room_id;
        setType(MsgTypeEnum.ROOM_USER_AT.getKey());
        JSONObject jsonObject_root = null;
        try {
            jsonObject_root = JSONObject.parseObject(message_json);
            // An empty to_uid is skipped, so callers see null for both a missing and an empty
            // target.
            if(jsonObject_root.getString("to_uid")!=null && !jsonObject_root.getString("to_uid").isEmpty()) {
                setTo_uid(jsonObject_root.getString("to_uid"));
            }

            // Without a user object only type, room_id, ui_type and to_uid are set.
            if(jsonObject_root.getJSONObject("user")!=null){
                String sender_name = jsonObject_root.getJSONObject("user").getString("nickname");
                // A missing id gives uid 0, and avatar, levels, raw_content, content, vip_data
                // and ward_data are still read.
                long sender_uid = jsonObject_root.getJSONObject("user").getLongValue("id");
                if(jsonObject_root.getJSONObject("user").get("avatar")!=null){
                    setAvatar(jsonObject_root.getJSONObject("user").getString("avatar"));
                }
                if(jsonObject_root.getJSONObject("user").get("wealth_level")!=null){
                    setWealth_level(jsonObject_root.getJSONObject("user").getInteger("wealth_level"));
                }
                if(jsonObject_root.getJSONObject("user").get("live_level")!=null){
                    setLive_level(jsonObject_root.getJSONObject("user").getInteger("live_level"));
                }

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

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getTo_uid() {
        return to_uid;
    }

    public void setTo_uid(String to_uid) {
        this.to_uid = to_uid;
    }
}
