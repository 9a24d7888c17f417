package com.torvalia.qingshu.modules.room;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.util.StartBlindDateUtil;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppTest;
import server.Device;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** In a host's own blind-date room: the room task widget (ROOM_TASK) and the task-income notice. */
@RunWith(RobolectricTestRunner.class)
public class RoomTaskJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    @Test
    public void hostingPausesTaskIncomeWithoutGuestsAndTheRoomTaskIsClaimed() {
        JSONObject host = device.signIn(server.store, "233" + Store.randomDigits(8), 2);
        host.put("avatar", "upload/me.jpg");
        host.put("matchmaker_level", 1);
        host.put("auth", new JSONObject());
        int uid = host.getIntValue("uid");
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        // the host starts her own blind-date room
        RoomInUtil.INSTANCE.roomIn(main, uid);
        assertTrue("start dialog", device.runUntil(() -> StartBlindDateUtil.INSTANCE.getStartRoomDialog() != null
                && StartBlindDateUtil.INSTANCE.getStartRoomDialog().isShowing(), WAIT));
        StartBlindDateUtil.INSTANCE.getStartRoomDialog().findViewById(R.id.startRoomButton).performClick();
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        assertTrue(device.runUntil(() -> server.store.rooms.containsKey(uid) && RoomController.getInstance().isAnchor(), WAIT));
        JSONObject room = server.store.rooms.get(uid);
        BlindDateRoomFragment fragment = (BlindDateRoomFragment) roomScreen.getSupportFragmentManager().findFragmentByTag("BlindDateRoomFragment");
        assertTrue(device.runUntil(() -> fragment.isVisible(), WAIT));
        View page = fragment.getView();

        // no guest on a seat: the next heartbeat pauses the task income
        TextView pause = page.findViewById(R.id.pauseTaskHint);
        device.skip(10_000);
        assertTrue("income paused", device.runUntil(() -> pause.getVisibility() == View.VISIBLE
                && pause.getText().toString().contains("暂无嘉宾"), WAIT));
        // the room task: the avatar task is done and can be claimed in the room
        View widget = page.findViewById(R.id.roomTaskView);
        assertTrue("room task shown", device.runUntil(() -> widget.getVisibility() == View.VISIBLE
                && Device.texts(widget).contains("领取"), WAIT));
        // claimed just after a heartbeat: one whose room_task came between the claim and its answer would move the widget on twice
        assertTrue(device.runUntilAnswered("task_income", () -> device.skip(3_000), WAIT));
        widget.findViewById(R.id.receiveButton).performClick();
        assertTrue("claimed", device.runUntil(() -> host.getLongValue("money") == 2, WAIT));
        assertTrue("next task", device.runUntil(() -> Device.texts(widget).contains("首次充值"), WAIT));
        widget.findViewById(R.id.taskLayout).performClick();
        assertTrue("task dialog", device.runUntil(() -> device.dialog() instanceof RoomTaskDialog, WAIT));
        device.dialog().dismiss();

        // a guest takes a seat: the income counts again
        JSONObject guest = server.store.testUser("嘉宾", 1);
        room.getJSONObject("seats").put("2", guest.getIntValue("uid"));
        device.skip(10_000);
        assertTrue("income again", device.runUntil(() -> pause.getVisibility() == View.GONE, WAIT));
        assertEquals(0, host.getIntValue("voice_stopped"));
    }
}
