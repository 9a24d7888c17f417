package com.pelvonor.chat.modules.speeddating;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.fake.FakeSpeedDatingActivity;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.speeddating.activity.SpeedDatingActivity;
import com.pelvonor.chat.modules.widgets.LoginDialog;
import com.torvalia.qingshu.http.RequestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppTest;
import server.Device;
import server.RoomRoutes;
import server.Store;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Speed dating, opened by a login from the login dialog: a woman waits with her camera published
 * until a host's room takes her (DATING_SUCCESS); a man is shown the woman waiting and calls her.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedDatingJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    @Test
    public void womanWaitsUntilAHostsRoomTakesHerOnItsMic() throws Exception {
        JSONObject her = loginFromDialog("小雅", 2);
        // she earned from a call today: her screen's income of today shows it at its next refresh (every 10 s)
        JSONObject income = new JSONObject();
        income.put("uid", her.getIntValue("uid"));
        income.put("money", 120);
        income.put("created_at", System.currentTimeMillis() / 1000);
        server.store.walletLog.add(income);
        TextView reward = device.top().findViewById(R.id.reward);
        device.skip(10_000);
        assertTrue(device.runUntil(() -> "120".equals(reward.getText().toString()), WAIT));
        assertTrue("she waits", device.runUntil(() -> server.store.dating.containsKey(her.getIntValue("uid")), WAIT));
        assertTrue("her camera is published", device.runUntil(() -> MyApplication.SpeedDatingState == 3, WAIT));
        assertTrue("she hears her match", device.runUntil(() -> server.broker.isSubscribed("dating/" + her.get("uid")), WAIT));

        // a matchmaker in his open blind-date room asks for a woman who waits
        JSONObject host = server.store.testUser("红娘老王", 1);
        int roomId = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
        assertTrue(Device.get("room/join-dating?" + Device.auth(host)).contains(her.getString("nickname")));

        assertNotNull("she enters his room", device.waitFor(BaseRoomActivity.class, WAIT));
        JSONObject room = server.store.rooms.get(roomId);
        assertTrue("on the female guest's seat", device.runUntil(() -> room.getJSONObject("seats").getIntValue("3") == her.getIntValue("uid"), WAIT));
        assertFalse("she no longer waits", server.store.dating.containsKey(her.getIntValue("uid")));
    }

    @Test
    public void manIsShownTheWomanWhoWaitsAndCallsHer() throws Exception {
        JSONObject woman = server.store.testUser("小雅", 2);
        JSONObject man = loginFromDialog("阿强", 1);
        TextView noData = device.top().findViewById(R.id.tv_no_data_title);
        assertTrue("nobody waits yet", device.runUntil(() -> "暂时没有等待速配的女生".equals(noData.getText().toString()), WAIT));

        assertTrue(Device.get("room/start-dating?" + Device.auth(woman)).contains("dating/" + woman.get("uid")));
        device.top().findViewById(R.id.btn_see_again).performClick();
        TextView name = device.top().findViewById(R.id.speed_dating_name);
        assertTrue("her profile", device.runUntil(() -> "小雅".equals(name.getText().toString()), WAIT));

        // a moment later (the screen's buttons take taps closer together as one)
        device.skip(1000);
        device.top().findViewById(R.id.btn_next).performClick();
        String call = man.get("uid") + ":" + woman.get("uid");
        assertTrue("he calls her", device.runUntil(() -> "calling".equals(server.store.avCalls.get(call)), WAIT));
    }

    @Test
    public void manWatchingAWomanIsToldWhenSheStopsWaiting() throws Exception {
        JSONObject woman = server.store.testUser("小雅", 2);
        Device.get("room/start-dating?" + Device.auth(woman));
        loginFromDialog("阿强", 1);
        TextView name = device.top().findViewById(R.id.speed_dating_name);
        assertTrue(device.runUntil(() -> "小雅".equals(name.getText().toString()), WAIT));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed("dating/" + woman.get("uid")), WAIT));

        // she stops (END_DATING on her topic): his screen looks for the next one and finds nobody
        Device.get("room/end-dating?" + Device.auth(woman));
        TextView noData = device.top().findViewById(R.id.tv_no_data_title);
        assertTrue(device.runUntil(() -> noData.isShown() && "暂时没有等待速配的女生".equals(noData.getText().toString()), WAIT));
    }

    @Test
    public void datingRules() throws Exception {
        JSONObject man = server.store.testUser("阿强", 1);
        JSONObject woman = server.store.testUser("小雅", 2);
        // only women wait
        assertTrue(Device.get("room/start-dating?" + Device.auth(man)).contains("dating_female"));
        Device.get("room/start-dating?" + Device.auth(woman));
        String heartBeat = "user/info?infos=heart_beat&created_in=room&created_in_action=dating&created_in_id=" + woman.get("uid") + "&" + Device.auth(man);
        assertFalse("she still waits", Device.get(heartBeat).contains("room/join-dating"));
        // a woman he passed over is not shown to him again
        Device.get("room/refuse-dating?uid=" + woman.get("uid") + "&" + Device.auth(man));
        assertTrue(Device.get("room/join-dating?" + Device.auth(man)).contains("room/no-dating"));
        // once she stops waiting, his heartbeat tells him she is gone
        Device.get("room/end-dating?" + Device.auth(woman));
        assertTrue(Device.get(heartBeat).contains("room/join-dating"));
    }

    /**
     * Logs the account in by phone from the login dialog of the login page that plays sample
     * profiles, as that page runs it; the login opens speed dating.
     */
    private JSONObject loginFromDialog(String nickname, int gender) {
        PreferenceManager.getInstance().setUserId(0);
        PreferenceManager.getInstance().setUserToken("");
        RequestUtil.Companion.getInstance().refreshParams();
        String phone = "138" + Store.randomDigits(8);
        JSONObject user = server.store.userFor("phone:" + phone, gender);
        user.put("nickname", nickname);
        // the page plays sample profiles
        for (int i = 0; i < 3; i++) {
            JSONObject entry = new JSONObject();
            entry.put("uid", server.store.testUser("样片", 2).get("uid"));
            entry.put("video_url", "video/sample.mp4");
            server.store.settings.getJSONArray("login_page_media").add(entry);
        }
        FakeSpeedDatingActivity page = (FakeSpeedDatingActivity) device.launch(
                new Intent(RuntimeEnvironment.getApplication(), FakeSpeedDatingActivity.class));
        page.findViewById(R.id.btn_connect).performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof LoginDialog, WAIT));
        device.phoneLoginFromDialog(server.store, phone);
        // the login opens MainActivity, which opens speed dating over it
        assertNotNull("speed dating opens", device.waitFor(SpeedDatingActivity.class, WAIT));
        return user;
    }
}
