package com.pelvonor.chat.modules.chatroom.model.chatEntity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;

/**
 * 刷新关闭直播: the end of the live is put off; data.delay is the delay in seconds.
 */
public class DelayEndLiveEntity extends CommonChatEntity {

    private int delay;

    public DelayEndLiveEntity(UIType uiType, String roomId, String data) {
        this.ui_type = uiType;
        this.room_id = roomId;
        setType(MsgTypeEnum.ROOM_DELAY_END_LIVE.getKey());
        try {
            JSONObject json = JSONObject.parseObject(data);
            delay = json.getIntValue("delay");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getDelay() {
        return delay;
    }
}
