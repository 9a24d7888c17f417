/* Stand-in for XG push SDK (not served): a clicked notification (channel, custom JSON content, message id). */
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private long pushChannel;
    private String customContent;
    private long msgId;

    public XGPushClickedResult() {
    }

    /** What the SDK hands its receiver when a notification is tapped. */
    public XGPushClickedResult(long pushChannel, String customContent, long msgId) {
        this.pushChannel = pushChannel;
        this.customContent = customContent;
        this.msgId = msgId;
    }

    public long getPushChannel() {
        return pushChannel;
    }

    public String getCustomContent() {
        return customContent;
    }

    public long getMsgId() {
        return msgId;
    }
}
