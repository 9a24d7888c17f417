package com.torvalia.qingshu.modules.push;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.coloros.mcssdk.PushManager;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.me.SettingActivity;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.qcloud.timchat.ui.ChatActivity;
import com.torvalia.qingshu.MainActivity;
import com.vivo.push.PushClient;
import com.vivo.push.model.UPSNotificationMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import server.AppTest;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Push registration with the XG, OPPO and vivo registrars, and taps on vendor notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    @Test
    public void startRegistersForPushAndLogoutUnregisters() {
        String uid = device.launchSignedIn(server.store, 1, MainActivity.class).getString("uid");
        PushClient vivo = PushClient.getInstance(RuntimeEnvironment.getApplication());
        assertTrue("vivo alias bound", device.runUntil(() -> uid.equals(vivo.getAlias()), WAIT));
        assertEquals("XG account bound", uid, XGPushManager.getAccount());
        assertNotNull("OPPO registered", PushManager.getInstance().getRegisterID());

        Activity settings = device.launch(new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        settings.findViewById(R.id.logout_layout).performClick();
        device.runUntil(() -> device.dialog() != null, WAIT);
        Device.click(device.dialog().getWindow().getDecorView(), "退出登录");
        assertNotNull("back at login", device.waitFor(LoginActivity.class, WAIT));
        assertTrue("vivo alias unbound", device.runUntil(() -> vivo.getAlias() == null, WAIT));
        assertNull("XG account removed", XGPushManager.getAccount());
        assertNull("OPPO unregistered", PushManager.getInstance().getRegisterID());
    }

    @Test
    public void tappingAnOppoNotificationOpensTheChat() {
        device.signIn(server.store, "233" + Store.randomDigits(8), 1);
        String peer = server.store.testUser("小红", 2).getString("uid");
        // the vendor notification starts the launcher activity with its extras
        Intent tap = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        tap.putExtra("push_channel", "oppo").putExtra("message_id", "9").putExtra("type", "chat").putExtra("userId", peer);
        device.launch(tap);
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull("chat opened", chat);
        assertEquals(peer, chat.getIntent().getStringExtra("identify"));
    }

    @Test
    public void tappingXgOrVivoNotificationsOpensTheChatOnce() {
        device.launchSignedIn(server.store, 1, MainActivity.class);
        MainActivity main = (MainActivity) device.top();

        // what the XG SDK hands its receiver for a tapped notification
        new XGPushReceiver().onNotifactionClickedResult(main,
                new XGPushClickedResult(0, "{\"type\":\"chat\",\"userId\":\"1001\"}", 5));
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull("chat opened from XG", chat);
        assertEquals("1001", chat.getIntent().getStringExtra("identify"));
        chat.finish();
        device.pump();

        Map<String, String> params = new HashMap<>();
        params.put("type", "chat");
        params.put("userId", "1002");
        new VIVOPushReceiver().onNotificationMessageClicked(main, new UPSNotificationMessage(6, params));
        chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull("chat opened from vivo", chat);
        assertEquals("1002", chat.getIntent().getStringExtra("identify"));
        chat.finish();
        device.pump();

        // an unknown type opens nothing, and a handled tap is not handled again
        new VIVOPushReceiver().onNotificationMessageClicked(main,
                new UPSNotificationMessage(7, Collections.singletonMap("type", "gift")));
        NotificationMessageClickedHandler.INSTANCE.handleNotificationMessage(main);
        device.pump();
        assertTrue("still on main", device.top() instanceof MainActivity);
    }
}
