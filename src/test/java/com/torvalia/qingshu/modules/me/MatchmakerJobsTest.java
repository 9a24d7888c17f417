package com.torvalia.qingshu.modules.me;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.me.KpiActivity;
import com.pelvonor.chat.modules.me.KpiResultActivity;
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

/** The matchmaker center, applying, levels, tutorials and the exam (M17). */
@RunWith(RobolectricTestRunner.class)
public class MatchmakerJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void matchmakerCenterLeadsToLevelsAndTutorials() throws Exception {
        device.launchSignedIn(server.store, 2, MainActivity.class);
        // the Me tab's matchmaker center
        Activity center = device.launch(new Intent(app, MatchMakerCenterActivity.class));
        assertEquals(View.VISIBLE, center.findViewById(R.id.applytomaker).getVisibility());
        center.findViewById(R.id.matchmakerLevel).performClick();
        Activity level = device.waitFor(MatchmakerLevelActivity.class, WAIT);
        assertNotNull(level);
        assertTrue("levels", device.runUntil(() -> shows(level, "升级初级红娘"), WAIT));
        level.finish();
        device.waitFor(MatchMakerCenterActivity.class, WAIT);
        center.findViewById(R.id.tutorial).performClick();
        Activity tutorial = device.waitFor(VideoTutorialActivity.class, WAIT);
        assertNotNull(tutorial);
        assertTrue("tutorials", device.runUntil(() -> shows(tutorial, "如何主持一场相亲") && shows(tutorial, "红娘如何建群"), WAIT));
    }

    @Test
    public void meTabOpensTheMatchmakerLevelAndTheCollege() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("matchmaker_level", 1);
        Activity level = MentorJobsTest.fromMeTab(device, user, R.id.matchmakerLevel, MatchmakerLevelActivity.class);
        assertTrue("levels", device.runUntil(() -> shows(level, "升级中级红娘"), WAIT));
        level.finish();
        Activity college = MentorJobsTest.fromMeTab(device, user, R.id.college, VideoTutorialActivity.class);
        assertTrue("tutorials", device.runUntil(() -> shows(college, "如何主持一场相亲") && shows(college, "红娘如何建群"), WAIT));
    }

    @Test
    public void applyToBecomeMatchmakerThenRiseALevel() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        // passed the exam before
        user.put("exam_score", 100);
        Activity center = device.launch(new Intent(app, MatchMakerCenterActivity.class));
        center.findViewById(R.id.applytomaker).performClick();
        Activity apply = device.waitFor(MatchmakerActivity.class, WAIT);
        assertNotNull(apply);
        TextView button = apply.findViewById(R.id.applyToMatchMaker);
        assertTrue(device.runUntil(button::isClickable, WAIT));
        button.performClick();
        device.dialog().findViewById(R.id.common_edit_confirm).performClick();
        assertTrue(device.runUntil(() -> "申请已提交".equals(Device.toast()), WAIT));
        assertEquals(1, user.getIntValue("matchmaker_level"));
        assertTrue(device.runUntil(() -> "申请审核中".contentEquals(button.getText()), WAIT));

        // three friends bound him as master: the next look at the levels rises one
        for (int i = 0; i < 3; i++) {
            JSONObject friend = server.store.testUser("朋友" + i, 2);
            Device.get("user/set?key=inviter&value=Q" + user.get("uid") + "&" + Device.auth(friend));
        }
        Activity level = device.launch(new Intent(app, MatchmakerLevelActivity.class));
        assertTrue(device.runUntil(() -> shows(level, "升级高级红娘"), WAIT));
        assertEquals(2, user.getIntValue("matchmaker_level"));
    }

    @Test
    public void matchmakerRules() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        JSONObject other = server.store.testUser("引荐人", 2);
        String auth = Device.auth(user);
        // no application before the exam is passed; a named mentor must be a matchmaker
        assertTrue(Device.get("user/apply-matchmaker?" + auth).contains("apply_err"));
        assertTrue(Device.get("user/matchmaker-step?uid=" + other.get("uid") + "&" + auth).contains("mentor_err"));
        other.put("matchmaker_level", 1);
        assertTrue(Device.get("user/matchmaker-step?uid=" + other.get("uid") + "&" + auth).contains("\"ok\""));
        assertTrue(Device.get("user/info?infos=service_matchmarker_uid&" + auth).contains("\"" + other.get("uid") + "\""));
        // a wrong exam scores less and may be taken again
        assertTrue(Device.get("exam/mark?exam=%7B%220%22:%7B%22qid%22:%221%22,%22aid%22:%22101%22%7D%7D&" + auth).contains("\"score\":33"));
        assertEquals(33, user.getIntValue("exam_score"));
    }

    @Test
    public void takeTheExamFromTheApplication() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        Activity apply = device.launch(new Intent(app, MatchmakerActivity.class));
        RecyclerView steps = apply.findViewById(R.id.recyclerview);
        assertTrue(device.runUntil(() -> laidOut(steps).getChildCount() == 1, WAIT));
        steps.getChildAt(0).findViewById(R.id.item_status).performClick();
        Activity exam = device.waitFor(KpiActivity.class, WAIT);
        assertNotNull(exam);
        ViewPager pager = exam.findViewById(R.id.view_pager);
        assertTrue("questions", device.runUntil(() -> pager.getAdapter().getCount() == 3, WAIT));
        answer(pager, 0, 0);
        page(pager, 0).findViewById(R.id.tv_right).performClick();
        answer(pager, 1, 1);
        page(pager, 1).findViewById(R.id.tv_right).performClick();
        answer(pager, 2, 0);
        answer(pager, 2, 2);
        assertEquals("A, C", ((TextView) page(pager, 2).findViewById(R.id.curr_answer)).getText().toString());
        page(pager, 2).findViewById(R.id.ll_commit).performClick();
        Activity result = device.waitFor(KpiResultActivity.class, WAIT);
        assertNotNull(result);
        assertEquals("100", ((TextView) result.findViewById(R.id.score)).getText().toString());
        assertEquals(100, user.getIntValue("exam_score"));
    }

    private static boolean shows(Activity activity, String text) {
        return Device.texts(activity.getWindow().getDecorView()).contains(text);
    }

    private static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The page of a question, by its number. */
    private View page(ViewPager pager, int position) {
        device.pump();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (((TextView) child.findViewById(R.id.question_name)).getText().toString().startsWith((position + 1) + ".")) {
                return child;
            }
        }
        throw new AssertionError("no page " + position);
    }

    private void answer(ViewPager pager, int question, int option) {
        RecyclerView options = laidOut((RecyclerView) page(pager, question).findViewById(R.id.answer_opt));
        ((ViewGroup) options.getChildAt(option)).findViewById(R.id.answer_rl).performClick();
        laidOut(options);
    }
}
