package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * Pk惩罚: the punishment the PK winner chose, as content ("punish" in the message's "data" object,
 * or in the message itself); empty when the winner chose none.
 */
public class PKPunishEntity extends CommonChatEntity {

    public PKPunishEntity(UIType uiType, String roomId, String message) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.PK_PUNISH.getKey());
        setContent("");
        try {
            JSONObject body = PKApplyEntity.PKUser.bodyOf(message);
            if (body.getString("punish") != null) {
                setContent(body.getString("punish"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
