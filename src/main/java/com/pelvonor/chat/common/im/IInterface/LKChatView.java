/*
 * Contract for a chat screen, letting other code push single or listed messages into it, clear or
 * scroll its list, fill its input box, mark messages read, and start sends of text, voice, gifts,
 * photos, videos, help and calls. Only method signatures are declared; no behavior or call order
 * is fixed here.
 */
package com.pelvonor.chat.common.im.IInterface;

import com.pelvonor.chat.common.im.model.LKCustomFAQMessage;
import com.pelvonor.chat.common.im.model.LKMessage;

import java.util.List;

public interface LKChatView {
    void showMessage(LKMessage message);

    void showMessage(List<LKMessage> message, boolean fromHistroy);

    void showFirstMessage(List<LKMessage> message);

    void deleteMessage();

    void scrollToBttom();

    void clearAllMessage();

    String getIdentify();

    void readMessage(long uid);

    void setInputText(String meassage);

    void getAutoMessage(LKCustomFAQMessage meassage);

    void selectedBG(boolean clickState);

    void sending();

    void startSendVoice();

    void cancelSendVoice();

    void endSendVoice();

    void sendText();

    void sendGift();

    void sendPrivatePhoto();

    void sendHelp();

    void sendStaffPhoto();

    void sendPhotoMessage();

    void sendAVChatVideo();

    void sendAVChatVoice();

    void inviteBlindDate();

    void sendPrivateVideo();

    void refreshCoinsMoneyHeartView();

    void questMessageRead();
}
