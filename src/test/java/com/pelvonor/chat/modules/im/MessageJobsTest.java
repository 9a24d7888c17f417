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

    @Test
    public void aPrivatePhotoSentInTheChatReachesTheOtherUser() throws Exception {
        MainActivity main = openMessagesTab();
        JSONObject photo = new JSONObject();
        photo.put("id", 501);
        photo.put("uid", me.getIntValue("uid"));
        photo.put("filename", "photo/501.jpg");
        photo.put("price", 0);
        photo.put("public_at", System.currentTimeMillis() / 1000);
        server.store.photos.put(501, photo);
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        send(her, me, "看看你");
        assertTrue(device.runUntil(() -> texts(main).contains("看看你"), WAIT));
        click(main.getWindow().getDecorView(), "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        assertTrue(click(device.dialog().getWindow().getDecorView(), "发送私照"));
        com.pelvonor.chat.modules.me.PhotoListActivity photos = device.waitFor(com.pelvonor.chat.modules.me.PhotoListActivity.class, WAIT);
        assertNotNull(photos);
        View[] row = new View[1];
        assertTrue(device.runUntil(() -> (row[0] = tagged(photos.getWindow().getDecorView())) != null, WAIT));
        row[0].performClick();
        assertNotNull(device.waitFor(ChatActivity.class, WAIT));
        assertTrue(device.runUntil(() -> shows(chat, "[私密照片]"), WAIT));
        assertTrue(device.runUntil(() -> server.store.chatTexts.stream().anyMatch(t -> "photo/501.jpg".equals(t.getJSONObject("data").getString("filename"))
                && "private_photo".equals(t.getJSONObject("data").getString("data_type"))), WAIT));
        assertTrue(get(her, "user/info?infos=chat_list").contains("[私密照片]"));
    }

    /** The first clickable list row (its tag is its position). */
    private static View tagged(View view) {
        if (view.hasOnClickListeners() && view.getTag() instanceof Integer && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void customerServiceBotAnswersTheQuestionsAsked() throws Exception {
        MainActivity main = openMessagesTab();
        assertTrue(device.runUntil(() -> texts(main).contains("客服logo"), WAIT));
        click(main.getWindow().getDecorView(), "客服logo");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        assertTrue("greeting with the questions", device.runUntil(() -> shows(chat, "您好，请问有什么可以帮您？"), WAIT));

        // a question tapped is asked and answered
        tapLink(chat, "如何充值？");
        assertTrue("answer", device.runUntil(() -> shows(chat, "在「我的」页面点「充值」"), WAIT));

        // a question typed that the bot does not know
        ((EditText) chat.findViewById(R.id.chat_input)).setText("怎么注销账号");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(device.runUntil(() -> shows(chat, "没有找到相关问题"), WAIT));
        assertTrue(server.store.chatTexts.stream().anyMatch(t -> "怎么注销账号".equals(t.getJSONObject("data").getString("content"))));
    }

    @Test
    public void actionLinksInAMessageOpenTheScreensTheyName() throws Exception {
        MainActivity main = openMessagesTab();
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        her.put("matchmaker_level", 1);
        String gcId = JSON.parseObject(post(her, "group-chat/create", "name=" + URLEncoder.encode("同城相亲", "UTF-8")
                + "&affiche=" + URLEncoder.encode("真诚交友", "UTF-8"))).getJSONObject("data").getString("id");
        JSONObject data = JSON.parseObject("{\"data_type\":\"custom\",\"content\":\"欢迎加入[##]，开通[##]更多特权\",\"custom\":["
                + "{\"title\":\"相亲群\",\"action\":\"group/home\",\"params\":{\"gc_id\":\"" + gcId + "\"}},"
                + "{\"title\":\"会员\",\"action\":\"pay/vip\",\"params\":{}}]}");
        JSONObject fields = new JSONObject();
        fields.put("uid", her.getString("uid"));
        fields.put("to_uid", me.getString("uid"));
        fields.put("chat_text_id", "77");
        fields.put("nickname", "小红");
        fields.put("avatar", "");
        server.broker.publish(topic, "text", data, fields);
        assertTrue(device.runUntil(() -> texts(main).contains("小红"), WAIT));
        click(main.getWindow().getDecorView(), "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        assertTrue(device.runUntil(() -> shows(chat, "欢迎加入相亲群，开通会员更多特权"), WAIT));
        tapLink(chat, "相亲群");
        assertNotNull(device.waitFor(com.torvalia.qingshu.modules.groupchat.GroupInfoActivity.class, WAIT));
        device.top().finish();
        assertNotNull(device.waitFor(ChatActivity.class, WAIT));
        tapLink(chat, "会员");
        assertNotNull(device.waitFor(com.pelvonor.chat.modules.me.RechargeActivity.class, WAIT));
    }

    @Test
    public void aCallThatComesInOpensTheCallScreenAndEndsWhenCancelled() throws Exception {
        openMessagesTab();
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        String call = "host_uid=" + her.getIntValue("uid") + "&to_uid=" + me.getIntValue("uid") + "&av_chat_type=1";
        assertEquals("ok", JSON.parseObject(get(her, "av-chat/call?" + call)).getString("status"));
        com.pelvonor.chat.modules.avchat.activity.AVChatActivity screen = device.waitFor(com.pelvonor.chat.modules.avchat.activity.AVChatActivity.class, WAIT);
        assertNotNull("call screen", screen);
        get(her, "av-chat/cancel?" + call);
        assertTrue(device.runUntil(screen::isDestroyed, WAIT));
        assertTrue(server.store.avCalls.isEmpty());
    }

    @Test
    public void aCallAcceptedIsTalkedUntilHungUp() throws Exception {
        openMessagesTab();
        // a man answers a woman's call when her coins cover a minute of it
        her.put("coins", 1000);
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        String key = her.getIntValue("uid") + ":" + me.getIntValue("uid");
        get(her, "av-chat/call?host_uid=" + her.getIntValue("uid") + "&to_uid=" + me.getIntValue("uid") + "&av_chat_type=1");
        com.pelvonor.chat.modules.avchat.activity.AVChatActivity screen = device.waitFor(com.pelvonor.chat.modules.avchat.activity.AVChatActivity.class, WAIT);
        assertNotNull("call screen", screen);
        screen.findViewById(R.id.receive).performClick();
        assertTrue("accepted", device.runUntil(() -> "talking".equals(server.store.avCalls.get(key)), WAIT));
        View hangUp = screen.findViewById(R.id.avchat_switch_audio_logout).isShown()
                ? screen.findViewById(R.id.avchat_switch_audio_logout) : screen.findViewById(R.id.avchat_video_logout);
        hangUp.performClick();
        assertTrue("ended", device.runUntil(() -> server.store.avCalls.isEmpty() && screen.isDestroyed(), WAIT));
    }

    @Test
    public void theCustomerServiceHistoryShowsTheBotsAnswersOnANewPhone() throws Exception {
        me = device.signIn(server.store, "233" + Store.randomDigits(8), 1);
        // asked from another phone: the answer is only in the server's history
        get(me, "help/auto");
        post(me, "help/answer", "content=" + URLEncoder.encode("如何成为红娘？", "UTF-8"));
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        main.findViewById(R.id.messageTab).performClick();
        assertTrue(device.runUntil(() -> texts(main).contains("客服logo"), WAIT));
        click(main.getWindow().getDecorView(), "客服logo");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        // the stored answer shows as its text with its questions
        assertTrue("stored answer", device.runUntil(() -> texts(chat).stream().anyMatch(t -> t.contains("审核通过后即可创建相亲群")
                && t.contains("如何充值？") && !t.contains("[##]") && !t.contains("{")), WAIT));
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

    static String get(JSONObject user, String route) throws Exception {
        URL url = new URL("http://127.0.0.1:" + ApiServer.API_PORT + "/" + route + (route.contains("?") ? "&" : "?")
                + "_uid=" + user.getIntValue("uid") + "&token=" + user.getString("token"));
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String post(JSONObject user, String route, String form) throws Exception {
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

    /** Whether a text shown on the screen holds the part. */
    static boolean shows(Activity activity, String part) {
        return texts(activity).stream().anyMatch(t -> t.contains(part));
    }

    /** Taps the action link with the title in the text views of the screen. */
    static void tapLink(Activity activity, String title) {
        TextView view = findLink(activity.getWindow().getDecorView(), title);
        assertNotNull("link " + title, view);
        android.text.Spanned text = (android.text.Spanned) view.getText();
        for (android.text.style.ClickableSpan span : text.getSpans(0, text.length(), android.text.style.ClickableSpan.class)) {
            if (title.contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)))) {
                span.onClick(view);
                return;
            }
        }
    }

    private static TextView findLink(View view, String title) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned
                && ((TextView) view).getText().toString().contains(title) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findLink(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static java.util.List<String> texts(Activity activity) {
        return Device.texts(activity.getWindow().getDecorView());
    }

    /** Taps the row (the nearest clickable parent) of the first view showing the text. */
    static boolean click(View view, String text) {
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
