package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * Pk拒绝: an invitation to a PK was refused. from_user (in the message's "data" object, or the
 * message itself) is the anchor the refusal is addressed to.
 */
public class PKRefuseEntity extends CommonChatEntity {

    private PKApplyEntity.PKUser from_user;

    public PKRefuseEntity(UIType uiType, String roomId, String message) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.PK_REFUSE.getKey());
        from_user = new PKApplyEntity.PKUser();
        try {
            JSONObject body = PKApplyEntity.PKUser.bodyOf(message);
            from_user = PKApplyEntity.PKUser.of(body, "from_user");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PKApplyEntity.PKUser getFrom_user() {
        return from_user;
    }
}
