/*
 * Reads the "custom" array of a room-open event and keeps one action string, which open() later
 * turns into UI. A case-insensitive match on rank/invite-winner shows the reward dialog; any other
 * action does nothing.
 */
package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.chatroom.widget.RoomTeacherRewardDialog;

public class OpenEntity extends CommonChatEntity {
    private String action;

    public OpenEntity(UIType type, String room_id, String data) {
        this.ui_type = type;
        this.room_id = room_id;
        setType(MsgTypeEnum.ROOM_OPEN.getKey());
        // Parsing is not wrapped in a try, so malformed data throws out of the constructor. When
        // several elements have an action, the last one wins.
        JSONObject object = JSON.parseObject(data);
        if (object.get("custom") != null) {
            JSONArray jsonArray = object.getJSONArray("custom");
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                if (jo.get("action") != null)
                    action = jo.getString("action");
            }
        }
    }

    public void open(Context context) {
        if (action != null && context != null) {
            if (action.equalsIgnoreCase("rank/invite-winner")) {
                RoomTeacherRewardDialog roomTeacherRewardDialog = new RoomTeacherRewardDialog(context);
                roomTeacherRewardDialog.show();
            }
        }
    }
}
