package com.pelvonor.chat.common.im.model;

import com.alibaba.fastjson.JSONObject;

/**
 * An interaction notice received on the user topic: "like", "comment" or "message" as type, with
 * the notice's data. Parsed by fastjson from the whole MQTT message.
 */
public class LKNoticeMessage {

    private String type;
    private JSONObject data;

    public LKNoticeMessage() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
