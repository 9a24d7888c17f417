package com.pelvonor.chat.common.im.observer;

import com.pelvonor.chat.common.im.model.LKMessage;

import java.util.Observable;

/**
 * Event source for private chat messages: every message received (MQTT user topic) or being sent
 * is handed to {@link #onNewMessage(LKMessage)}, and each registered observer (the open chat's
 * presenter, the push notifier) gets it in {@code update(o, message)}. A null message tells the
 * observers that messages already shown changed (a sent message was stored with its final state).
 * <p>
 * Observers are called at once, on the thread that posts the message.
 */
public class LKMessageEvent extends Observable {

    private static volatile LKMessageEvent instance;

    private LKMessageEvent() {
    }

    public static LKMessageEvent getInstance() {
        if (instance == null) {
            synchronized (LKMessageEvent.class) {
                if (instance == null) {
                    instance = new LKMessageEvent();
                }
            }
        }
        return instance;
    }

    /**
     * Hands a new or changed message (or null) to every observer.
     */
    public void onNewMessage(LKMessage message) {
        setChanged();
        notifyObservers(message);
    }
}
