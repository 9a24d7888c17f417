package com.torvalia.qingshu.modules.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.model.LKMessage;
import com.pelvonor.chat.common.im.observer.LKMessageEvent;
import com.pelvonor.chat.modules.LockPushActivity;
import com.tencent.qcloud.timchat.ui.ChatActivity;
import com.torvalia.qingshu.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import server.AppTest;
import server.Broker;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Local notices: a chat message while the app is in the background or the screen is off, a like/comment notice. */
@RunWith(RobolectricTestRunner.class)
public class LocalNoticeJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private int texts;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Observer listener = (o, arg) -> {
        if (arg instanceof LKMessage) {
            received.add(String.valueOf(((LKMessage) arg).getMsg_content()));
        }
    };

    @Before
    public void setUp() throws Exception {
        LKMessageEvent.getInstance().addObserver(listener);
    }

    @After
    public void tearDown() {
        LKMessageEvent.getInstance().deleteObserver(listener);
    }

    @Test
    public void chatMessageInTheBackgroundShowsANotificationAndNoticesCount() {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject peer = server.store.testUser("小红" + Store.randomDigits(4), 2);
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue("real-time channel open", device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        Context app = RuntimeEnvironment.getApplication();

        // in the foreground no notification shows
        assertNull(send(topic, peer, 1, "在吗"));

        // the user leaves the app: a pushed message shows, an unpushed one does not
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        assertNull(send(topic, peer, 0, "不推送"));
        Notification notification = send(topic, peer, 1, "你好");
        assertNotNull("notification shown", notification);
        assertEquals(peer.getString("nickname"), Shadows.shadowOf(notification).getContentTitle().toString());
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer.getString("uid"), open.getStringExtra("identify"));
        assertFalse("no lock-screen notice while the screen is on", device.top() instanceof LockPushActivity);

        // the user turns vibration the other way: the next notification follows the new choice
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean vibrate = !PreferenceManager.getInstance().getSettingVibrationNotice();
        PreferenceManager.getInstance().setSettingVibrationNotice(vibrate);
        Notification next = send(topic, peer, 1, "还在吗");
        assertEquals(vibrate, notices.getNotificationChannel(next.getChannelId()).shouldVibrate());

        // a like notice raises the unread notice count
        int before = PreferenceManager.getInstance().getNoticeUnreadCount();
        server.broker.publish(topic, "like", new JSONObject());
        assertTrue("notice counted", device.runUntil(() -> PreferenceManager.getInstance().getNoticeUnreadCount() == before + 1, WAIT));
    }

    @Test
    public void messagesWhileTheScreenIsOffShowTheLockScreenNotice() {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject peer = server.store.testUser("小红" + Store.randomDigits(4), 2);
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue("real-time channel open", device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        Shadows.shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        assertNotNull(send(topic, peer, 1, "你好"));
        LockPushActivity lock = device.waitFor(LockPushActivity.class, WAIT);
        assertNotNull("lock-screen notice", lock);
        TextView count = lock.findViewById(R.id.tv_msg);
        assertEquals("您收到了1条交友新消息", count.getText().toString());
        // the second message comes from someone else: the tap opens the newest sender's chat
        JSONObject other = server.store.testUser("小兰" + Store.randomDigits(4), 2);
        assertNotNull(send(topic, other, 1, "在吗"));
        assertTrue("count goes up", device.runUntil(() -> "您收到了2条交友新消息".contentEquals(count.getText()), WAIT));
        PowerManager.WakeLock bright = (PowerManager.WakeLock) Device.field(lock, "mWakeLock");
        assertTrue("the screen kept on", bright.isHeld());

        lock.findViewById(R.id.root).performClick();
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull("chat opened", chat);
        assertEquals(other.getString("uid"), chat.getIntent().getStringExtra("identify"));
        assertFalse("the screen may sleep once the chat covers the notice", bright.isHeld());
    }

    /** Sends the message as the peer, waits until the app has it, and returns its notification or null. */
    private Notification send(String topic, JSONObject from, int push, String content) {
        String text = content + Store.randomDigits(6);
        JSONObject data = new JSONObject();
        data.put("data_type", "text");
        data.put("content", text);
        JSONObject fields = new JSONObject();
        fields.put("uid", from.getString("uid"));
        fields.put("nickname", from.getString("nickname"));
        fields.put("avatar", from.getString("avatar"));
        fields.put("msg_id", Store.randomToken());
        fields.put("chat_text_id", String.valueOf(++texts));
        fields.put("to_uid", topic.substring(topic.lastIndexOf('/') + 1));
        fields.put("created_at_ms", String.valueOf(System.currentTimeMillis()));
        fields.put("push", push);
        server.broker.publish(topic, "text", data, fields);
        assertTrue("message received", device.runUntil(() -> received.stream().anyMatch(m -> m.contains(text)), WAIT));
        device.skip(300);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
            // only this message's own notification counts, whatever an earlier test left behind
            if (String.valueOf(Shadows.shadowOf(notification).getContentText()).contains(text)) {
                return notification;
            }
        }
        return null;
    }
}
