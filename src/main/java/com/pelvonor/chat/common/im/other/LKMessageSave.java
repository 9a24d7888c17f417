package com.pelvonor.chat.common.im.other;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.common.im.model.ApplyFriendMessage;
import com.pelvonor.chat.common.im.model.LKChatMessage;
import com.pelvonor.chat.common.im.model.LKCustomAVChatMessage;
import com.pelvonor.chat.common.im.model.LKCustomArtificialMessage;
import com.pelvonor.chat.common.im.model.LKCustomFAQMessage;
import com.pelvonor.chat.common.im.model.LKCustomGifFaceMessage;
import com.pelvonor.chat.common.im.model.LKCustomGiftMessage;
import com.pelvonor.chat.common.im.model.LKCustomNoticeMessage;
import com.pelvonor.chat.common.im.model.LKCustomPrivatePhotoMessage;
import com.pelvonor.chat.common.im.model.LKCustomPrivateVideoMessage;
import com.pelvonor.chat.common.im.model.LKCustomStaffPhotoMessage;
import com.pelvonor.chat.common.im.model.LKCustomSystemMessage;
import com.pelvonor.chat.common.im.model.LKCustomTextMessage;
import com.pelvonor.chat.common.im.model.LKCustomTipMessage;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.model.LKVoiceMessage;
import com.pelvonor.chat.common.im.model.Message;
import com.pelvonor.chat.db.ChatRepository;
import com.pelvonor.common.log.Log;
import com.tencent.qcloud.timchat.model.NoticeText;
import com.tencent.qcloud.timchat.ui.ChatActivity;
import com.torvalia.qingshu.base.ActivityList;

/**
 * Brings the conversation list up to date with a message that has just been stored: the row of
 * the message's conversation (its msg_uid) gets the message's summary as last message, its time,
 * and one more unread when the message came from the other user while that chat is not open and
 * the row does not count it yet (a conversation list fetched after the message counts it). The
 * row is stored (added when the conversation is new) and handed out by
 * {@link #getLKChatMessage()}, which the callers post to LKChatMessageEvent.
 * <p>
 * What the row already holds (pinning, chat type, draft, name and avatar) is kept; the message
 * only supplies the other user's name and avatar when it came from that user or when the row is
 * new.
 */
public class LKMessageSave {

    private static final String TAG = "LKMessageSave";

    /** The customer-service account; its conversation has chat_type "-1". */
    private static final long CUSTOMER_SERVICE_UID = 9999;
    private static final String CHAT_TYPE_CUSTOMER_SERVICE = "-1";
    /** chat_type of an ordinary conversation with a user. */
    private static final String CHAT_TYPE_USER = "";

    private final LKChatMessage lkChatMessage;

    public LKMessageSave(LKMessage message) {
        lkChatMessage = buildRow(message);
        if (lkChatMessage != null) {
            ChatRepository.getInstance().updateChatMessageById(lkChatMessage, lkChatMessage.getUnreads(), null);
        }
    }

    /**
     * The stored conversation row of the message; null for a message without a conversation.
     */
    public LKChatMessage getLKChatMessage() {
        return lkChatMessage;
    }

