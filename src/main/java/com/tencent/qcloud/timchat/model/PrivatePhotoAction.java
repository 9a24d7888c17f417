package com.tencent.qcloud.timchat.model;

import android.content.Context;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.im.IInterface.LKMessageStatus;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.common.im.model.LKCustomPrivatePhotoMessage;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.observer.LKChatMessageEvent;
import com.pelvonor.chat.common.im.observer.LKMessageEvent;
import com.pelvonor.chat.common.im.other.LKMessageSave;
import com.pelvonor.chat.model.Photo;
import com.pelvonor.chat.model.User;

import java.util.UUID;

/**
 * Records a private photo the server has already sent to a user (a mass send): the chat with that
 * user gets it as an own, sent private photo message.
 */
public class PrivatePhotoAction {

    private PrivatePhotoAction() {
    }

    /**
     * Stores the own private photo photoId as sent to user, updates that conversation in the list
     * and shows it in the chat if it is open.
     */
    public static void sendPhoto(Context context, User user, int photoId) {
        if (user == null || user.getUid() <= 0) {
            return;
        }
        LKMessage message = ownSentMessage(user, LKMessageType.private_photo);
        Photo photo = new Photo();
        photo.setId(photoId);
        photo.setUid(PreferenceManager.getInstance().getUserId());
        message.setPhoto(photo);

        new LKCustomPrivatePhotoMessage(message).save();
        show(message);
    }

    /** An own message of the type, already sent to user (the private photo or video is set after). */
    static LKMessage ownSentMessage(User user, int type) {
        LKMessage message = new LKMessage();
        message.setMsg_type(type);
        message.setState(LKMessageStatus.SendSucc);
        message.setTimestamp(System.currentTimeMillis());
        message.setServer_msg_id(UUID.randomUUID().toString());
        message.setFrom_uid(PreferenceManager.getInstance().getUserId());
        message.setTo_uid(user.getUid());
        message.setMsg_uid(user.getUid());
        message.setNickname(user.getNickname());
        message.setAvatar(user.getAvatar());
        return message;
    }

    /** Updates the message's conversation in the list and shows it in the chat if it is open. */
    static void show(LKMessage message) {
        LKMessageSave messageSave = new LKMessageSave(message);
        LKChatMessageEvent.getInstance().onNewMessage(messageSave.getLKChatMessage());
        LKMessageEvent.getInstance().onNewMessage(message);
    }
}
