package com.torvalia.qingshu.modules.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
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

import server.ApiServer;
import server.Broker;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Local notices: a chat message while the app is in the background, a like/comment notice. */
@RunWith(RobolectricTestRunner.class)
public class LocalNoticeJobsTest {

    private static final long WAIT = 20_000;
    private ApiServer server;
    private Device device;
    private int texts;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        device = new Device();
    }

    @After
    public void tearDown() {
        device.shutDown();
        server.stop();
    }

    @Test
    public void chatMessageInTheBackgroundShowsANotificationAndNoticesCount() {
        int uid = device.signIn(server.store, "233" + Store.randomDigits(8), 1).getIntValue("uid");
        JSONObject peer = server.store.userFor("phone:233" + Store.randomDigits(8), 2);
        device.launchApp();
        assertNotNull("main screen", device.waitFor(MainActivity.class, WAIT));
        String topic = Broker.userTopic(uid);
        assertTrue("real-time channel open", device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // in the foreground no notification shows
        send(topic, peer, 1, "在吗");
        device.skip(500);
        assertEquals(0, Shadows.shadowOf(manager).getAllNotifications().size());

        // the user leaves the app: a pushed message shows, an unpushed one does not
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        send(topic, peer, 0, "不推送");
        device.skip(500);
        assertEquals(0, Shadows.shadowOf(manager).getAllNotifications().size());
        send(topic, peer, 1, "你好");
        assertTrue("notification shown", device.runUntil(() -> Shadows.shadowOf(manager).getAllNotifications().size() == 1, WAIT));
        Notification notification = Shadows.shadowOf(manager).getAllNotifications().get(0);
        assertEquals(peer.getString("nickname"), Shadows.shadowOf(notification).getContentTitle().toString());
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(peer.getString("uid"), open.getStringExtra("identify"));

        // a like notice raises the unread notice count
        int before = PreferenceManager.getInstance().getNoticeUnreadCount();
        server.broker.publish(topic, "like", new JSONObject());
        assertTrue("notice counted", device.runUntil(() -> PreferenceManager.getInstance().getNoticeUnreadCount() == before + 1, WAIT));
    }

    private void send(String topic, JSONObject from, int push, String content) {
        JSONObject data = new JSONObject();
        data.put("data_type", "text");
        data.put("content", content);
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
    }
}
