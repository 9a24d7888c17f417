package com.tencent.qcloud.timchat.model;

import android.content.Context;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.im.IInterface.LKMessageType;
import com.pelvonor.chat.common.im.model.LKCustomPrivateVideoMessage;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.model.Video;
import com.pelvonor.chat.model.User;

/**
 * Records a private video the server has already sent to a user (a mass send): the chat with that
 * user gets it as an own, sent private video message.
 */
public class PrivateVideoAction {

    private PrivateVideoAction() {
    }

    /**
     * Stores the own private video videoId as sent to user, updates that conversation in the list
     * and shows it in the chat if it is open.
     */
    public static void sendVideo(Context context, User user, int videoId) {
        if (user == null || user.getUid() <= 0) {
            return;
        }
        LKMessage message = PrivatePhotoAction.ownSentMessage(user, LKMessageType.private_video);
        Video video = new Video();
        video.setId(videoId);
        video.setUid(PreferenceManager.getInstance().getUserId());
        message.setVideo(video);

        new LKCustomPrivateVideoMessage(message).save();
        PrivatePhotoAction.show(message);
    }
}
