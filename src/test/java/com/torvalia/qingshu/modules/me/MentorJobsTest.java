package com.torvalia.qingshu.modules.me;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.MainActivity;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppTest;
import server.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The mentor system (M17): applications to a master, apprentices and their tasks. */
@RunWith(RobolectricTestRunner.class)
public class MentorJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void masterTakesAnApprenticeWhoApplied() throws Exception {
        JSONObject master = device.launchSignedIn(server.store, 2, MainActivity.class);
        master.put("matchmaker_level", 1);
        JSONObject pupil = server.store.testUser("小红娘", 2);
        pupil.put("matchmaker_level", 1);
        assertTrue(Device.get("master/apply?uid=" + master.get("uid") + "&" + Device.auth(pupil)).contains("\"ok\""));

        // the mentor system from the Me tab, on its applications tab
        Activity mentor = fromMeTab(device, master, R.id.mentorSystem, MentorSystemActivity.class);
        ((ViewPager) mentor.findViewById(R.id.mentor_viewPager)).setCurrentItem(3);
        assertTrue("application listed", device.runUntil(() -> find(laidOut(mentor), R.id.btn_item_mentor_apprentice_apply_agree) != null, WAIT));
        find(laidOut(mentor), R.id.btn_item_mentor_apprentice_apply_agree).performClick();
        assertTrue(device.runUntil(() -> pupil.getIntValue("master") == master.getIntValue("uid"), WAIT));

