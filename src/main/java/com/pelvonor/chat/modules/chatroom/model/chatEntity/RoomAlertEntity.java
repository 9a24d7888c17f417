package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * 广播通知(房主提示弹窗): a text shown to the room's anchor in a dialog; it is msg.content of the
 * data.
 */
public class RoomAlertEntity extends CommonChatEntity {

    private String msgContent;

    public RoomAlertEntity(UIType uiType, String roomId, String data) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_ALERT.getKey());
        try {
            JSONObject json = JSONObject.parseObject(data);
            JSONObject msg = json.getJSONObject("msg");
            if (msg != null) {
                msgContent = msg.getString("content");
                setContent(msgContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The text of the dialog; null when the data has none.
     */
    public String getMsgContent() {
        return msgContent;
    }
}
