/* Stand-in for vivo push SDK (not served): a clicked notification (message id and custom params). */
package com.vivo.push.model;

import java.util.HashMap;
import java.util.Map;

public class UPSNotificationMessage {
    private long msgId;
    private Map<String, String> params = new HashMap<>();

    public UPSNotificationMessage() {
    }

    /** What the SDK hands its receiver when a notification is tapped. */
    public UPSNotificationMessage(long msgId, Map<String, String> params) {
        this.msgId = msgId;
        this.params.putAll(params);
    }

    public long getMsgId() {
        return msgId;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