        // back on the page: one apprentice, listed with his 7-day task
        mentor.finish();
        Activity again = fromMeTab(device, master, R.id.mentorSystem, MentorSystemActivity.class);
        assertTrue(device.runUntil(() -> "1".equals(InviteJobsTest.text(again, R.id.mentor_system_apprentice_count)), WAIT));
        assertTrue(device.runUntil(() -> texts(again).contains("小红娘"), WAIT));
        ((ViewPager) again.findViewById(R.id.mentor_viewPager)).setCurrentItem(1);
        assertTrue(device.runUntil(() -> texts(again).contains("7天"), WAIT));
    }

    @Test
    public void bindAMasterFromTheMentorSystem() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        JSONObject master = server.store.testUser("师傅", 2);
        Activity mentor = device.launch(new Intent(app, MentorSystemActivity.class).putExtra("matchmaker_level", 1));
        mentor.findViewById(R.id.mentor_system_my_mentor).performClick();
        android.app.Dialog bind = device.dialog();
        // the code checks: an empty id
        bind.findViewById(R.id.common_edit_confirm).performClick();
        assertEquals("请输入师傅的ID", Device.toast());
        EditText input = bind.findViewById(R.id.common_edit_text);
        input.setText(master.getString("uid"));
        bind.findViewById(R.id.common_edit_confirm).performClick();
        assertTrue(device.runUntil(() -> "对方还不是红娘".equals(Device.toast()), WAIT));
        master.put("matchmaker_level", 2);
        bind.findViewById(R.id.common_edit_confirm).performClick();
        assertTrue(device.runUntil(() -> "申请已提交".equals(Device.toast()), WAIT));
        assertEquals(master.getIntValue("uid"), user.getIntValue("master_apply"));
    }

    @Test
    public void mentorRules() throws Exception {
        JSONObject master = device.launchSignedIn(server.store, 2, MainActivity.class);
        JSONObject pupil = server.store.testUser("徒弟", 2);
        // only a matchmaker may bind a master
        Activity mentor = device.launch(new Intent(app, MentorSystemActivity.class));
        mentor.findViewById(R.id.mentor_system_my_mentor).performClick();
        assertEquals("只有红娘才可以绑定师傅", Device.toast());
        // an application is handled once; refused, it leaves no master
        master.put("matchmaker_level", 1);
        Device.get("master/apply?uid=" + master.get("uid") + "&" + Device.auth(pupil));
        String refuse = "master/apply-operation?operation=0&prentice_uid=" + pupil.get("uid") + "&" + Device.auth(master);
        assertTrue(Device.get(refuse).contains("\"ok\""));
        assertTrue(Device.get(refuse).contains("apply_err"));
        assertEquals(0, pupil.getIntValue("master"));
        assertTrue(Device.get("master/apply?uid=" + pupil.get("uid") + "&" + Device.auth(pupil)).contains("master_err"));
    }

    @Test
    public void incomeFragmentsListInvitesAndApprentices() throws Exception {
        signedInWithAnInvitedFriendAndAnApprentice();

        // the income pages of invites and of the mentor system, on the main screen
        androidx.fragment.app.FragmentActivity main = (androidx.fragment.app.FragmentActivity) device.top();
        InviteIncomeFragment invites = new InviteIncomeFragment();
        MentorIncomeFragment mentor = new MentorIncomeFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, invites).add(android.R.id.content, mentor).commitNow();
        // 20% of 30 yuan: a union master since the friend came
        assertTrue(device.runUntil(() -> com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(invites.getView()).contains("好友")
                && com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(invites.getView()).contains("6"), WAIT));
        assertTrue(device.runUntil(() -> com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(mentor.getView()).contains("小徒弟"), WAIT));
    }

    @Test
    public void incomeScreenOpensOnItsInviteTabAndTurnsToTheMentorTab() throws Exception {
        JSONObject me = signedInWithAnInvitedFriendAndAnApprentice();

        // a woman's income entry opens the screen on its invite tab, whose list shows the invited friend
        MyIncomeActivity income = fromMeTab(device, me, R.id.inviteMatchmaker, MyIncomeActivity.class);
        ViewPager bottom = income.findViewById(R.id.viewPager);
        assertTrue(device.runUntil(() -> bottom.getCurrentItem() == 1 && pageRows(income, InviteIncomeFragment.class).contains("好友"), WAIT));
        income.findViewById(R.id.mentorTab).performClick();
        assertTrue(device.runUntil(() -> bottom.getCurrentItem() == 2 && pageRows(income, MentorIncomeFragment.class).contains("小徒弟"), WAIT));
    }

    /** A matchmaker signed in on the main screen: a friend she invited has paid 30 yuan, and 小徒弟 is her apprentice. */
    private JSONObject signedInWithAnInvitedFriendAndAnApprentice() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 2, MainActivity.class);
        JSONObject invited = server.store.testUser("好友", 2);
        Device.get("user/set?key=inviter&value=Q" + me.get("uid") + "&" + Device.auth(invited));
        Device.get("pay/start?price=30&oid=1_88&" + Device.auth(invited));
        Device.get("pay/notify?oid=1_88");
        me.put("matchmaker_level", 1);
        JSONObject pupil = server.store.testUser("小徒弟", 2);
        pupil.put("matchmaker_level", 1);
        Device.get("master/apply?uid=" + me.get("uid") + "&" + Device.auth(pupil));
        Device.get("master/apply-operation?operation=1&prentice_uid=" + pupil.get("uid") + "&" + Device.auth(me));
        return me;
    }

    /** The rows of the screen's page of that class, none while it has no such page. */
    private static java.util.List<String> pageRows(MyIncomeActivity screen, Class<?> page) {
        return com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(screen.getSupportFragmentManager().getFragments().stream()
                .filter(page::isInstance).map(androidx.fragment.app.Fragment::getView).findFirst().orElse(null));
    }

    /** Taps an entry of the Me tab (MeFragment), once the tab shows the signed-in user, and returns the screen it opens. */
    static <T extends Activity> T fromMeTab(Device device, JSONObject user, int entry, Class<T> screen) {
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        main.findViewById(R.id.meTab).performClick();
        assertTrue(device.runUntil(() -> user.getString("nickname").equals(InviteJobsTest.text(main, R.id.tv_nickname)), WAIT));
        main.findViewById(entry).performClick();
        T opened = device.waitFor(screen, WAIT);
        assertNotNull(screen.getSimpleName(), opened);
        return opened;
    }

    /** The screen with its lists laid out for all their rows. */
    public static View laidOut(Activity activity) {
        return com.pelvonor.chat.modules.invite.OldInviteJobsTest.lists(activity.getWindow().getDecorView());
    }

    public static java.util.List<String> texts(Activity activity) {
        return Device.texts(laidOut(activity));
    }

    public static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
