package com.torvalia.qingshu.modules.me;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.MainActivity;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppTest;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Trade union, binding a master, the invite poster (M17). */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest extends AppTest {

    static final long WAIT = 20_000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tradeUnionShowsIncomeAndCashesItOut() throws Exception {
        JSONObject master = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject apprentice = server.store.testUser("B", 2);
        JSONObject disciple = server.store.testUser("C", 2);
        bind(master, server.store.testUser("A", 2));
        bind(apprentice, master);
        bind(disciple, apprentice);
        pay(apprentice, 30);
        pay(disciple, 98);

        // MeFragment's "disciples" count starts the union page with type 2
        Activity union = device.launch(new Intent(app, TradeUnionActivity.class).putExtra("type", 2));
        TextView integral = union.findViewById(R.id.trade_union_integral);
        // a union master (an apprentice bound these days): 20% of 30 and 15% of 98
        assertTrue("income shown", device.runUntil(() -> "20".contentEquals(integral.getText()), WAIT));
        assertEquals("1人", text(union, R.id.trade_union_pupil_count));
        assertEquals("Q" + master.get("uid"), text(union, R.id.trade_union_invite_code));
        assertTrue("disciple list", device.runUntil(() -> dialogShows("C"), WAIT));
        device.dialog().dismiss();

        // the income preview, then its detail page
        RecyclerView preview = union.findViewById(R.id.trade_union_income_detail_list);
        assertTrue(device.runUntil(() -> preview.getAdapter().getItemCount() == 2, WAIT));
        union.findViewById(R.id.trade_union_income_detail_data).performClick();
        Activity detail = device.waitFor(GuildIncomeDetailActivity.class, WAIT);
        assertNotNull("income detail", detail);
        assertTrue(device.runUntil(() -> Device.texts(detail.getWindow().getDecorView()).contains("徒孙充值98元"), WAIT));
        detail.finish();
        device.waitFor(TradeUnionActivity.class, WAIT);

        // cash out: the score moves into the wallet once
        union.findViewById(R.id.trade_union_integral_get).performClick();
        assertTrue(device.runUntil(() -> "领取成功".equals(Device.toast()), WAIT));
        assertEquals(20, master.getLongValue("money"));
        // the refreshed overview has come (its loading popup is gone)
        assertTrue(device.runUntil(() -> "0".contentEquals(integral.getText()) && device.dialog() == null, WAIT));
        union.findViewById(R.id.trade_union_integral_get).performClick();
        assertEquals("赶快去邀请好友赚钱吧", Device.toast());
    }

    @Test
    public void bindMasterByInviteCodeThenInvite() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject master = server.store.testUser("师傅", 2);
        // MeFragment's "become a union master" entry
        Activity get = device.launch(new Intent(app, TradeUnionGetActivity.class));
        device.skip(500);
        get.findViewById(R.id.button).performClick();
        assertTrue(dialogShows("拜师后才能开始赚钱"));
        Device.click(device.dialog().getWindow().getDecorView(), "去拜师");
        Activity bind = device.waitFor(BindInviteCodeActivity.class, WAIT);
        assertNotNull(bind);

        // the code checks: an empty field
        bind.findViewById(R.id.bind_invite_code_bind).performClick();
        assertEquals("请输入邀请码", Device.toast());
        EditText input = bind.findViewById(R.id.bind_invite_code_input);
        bind.findViewById(R.id.bind_invite_code_random).performClick();
        assertTrue(device.runUntil(() -> ("Q" + master.get("uid")).contentEquals(input.getText()), WAIT));
        bind.findViewById(R.id.bind_invite_code_bind).performClick();
        assertTrue("master shown", device.runUntil(() -> dialogShows("师傅"), WAIT));
        device.dialog().findViewById(R.id.sure).performClick();
        assertNotNull("back to the union page", device.waitFor(TradeUnionGetActivity.class, WAIT));
        assertEquals(master.getIntValue("uid"), user.getIntValue("inviter"));

        // now with a code of his own (the refreshed step has come), the button invites
        assertTrue(device.runUntil(() -> ((TradeUnionGetActivity) get).getInviteCode().length() > 0, WAIT));
        get.findViewById(R.id.button).performClick();
        assertNotNull(device.waitFor(InviteActivity.class, WAIT));
    }

    @Test
    public void bindMasterRules() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject master = server.store.testUser("师傅", 2);
        Activity bind = device.launch(new Intent(app, BindInviteCodeActivity.class));
        EditText input = bind.findViewById(R.id.bind_invite_code_input);
        input.setText("12345");
        bind.findViewById(R.id.bind_invite_code_bind).performClick();
        assertEquals("请输入正确的邀请码", Device.toast());
        // a code of nobody: the dialog names no one and the bind is refused
        input.setText("Q99999");
        bind.findViewById(R.id.bind_invite_code_bind).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.sure) != null, WAIT));
        Dialog confirm = device.dialog();
        confirm.findViewById(R.id.sure).performClick();
        assertTrue(device.runUntil(() -> "邀请码不存在".equals(Device.toast()), WAIT));
        assertEquals("", text(confirm, R.id.nickname));
        // the server refuses a code of oneself and one's apprentice
        assertTrue(set(user, "Q" + user.get("uid")).contains("inviter_err"));
        bind(master, user);
        assertTrue(set(user, "Q" + master.get("uid")).contains("inviter_err"));
        assertEquals(0, user.getIntValue("inviter"));
        // a random code is never one's own nor one's apprentice's
        String random = Device.get("trade-union/random-invite-code?" + Device.auth(user));
        assertTrue(!random.contains("\"Q" + user.get("uid") + "\"") && !random.contains("\"Q" + master.get("uid") + "\""));
    }

    @Test
    public void invitePosterIsSaved() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        bind(user, server.store.testUser("师傅", 2));
        Activity invite = device.launch(new Intent(app, InviteActivity.class));
        TextView code = invite.findViewById(R.id.inviteCode);
        assertTrue(device.runUntil(() -> ("Q" + user.get("uid")).contentEquals(code.getText()), WAIT));
        androidx.viewpager.widget.ViewPager pager = invite.findViewById(R.id.viewPager);
        assertTrue("posters", device.runUntil(() -> pager.getAdapter().getCount() == 4, WAIT));
        invite.findViewById(R.id.sharePoster).performClick();
        device.dialog().findViewById(R.id.savePic).performClick();
        assertTrue(device.runUntil(() -> Device.toast().startsWith("海报已保存"), WAIT));
        java.io.File poster = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/QSShare.png");
        assertTrue(poster.length() > 0);
    }

    @Test
    public void teacherRewardGoesToYesterdaysTopInviter() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject rival = server.store.testUser("对手", 2);
        long yesterday = System.currentTimeMillis() / 1000 - 24 * 3600;
        for (int i = 0; i < 2; i++) {
            JSONObject pupil = server.store.testUser("徒" + i, 2);
            bind(pupil, me);
            pupil.put("inviter_at", yesterday);
        }
        JSONObject pupil = server.store.testUser("徒x", 2);
        bind(pupil, rival);
        pupil.put("inviter_at", yesterday);
        bind(server.store.testUser("今日徒", 2), me);

        // the room's teacher reward icon opens the dialog
        Activity main = device.top();
        com.pelvonor.chat.modules.chatroom.widget.RoomTeacherRewardDialog reward = new com.pelvonor.chat.modules.chatroom.widget.RoomTeacherRewardDialog(main);
        reward.show();
        TextView last = reward.findViewById(R.id.dialog_teacher_last_reward_name);
        assertTrue("yesterday's winner", device.runUntil(() -> me.getString("nickname").contentEquals(last.getText()), WAIT));
        assertEquals("今日已收徒1人，已符合奖励条件", text(reward, R.id.dialog_teacher_accord_with_reward));
        reward.findViewById(R.id.dialog_teacher_rule).performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof com.pelvonor.chat.modules.chatroom.widget.RoomTeacherRuleDialog, WAIT));
        device.dialog().dismiss();

        // all winners: claim the prize once
        reward.findViewById(R.id.dialog_teacher_reward_list).performClick();
        Activity list = device.waitFor(com.pelvonor.chat.modules.chatroom.activity.TeacherRewardActivity.class, WAIT);
        assertNotNull(list);
        assertTrue(device.runUntil(() -> "领取".equals(shown(list, R.id.teacher_reward_today_btn)), WAIT));
        MentorJobsTest.find(list.getWindow().getDecorView(), R.id.teacher_reward_today_btn).performClick();
        assertTrue("prize paid", device.runUntil(() -> me.getLongValue("coins") == 500, WAIT));
        assertTrue(device.runUntil(() -> "已领取".equals(shown(list, R.id.teacher_reward_today_btn)), WAIT));
        assertTrue(Device.get("rank/get-invite-winner-prize?winner_id=x&" + Device.auth(me)).contains("prize_err"));
        assertTrue(Device.get("rank/get-invite-winner?" + Device.auth(rival)).contains("\"is_win\":0"));
    }

    private void bind(JSONObject user, JSONObject master) throws Exception {
        assertTrue(set(user, "Q" + master.get("uid")).contains("\"ok\""));
    }

    private String set(JSONObject user, String code) throws Exception {
        return Device.get("user/set?key=inviter&value=" + code + "&" + Device.auth(user));
    }

    /** A recharge the user pays (the provider's callback). */
    private void pay(JSONObject user, int rmb) throws Exception {
        String oid = "1_" + Store.randomDigits(6);
        assertTrue(Device.get("pay/start?price=" + rmb + "&oid=" + oid + "&" + Device.auth(user)).contains("\"ok\""));
        Device.get("pay/notify?oid=" + oid);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view that may not be laid out yet, or "". */
    static String shown(Activity activity, int id) {
        View view = MentorJobsTest.find(MentorJobsTest.laidOut(activity), id);
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean dialogShows(String text) {
        Dialog dialog = device.dialog();
        return dialog != null && Device.texts(dialog.getWindow().getDecorView()).contains(text);
    }
}
