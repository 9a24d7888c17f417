/* Stand-in for vivo push SDK (not served): a clicked notification (message id and custom params). */
package com.vivo.push.model;

import java.util.HashMap;
import java.util.Map;

public class UPSNotificationMessage {
    private long msgId;
    private Map<String, String> params = new HashMap<>();

    public long getMsgId() {
        return msgId;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
