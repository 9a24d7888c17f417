package com.torvalia.qingshu.modules.room;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.MainActivity;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppTest;
import server.Device;
import server.RoomRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Rankings (M18): wealth and charm, the integral ranking. */
@RunWith(RobolectricTestRunner.class)
public class RankJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private static final long DAY = 24 * 3600;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rankingShowsYesterdaysTopAndPaysThePrizeOnce() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject first = server.store.testUser("榜一", 2);
        JSONObject third = server.store.testUser("榜三", 2);
        long lastWeek = System.currentTimeMillis() / 1000 - 7 * DAY;
        // score earned last week (the store as that week left it)
        earn(first, 500, 0, lastWeek, 0);
        earn(me, 300, 0, lastWeek, 0);
        earn(third, 100, 0, lastWeek, 0);
        earn(third, 900, 0, System.currentTimeMillis() / 1000, 0);

        // what the home tab's ranking button starts
        Activity rank = device.launch(new Intent(app, ReRankActivity.class));
        TextView firstName = rank.findViewById(R.id.firstNickname);
        assertTrue("top of the list", device.runUntil(() -> "榜一".contentEquals(firstName.getText()), WAIT));
        TextView myRank = rank.findViewById(R.id.tvShow);
        TextView receive = rank.findViewById(R.id.receive);
        assertEquals("2", myRank.getText().toString());
        assertEquals("领取奖励", receive.getText().toString());

        receive.performClick();
        assertTrue(device.runUntil(() -> "已领取".equals(Device.toast()), WAIT));
        assertEquals(200, me.getLongValue("coins"));
        assertTrue(device.runUntil(() -> "已领取".contentEquals(receive.getText()), WAIT));
        // a prize is paid once
        assertTrue(Device.get("rank/receive?type=income&name=xingguang&" + Device.auth(me)).contains("prize_err"));
        assertEquals(200, me.getLongValue("coins"));

        // turned, the screen is made again with its header page
        Activity again = device.recreate();
        assertTrue(again instanceof ReRankActivity && again != rank && again.findViewById(R.id.firstNickname) != null);
    }

    @Test
    public void rankingRules() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject rich = server.store.testUser("土豪", 2);
        long yesterday = System.currentTimeMillis() / 1000 - DAY;
        earn(rich, 0, -800, yesterday, 7);
        earn(me, 0, -50, yesterday, 8);
        // not on the list: no prize
        String list = Device.get("rank/list?type=rich_list&name=day&room_id=7&" + Device.auth(me));
        assertTrue(list.contains("\"未上榜\"") && list.contains("\"土豪\""));
        assertTrue(Device.get("rank/receive?type=rich_list&name=day&room_id=7&" + Device.auth(me)).contains("prize_err"));
        // the current day holds nothing yet
        assertTrue(Device.get("rank/list?type=rich_list&name=day&is_current=1&" + Device.auth(me)).contains("\"list\":[]"));
    }

    @Test
    public void integralRankOfARoomSwitchesToLive() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject host = server.store.testUser("主播", 2);
        long now = System.currentTimeMillis() / 1000;
        earn(host, 120, 0, now - DAY, 9);
        earn(me, 0, -300, now - DAY, 9);
        earn(host, 0, -40, now, 9);

        // what a room's ranking entry starts
        Activity rank = device.launch(new Intent(app, IntegralRankActivity.class).putExtra("roomId", 9).putExtra("select", 0));
        assertTrue(rank instanceof IntegralRankActivity);
        assertTrue("wealth ranking of the room", device.runUntil(() -> Device.texts(rank.getWindow().getDecorView()).contains("300"), WAIT));
        assertTrue("income ranking of the room", device.runUntil(() -> Device.texts(rank.getWindow().getDecorView()).contains("主播"), WAIT));
        // live: today's spending
        rank.findViewById(R.id.rightButton).performClick();
        assertTrue(device.runUntil(() -> Device.texts(rank.getWindow().getDecorView()).contains("40"), WAIT));
    }

    @Test
    public void menuDrivenRankPagesShowTheRankingAndItsRule() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject rich = server.store.testUser("昨日之星", 2);
        long yesterday = System.currentTimeMillis() / 1000 - DAY;
        earn(rich, 700, 0, yesterday, 0);
        earn(me, 70, 0, yesterday, 0);

        // the rank page hosts the menu's rankings (menu_config)
        Activity rank = device.launch(new Intent(app, com.torvalia.qingshu.modules.index.RankActivity.class));
        assertTrue("ranking shown", device.runUntil(() -> com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(rank.getWindow().getDecorView()).contains("昨日之星"), WAIT));
        android.view.View rule = com.torvalia.qingshu.modules.me.MentorJobsTest.find(rank.getWindow().getDecorView(), R.id.tv_intro_name);
        rule.performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof com.pelvonor.chat.modules.rank.RankRuleDialog, WAIT));

        // the second place claims his prize once, with its prize list
        String claim = "rank/middle?type=income&name=day&rank=2&" + Device.auth(me);
        assertTrue(Device.get(claim).contains("200金币"));
        assertEquals(200, me.getLongValue("coins"));
        assertTrue(Device.get(claim).contains("prize_err"));
    }

    @Test
    public void roomRankPageShowsTheRoomsRanking() throws Exception {
        JSONObject host = server.store.testUser("房主", 2);
        int roomId = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        assertTrue(device.runUntil(() -> com.pelvonor.chat.UserHelper.getInstance().getUser() != null, WAIT));
        earn(host, 0, -900, System.currentTimeMillis() / 1000 - DAY, roomId);
        earn(me, 0, -90, System.currentTimeMillis() / 1000 - DAY, roomId + 1);

        // in the room, its rank page with the menu's rankings
        com.torvalia.qingshu.util.RoomInUtil.INSTANCE.roomIn(device.top(), roomId);
        assertNotNull(device.waitFor(com.pelvonor.chat.modules.room.activities.BaseRoomActivity.class, WAIT));
        com.alibaba.fastjson.JSONArray menu = JSONObject.parseObject(Device.get("user/info?infos=menu_config&" + Device.auth(me)))
                .getJSONObject("menu_config").getJSONArray("rank");
        java.util.ArrayList<String> ranks = new java.util.ArrayList<>();
        for (Object rank : menu) {
            ranks.add(((JSONObject) rank).toJSONString());
        }
        Activity rank = device.launch(new Intent(app, com.pelvonor.chat.modules.rank.RankActivity.class)
                .putStringArrayListExtra(com.pelvonor.chat.modules.rank.RankActivity.RANK_CONFIG, ranks));
        // the wealth ranking of this room only
        rank.runOnUiThread(() -> ((androidx.viewpager.widget.ViewPager) rank.findViewById(R.id.viewPager)).setCurrentItem(1));
        assertTrue(device.runUntil(() -> com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(rank.getWindow().getDecorView()).contains("房主"), WAIT));
        assertTrue(!com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(rank.getWindow().getDecorView()).contains("90"));
    }

    /** A line of the wallet log: score earned or coins spent at a time, in a room. */
    private void earn(JSONObject user, long money, long coins, long at, int roomId) {
        JSONObject line = new JSONObject();
        line.put("uid", user.getIntValue("uid"));
        line.put("type", money > 0 ? "income" : "gift");
        line.put("money", money);
        line.put("coins", coins);
        line.put("created_at", at);
        line.put("room_id", roomId);
        server.store.walletLog.add(line);
    }

}
