package com.torvalia.qingshu.modules.me;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.AppTest;
import server.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Income, logs, revenue share (M15) and tasks, salary and guides (M16). */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    /** A tall phone: the task screens' lists lie below their headers. */
    private static final String TALL = "w360dp-h2000dp";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = TALL)
    public void doATaskAndClaimItsReward() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("avatar", "upload/me.jpg");
        Activity tasks = MentorJobsTest.fromMeTab(device, user, R.id.matchmaker_task, NewTaskActivity.class);
        assertTrue("tasks listed", device.runUntil(() -> shows(tasks, "上传头像") && shows(tasks, "首次充值"), WAIT));
        assertTrue("rate shown", shows(tasks, "10积分=1元"));
        // the avatar task is done: its reward can be claimed; the follow task not yet
        View receive = Device.find(tasks.getWindow().getDecorView(), "领取");
        assertNotNull(receive);
        assertFalse(Device.find(tasks.getWindow().getDecorView(), "未完成").isEnabled());
        receive.performClick();
        assertTrue("claimed", device.runUntil(() -> "领取奖励成功".equals(Device.toast()), WAIT));
        assertEquals(2, user.getLongValue("money"));
        TextView profit = tasks.findViewById(R.id.profitNum);
        assertTrue("score shown", device.runUntil(() -> "2".contentEquals(profit.getText()), WAIT));
        tasks.findViewById(R.id.tvWithDraw).performClick();
        assertNotNull(device.waitFor(ExchargeActivity.class, WAIT));
    }

    @Test
    public void taskRules() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        String query = "task-log/create?" + Device.auth(user) + "&task_id=";
        assertTrue("not done", Device.get(query + "3").contains("task_unfinished"));
        server.store.follows.add(user.get("uid") + ":1");
        server.store.follows.add(user.get("uid") + ":2");
        server.store.follows.add(user.get("uid") + ":3");
        assertTrue(Device.get(query + "3").contains("\"ok\""));
        assertTrue("once", Device.get(query + "3").contains("task_received"));
        assertTrue(Device.get(query + "9").contains("task_err"));
        assertEquals(5, user.getLongValue("money"));
    }

    @Test
    @Config(qualifiers = TALL)
    public void viewIncomeAndItsDetail() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("avatar", "upload/me.jpg");
        // what MeFragment's income entry starts for a woman
        Activity income = device.launch(new Intent(app, MyIncomeActivity.class).putExtra("matchmaker_level", 0).putExtra("tab", 1));
        assertTrue("task list", device.runUntil(() -> Device.find(income.getWindow().getDecorView(), "领取") != null, WAIT));
        Device.click(income.getWindow().getDecorView(), "领取");
        assertTrue("claimed", device.runUntil(() -> user.getLongValue("money") == 2, WAIT));
        // the line names a user whose name holds a dollar sign
        server.store.walletLog.get(server.store.walletLog.size() - 1).put("custom_text",
                JSONObject.parseObject("{\"text\":\"来自[##]的奖励\",\"custom\":[{\"title\":\"$小A\"}]}"));
        income.findViewById(R.id.task_income_detail).performClick();
        Activity detail = device.waitFor(IncomeDetailActivity.class, WAIT);
        assertNotNull(detail);
        assertTrue("income line", device.runUntil(() -> shows(detail, "+2") && shows(detail, "来自$小A的奖励"), WAIT));
        device.top().finish();
        TextView today = income.findViewById(R.id.task_today_income);
        assertTrue("today's task income", device.runUntil(() -> "2".contentEquals(today.getText()), WAIT));

        // a man sees his invite income
        JSONObject invited = server.store.testUser("受邀人", 2);
        invited.put("inviter", user.get("uid"));
        Activity male = device.launch(new Intent(app, MyIncomeMaleActivity.class));
        TextView count = male.findViewById(R.id.invite_count);
        assertTrue("invite count", device.runUntil(() -> "1".contentEquals(count.getText()), WAIT));
    }

    @Test
    @Config(qualifiers = TALL)
    public void aTaskClaimedAsTheIncomeScreenClosesIsPaid() {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("avatar", "upload/me.jpg");
        Activity income = device.launch(new Intent(app, MyIncomeActivity.class).putExtra("matchmaker_level", 0));
        assertTrue("task list", device.runUntil(() -> Device.find(income.getWindow().getDecorView(), "领取") != null, WAIT));
        // the answer comes after the screen is gone
        Device.click(income.getWindow().getDecorView(), "领取");
        income.finish();
        assertTrue("claimed", device.runUntil(() -> user.getLongValue("money") == 2, WAIT));
        device.runUntil(() -> false, 500);
        assertFalse(device.top() instanceof MyIncomeActivity);
    }

    @Test
    public void coinAndScoreLogs() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("avatar", "upload/me.jpg");
        Device.get("task-log/create?" + Device.auth(user) + "&task_id=1");
        Device.get("task-log/create?" + Device.auth(user) + "&task_id=4");
        Activity logs = device.launch(new Intent(app, IntegralCountActivity.class));
        assertTrue("today's sum", device.runUntil(() -> shows(logs, "+3"), WAIT));
        logs.findViewById(com.pelvonor.chat.R.id.month_rb).performClick();
        assertTrue("this month's sum", device.runUntil(() -> shows(logs, "+3") && shows(logs, new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date())), WAIT));

        // a coin log row (ScoreAndMoneyDetailAdapter): a recharge once it is paid
        String query = "?" + Device.auth(user);
        Device.get("pay/start" + query + "&oid=9_" + user.get("uid") + "&price=6");
        Device.get("pay/notify?oid=9_" + user.get("uid"));
        String log = Device.get("user/info" + query + "&infos=coin_log_list&type=coins&flow=in");
        com.pelvonor.chat.modules.me.adapter.ScoreAndMoneyDetailAdapter rows = new com.pelvonor.chat.modules.me.adapter.ScoreAndMoneyDetailAdapter(logs, 1);
        rows.addAll(com.alibaba.fastjson.JSON.parseObject(log, com.pelvonor.chat.model.Coin_log_list.class).getCoin_log_list());
        @SuppressWarnings("rawtypes") androidx.recyclerview.widget.RecyclerView.Adapter raw = rows;
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = raw.onCreateViewHolder(new android.widget.FrameLayout(logs), 0);
        raw.onBindViewHolder(row, 0);
        assertEquals(1, rows.getItemCount());
        assertTrue(Device.texts(row.itemView).containsAll(java.util.Arrays.asList("充值", "+60", "60")));
    }

    @Test
    public void revenueShareTodayAndTomorrow() {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("avatar", "upload/me.jpg");
        assertTrue("logged in today", device.runUntil(() -> user.containsKey("last_heart_beat_at"), WAIT));
        DivideActivity.Companion.to(device.top());
        Activity divide = device.waitFor(DivideActivity.class, WAIT);
        assertNotNull(divide);
        assertTrue("today's rate", device.runUntil(() -> shows(divide, "35%") && shows(divide, "上传头像"), WAIT));
        // tomorrow's adds today's daily task (the login today)
        divide.findViewById(R.id.tomorrow).performClick();
        assertTrue("tomorrow's rate", device.runUntil(() -> shows(divide, "40%") && shows(divide, "每日登录"), WAIT));
    }

    @Test
    @Config(qualifiers = TALL)
    public void anchorSalaryAndHourReward() {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("voice_day", new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).format(new java.util.Date()));
        user.put("voice_seconds", 3700);
        user.put("avatar", "upload/me.jpg");
        // what MeFragment's task entry starts
        Activity salary = device.launch(new Intent(app, AnchorSalaryActivity.class).putExtra("tab", 1));
        assertTrue("task income", device.runUntil(() -> shows(salary, "兑换规则：10积分=1元"), WAIT));
        // the reward list: the avatar task's reward is claimed from its amount
        assertTrue("reward list", device.runUntil(() -> Device.find(salary.getWindow().getDecorView(), "+2") != null, WAIT));
        Device.click(salary.getWindow().getDecorView(), "+2");
        assertTrue("claimed", device.runUntil(() -> "领取奖励成功".equals(Device.toast()), WAIT));
        assertEquals(2, user.getLongValue("money"));
        salary.findViewById(R.id.hourTaskTab).performClick();
        assertTrue("hour reward", device.runUntil(() -> shows(salary, "今日上麦满1小时") && shows(salary, "61"), WAIT));

        // turned, the screen is made again with its hour reward page
        Activity again = device.recreate();
        assertTrue("hour reward again", device.runUntil(() -> shows(again, "今日上麦满1小时"), WAIT));
    }

    @Test
    public void roomTasksAndSalaryCalculator() {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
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
        device.launchSignedIn(server.store, 2, MainActivity.class).put("matchmaker_level", 1);
        PreferenceManager.getInstance().setUserGender(2);
        MainActivity main = (MainActivity) device.top();
        main.findViewById(R.id.meTab).performClick();
        device.pump();
        // the Me tab's novice entry: a woman's guide
        main.findViewById(R.id.novice).performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof MengxinGuideDialog, WAIT));
        device.dialog().findViewById(R.id.ok).performClick();
        Activity salary = device.waitFor(AnchorSalaryActivity.class, WAIT);
        assertNotNull(salary);
        // each screen has shown the server's answer before the user goes back from it
        assertTrue(device.runUntil(() -> shows(salary, "兑换规则："), WAIT));
        salary.finish();
        device.waitFor(MainActivity.class, WAIT);

        // a man's guide
        PreferenceManager.getInstance().setUserGender(1);
        main.findViewById(R.id.novice).performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof MakeMoneyGuideDialog, WAIT));
        device.dialog().findViewById(R.id.makeMoney).performClick();
        assertTrue(device.runUntil(() -> device.top() instanceof TradeUnionGetActivity, WAIT));
        Activity union = device.top();
        assertTrue(device.runUntil(() -> shows(union, "好友填写你的邀请码即成为你的徒弟") && device.dialog() == null, WAIT));
        union.finish();
        device.waitFor(MainActivity.class, WAIT);

        // the new user's gift of coins leads to the invite page
        android.graphics.Bitmap bg = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        com.torvalia.qingshu.modules.main.NewUserGiveCoinsDialog coins = new com.torvalia.qingshu.modules.main.NewUserGiveCoinsDialog(device.top());
        coins.show(bg);
        coins.findViewById(R.id.actionButton).performClick();
        assertFalse(coins.isShowing());
        Activity invite = device.waitFor(com.pelvonor.chat.modules.invite.InviteActivity.class, WAIT);
        assertNotNull(invite);
        TextView unit = invite.findViewById(com.pelvonor.chat.R.id.type);
        assertTrue("invite balance shown", device.runUntil(() -> "金币".contentEquals(unit.getText()), WAIT));
        invite.findViewById(com.pelvonor.chat.R.id.backBtn).performClick();
        device.waitFor(MainActivity.class, WAIT);
        // the first blind date: the start of the own room
        com.torvalia.qingshu.modules.main.NewUserBeginBlindDialog blind = new com.torvalia.qingshu.modules.main.NewUserBeginBlindDialog(device.top());
        blind.show(bg);
        blind.findViewById(R.id.actionButton).performClick();
        assertTrue("start dialog", device.runUntil(() -> com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog() != null
                && com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog().isShowing(), WAIT));
    }

    private static boolean shows(Activity activity, String text) {
        return Device.texts(activity.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text));
    }
}