    private static LKChatMessage buildRow(LKMessage message) {
        if (message == null || message.getMsg_uid() == 0) {
            return null;
        }
        long uid = message.getMsg_uid();
        com.pelvonor.chat.db.models.LKChatMessage stored = findStored(uid);
        boolean fromOther = message.getFrom_uid() != PreferenceManager.getInstance().getUserId();

        LKChatMessage row = new LKChatMessage();
        row.setUid(uid);
        LKChatMessage.LastMsgBean lastMsg = new LKChatMessage.LastMsgBean();
        lastMsg.setContent(summaryOf(message));
        row.setLast_msg(lastMsg);
        row.setLast_time(message.getTimestamp());
        row.setUpdated_at(message.getTimestamp());
        row.setSendScuess(message.getState() == LKMessageStatus.SendSucc);

        if (stored != null) {
            row.setNickname(stored.getNickname());
            row.setAvatar(stored.getAvatar());
            row.setSort(stored.getSort());
            row.setCan_sort(stored.isCan_sort());
            row.setChat_type(stored.getChat_type() == null ? CHAT_TYPE_USER : stored.getChat_type());
            row.setTo_uid(stored.getTo_uid());
            row.setChat_text_id(stored.getChat_text_id());
            row.setUnreads(stored.getUnreads());
            lastMsg.setDraft(stored.getDraft());
            if (stored.getUpdated_at() > row.getUpdated_at()) {
                // An older message (e.g. a late send answer) keeps the row where it is.
                row.setUpdated_at(stored.getUpdated_at());
                row.setLast_time(stored.getLast_time());
                lastMsg.setContent(stored.getLast_msg());
            }
        } else {
            row.setSort(0);
            row.setCan_sort(true);
            row.setChat_type(uid == CUSTOMER_SERVICE_UID ? CHAT_TYPE_CUSTOMER_SERVICE : CHAT_TYPE_USER);
            row.setUnreads(0);
        }
        if (stored == null || fromOther) {
            if (!TextUtils.isEmpty(message.getNickname())) {
                row.setNickname(message.getNickname());
            }
            if (!TextUtils.isEmpty(message.getAvatar())) {
                row.setAvatar(message.getAvatar());
            }
        }
        // A message that the stored row already counts (its chat_text_id is the row's or older,
        // e.g. a conversation list fetched after it was sent) adds no unread.
        long storedId = stored == null ? 0 : textId(stored.getChat_text_id());
        long messageId = textId(message.getChat_text_id());
        if (!TextUtils.isEmpty(message.getChat_text_id()) && messageId >= storedId) {
            row.setChat_text_id(message.getChat_text_id());
        }
        if (fromOther && !isChatOpen(uid) && (messageId == 0 || messageId > storedId)) {
            row.setUnreads(row.getUnreads() + 1);
        }
        return row;
    }

    private static long textId(String chatTextId) {
        try {
            return TextUtils.isEmpty(chatTextId) ? 0 : Long.parseLong(chatTextId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static com.pelvonor.chat.db.models.LKChatMessage findStored(long uid) {
        try {
            for (com.pelvonor.chat.db.models.LKChatMessage row : ChatRepository.getInstance().getChatMesageList()) {
                if (row.getUid() == uid) {
                    return row;
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "findStored: " + e);
        }
        return null;
    }

    /**
     * Whether the chat with uid is the screen on top, where the user reads the message at once.
     */
    private static boolean isChatOpen(long uid) {
        Activity top = ActivityList.INSTANCE.top();
        return top instanceof ChatActivity && !top.isFinishing()
                && String.valueOf(uid).equals(((ChatActivity) top).getIdentify());
    }

    /**
     * The text the conversation list shows for the message.
     */
    public static String summaryOf(LKMessage message) {
        String summary = null;
        Message kind = kindOf(message);
        if (kind != null) {
            try {
                summary = kind.getSummary();
            } catch (RuntimeException e) {
                Log.e(TAG, "summary: " + e);
            }
        }
        if (TextUtils.isEmpty(summary)) {
            switch (message.getMsg_type()) {
                case LKMessageType.av_chat:
                    summary = !TextUtils.isEmpty(message.getMsg_content()) ? message.getMsg_content()
                            : message.getAv_chat_type() == 0 ? "[语音通话]" : "[视频通话]";
                    break;
                case LKMessageType.customer:
                    summary = new NoticeText(message.getMsg_content()).getContent();
                    break;
                default:
                    summary = message.getMsg_content();
                    break;
            }
        }
        return summary == null ? "" : summary;
    }

    private static Message kindOf(LKMessage m) {
        switch (m.getMsg_type()) {
            case LKMessageType.text:
                return new LKCustomTextMessage(m);
            case LKMessageType.gift:
                return new LKCustomGiftMessage(m);
            case LKMessageType.av_chat:
                return new LKCustomAVChatMessage(m);
            case LKMessageType.private_photo:
                return new LKCustomPrivatePhotoMessage(m);
            case LKMessageType.private_video:
                return new LKCustomPrivateVideoMessage(m);
            case LKMessageType.tip:
                return new LKCustomTipMessage(m);
            case LKMessageType.audio:
                return new LKVoiceMessage(m);
            case LKMessageType.gif_face:
                return new LKCustomGifFaceMessage(m);
            case LKMessageType.custom:
                return new LKCustomSystemMessage(m);
            case LKMessageType.picture:
                return new LKCustomStaffPhotoMessage(m);
            case LKMessageType.apply_friend:
                return new ApplyFriendMessage(m);
            case LKMessageType.customer:
                return new LKCustomFAQMessage(m);
            case LKMessageType.service:
                return new LKCustomArtificialMessage(m);
            case LKMessageType.typing:
                return null;
            default:
                return new LKCustomNoticeMessage(m);
        }
    }
}
