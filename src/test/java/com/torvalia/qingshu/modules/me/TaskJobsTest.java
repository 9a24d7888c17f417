package com.torvalia.qingshu.modules.me;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.modules.me.ExchargeActivity;
import com.pelvonor.chat.modules.me.IntegralCountActivity;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.main.MakeMoneyGuideDialog;
import com.torvalia.qingshu.modules.main.MengxinGuideDialog;
import com.torvalia.qingshu.modules.room.AnchorSalaryActivity;
import com.yixin.qingshu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import server.ApiServer;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Income, logs, revenue share (M15) and tasks, salary and guides (M16). */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    private static final long WAIT = 20_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private Device device;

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

    @Test
    public void taskRules() throws Exception {
        JSONObject user = start(1);
        String query = "task-log/create?_uid=" + user.get("uid") + "&token=" + user.get("token") + "&task_id=";
        assertTrue("not done", get(query + "3").contains("task_unfinished"));
        server.store.follows.add(user.get("uid") + ":1");
        server.store.follows.add(user.get("uid") + ":2");
        server.store.follows.add(user.get("uid") + ":3");
        assertTrue(get(query + "3").contains("\"ok\""));
        assertTrue("once", get(query + "3").contains("task_received"));
        assertTrue(get(query + "9").contains("task_err"));
        assertEquals(5, user.getLongValue("money"));
    }

    @Test
    public void coinAndScoreLogs() throws Exception {
        JSONObject user = start(2);
        user.put("avatar", "upload/me.jpg");
        get("task-log/create?_uid=" + user.get("uid") + "&token=" + user.get("token") + "&task_id=1");
        get("task-log/create?_uid=" + user.get("uid") + "&token=" + user.get("token") + "&task_id=4");
        Activity logs = device.launch(new Intent(app, IntegralCountActivity.class));
        assertTrue("today's sum", device.runUntil(() -> shows(logs, "+3"), WAIT));
        logs.findViewById(com.pelvonor.chat.R.id.month_rb).performClick();
        assertTrue("this month's sum", device.runUntil(() -> shows(logs, "+3") && shows(logs, new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date())), WAIT));
    }

    @Test
    public void revenueShareTodayAndTomorrow() {
        JSONObject user = start(2);
        user.put("avatar", "upload/me.jpg");
        DivideActivity.Companion.to(device.top());
        Activity divide = device.waitFor(DivideActivity.class, WAIT);
        assertNotNull(divide);
        assertTrue("today's rate", device.runUntil(() -> shows(divide, "35%") && shows(divide, "上传头像"), WAIT));
    }

    @Test
    public void roomTasksAndSalaryCalculator() {
        JSONObject user = start(2);
        user.put("voice_day", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date()));
        user.put("voice_seconds", 7300);
        // what the room's user list starts
        Activity tasks = device.launch(new Intent(app, com.pelvonor.chat.modules.room.activities.RoomTaskActivity.class));
        assertTrue("hour tasks", device.runUntil(() -> shows(tasks, "今日上麦满2小时") && shows(tasks, "120/120分钟"), WAIT));
        tasks.findViewById(R.id.salaryTab).performClick();
        assertTrue("salary", device.runUntil(() -> shows(tasks, "10积分=1元"), WAIT));
        tasks.findViewById(R.id.salary_exchange).performClick();
        assertNotNull(device.waitFor(ExchargeActivity.class, WAIT));
    }

    @Test
    public void noviceGuides() {
        start(2);
        PreferenceManager.getInstance().setUserGender(2);
        // what MeFragment's novice entry shows
        MengxinGuideDialog guide = new MengxinGuideDialog(device.top());
        guide.show();
        guide.findViewById(R.id.ok).performClick();
        assertNotNull(device.waitFor(AnchorSalaryActivity.class, WAIT));
        device.top().finish();
        device.waitFor(MainActivity.class, WAIT);

        MakeMoneyGuideDialog money = new MakeMoneyGuideDialog(device.top());
        money.show();
        money.findViewById(R.id.makeMoney).performClick();
        assertTrue(device.runUntil(() -> device.top().getClass().getSimpleName().equals("TradeUnionGetActivity"), WAIT));
    }

    private JSONObject start(int gender) {
        JSONObject user = device.signIn(server.store, "233" + Store.randomDigits(8), gender);
        device.launchApp();
        assertNotNull("main screen", device.waitFor(MainActivity.class, WAIT));
        return user;
    }

    private static boolean shows(Activity activity, String text) {
        return Device.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }

    private static View button(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String get(String route) throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:" + ApiServer.API_PORT + "/" + route).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
