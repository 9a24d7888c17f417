package com.pelvonor.chat.modules.im;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.qcloud.timchat.ui.ChatActivity;
import com.torvalia.qingshu.MainActivity;
import com.yixin.qingshu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.ApiServer;
import server.Broker;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The messages tab: conversation list, one-to-one chat, customer service, calls and groups (M09, M10). */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    private static final long WAIT = 20_000;
    private ApiServer server;
    private Device device;
    private JSONObject me;
    private JSONObject her;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        device = new Device();
        her = server.store.userFor("phone:233" + Store.randomDigits(8), 2);
        her.put("nickname", "小红");
    }

    @After
    public void tearDown() {
        device.shutDown();
        server.stop();
    }

    @Test
    public void messagesTabListsConversationsAndRowsOpenThem() throws Exception {
        MainActivity main = openMessagesTab();
        assertTrue("customer-service row", device.runUntil(() -> texts(main).contains("客服logo"), WAIT));

        // she sends a message from her phone: it arrives over MQTT and heads the list
        assertEquals("ok", send(her, me, "你好呀").getString("status"));
        assertTrue("her row", device.runUntil(() -> texts(main).contains("小红") && texts(main).contains("你好呀"), WAIT));

        click(main.getWindow().getDecorView(), "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        assertEquals("小红", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        assertTrue(device.runUntil(() -> texts(chat).contains("你好呀"), WAIT));
    }

    @Test
    public void aTextSentInTheChatReachesTheOtherUser() throws Exception {
        MainActivity main = openMessagesTab();
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        send(her, me, "在吗");
        assertTrue(device.runUntil(() -> texts(main).contains("在吗"), WAIT));
        click(main.getWindow().getDecorView(), "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("在的，你好");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(device.runUntil(() -> server.store.chatTexts.stream().anyMatch(t -> "在的，你好".equals(t.getJSONObject("data").getString("content"))), WAIT));
        JSONObject herList = JSON.parseObject(get(her, "user/info?infos=chat_list"));
        assertTrue(herList.toJSONString(), herList.toJSONString().contains("在的，你好"));
        // she read it
        assertTrue(device.runUntil(() -> server.store.chatTexts.get(0).getBooleanValue("read"), WAIT));
    }

    private MainActivity openMessagesTab() {
        me = device.signIn(server.store, "233" + Store.randomDigits(8), 1);
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        main.findViewById(R.id.messageTab).performClick();
        device.pump();
        return main;
    }

    /** A text from one user to another, as the sender's app sends it. */
    private JSONObject send(JSONObject from, JSONObject to, String text) throws Exception {
        JSONObject content = new JSONObject();
        content.put("type", "text");
        content.put("content", text);
        return JSON.parseObject(post(from, "coin/text?to_uid=" + to.getIntValue("uid"), "content=" + URLEncoder.encode(content.toJSONString(), "UTF-8")));
    }

    private static String get(JSONObject user, String route) throws Exception {
        URL url = new URL("http://127.0.0.1:" + ApiServer.API_PORT + "/" + route + (route.contains("?") ? "&" : "?")
                + "_uid=" + user.getIntValue("uid") + "&token=" + user.getString("token"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String post(JSONObject user, String route, String form) throws Exception {
        URL url = new URL("http://127.0.0.1:" + ApiServer.API_PORT + "/" + route + (route.contains("?") ? "&" : "?")
                + "_uid=" + user.getIntValue("uid") + "&token=" + user.getString("token"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static java.util.List<String> texts(Activity activity) {
        return Device.texts(activity.getWindow().getDecorView());
    }

    /** Taps the row (the nearest clickable parent) of the first view showing the text. */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
