package com.pelvonor.chat.common.im.observer;

import com.pelvonor.chat.common.im.model.LKNoticeMessage;

import java.util.Observable;

/**
 * Event source for interaction notices ("like", "comment", "message" on the MQTT user topic):
 * each notice is handed to {@link #onNewMessage(LKNoticeMessage)}, and each registered observer
 * (the notice counter) gets it in {@code update(o, notice)}.
 * <p>
 * Observers are called at once, on the thread that posts the notice.
 */
public class LKNoticeMessageEvent extends Observable {

    private static volatile LKNoticeMessageEvent instance;

    private LKNoticeMessageEvent() {
    }

    public static LKNoticeMessageEvent getInstance() {
        if (instance == null) {
            synchronized (LKNoticeMessageEvent.class) {
                if (instance == null) {
                    instance = new LKNoticeMessageEvent();
                }
            }
        }
        return instance;
    }

    /**
     * Hands a notice to every observer.
     */
    public void onNewMessage(LKNoticeMessage notice) {
        setChanged();
        notifyObservers(notice);
    }
}
