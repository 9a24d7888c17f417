package com.pelvonor.chat.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;
import server.Device;
import server.Store;

/** The lock-screen notice of new messages: it tells how many came, and a tap opens the chat. */
@RunWith(RobolectricTestRunner.class)
public class LockPushActivityTest {

    private ApiServer server;
    private Device device;

    @Before
    public void start() throws Exception {
        server = ApiServer.start();
        device = new Device();
    }

    @After
    public void stop() {
        device.shutDown();
        server.stop();
    }

    @Test
    public void tellsTheCountAndOpensTheChat() {
        JSONObject me = server.store.userFor("wx:" + Store.randomToken(), 1);
        JSONObject sender = server.store.userFor("wx:" + Store.randomToken(), 2);
        PreferenceManager.getInstance().setUserId(me.getIntValue("uid"));
        PreferenceManager.getInstance().setUserToken(me.getString("token"));

        Intent push = new Intent(RuntimeEnvironment.getApplication(), LockPushActivity.class)
                .putExtra("count", 3)
                .putExtra("identify", sender.getString("uid"));
        LockPushActivity notice = (LockPushActivity) device.launch(push);
        assertEquals("您收到了3条交友新消息", ((TextView) notice.findViewById(R.id.tv_msg)).getText().toString());

        notice.findViewById(R.id.root).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(sender.getString("uid"), chat.getStringExtra("identify"));
    }
}
