package com.torvalia.qingshu.modules.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog;
import com.torvalia.qingshu.util.RoomInUtil;
import com.yixin.qingshu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;
import server.Device;
import server.RoomRoutes;

/** Gifts in a room: the send-gift dialog, its coins and the recharge it leads to (M08). */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest {

    private static final long WAIT = 20_000;

    private ApiServer server;
    private Device device;
    private JSONObject host;
    private JSONObject viewer;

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

    /** The viewer, holding coins, signed in and in the host's blind-date room, with the gift dialog open on the host. */
    private SendGiftDialog openGiftDialog(long coins) {
        host = server.store.userFor("phone:23300000121", 2);
        host.put("nickname", "红娘小美");
        JSONObject room = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        viewer = device.signIn(server.store, "23300000122", 1);
        viewer.put("coins", coins);
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull("main screen", main);
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));

        RoomInUtil.INSTANCE.roomIn(main, room.getIntValue("id"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        BlindDateRoomFragment fragment = (BlindDateRoomFragment) roomScreen.getSupportFragmentManager().findFragmentByTag("BlindDateRoomFragment");
        assertTrue("room shown", device.runUntil(() -> fragment.isVisible()
                && ((TextView) fragment.getView().findViewById(R.id.anchorNickname)).getText().length() > 0, WAIT));

        fragment.getView().findViewById(R.id.giftButton).performClick();
        assertTrue("gift dialog", device.runUntil(() -> device.dialog() instanceof SendGiftDialog, WAIT));
        SendGiftDialog dialog = (SendGiftDialog) device.dialog();
        assertTrue("coins and the first gift shown", device.runUntil(() ->
                String.valueOf(coins).contentEquals(((TextView) dialog.findViewById(R.id.coins)).getText())
                        && Device.texts(dialog.getWindow().getDecorView()).contains("玫瑰")
                        && dialog.findViewById(R.id.giftEffectButton).isEnabled(), WAIT));
        assertEquals("红娘小美", ((TextView) dialog.findViewById(R.id.sendToName)).getText().toString());
        return dialog;
    }

    @Test
    public void sendGiftToHostTakesCoinsFromSender() {
        SendGiftDialog dialog = openGiftDialog(100);
        int before = server.store.giftLogs.size();

        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("gift sent", device.runUntil(() -> server.store.giftLogs.size() == before + 1, WAIT));
        JSONObject log = server.store.giftLogs.get(before);
        assertEquals(host.getIntValue("uid"), log.getIntValue("to_uid"));
        assertEquals(90, viewer.getLongValue("coins"));
        assertEquals(10, host.getLongValue("money"));
        assertTrue("balance shown", device.runUntil(() -> "90".contentEquals(((TextView) dialog.findViewById(R.id.coins)).getText()), WAIT));
    }

    @Test
    public void lowBalanceRefusesGiftAndLeadsToRecharge() {
        SendGiftDialog dialog = openGiftDialog(5);

        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("recharge offer", device.runUntil(() -> device.dialog() != null && device.dialog() != dialog
                && device.dialog().findViewById(R.id.onekey_recharge_yes) != null, WAIT));
        assertEquals(5, viewer.getLongValue("coins"));
        assertTrue(server.store.giftLogs.isEmpty());
        View yes = device.dialog().findViewById(R.id.onekey_recharge_yes);
        yes.performClick();
        assertNotNull("recharge screen", device.waitFor(RechargeActivity.class, WAIT));
    }
}
