package com.pelvonor.chat.modules.invite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.torvalia.qingshu.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import server.AppTest;
import server.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The older invite page and the invite rankings (M17). */
@RunWith(RobolectricTestRunner.class)
public class OldInviteJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void invitePageShowsTheInviteIncome() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject pupil = server.store.testUser("徒弟", 2);
        Device.get("user/set?key=inviter&value=Q" + me.get("uid") + "&" + Device.auth(pupil));
        Device.get("pay/start?price=98&oid=1_77&" + Device.auth(pupil));
        Device.get("pay/notify?oid=1_77");

        // what the teacher reward's "get an apprentice" button starts
        Activity invite = device.launch(new Intent(app, InviteActivity.class));
        TextView income = invite.findViewById(R.id.tvIntegralNum);
        // 20% of 98 yuan (a union master since the apprentice came)
        assertTrue(device.runUntil(() -> "19".contentEquals(income.getText()), WAIT));
        assertEquals("金币", ((TextView) invite.findViewById(R.id.type)).getText().toString());

        // its detail, then the friends invited
        invite.findViewById(R.id.rightIncomeBtn).performClick();
        Activity detail = device.waitFor(com.pelvonor.chat.modules.me.IntegralCountActivity.class, WAIT);
        assertTrue("income detail", device.runUntil(() -> rows(detail.findViewById(R.id.fragment)).containsAll(Arrays.asList("徒弟充值98元", "19")), WAIT));
        detail.findViewById(R.id.month_rb).performClick();
        assertTrue("invited", device.runUntil(() -> rows(detail.findViewById(R.id.fragment)).contains("徒弟"), WAIT));
    }

    @Test
    public void inviteRankingsListTeachersAndPayTheirPrize() throws Exception {
        JSONObject me = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject rival = server.store.testUser("对手", 2);
        for (int i = 0; i < 2; i++) {
            Device.get("user/set?key=inviter&value=Q" + me.get("uid") + "&" + Device.auth(server.store.testUser("徒" + i, 2)));
        }
        Device.get("user/set?key=inviter&value=Q" + rival.get("uid") + "&" + Device.auth(server.store.testUser("徒x", 2)));

        // the rankings shown over the invite page
        FragmentActivity invite = (FragmentActivity) device.launch(new Intent(app, InviteActivity.class));
        InviteRankFragment rank = new InviteRankFragment();
        invite.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rank).commitNow();
        // the day's list and the teachers' list, with its prizes, each answer on its own
        assertTrue("teachers", device.runUntil(() -> rows(rank.getView()).contains("对手") && rows(rank.getView()).contains("200金币"), WAIT));

        String claim = "rank/index?type=invite&time_type=teacher&receive=1&rank=1&" + Device.auth(me);
        assertTrue(Device.get(claim).contains("领取成功"));
        assertEquals(200, me.getLongValue("coins"));
        assertTrue(Device.get(claim).contains("prize_err"));
        assertTrue(Device.get("rank/index?type=invite&time_type=teacher&receive=1&rank=1&" + Device.auth(rival)).contains("prize_err"));
        assertTrue(Device.get("rank/index?type=invite&time_type=day&" + Device.auth(rival)).contains("\"rank\":2"));
    }

    /** The view with every list in it laid out tall enough for all its rows, as the user scrolls through them. */
    public static android.view.View lists(android.view.View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                    android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 4000);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                lists(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return view;
    }

    /** The texts of a view's lists and all else it shows. */
    public static java.util.List<String> rows(android.view.View view) {
        return view == null ? new java.util.ArrayList<>() : Device.texts(lists(view));
    }

}
