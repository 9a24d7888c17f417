package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.model.PKInfo;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * Pk状态信息: the state of the room's PK. The message's "data" object (or the message itself when
 * it has none) is the PK info, in the same form as a room's pk_info.
 */
public class PKInfoEntity extends CommonChatEntity {

    private PKInfo pkInfo;

    public PKInfoEntity(UIType uiType, String roomId, String message) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.PK_INFO.getKey());
        try {
            JSONObject body = PKApplyEntity.PKUser.bodyOf(message);
            pkInfo = body.toJavaObject(PKInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The PK info; null when the message could not be read.
     */
    public PKInfo getPkInfo() {
        return pkInfo;
    }
}
