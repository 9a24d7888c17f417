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
import com.pelvonor.chat.modules.avchat.GiftEffectDialog;
import com.pelvonor.chat.modules.avchat.activity.AVChatActivity;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.smashegg.SmashEggDialog;
import com.pelvonor.chat.modules.smashegg.ThrowingEggsGiftDialog;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.Helper.VoiceWidgetsHelper;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.activity.CollectRatDialog;
import com.torvalia.qingshu.modules.activity.ExchangeRatAnimationView;
import com.torvalia.qingshu.modules.room.widgets.LuckyBagExchangeDialog;
import com.torvalia.qingshu.modules.room.widgets.SendCandyRainDialog;
import com.torvalia.qingshu.widgets.CandyRainView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.BackpackGiftListView;
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.util.StartBlindDateUtil;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AppTest;
import server.Broker;
import server.Device;
import server.RoomRoutes;
import server.RoomUiRoutes;
import server.Store;

/** Gifts in a room: the send-gift dialog, its coins and the recharge it leads to (M08). */
@RunWith(RobolectricTestRunner.class)
public class GiftJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    private JSONObject host;
    private JSONObject viewer;
    private int roomId;

    /** A new viewer, holding coins, signed in and in the host's blind-date room, with the gift dialog open on the host. */
    private SendGiftDialog openGiftDialog(long coins) {
        return openGiftDialog(coins, false);
    }

    /** As above; own: the host herself signed in, in her own room. */
    private SendGiftDialog openGiftDialog(long coins, boolean own) {
        MainActivity main;
        if (own) {
            host = device.signIn(server.store, "233" + Store.randomDigits(8), 2);
            host.put("nickname", "红娘小美");
            host.put("avatar", "upload/me.jpg");
            host.put("matchmaker_level", 1);
            host.put("auth", new JSONObject());
            roomId = host.getIntValue("uid");
            viewer = host;
            device.launchApp();
            main = device.waitFor(MainActivity.class, WAIT);
            assertNotNull("main screen", main);
        } else {
            host = server.store.testUser("红娘小美", 2);
            roomId = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
            viewer = device.launchSignedIn(server.store, 1, MainActivity.class);
            main = (MainActivity) device.top();
        }
        viewer.put("coins", coins);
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

        // the room has loaded its seats before the gift button is tapped
        assertTrue(device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().getMicList().getSeat_list_data() != null, WAIT));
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

    /** The shown text under root, or the parent of it that takes clicks (a tab, a list row), as a user taps it. */
    private static View clickableWithText(View root, String text) {
        View v = Device.find(root, text);
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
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
        // the rules: the gold egg's price and the prizes an egg may hold, a gift pack among them
        eggs.findViewById(R.id.smash_egg_rule).performClick();
        assertTrue("prizes listed", device.runUntil(() -> Device.texts(com.pelvonor.chat.modules.invite.OldInviteJobsTest.lists(eggs.findViewById(R.id.prize_list))).containsAll(
                java.util.Arrays.asList("跑车", "玫瑰礼包", "100金币")), WAIT));
        assertTrue(((TextView) eggs.findViewById(R.id.rule_content)).getText().toString().contains("金蛋100金币"));
        eggs.findViewById(R.id.ruleBackButton).performClick();
        // the gold egg, tapped again while chosen, still prices one gold egg
        eggs.findViewById(R.id.smash_egg_gold).performClick();
        assertEquals("100金币", ((TextView) eggs.findViewById(R.id.countMonkey)).getText().toString());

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

    /** The egg dialog, opened from the room's gift dialog, showing the coins. */
    private SmashEggDialog openEggs(SendGiftDialog dialog, long coins) {
        tapActivity(dialog, "砸金蛋");
        assertTrue("egg dialog", device.runUntil(() -> device.dialog() instanceof SmashEggDialog
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("我的金额：" + coins), WAIT));
        return (SmashEggDialog) device.dialog();
    }

    /** Runs until the animation of the type shows over the room, then until it has played and gone. */
    private void played(View overlay, Class<? extends View> type) {
        assertTrue(type.getSimpleName(), device.runUntil(() -> find(overlay, type) != null, WAIT));
        assertTrue("played to its end", device.runUntil(() -> find(overlay, type) == null, WAIT));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void oneGoldEggThenNinePlayTheirAnimationOverTheRoom() {
        SendGiftDialog dialog = openGiftDialog(1000);
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        View overlay = roomScreen.getSupportFragmentManager().findFragmentByTag("RoomAnimationFragment").getView();
        openEggs(dialog, 1000).findViewById(R.id.smash_one).performClick();
        played(overlay, com.torvalia.qingshu.modules.room.widgets.SmashEggAnimationView.class);
        assertEquals(900, viewer.getLongValue("coins"));

        roomScreen.getSupportFragmentManager().findFragmentByTag("BlindDateRoomFragment").getView().findViewById(R.id.giftButton).performClick();
        assertTrue("gift dialog", device.runUntil(dialog::isShowing, WAIT));
        openEggs(dialog, 900).findViewById(R.id.smash_nine).performClick();
        played(overlay, com.torvalia.qingshu.modules.room.widgets.SmashNineEggAnimationViewNew.class);
        assertEquals(0, viewer.getLongValue("coins"));
        assertEquals(10, server.store.bags.get(viewer.getIntValue("uid")).values().stream().mapToInt(Integer::intValue).sum());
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
    public void luckyGiftWinIsShownInTheRoomAndLandsOnTheBalance() {
        SendGiftDialog dialog = openGiftDialog(100);
        clickableWithText(dialog.findViewById(R.id.tabLayout), "福袋").performClick();
        View luckyPage = find(dialog.getWindow().getDecorView(), com.torvalia.qingshu.modules.room.sendgiftdialog.LuckyBagGiftListView.class);
        assertTrue("lucky gifts shown", device.runUntil(() -> clickableWithText(luckyPage, "幸运星") != null, WAIT));
        clickableWithText(luckyPage, "幸运星").performClick();
        device.pump();
        dialog.findViewById(R.id.giftEffectButton).performClick();

        View award = device.top().findViewById(R.id.common_award_view);
        assertTrue("award shown", device.runUntil(() -> award.getVisibility() == View.VISIBLE, WAIT));
        long win = viewer.getLongValue("coins") - 80;
        assertTrue("a win of 1 to 10 times the price", win >= 20 && win <= 200 && win % 20 == 0);
        String shown = ((TextView) award.findViewById(R.id.textView_awardInfo)).getText().toString().replace("\n", "");
        assertEquals(viewer.getString("nickname") + "送出\"幸运星\"，喜获" + win + "金币", shown);
        assertEquals("金币x" + win, ((TextView) dialog.findViewById(R.id.textView_my_award)).getText().toString());
        assertTrue("balance shown", device.runUntil(() -> String.valueOf(80 + win).contentEquals(((TextView) dialog.findViewById(R.id.coins)).getText()), WAIT));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void sendGiftFromBackpackTakesItNotCoins() throws Exception {
        SendGiftDialog dialog = openGiftDialog(100);
        server.store.bags.put(viewer.getIntValue("uid"), new java.util.concurrent.ConcurrentHashMap<>(java.util.Map.of("3", 2, "p1", 1)));
        clickableWithText(dialog.findViewById(R.id.tabLayout), "背包").performClick();
        View bagPage = find(dialog.getWindow().getDecorView(), BackpackGiftListView.class);
        assertTrue("bag shown", device.runUntil(() -> clickableWithText(bagPage, "水晶鞋") != null, WAIT));
        // a gift pack of the bag goes one at a time
        clickableWithText(bagPage, "玫瑰礼包").performClick();
        assertTrue(device.runUntil(() -> Device.texts(dialog.findViewById(R.id.sendNumberList)).equals(java.util.Arrays.asList("1")), WAIT));
        clickableWithText(bagPage, "水晶鞋").performClick();
        device.pump();
        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("gift sent", device.runUntil(() -> server.store.giftLogs.size() == 1, WAIT));
        assertEquals(host.getIntValue("uid"), server.store.giftLogs.get(0).getIntValue("to_uid"));
        assertEquals("水晶鞋", server.store.giftLogs.get(0).getString("name"));
        assertEquals(1, (int) server.store.bags.get(viewer.getIntValue("uid")).get("3"));
        assertEquals(100, viewer.getLongValue("coins"));
        assertEquals(520, host.getLongValue("money"));

        // a pack of the bag is sent the same way: it leaves the bag, the host gets what it is worth, the room shows it
        clickableWithText(bagPage, "玫瑰礼包").performClick();
        device.pump();
        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("pack sent", device.runUntil(() -> server.store.giftLogs.size() == 2, WAIT));
        assertEquals(0, (int) server.store.bags.get(viewer.getIntValue("uid")).get("p1"));
        assertEquals(620, host.getLongValue("money"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertTrue("the room shows it", device.runUntil(() -> Device.texts(roomScreen.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains("玫瑰礼包")), WAIT));
        // one not held is not sent
        assertTrue(Device.get("gift-log/create?created_from=bag&gift_id=p1&to_uid=" + host.getIntValue("uid") + "&" + Device.auth(viewer)).contains("no_item"));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void giftSentByAnotherUserShowsInTheRoom() throws Exception {
        SendGiftDialog dialog = openGiftDialog(0);
        dialog.dismiss();
        JSONObject other = server.store.testUser("送花的人", 1);
        other.put("coins", 100);
        assertTrue(Device.get("gift-log/create?gift_id=1&number=1&to_uid=" + host.getIntValue("uid") + "&roomid=" + roomId
                + "&" + Device.auth(other)).contains("\"ok\""));
        assertEquals(90, other.getLongValue("coins"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertTrue("the room shows the gift", device.runUntil(() -> Device.texts(roomScreen.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains("送花的人")), WAIT));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void giftWallShowsReceivedGiftsAndSendsOne() {
        host = server.store.testUser("红娘小美", 2);
        viewer = device.launchSignedIn(server.store, 1, MainActivity.class);
        viewer.put("coins", 100);
        MainActivity main = (MainActivity) device.top();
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
    @Config(qualifiers = "w360dp-h2000dp")
    public void giftToYourselfIsRefused() {
        SendGiftDialog dialog = openGiftDialog(100, true);

        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("the app's message", device.runUntil(() ->
                dialog.getContext().getString(R.string.send_gift_to_own_tips).equals(Device.toast()), WAIT));
        assertTrue(server.store.giftLogs.isEmpty());
        assertEquals(100, host.getLongValue("coins"));

        tapActivity(dialog, "糖果雨");
        assertTrue("no candy rain for yourself", device.runUntil(() -> "不能给自己下糖果雨".equals(Device.toast()), WAIT));
        assertTrue(server.store.candyRains.isEmpty());
    }

    /** The viewer with rat cards of type_id 1..5 as counts, in the room, with the lucky-rat dialog opened from the gift dialog's activity page. */
    private CollectRatDialog openRatDialog(int... counts) {
        SendGiftDialog dialog = openGiftDialog(0);
        java.util.Map<String, Integer> cards = new java.util.concurrent.ConcurrentHashMap<>();
        for (int i = 0; i < counts.length; i++) {
            cards.put(String.valueOf(i + 1), counts[i]);
        }
        server.store.ratCards.put(viewer.getIntValue("uid"), cards);
        tapActivity(dialog, "集鼠卡");
        assertTrue("rat dialog", device.runUntil(() -> device.dialog() instanceof CollectRatDialog
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("寿鼠"), WAIT));
        return (CollectRatDialog) device.dialog();
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void fullSetOfRatCardsExchangesForCoins() {
        CollectRatDialog rats = openRatDialog(1, 1, 2, 1, 1);
        assertEquals("2", ((TextView) rats.findViewById(R.id.ratCardThreeCount)).getText().toString());

        rats.findViewById(R.id.ratCardExchange).performClick();
        assertTrue("exchanged", device.runUntil(() -> !rats.isShowing(), WAIT));
        assertEquals(888, viewer.getLongValue("coins"));
        java.util.Map<String, Integer> left = server.store.ratCards.get(viewer.getIntValue("uid"));
        assertEquals(0, (int) left.get("1"));
        assertEquals(1, (int) left.get("3"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        View overlay = roomScreen.getSupportFragmentManager().findFragmentByTag("RoomAnimationFragment").getView();
        // the exchange's animation plays over the room and shows the coins 3.8 s after it starts
        assertTrue("the exchange's coins shown over the room", device.runUntil(() -> {
            device.skip(200);
            ExchangeRatAnimationView shown = find(overlay, ExchangeRatAnimationView.class);
            return shown != null && Device.texts(shown).equals(java.util.Arrays.asList("恭喜获得", "888", "金币"));
        }, WAIT));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void ratExchangeNeedsEveryCardAndListsTheWinners() throws Exception {
        CollectRatDialog rats = openRatDialog(1, 1, 1, 1, 0);
        assertEquals(View.GONE, rats.findViewById(R.id.ratCardFiveCount).getVisibility());
        rats.findViewById(R.id.ratCardExchange).performClick();
        device.runUntil(() -> false, 1000);
        assertTrue("a missing card refuses the exchange", rats.isShowing());
        assertEquals(0, viewer.getLongValue("coins"));
        assertEquals(1, (int) server.store.ratCards.get(viewer.getIntValue("uid")).get("1"));

        JSONObject other = server.store.testUser("集齐的人", 1);
        server.store.ratCards.put(other.getIntValue("uid"), new java.util.concurrent.ConcurrentHashMap<>(
                java.util.Map.of("1", 1, "2", 1, "3", 1, "4", 1, "5", 1)));
        assertTrue(Device.get("activity/exchange-mouse?" + Device.auth(other)).contains("\"ok\""));
        rats.findViewById(R.id.tabWinning).performClick();
        assertTrue("winners", device.runUntil(() -> Device.texts(rats.findViewById(R.id.listView)).contains("集齐的人"), WAIT));
        assertTrue(Device.texts(rats.findViewById(R.id.listView)).contains("888"));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void luckyBagExchangeListsTheBags() {
        openGiftDialog(0).dismiss();
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        LuckyBagExchangeDialog bags = new LuckyBagExchangeDialog(roomScreen);
        bags.show();
        assertTrue("the bags listed", device.runUntil(() -> Device.texts(bags.findViewById(R.id.exchange_list))
                .containsAll(java.util.Arrays.asList("福袋0", "福袋1", "福袋2", "福袋3", "福袋4")), WAIT));
        bags.findViewById(R.id.root).performClick();
        assertTrue(!bags.isShowing());
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void comboGiftOfAnotherUserPlaysInTheVoiceRoom() throws Exception {
        enterVoiceRoom(0);
        JSONObject other = server.store.testUser("送花的人", 1);
        other.put("coins", 10_000);
        String fromOther = "&to_uid=" + host.getIntValue("uid") + "&roomid=" + roomId + "&" + Device.auth(other);

        // a combo gift: the combo row names the sender
        assertTrue(Device.get("gift-log/create?gift_id=1&number=1" + fromOther).contains("\"ok\""));
        VoiceWidgetsHelper widgets = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper();
        assertTrue("combo row", device.runUntil(() -> Device.texts(widgets.getRoomContinueGiftContainerView()).contains("送花的人"), WAIT));
        assertEquals(10_000 - 10, other.getLongValue("coins"));
    }

    /** The host's voice room, the guests on its seats from seat 2, the viewer (a new account with coins) in it; returns the room's screen. */
    private BaseRoomActivity enterVoiceRoom(long coins, JSONObject... guests) {
        host = server.store.testUser("红娘小美", 2);
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        roomId = room.getIntValue("id");
        for (int i = 0; i < guests.length; i++) {
            room.getJSONArray("audience").add(guests[i].getIntValue("uid"));
            room.getJSONObject("seats").put(String.valueOf(i + 2), guests[i].getIntValue("uid"));
        }
        viewer = device.launchSignedIn(server.store, 1, MainActivity.class);
        viewer.put("coins", coins);
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        // each answer of the room's chat history redraws the chat from it: a gift's row is looked for once it has come
        BaseRoomActivity[] roomScreen = new BaseRoomActivity[1];
        assertTrue("history", device.runUntilAnswered("room_msg_history", () -> {
            RoomInUtil.INSTANCE.roomIn(device.top(), roomId);
            roomScreen[0] = device.waitFor(BaseRoomActivity.class, WAIT);
            assertNotNull("room screen", roomScreen[0]);
            assertTrue("in the room", device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(roomId))
                    && roomScreen[0].getSupportFragmentManager().findFragmentByTag("VoiceRoomFragment") != null
                    && roomScreen[0].getSupportFragmentManager().findFragmentByTag("VoiceRoomFragment").isVisible(), WAIT));
        }, WAIT));
        return roomScreen[0];
    }

    /** The older gift picker, opened from the room's message bar, its gifts shown. */
    private android.app.Dialog openGiftPicker() {
        RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList()
                .findViewById(R.id.giftButton).performClick();
        assertTrue("gift picker", device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.giftPickView) != null
                && clickableWithText(device.dialog().getWindow().getDecorView(), "玫瑰") != null, WAIT));
        return device.dialog();
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void olderPickerSendsAGiftToTheRoomHost() {
        enterVoiceRoom(100);
        android.app.Dialog picker = openGiftPicker();
        clickableWithText(picker.getWindow().getDecorView(), "玫瑰").performClick();
        picker.findViewById(R.id.button_send_gift).performClick();
        assertTrue("gift sent", device.runUntil(() -> server.store.giftLogs.size() == 1, WAIT));
        assertEquals(host.getIntValue("uid"), server.store.giftLogs.get(0).getIntValue("to_uid"));
        assertEquals(90, viewer.getLongValue("coins"));
        assertTrue("balance shown", device.runUntil(() -> "90".contentEquals(((TextView) picker.findViewById(R.id.textView_money)).getText()), WAIT));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void olderPickerOpensAGiftPackOfTheBag() {
        enterVoiceRoom(100);
        server.store.bags.put(viewer.getIntValue("uid"), new java.util.concurrent.ConcurrentHashMap<>(java.util.Collections.singletonMap("p1", 1)));
        android.app.Dialog picker = openGiftPicker();
        View decor = picker.getWindow().getDecorView();
        picker.findViewById(R.id.gift_layout_radio_bag).performClick();
        assertTrue("the pack in the bag", device.runUntil(() -> Device.find(decor, "玫瑰礼包") != null, WAIT));
        picker.findViewById(R.id.button_send_gift).performClick();
        android.widget.PopupWindow open = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("the pack to open", device.runUntil(() -> open != null && open.isShowing(), WAIT));
        assertEquals("玫瑰礼包", ((TextView) open.getContentView().findViewById(R.id.tv_title)).getText().toString());
        open.getContentView().findViewById(R.id.tv_open).performClick();
        assertTrue("the bag holds the gifts", device.runUntil(() -> !open.isShowing() && Device.find(decor, "玫瑰礼包") == null
                && Device.find(decor, "玫瑰") != null, WAIT));
        assertEquals(0, (int) server.store.bags.get(viewer.getIntValue("uid")).get("p1"));
        assertEquals(10, (int) server.store.bags.get(viewer.getIntValue("uid")).get("1"));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void olderPickerWithTooFewCoinsOffersRecharge() {
        enterVoiceRoom(5);
        android.app.Dialog picker = openGiftPicker();
        clickableWithText(picker.getWindow().getDecorView(), "玫瑰").performClick();
        picker.findViewById(R.id.button_send_gift).performClick();
        assertTrue("recharge offer", device.runUntil(() -> device.dialog() != null
                && device.dialog().findViewById(R.id.onekey_recharge_yes) != null, WAIT));
        assertTrue(server.store.giftLogs.isEmpty());
        assertEquals(5, viewer.getLongValue("coins"));
    }

    @Test
    public void giftsInACallReachTheOtherSide() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        me.put("coins", 100);
        JSONObject her = server.store.testUser("小红", 2);
        her.put("coins", 10_000);
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me.getIntValue("uid"))), WAIT));
        String call = "host_uid=" + her.getIntValue("uid") + "&to_uid=" + me.getIntValue("uid") + "&av_chat_type=1&" + Device.auth(her);
        assertTrue(Device.get("av-chat/call?" + call).contains("\"ok\""));
        AVChatActivity screen = device.waitFor(AVChatActivity.class, WAIT);
        assertNotNull("call screen", screen);
        screen.findViewById(R.id.receive).performClick();
        String key = her.getIntValue("uid") + ":" + me.getIntValue("uid");
        assertTrue("talking", device.runUntil(() -> "talking".equals(server.store.avCalls.get(key)), WAIT));

        // my gift to her: the panel's first gift, once
        View giftButton = screen.findViewById(R.id.avchat_switch_audio_gift).isShown()
                ? screen.findViewById(R.id.avchat_switch_audio_gift) : screen.findViewById(R.id.avchat_dating_gift);
        giftButton.performClick();
        android.widget.PopupWindow panel = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("gift panel", panel);
        assertTrue("gifts shown", device.runUntil(() -> Device.find(panel.getContentView(), "玫瑰") != null, WAIT));
        panel.getContentView().findViewById(R.id.avchat_gift_send).performClick();
        assertTrue("gift sent", device.runUntil(() -> server.store.giftLogs.size() == 1, WAIT));
        assertEquals(her.getIntValue("uid"), server.store.giftLogs.get(0).getIntValue("to_uid"));
        assertEquals(90, me.getLongValue("coins"));
        assertEquals(10, her.getLongValue("money"));

        // her gift to me: a gift with an effect plays it over the call
        assertTrue(Device.get("gift-log/create?gift_id=4&number=1&to_uid=" + me.getIntValue("uid") + "&created_in=avchat&created_in_id="
                + me.getIntValue("uid") + "&" + Device.auth(her)).contains("\"ok\""));
        assertTrue("the effect", device.runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof GiftEffectDialog, WAIT));
        assertEquals(1314, me.getLongValue("money"));
        // one without an effect shows what it earned me
        assertTrue(Device.get("gift-log/create?gift_id=1&number=1&to_uid=" + me.getIntValue("uid") + "&created_in=avchat&created_in_id="
                + me.getIntValue("uid") + "&" + Device.auth(her)).contains("\"ok\""));
        assertTrue("what it earned", device.runUntil(() -> {
            android.widget.PopupWindow shown = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return shown != panel && shown.isShowing() && Device.texts(shown.getContentView()).containsAll(java.util.Arrays.asList("收到礼物", "+10积分"));
        }, WAIT));
    }

    /** The gift dialog's activity page, and the activity of the title tapped. */
    private void tapActivity(SendGiftDialog dialog, String title) {
        View decor = dialog.getWindow().getDecorView();
        clickableWithText(dialog.findViewById(R.id.tabLayout), "活动").performClick();
        assertTrue(title, device.runUntil(() -> clickableWithText(decor, title) != null, WAIT));
        clickableWithText(decor, title).performClick();
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void candyRainBoughtForTheHostFallsInTheRoom() {
        SendGiftDialog dialog = openGiftDialog(1000);
        tapActivity(dialog, "糖果雨");
        assertTrue("candy rains offered", device.runUntil(() -> device.dialog() instanceof SendCandyRainDialog
                && device.dialog().findViewById(R.id.candyRainSend).isEnabled(), WAIT));
        device.dialog().findViewById(R.id.candyRainSend).performClick();
        assertTrue("bought", device.runUntil(() -> viewer.getLongValue("coins") == 1000 - 520, WAIT));
        assertEquals(520, host.getLongValue("money"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        View overlay = roomScreen.getSupportFragmentManager().findFragmentByTag("RoomAnimationFragment").getView();
        assertTrue("the rain falls over the room", device.runUntil(() -> find(overlay, CandyRainView.class) != null, WAIT));
    }

    /** The voice room's gift dialog, opened from its message bar, its first gift ready to send. */
    private SendGiftDialog openVoiceGiftDialog() {
        assertTrue("seats loaded", device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().getMicList() != null
                && RoomController.getInstance().getBaseRoomHelper().getMicList().getSeat_list_data() != null, WAIT));
        RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList()
                .findViewById(R.id.voiceGiftButton).performClick();
        assertTrue("gift dialog", device.runUntil(() -> device.dialog() instanceof SendGiftDialog
                && device.dialog().findViewById(R.id.giftEffectButton).isEnabled(), WAIT));
        // animations take their time as the app's clock moves on, so what they show can be seen
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        return (SendGiftDialog) device.dialog();
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void giftToAllSeatsShowsItsRow() throws Exception {
        JSONObject guest = server.store.testUser("阿强", 1);
        enterVoiceRoom(100, guest);
        SendGiftDialog dialog = openVoiceGiftDialog();
        View all = dialog.findViewById(R.id.selectAllUser);
        assertTrue("all seats offered", device.runUntil(() -> all.getVisibility() == View.VISIBLE, WAIT));
        all.performClick();
        assertEquals("所有麦上嘉宾", ((TextView) dialog.findViewById(R.id.sendToName)).getText().toString());

        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("sent to both", device.runUntil(() -> server.store.giftLogs.size() == 2, WAIT));
        assertEquals(80, viewer.getLongValue("coins"));
        VoiceWidgetsHelper widgets = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper();
        assertTrue("the gift flies to both seats", device.runUntil(() -> Device.texts(widgets.getRoomAllMicGiftView()).equals(java.util.Arrays.asList("X1", "X1")), WAIT));
        View messages = widgets.getRoomMessageList();
        assertTrue("my row", device.runUntil(() -> Device.texts(messages).contains("送给红娘小美,阿强玫瑰x1"), WAIT));

        // another user's gift to all the seats reaches the room as its row too, once
        dialog.dismiss();
        JSONObject other = server.store.testUser("送花的人", 1);
        other.put("coins", 1000);
        assertTrue(Device.get("gift-log/group?gift_id=2&number=1&to_uid=" + host.getIntValue("uid") + "," + guest.getIntValue("uid")
                + "&roomid=" + roomId + "&" + Device.auth(other)).contains("\"ok\""));
        assertTrue("the other's row", device.runUntil(() -> Device.texts(messages).contains("送给红娘小美,阿强棒棒糖x1"), WAIT));
        assertTrue(Device.texts(messages).contains("送花的人"));
        device.runUntil(() -> false, 300);
        assertEquals(1, Device.texts(messages).stream().filter(t -> t.contains("棒棒糖")).count());
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    public void giftOfNoComboShowsItsBanner() throws Exception {
        enterVoiceRoom(1000);
        SendGiftDialog dialog = openVoiceGiftDialog();
        View banner = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomLuxuryGiftView();

        // one such gift of another user to the host
        JSONObject other = server.store.testUser("送花的人", 1);
        other.put("coins", 100);
        assertTrue(Device.get("gift-log/create?gift_id=2&number=1&to_uid=" + host.getIntValue("uid") + "&roomid=" + roomId
                + "&" + Device.auth(other)).contains("\"ok\""));
        assertTrue("the other's banner", device.runUntil(() -> Device.texts(banner).contains("送花的人送红娘 棒棒糖"), WAIT));

        // and mine, from the dialog
        clickableWithText(dialog.getWindow().getDecorView(), "棒棒糖").performClick();
        device.pump();
        dialog.findViewById(R.id.giftEffectButton).performClick();
        assertTrue("sent", device.runUntil(() -> server.store.giftLogs.size() == 2, WAIT));
        assertEquals("棒棒糖", server.store.giftLogs.get(1).getString("name"));
        assertEquals(1000 - 66, viewer.getLongValue("coins"));
        String shown = viewer.getString("nickname") + "送红娘 棒棒糖";
        assertTrue("my banner", device.runUntil(() -> Device.texts(banner).contains(shown), WAIT));
    }

    @Test
    @Config(qualifiers = "w360dp-h2000dp", shadows = server.FileImageDecoder.class)
    public void luxuryGiftOfAnotherUserShowsItsFullScreenEffect() throws Exception {
        enterVoiceRoom(0);
        JSONObject other = server.store.testUser("送车的人", 1);
        other.put("coins", 10_000);
        java.io.File effect = new java.io.File(com.pelvonor.chat.AppHelper.getLBImgCachePathDir(),
                com.pelvonor.chat.utils.OtherUtils.md5_code(server.store.gifts.get("4").getString("effect_pic")));
        assertTrue(!effect.exists());
        assertTrue(Device.get("gift-log/create?gift_id=4&number=1&to_uid=" + host.getIntValue("uid") + "&roomid=" + roomId
                + "&" + Device.auth(other)).contains("\"ok\""));
        // the room's effect player fetches the gift's effect file into its cache and shows it
        assertTrue("the effect fetched", device.runUntil(() -> effect.length() > 0, WAIT));
        assertTrue(java.util.Arrays.equals(server.store.files.get("gift/4.webp"), java.nio.file.Files.readAllBytes(effect.toPath())));
        android.widget.ImageView player = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getAnimEffectView();
        assertTrue("the effect shown", device.runUntil(() -> player.getVisibility() == View.VISIBLE && player.getDrawable() != null, WAIT));
    }
}
