package com.pelvonor.chat.common.im.IInterface;

/**
 * Send state of a chat message. LKChatPresenter maps it to the stored state code: SendSucc 1,
 * SendFail 2, Sending 0.
 */
public enum LKMessageStatus {
    /** Being sent. */
    Sending,
    /** Sent successfully (also every received message). */
    SendSucc,
    /** Sending failed. */
    SendFail
}
