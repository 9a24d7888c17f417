package com.torvalia.qingshu.modules.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.smashegg.SmashEggDialog;
import com.pelvonor.chat.modules.smashegg.ThrowingEggsGiftDialog;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.room.sendgiftdialog.BackpackGiftListView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.util.StartBlindDateUtil;
import com.yixin.qingshu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    private int roomId;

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
        return openGiftDialog(coins, "23300000122");
    }

    /** As above, signed in with the phone given (the host's own phone: the host in her room). */
    private SendGiftDialog openGiftDialog(long coins, String phone) {
        host = server.store.userFor("phone:23300000121", 2);
        host.put("nickname", "红娘小美");
        boolean own = phone.equals("23300000121");
        if (own) {
            host.put("avatar", "upload/me.jpg");
            host.put("matchmaker_level", 1);
            host.put("auth", new JSONObject());
        }
        roomId = own ? host.getIntValue("uid") : RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
        viewer = device.signIn(server.store, phone, 1);
        viewer.put("coins", coins);
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull("main screen", main);
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));

        RoomInUtil.INSTANCE.roomIn(main, roomId);
        if (own) {
            assertTrue("start dialog", device.runUntil(() -> StartBlindDateUtil.INSTANCE.getStartRoomDialog() != null
                    && StartBlindDateUtil.INSTANCE.getStartRoomDialog().isShowing(), WAIT));
            StartBlindDateUtil.INSTANCE.getStartRoomDialog().findViewById(R.id.startRoomButton).performClick();
        }
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        BlindDateRoomFragment fragment = (BlindDateRoomFragment) roomScreen.getSupportFragmentManager().findFragmentByTag("BlindDateRoomFragment");
        assertTrue("room shown", device.runUntil(() -> fragment.isVisible()
                && ((TextView) fragment.getView().findViewById(R.id.anchorNickname)).getText().length() > 0, WAIT));
        // the room has answered its seats (the gift dialog lists them)
        assertTrue(device.runUntil(() -> com.pelvonor.chat.modules.room.manager.RoomController.getInstance().getBaseRoomHelper().getMicList().getSeat_list_data() != null, WAIT));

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

    /** The first view under root showing text, or one of its parents that takes clicks. */
    private static View clickableWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            View v = root;
            while (v != null && !v.isClickable()) {
                v = (View) v.getParent();
            }
            return v;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static EditText editText(View root) {
        if (root instanceof EditText && root.getVisibility() == View.VISIBLE) {
            return (EditText) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void smashCustomNumberOfGoldEggsFillsBackpack() {
        SendGiftDialog dialog = openGiftDialog(1000);
        View decor = dialog.getWindow().getDecorView();
        clickableWithText(dialog.findViewById(R.id.tabLayout), "活动").performClick();
        assertTrue("egg entry", device.runUntil(() -> clickableWithText(decor, "砸金蛋") != null, WAIT));
        clickableWithText(decor, "砸金蛋").performClick();
        assertTrue("egg dialog", device.runUntil(() -> device.dialog() instanceof SmashEggDialog
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("我的金额：1000"), WAIT));
        SmashEggDialog eggs = (SmashEggDialog) device.dialog();

        EditText custom = editText(eggs.findViewById(R.id.sendNumberList));
        assertNotNull("custom count field", custom);
        custom.setText("3");
        eggs.findViewById(R.id.smallBtn).performClick();
        assertTrue("prizes shown", device.runUntil(() -> device.dialog() instanceof ThrowingEggsGiftDialog, WAIT));
        assertEquals("three gold eggs of 100 coins", 700, viewer.getLongValue("coins"));
        int inBag = 0;
        for (int n : server.store.bags.get(viewer.getIntValue("uid")).values()) {
            inBag += n;
        }
        assertEquals(3, inBag);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void sendGiftFromBackpackTakesItNotCoins() {
        server.store.bags.put(server.store.userFor("phone:23300000122", 1).getIntValue("uid"),
                new java.util.concurrent.ConcurrentHashMap<>(java.util.Collections.singletonMap("3", 2)));
        SendGiftDialog dialog = openGiftDialog(100);
        clickableWithText(dialog.findViewById(R.id.tabLayout), "背包").performClick();
        View bagPage = find(dialog.getWindow().getDecorView(), BackpackGiftListView.class);
        assertTrue("bag shown", device.runUntil(() -> clickableWithText(bagPage, "水晶鞋") != null, WAIT));
        clickableWithText(bagPage, "水晶鞋").performClick();
        device.pump();
        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("gift sent", device.runUntil(() -> server.store.giftLogs.size() == 1, WAIT));
        assertEquals(host.getIntValue("uid"), server.store.giftLogs.get(0).getIntValue("to_uid"));
        assertEquals("水晶鞋", server.store.giftLogs.get(0).getString("name"));
        assertEquals(1, (int) server.store.bags.get(viewer.getIntValue("uid")).get("3"));
        assertEquals(100, viewer.getLongValue("coins"));
        assertEquals(520, host.getLongValue("money"));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void giftSentByAnotherUserShowsInTheRoom() throws Exception {
        SendGiftDialog dialog = openGiftDialog(0);
        dialog.dismiss();
        JSONObject other = server.store.userFor("phone:23300000123", 1);
        other.put("nickname", "送花的人");
        other.put("coins", 100);
        java.net.URL url = new java.net.URL("http://127.0.0.1:" + ApiServer.API_PORT + "/gift-log/create?gift_id=1&number=1&to_uid="
                + host.getIntValue("uid") + "&roomid=" + roomId + "&_uid=" + other.getIntValue("uid") + "&token=" + other.getString("token"));
        try (java.io.InputStream in = url.openStream()) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("\"ok\""));
        }
        assertEquals(90, other.getLongValue("coins"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertTrue("the room shows the gift", device.runUntil(() -> Device.texts(roomScreen.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains("送花的人")), WAIT));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void giftWallShowsReceivedGiftsAndSendsOne() {
        host = server.store.userFor("phone:23300000121", 2);
        host.put("nickname", "红娘小美");
        viewer = device.signIn(server.store, "23300000122", 1);
        viewer.put("coins", 100);
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        main.startActivity(new android.content.Intent(main, com.pelvonor.chat.modules.homepage.HomepageActivity.class)
                .putExtra("uid", host.getIntValue("uid")));
        com.pelvonor.chat.modules.homepage.HomepageActivity home = device.waitFor(com.pelvonor.chat.modules.homepage.HomepageActivity.class, WAIT);
        assertNotNull(home);
        // the homepage has loaded its user before the wall is tapped
        assertTrue(device.runUntil(() -> host.getString("nickname").equals(((android.widget.TextView) home.findViewById(R.id.nickname)).getText().toString()), WAIT));
        home.findViewById(R.id.gift_wall_layout).performClick();
        com.pelvonor.chat.modules.homepage.GiftWallActivity wall = device.waitFor(com.pelvonor.chat.modules.homepage.GiftWallActivity.class, WAIT);
        assertNotNull("gift wall", wall);
        assertTrue("nothing received yet", device.runUntil(() -> Device.texts(wall.getWindow().getDecorView()).contains("跑车"), WAIT));
        assertTrue(!Device.texts(wall.getWindow().getDecorView()).contains("x1"));

        wall.findViewById(R.id.send_gift).performClick();
        assertTrue("gift dialog", device.runUntil(() -> device.dialog() instanceof SendGiftDialog
                && device.dialog().findViewById(R.id.giftEffectButton).isEnabled(), WAIT));
        device.dialog().findViewById(R.id.giftEffectButton).performClick();
        assertTrue("gift sent", device.runUntil(() -> server.store.giftLogs.size() == 1, WAIT));
        assertEquals(host.getIntValue("uid"), server.store.giftLogs.get(0).getIntValue("to_uid"));
        assertEquals(90, viewer.getLongValue("coins"));
        assertTrue("the wall counts it", device.runUntil(() -> Device.texts(wall.getWindow().getDecorView()).contains("x1"), WAIT));
    }

    @Test
    public void giftToYourselfIsRefused() {
        SendGiftDialog dialog = openGiftDialog(100, "23300000121");

        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("the app's message", device.runUntil(() ->
                dialog.getContext().getString(R.string.send_gift_to_own_tips).equals(Device.toast()), WAIT));
        assertTrue(server.store.giftLogs.isEmpty());
        assertEquals(100, host.getLongValue("coins"));
    }
}
