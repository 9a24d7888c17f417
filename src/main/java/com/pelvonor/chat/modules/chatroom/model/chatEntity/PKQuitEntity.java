package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * Pk退出: the PK ended because an anchor left; content is the text to tell ("msg" in the message's
 * "data" object, or in the message itself), empty when there is none.
 */
public class PKQuitEntity extends CommonChatEntity {

    public PKQuitEntity(UIType uiType, String roomId, String message) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.PK_QUIT.getKey());
        setContent("");
        try {
            JSONObject body = PKApplyEntity.PKUser.bodyOf(message);
            if (body.getString("msg") != null) {
                setContent(body.getString("msg"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
