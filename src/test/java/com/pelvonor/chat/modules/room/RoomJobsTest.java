package com.pelvonor.chat.modules.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.room.BlindDateRoomFragment;
import com.torvalia.qingshu.util.RoomInUtil;
import com.yixin.qingshu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ApiServer;
import server.Device;
import server.RoomRoutes;

/** Rooms: enter from a list (RoomInUtil), be in the room, the blind-date room (M03, M04). */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    private static final long WAIT = 20_000;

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

    /** A host's blind-date room, and the viewer signed in and on the main screen. */
    private JSONObject hostRoom(String type) {
        JSONObject host = server.store.userFor("phone:23300000101", 2);
        host.put("nickname", "红娘小美");
        return RoomRoutes.createRoom(server.store, host.getIntValue("uid"), type);
    }

    private MainActivity startSignedIn(int gender) {
        device.signIn(server.store, "23300000102", gender);
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull("main screen", main);
        // the profile the start loads (it prepares the AV engine) is in
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        return main;
    }

    @Test
    public void enterBlindDateRoomFromListShowsHostAndJoinsRoomTopic() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        int roomId = room.getIntValue("id");
        MainActivity main = startSignedIn(1);

        RoomInUtil.INSTANCE.roomIn(main, roomId);
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        BlindDateRoomFragment fragment = (BlindDateRoomFragment) roomScreen.getSupportFragmentManager().findFragmentByTag("BlindDateRoomFragment");
        assertTrue("blind-date room shown", device.runUntil(() -> fragment.isVisible()
                && "红娘小美".contentEquals(((TextView) fragment.getView().findViewById(R.id.anchorNickname)).getText()), WAIT));
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        assertTrue("in the room's audience", room.getJSONArray("audience").contains(uid));
        assertTrue("room topic subscribed", device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(roomId)), WAIT));
        assertTrue(RoomController.getInstance().isInRoom());

        // the close button leaves the room: out of its audience and off its topic
        roomScreen.findViewById(R.id.imageButton_close).performClick();
        assertTrue("left the room", device.runUntil(() -> !room.getJSONArray("audience").contains(uid)
                && !server.broker.isSubscribed(RoomRoutes.topic(roomId)), WAIT));
        assertTrue(device.top() instanceof MainActivity);
    }
}
