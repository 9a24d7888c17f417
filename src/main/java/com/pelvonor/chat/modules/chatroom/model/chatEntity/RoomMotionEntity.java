package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * 爱情游戏(互动动作): a motion played on a user's avatar. The data has the sender in "user",
 * created_by (id of the user the motion plays on; the sender's id when absent) and text (the line
 * shown in the chat; none when empty).
 */
public class RoomMotionEntity extends CommonChatEntity {

    private String created_by = "";
    private String text = "";

    public RoomMotionEntity(UIType uiType, String roomId, String data) {
        super(uiType, MsgTypeEnum.ROOM_MOTION.getKey(), data);
        this.room_id = roomId;
        try {
            JSONObject json = JSONObject.parseObject(data);
            if (json.getString("created_by") != null) {
                created_by = json.getString("created_by");
            } else if (getUid() != 0) {
                created_by = String.valueOf(getUid());
            }
            if (json.getString("text") != null) {
                text = json.getString("text");
            }
            setContent(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Id of the user the motion plays on, never null.
     */
    public String getCreated_by() {
        return created_by;
    }

    /**
     * The chat line of the motion, never null; empty when it shows none.
     */
    public String getText() {
        return text;
    }
}
