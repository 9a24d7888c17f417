package com.pelvonor.chat.common.im.observer;

import com.pelvonor.chat.common.im.model.LKChatMessage;

import java.util.Observable;

/**
 * Event source for the conversation list: after a message has been stored, its conversation row
 * (as {@code LKMessageSave} has updated it) is handed to {@link #onNewMessage(LKChatMessage)}, and
 * each registered observer (the conversation list's presenter) gets it in
 * {@code update(o, chatMessage)}.
 * <p>
 * A change of a row's details ({uid, what, value}, as ConversationFragment.updateMessageInfo
 * reads it) is handed on the same way by {@link #onMessageInfo(String...)}.
 * <p>
 * Observers are called at once, on the thread that posts the row.
 */
public class LKChatMessageEvent extends Observable {

    private static volatile LKChatMessageEvent instance;

    private LKChatMessageEvent() {
    }

    public static LKChatMessageEvent getInstance() {
        if (instance == null) {
            synchronized (LKChatMessageEvent.class) {
                if (instance == null) {
                    instance = new LKChatMessageEvent();
                }
            }
        }
        return instance;
    }

    /**
     * Hands a changed conversation row to every observer; null is passed on as it is.
     */
    public void onNewMessage(LKChatMessage chatMessage) {
        setChanged();
        notifyObservers(chatMessage);
    }

    /**
     * Hands a change of a row's details ({uid, what, value}) to every observer.
     */
    public void onMessageInfo(String... info) {
        setChanged();
        notifyObservers(info);
    }
}
