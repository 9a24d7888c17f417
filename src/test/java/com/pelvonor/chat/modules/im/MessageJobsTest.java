package com.pelvonor.chat.modules.im;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.avchat.activity.AVChatActivity;
import com.pizidea.imagepicker.ui.activity.ImagesGridActivity;
import com.torvalia.qingshu.modules.room.BlindDateInviteDialog;
import com.tencent.qcloud.timchat.ui.ChatActivity;
import com.torvalia.qingshu.MainActivity;
import com.yixin.qingshu.R;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.ApiServer;
import server.AppTest;
import server.Broker;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab: conversation list, one-to-one chat, customer service, calls and groups (M09, M10). */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private JSONObject me;
    private JSONObject her;
    private final java.util.List<MqttClient> listeners = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        her = server.store.testUser("小红", 2);
    }

    @After
    public void tearDown() throws Exception {
        for (MqttClient client : listeners) {
            client.disconnectForcibly();
            client.close();
        }
    }

    @Test
    public void messagesTabListsConversationsAndRowsOpenThem() throws Exception {
        MainActivity main = openMessagesTab();
        assertTrue("customer-service row", device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains("客服logo"), WAIT));

        // she sends a message from her phone: it arrives over MQTT and heads the list
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me.getIntValue("uid"))), WAIT));
        assertEquals("ok", send(her, me, "你好呀").getString("status"));
        assertTrue("her row", device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains("小红") && Device.texts(main.getWindow().getDecorView()).contains("你好呀"), WAIT));

        tapRow(main, "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        assertEquals("小红", ((TextView) chat.findViewById(R.id.chat_title)).getText().toString());
        assertTrue(device.runUntil(() -> Device.texts(chat.getWindow().getDecorView()).contains("你好呀"), WAIT));
    }

    @Test
    public void aTextSentInTheChatReachesTheOtherUser() throws Exception {
        MainActivity main = openMessagesTab();
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        send(her, me, "在吗");
        assertTrue(device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains("在吗"), WAIT));
        tapRow(main, "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("在的，你好");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(device.runUntil(() -> server.store.chatTexts.stream().anyMatch(t -> "在的，你好".equals(t.getJSONObject("data").getString("content"))), WAIT));
        JSONObject herList = JSON.parseObject(herChatList());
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
        assertTrue(device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains("看看你"), WAIT));
        tapRow(main, "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        Device.click(device.dialog().getWindow().getDecorView(), "发送私照");
        com.pelvonor.chat.modules.me.PhotoListActivity photos = device.waitFor(com.pelvonor.chat.modules.me.PhotoListActivity.class, WAIT);
        assertNotNull(photos);
        View[] row = new View[1];
        assertTrue(device.runUntil(() -> (row[0] = tagged(photos.getWindow().getDecorView())) != null, WAIT));
        row[0].performClick();
        assertNotNull(device.waitFor(ChatActivity.class, WAIT));
        assertTrue(device.runUntil(() -> shows(chat, "[私密照片]"), WAIT));
        assertTrue(device.runUntil(() -> server.store.chatTexts.stream().anyMatch(t -> "photo/501.jpg".equals(t.getJSONObject("data").getString("filename"))
                && "private_photo".equals(t.getJSONObject("data").getString("data_type"))), WAIT));
        assertTrue(herChatList().contains("[私密照片]"));
    }

    @Test
    public void aVoiceMessageHeldAndReleasedReachesTheOtherUser() throws Exception {
        ChatActivity chat = openChatWithHer("说句话");
        View voice = chat.findViewById(R.id.chat_voice);
        // let go at once: too short to send
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("说话时间太短", Device.toast());
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // what the microphone records into the recorder's file (Robolectric's recorder writes none)
        File[] recording = chat.getCacheDir().listFiles((dir, name) -> name.startsWith("voice_"));
        assertEquals(1, recording.length);
        java.nio.file.Files.write(recording[0].toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        device.skip(3000);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        JSONObject[] sent = new JSONObject[1];
        assertTrue(device.runUntil(() -> (sent[0] = sentData("audio")) != null, WAIT));
        assertEquals(3, sent[0].getIntValue("duration"));
        String url = sent[0].getString("url");
        assertTrue(url, url.startsWith("temp/chat/audio/" + me.getIntValue("uid") + "/"));
        assertTrue("uploaded", device.runUntil(() -> server.store.files.containsKey(url), WAIT));
        assertTrue(device.runUntil(() -> shows(chat, "[语音]"), WAIT));
        assertEquals(1, server.store.chatTexts.stream().filter(t -> "audio".equals(t.getJSONObject("data").getString("data_type"))).count());
        assertTrue(herChatList().contains("[语音]"));
    }

    @Test
    public void anEmojiPickedIsSentInTheText() throws Exception {
        ChatActivity chat = openChatWithHer("笑一个");
        chat.findViewById(R.id.chat_emoji).performClick();
        androidx.recyclerview.widget.RecyclerView emoji = chat.findViewById(R.id.emotionList);
        assertTrue(device.runUntil(() -> emoji.getChildCount() > 0, WAIT));
        String face = (String) emoji.getChildAt(0).getTag();
        emoji.getChildAt(0).performClick();
        assertEquals(face, ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(device.runUntil(() -> server.store.chatTexts.stream().anyMatch(t -> face.equals(t.getJSONObject("data").getString("content"))), WAIT));
        assertTrue(device.runUntil(() -> Device.texts(chat.getWindow().getDecorView()).contains(face), WAIT));
    }

    @Test
    public void aGiftSentInTheChatShowsToBothAndCostsItsPrice() throws Exception {
        JSONObject gift = server.store.gifts.get("1");
        int price = gift.getIntValue("price");
        ChatActivity chat = openChatWithHer("送我礼物");
        me.put("coins", price);
        int money = her.getIntValue("money");
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        Device.click(device.dialog().getWindow().getDecorView(), "发送礼物");
        android.widget.PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(panel);
        androidx.viewpager.widget.ViewPager pages = panel.getContentView().findViewById(R.id.avchat_gift_viewpager);
        assertTrue(device.runUntil(() -> pages.getAdapter().getCount() > 0, WAIT));
        panel.getContentView().findViewById(R.id.avchat_gift_send).performClick();
        assertTrue("shown as sent", device.runUntil(() -> shows(chat, "送出 " + gift.getString("name") + " x1"), WAIT));
        assertEquals(0, me.getIntValue("coins"));
        assertEquals(money + price, her.getIntValue("money"));
        assertTrue(herChatList().contains("[礼物]"));

        // with the coins spent, the next gift asks for a recharge
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        Device.click(device.dialog().getWindow().getDecorView(), "发送礼物");
        panel.getContentView().findViewById(R.id.avchat_gift_send).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("余额不足，请充值"), WAIT));
        assertEquals(1, server.store.giftLogs.size());
    }

    @Test
    public void aPictureFromThePhoneIsUploadedAndSent() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File beach = new File(pictures, "chat_beach.png");
        Bitmap shot = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream out = new FileOutputStream(beach)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChatActivity chat = openChatWithHer("发张照片");
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        Device.click(device.dialog().getWindow().getDecorView(), "发送图片");
        // the system's chooser, where the user picks the picture from the phone's gallery
        ImagesGridActivity chooser = device.waitFor(ImagesGridActivity.class, WAIT);
        assertNotNull(chooser);
        Intent gallery = Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), null);
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(beach)));
        assertNotNull(device.waitFor(ChatActivity.class, WAIT));
        JSONObject[] sent = new JSONObject[1];
        assertTrue(device.runUntil(() -> (sent[0] = sentData("picture")) != null, WAIT));
        String key = sent[0].getString("filename");
        assertTrue(key, key.startsWith("temp/chat/picture/" + me.getIntValue("uid") + "/") && server.store.files.containsKey(key));
        assertTrue(device.runUntil(() -> shows(chat, "[图片]"), WAIT));
        assertTrue(herChatList().contains("[图片]"));
    }

    @Test
    public void aPrivateVideoSentInTheChatReachesTheOtherUser() throws Exception {
        JSONObject video = new JSONObject();
        video.put("id", 601);
        video.put("filename", "video/601.mp4");
        video.put("cover_filename", "video/601.jpg");
        video.put("length", 15000);
        video.put("price", 0);
        video.put("public_at", System.currentTimeMillis() / 1000);
        ChatActivity chat = openChatWithHer("有视频吗");
        video.put("uid", me.getIntValue("uid"));
        server.store.videos.put(601, video);
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        Device.click(device.dialog().getWindow().getDecorView(), "发送视频");
        com.pelvonor.chat.modules.me.VideoListActivity videos = device.waitFor(com.pelvonor.chat.modules.me.VideoListActivity.class, WAIT);
        assertNotNull(videos);
        View[] row = new View[1];
        assertTrue(device.runUntil(() -> (row[0] = tagged(videos.getWindow().getDecorView())) != null, WAIT));
        row[0].performClick();
        assertNotNull(device.waitFor(ChatActivity.class, WAIT));
        assertTrue(device.runUntil(() -> shows(chat, "[私密视频]"), WAIT));
        JSONObject sent = sentData("private_video");
        assertNotNull(sent);
        assertEquals("video/601.mp4", sent.getString("filename"));
        assertEquals("15000", sent.getString("length"));
        assertTrue(herChatList().contains("[私密视频]"));
        // another user's video is refused
        assertEquals("video_err", JSON.parseObject(post(her, "coin/text?to_uid=" + me.getIntValue("uid"),
                "content=" + URLEncoder.encode("{\"type\":\"private_video\",\"video_id\":601}", "UTF-8"))).getString("err_code"));
    }

    @Test
    public void aMessageThatArrivesWhileTheAppIsInTheBackgroundIsPushed() throws Exception {
        me = device.launchSignedIn(server.store, 1, MainActivity.class);
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me.getIntValue("uid"))), WAIT));
        // the user leaves the app: its process is no longer in the foreground
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
        send(her, me, "晚上好");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("pushed", device.runUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                "晚上好".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                        && "小红".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))), WAIT));
    }

    /** Opens the chat from her row in the messages tab, once she wrote the text. */
    private ChatActivity openChatWithHer(String text) throws Exception {
        MainActivity main = openMessagesTab();
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me.getIntValue("uid"))), WAIT));
        send(her, me, text);
        assertTrue(device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains(text), WAIT));
        tapRow(main, "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        return chat;
    }

    /** The data of the message of the data type that I sent, or null. */
    private JSONObject sentData(String dataType) {
        return server.store.chatTexts.stream().filter(t -> t.getIntValue("uid") == me.getIntValue("uid")
                && dataType.equals(t.getJSONObject("data").getString("data_type"))).map(t -> t.getJSONObject("data")).findFirst().orElse(null);
    }

    /** Taps the list row (the nearest parent that takes a tap) of the shown text. */
    private static void tapRow(Activity activity, String text) {
        View row = Device.find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, row);
        while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
            row = (View) row.getParent();
        }
        row.performClick();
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
        assertTrue(device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains("客服logo"), WAIT));
        tapRow(main, "客服logo");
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

        // the more menu hands over to a staff member
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        Device.click(device.dialog().getWindow().getDecorView(), "人工客服");
        assertTrue("staff greeting", device.runUntil(() -> shows(chat, "已为您转接人工客服"), WAIT));
    }

    @Test
    public void callsStartedFromTheChatRingTheOtherUser() throws Exception {
        ChatActivity chat = openChatWithHer("方便通话吗");
        java.util.List<JSONObject> hers = listen(Broker.userTopic(her.getIntValue("uid")));
        String key = me.getIntValue("uid") + ":" + her.getIntValue("uid");
        String call = "host_uid=" + me.getIntValue("uid") + "&to_uid=" + her.getIntValue("uid");
        AVChatActivity last = null;
        String[] items = {"视频通话", "语音通话"};
        for (int i = 0; i < items.length; i++) {
            int type = 1 - i;
            tapMore(chat, items[i]);
            AVChatActivity screen = device.waitFor(AVChatActivity.class, WAIT);
            assertTrue("call screen", screen != null && screen != last);
            assertEquals("calling", server.store.avCalls.get(key));
            assertTrue("she is rung", device.runUntil(() -> hers.stream().anyMatch(m -> "av_chat_invite".equals(m.getString("type"))
                    && m.getJSONObject("data").getIntValue("av_chat_type") == type), WAIT));
            // she refuses: the call screen closes
            Device.get("av-chat/refuse?" + call + "&av_chat_type=" + type + "&" + Device.auth(her));
            assertTrue(device.runUntil(screen::isDestroyed, WAIT));
            assertTrue(server.store.avCalls.isEmpty());
            last = screen;
        }
    }

    @Test
    public void aBlindDateInvitationFromTheChatReachesTheOtherUser() throws Exception {
        ChatActivity chat = openChatWithHer("周末有空吗");
        java.util.List<JSONObject> hers = listen(Broker.userTopic(her.getIntValue("uid")));
        tapMore(chat, "邀请相亲");
        assertTrue("inviter's dialog", device.runUntil(() -> device.dialog() instanceof BlindDateInviteDialog
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("您的相亲邀请已发送"), WAIT));
        assertTrue("she is invited", device.runUntil(() -> hers.stream().anyMatch(m -> "invite_date".equals(m.getString("type"))
                && m.getJSONObject("data").getIntValue("apply_uid") == me.getIntValue("uid")), WAIT));
        // unanswered, the invitation closes after 30 s
        android.app.Dialog invite = device.dialog();
        device.skip(31_000);
        assertTrue(device.runUntil(() -> !invite.isShowing() && "对方无应答".equals(Device.toast()), WAIT));
    }

    @Test
    public void aBlindDateInvitationAcceptedTakesBothIntoTheInvitersRoom() throws Exception {
        openMessagesTab();
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        java.util.List<JSONObject> hers = listen(Broker.userTopic(her.getIntValue("uid")));
        // she invites me from her phone; my app shows the invitation and I accept it
        Device.get("user/invite-date?to_uid=" + me.getIntValue("uid") + "&" + Device.auth(her));
        assertTrue(device.runUntil(() -> device.dialog() instanceof BlindDateInviteDialog, WAIT));
        device.dialog().findViewById(R.id.acceptButton).performClick();
        assertNotNull("the date's room", device.waitFor(com.pelvonor.chat.modules.room.activities.BaseRoomActivity.class, WAIT));
        String room = her.getString("uid");
        assertEquals(room, com.pelvonor.chat.modules.room.manager.RoomController.getInstance().getRoomManager().getRoomId());
        assertTrue("she is told where", device.runUntil(() -> hers.stream().anyMatch(m -> "accept_invite_date".equals(m.getString("type"))
                && room.equals(m.getJSONObject("data").getString("room_id"))), WAIT));
    }

    /** Taps the item of the chat's more menu. */
    private void tapMore(ChatActivity chat, String item) {
        chat.findViewById(R.id.chat_more).performClick();
        device.pump();
        Device.click(device.dialog().getWindow().getDecorView(), item);
        device.pump();
    }

    /** The messages published on the topic from now on (as another phone subscribed to it receives them). */
    private java.util.List<JSONObject> listen(String topic) throws Exception {
        java.util.List<JSONObject> got = new java.util.concurrent.CopyOnWriteArrayList<>();
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + server.broker.port, "test-" + Store.randomDigits(6), new MemoryPersistence());
        client.connect();
        client.subscribe(topic, (t, m) -> got.add(JSON.parseObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
        listeners.add(client);
        return got;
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
        assertTrue(device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains("小红"), WAIT));
        tapRow(main, "小红");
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
        assertEquals("ok", JSON.parseObject(Device.get("av-chat/call?" + call + "&" + Device.auth(her))).getString("status"));
        com.pelvonor.chat.modules.avchat.activity.AVChatActivity screen = device.waitFor(com.pelvonor.chat.modules.avchat.activity.AVChatActivity.class, WAIT);
        assertNotNull("call screen", screen);
        Device.get("av-chat/cancel?" + call + "&" + Device.auth(her));
        assertTrue(device.runUntil(screen::isDestroyed, WAIT));
        assertTrue(server.store.avCalls.isEmpty());
    }

    @Test
    public void aCallAcceptedIsTalkedUntilHungUp() throws Exception {
        openMessagesTab();
        // a man answers a woman's call when his coins cover a minute of her price (he is offered a recharge otherwise)
        me.put("coins", 1000);
        String topic = Broker.userTopic(me.getIntValue("uid"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        String key = her.getIntValue("uid") + ":" + me.getIntValue("uid");
        Device.get("av-chat/call?host_uid=" + her.getIntValue("uid") + "&to_uid=" + me.getIntValue("uid") + "&av_chat_type=1&" + Device.auth(her));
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
        Device.get("help/auto?" + Device.auth(me));
        post(me, "help/answer", "content=" + URLEncoder.encode("如何成为红娘？", "UTF-8"));
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        main.findViewById(R.id.messageTab).performClick();
        assertTrue(device.runUntil(() -> Device.texts(main.getWindow().getDecorView()).contains("客服logo"), WAIT));
        tapRow(main, "客服logo");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        // the stored answer shows as its text with its questions
        assertTrue("stored answer", device.runUntil(() -> Device.texts(chat.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("审核通过后即可创建相亲群")
                && t.contains("如何充值？") && !t.contains("[##]") && !t.contains("{")), WAIT));
    }

    /**
     * Texts that the conversation list counts before their live messages are handled (the app checks its live
     * messages in turn, and they wait behind a check held while the app starts and fetches the list) are counted
     * once; a text that comes after the list, once more.
     */
    @Test
    public void eachTextIsCountedOnceWhetherTheListOrItsMessageComesFirst() throws Exception {
        JSONObject other = server.store.testUser("小兰", 2);
        me = device.signIn(server.store, "233" + Store.randomDigits(8), 1);
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me.getIntValue("uid"))), WAIT));
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        com.torvalia.qingshu.mqtt.MsgChecker.INSTANCE.isValidMsg("hold", "{}", () -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return kotlin.Unit.INSTANCE;
        });
        MainActivity main;
        try {
            send(her, me, "你好");
            send(her, me, "在吗");
            send(other, me, "你好");
            device.launchApp();
            main = device.waitFor(MainActivity.class, WAIT);
            assertNotNull(main);
            assertTrue("the list counts them", device.runUntil(() -> "3".equals(((TextView) main.findViewById(R.id.messageUnreadCount)).getText().toString()), WAIT));
        } finally {
            held.countDown();
        }
        send(other, me, "还在吗");
        assertTrue(device.runUntil(() -> unreadOf(other) >= 2, WAIT));
        assertEquals("4", ((TextView) main.findViewById(R.id.messageUnreadCount)).getText().toString());
        assertEquals(2, unreadOf(her));
    }

    /** On the home tab, the messages tab's badge counts the texts that arrive. */
    @Test
    public void theMessagesTabsBadgeCountsTextsThatArriveWhileItIsNotOpen() throws Exception {
        me = device.launchSignedIn(server.store, 1, MainActivity.class);
        MainActivity main = (MainActivity) device.top();
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me.getIntValue("uid"))), WAIT));
        send(her, me, "你好");
        send(server.store.testUser("小兰", 2), me, "在吗");
        TextView badge = main.findViewById(R.id.messageUnreadCount);
        assertTrue(device.runUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()), WAIT));
        assertTrue(main.findViewById(R.id.homeTab).isSelected());
    }

    /** A chat opened from the list and left: its row shows no count, and the badge drops by as many. */
    @Test
    public void aChatReadClearsItsRowsCountAndTheBadge() throws Exception {
        MainActivity main = openMessagesTab();
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me.getIntValue("uid"))), WAIT));
        send(her, me, "你好");
        send(her, me, "在吗");
        send(server.store.testUser("小兰", 2), me, "嗨");
        TextView badge = main.findViewById(R.id.messageUnreadCount);
        assertTrue(device.runUntil(() -> "3".equals(badge.getText().toString()), WAIT));
        tapRow(main, "小红");
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        assertTrue(device.runUntil(() -> shows(chat, "在吗"), WAIT));
        assertTrue("badge", device.runUntil(() -> "1".equals(badge.getText().toString()), WAIT));
        chat.finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertEquals(View.INVISIBLE, unreadView(main, "小红").getVisibility());
        assertEquals(View.VISIBLE, unreadView(main, "小兰").getVisibility());
    }

    /** The count view of the list row that shows the text. */
    private static View unreadView(Activity activity, String text) {
        View row = Device.find(activity.getWindow().getDecorView(), text);
        while (row.findViewById(R.id.unread_num) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.unread_num);
    }

    /** The stored unread count of the conversation with the user. */
    private static int unreadOf(JSONObject user) {
        return com.pelvonor.chat.db.ChatRepository.getInstance().getChatMesageList().stream()
                .filter(row -> row.getUid() == user.getIntValue("uid")).mapToInt(row -> row.getUnreads()).sum();
    }

    private MainActivity openMessagesTab() {
        me = device.launchSignedIn(server.store, 1, MainActivity.class);
        MainActivity main = (MainActivity) device.top();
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

    private String herChatList() throws Exception {
        return Device.get("user/info?infos=chat_list&" + Device.auth(her));
    }

    static String post(JSONObject user, String route, String form) throws Exception {
        URL url = new URL("http://127.0.0.1:" + ApiServer.API_PORT + "/" + route + (route.contains("?") ? "&" : "?") + Device.auth(user));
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
        return Device.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(part));
    }

    /** Taps the action link with the title in the text views of the screen. */
    public static void tapLink(Activity activity, String title) {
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
}
