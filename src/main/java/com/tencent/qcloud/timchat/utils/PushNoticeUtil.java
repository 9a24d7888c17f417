package com.tencent.qcloud.timchat.utils;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.im.model.LKNoticeMessage;
import com.pelvonor.chat.common.im.observer.LKNoticeMessageEvent;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.base.ActivityList;

import java.util.Observable;
import java.util.Observer;

/**
 * Counts the interaction notices (likes, comments, messages) that arrive while the app runs. Made
 * once at start ({@link #getInstance()}), it watches LKNoticeMessageEvent: each notice adds one to
 * the stored notice unread count (PreferenceManager.noticeUnreadCount, which the server's
 * new_notice_count later replaces) and refreshes the main screen's message tab badge.
 */
public class PushNoticeUtil implements Observer {

    private static volatile PushNoticeUtil instance;

    private PushNoticeUtil() {
        LKNoticeMessageEvent.getInstance().addObserver(this);
    }

    public static PushNoticeUtil getInstance() {
        if (instance == null) {
            synchronized (PushNoticeUtil.class) {
                if (instance == null) {
                    instance = new PushNoticeUtil();
                }
            }
        }
        return instance;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (!(arg instanceof LKNoticeMessage)) {
            return;
        }
        PreferenceManager preferences = PreferenceManager.getInstance();
        preferences.setNoticeUnreadCount(preferences.getNoticeUnreadCount() + 1);
        MainActivity mainActivity = ActivityList.INSTANCE.getMainActivity();
        if (mainActivity != null) {
            mainActivity.updateNoticeUnreadCount();
        }
    }
}
