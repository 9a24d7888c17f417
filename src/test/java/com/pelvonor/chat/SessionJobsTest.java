package com.pelvonor.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.GenderSelectActivity;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.PhoneLoginActivity;
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum;
import com.pelvonor.chat.modules.me.SettingActivity;
import com.pelvonor.chat.thridparty.LMQ.MqttReceiver;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.room.BlindDateInviteDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import server.ApiServer;
import server.AppTest;
import server.Broker;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** After a login: the heartbeat and an expired login, the real-time channel, logout. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private final String phone = "233" + Store.randomDigits(8);

    @Test
    public void heartbeatKeepsTheLoginAndALoginElsewhereEndsIt() throws Exception {
        JSONObject user = server.store.users.get(logIn());
        assertTrue("first heartbeat", device.runUntil(() -> user.containsKey("last_heart_beat_at"), WAIT));
        long first = user.getLongValue("last_heart_beat_at");
        device.skip(10_000);
        assertTrue("next heartbeat 10 s later", device.runUntil(() -> user.getLongValue("last_heart_beat_at") > first, WAIT));

        // the same account logs in on another phone: this session's token is no longer valid
        try (InputStream in = new URL("http://127.0.0.1:" + ApiServer.API_PORT + "/user/login?type=phone&ext_token=0000&phone=" + phone).openStream()) {
            in.readAllBytes();
        }
        device.skip(10_000);
        confirmLoggedOut();
    }

    @Test
    public void serverMessagesReachTheAppOverMqtt() {
        int uid = logIn();
        String topic = Broker.userTopic(uid);
        assertTrue("the app subscribes its user topic", device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));

        JSONObject inviter = server.store.userFor("phone:23300000001", 2);
        JSONObject invite = new JSONObject();
        for (String key : new String[]{"uid", "nickname", "avatar", "age", "city", "gender"}) {
            invite.put(key, inviter.get(key));
        }
        invite.put("room_id", String.valueOf(inviter.get("uid")));
        invite.put("invite_text", "邀请你上麦");
        server.broker.publish(topic, MsgTypeEnum.INVITE_SEAT.getKey(), invite);
        assertTrue("invite dialog", device.runUntil(() -> device.dialog() instanceof BlindDateInviteDialog
                && texts(device.dialog()).contains(inviter.getString("nickname")), WAIT));

        // topics the older receiver subscribes (speed dating) travel on the same connection
        String dating = "dating/" + uid;
        MqttReceiver.getInstance().subscribe(new ArrayList<>(Collections.singletonList(dating)));
        assertTrue("subscribed through MqttReceiver", device.runUntil(() -> server.broker.isSubscribed(dating), WAIT));
        MqttReceiver.getInstance().unSubscribe();
        assertTrue("unsubscribed through MqttReceiver", device.runUntil(() -> !server.broker.isSubscribed(dating), WAIT));

        server.broker.publish(topic, "login_expired", new JSONObject());
        confirmLoggedOut();
    }

    @Test
    public void logoutFromSettingsReturnsToLogin() {
        String topic = Broker.userTopic(logIn());
        assertTrue("real-time channel open", device.runUntil(() -> server.broker.isSubscribed(topic), WAIT));
        // what MeFragment's settings row starts
        Activity settings = device.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        settings.findViewById(R.id.logout_layout).performClick();
        device.runUntil(() -> device.dialog() != null, WAIT);
        click(device.dialog().getWindow().getDecorView(), "退出登录");
        assertNotNull("back at login", device.waitFor(LoginActivity.class, WAIT));
        assertEquals("signed out", 0, PreferenceManager.getInstance().getUserId());
        assertTrue("real-time channel closed", device.runUntil(() -> !server.broker.isSubscribed(topic), WAIT));
    }

    @Test
    public void aLoginAfterAnExpiredOneStartsTheAppAgain() throws Exception {
        logIn();
        // the same account logs in on another phone, then the app is started again: its config
        // request is told that the login expired
        Device.get("user/login?type=phone&ext_token=0000&phone=" + phone);
        device.launchApp();
        confirmLoggedOut();
        logInFromLoginScreen();
        device.launchApp();
        assertTrue("past the splash screen", device.runUntil(() -> device.top() instanceof MainActivity, WAIT));
    }

    /** Logs in by phone (a test number, no SMS code needed) up to MainActivity; returns the uid. */
    private int logIn() {
        device.launchApp();
        return logInFromLoginScreen();
    }

    private int logInFromLoginScreen() {
        Activity login = device.waitFor(LoginActivity.class, WAIT);
        assertNotNull("login screen", login);
        login.findViewById(R.id.btn_phone).performClick();
        Activity phoneLogin = device.waitFor(PhoneLoginActivity.class, WAIT);
        ((EditText) phoneLogin.findViewById(R.id.et_phoneNum)).setText(phone);
        ((EditText) phoneLogin.findViewById(R.id.et_code)).setText("0000");
        phoneLogin.findViewById(R.id.tv_phoneLogin_sure).performClick();
        device.runUntil(() -> !(device.top() instanceof PhoneLoginActivity), WAIT);
        if (device.top() instanceof GenderSelectActivity) {
            device.top().findViewById(R.id.boyLayout).performClick();
            device.top().findViewById(R.id.ok).performClick();
        }
        assertNotNull("main screen", device.waitFor(MainActivity.class, WAIT));
        return PreferenceManager.getInstance().getUserId();
    }

    /** The "signed out" notice shows; its button leads back to LoginActivity. */
    private void confirmLoggedOut() {
        assertTrue("offline notice", device.runUntil(() -> device.dialog() != null && texts(device.dialog()).contains("下线通知"), WAIT));
        device.dialog().findViewById(R.id.alert_dialog_button).performClick();
        assertNotNull("back at login", device.waitFor(LoginActivity.class, WAIT));
    }

    private static java.util.List<String> texts(Dialog dialog) {
        return Device.texts(dialog.getWindow().getDecorView());
    }

    private static void click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
