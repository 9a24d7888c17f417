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

    /** The room screen reached through RoomInUtil, with its blind-date fragment showing the room. */
    private BlindDateRoomFragment enter(MainActivity main, int roomId) {
        RoomInUtil.INSTANCE.roomIn(main, roomId);
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        BlindDateRoomFragment fragment = (BlindDateRoomFragment) roomScreen.getSupportFragmentManager().findFragmentByTag("BlindDateRoomFragment");
        assertTrue("blind-date room shown", device.runUntil(() -> fragment.isVisible()
                && text(fragment, R.id.anchorNickname).length() > 0, WAIT));
        return fragment;
    }

    private static String text(androidx.fragment.app.Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** What another phone's app sends: a request of that user to the server. */
    private JSONObject call(JSONObject user, String route) throws Exception {
        String url = "http://127.0.0.1:" + ApiServer.API_PORT + "/" + route + (route.contains("?") ? "&" : "?")
                + "_uid=" + user.getIntValue("uid") + "&token=" + user.getString("token");
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private android.app.Dialog dialogWith(String text) {
        assertTrue("dialog " + text, device.runUntil(() -> device.dialog() != null && device.dialog().getWindow() != null
                && Device.texts(device.dialog().getWindow().getDecorView()).contains(text), WAIT));
        return device.dialog();
    }

    @Test
    public void lockedRoomAsksForItsPasswordAndPrivateRoomWaitsForTheMatchmaker() {
        JSONObject locked = hostRoom(RoomRoutes.BLIND_DATE);
        locked.put("password", "1234");
        MainActivity main = startSignedIn(1);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();

        RoomInUtil.INSTANCE.roomIn(main, locked.getIntValue("id"));
        android.app.Dialog input = dialogWith("房间已加密");
        android.widget.EditText password = input.findViewById(R.id.input_dialog_input);
        input.findViewById(R.id.input_dialog_confirm).performClick();
        assertTrue(device.runUntil(() -> Device.toast().equals("密码不能为空"), WAIT));
        RoomInUtil.INSTANCE.roomIn(main, locked.getIntValue("id"));
        input = dialogWith("房间已加密");
        ((android.widget.EditText) input.findViewById(R.id.input_dialog_input)).setText("9999");
        input.findViewById(R.id.input_dialog_confirm).performClick();
        assertTrue("wrong password refused", device.runUntil(() -> Device.toast().contains("密码错误"), WAIT));
        assertTrue(device.top() instanceof MainActivity);
        RoomInUtil.INSTANCE.roomIn(main, locked.getIntValue("id"));
        input = dialogWith("房间已加密");
        ((android.widget.EditText) input.findViewById(R.id.input_dialog_input)).setText("1234");
        input.findViewById(R.id.input_dialog_confirm).performClick();
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        assertTrue("entered with the password", device.runUntil(() -> locked.getJSONArray("audience").contains(uid), WAIT));
        device.top().findViewById(R.id.imageButton_close).performClick();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));

        // a private room: the user applies and waits for its matchmaker
        JSONObject host = server.store.userFor("phone:23300000103", 2);
        JSONObject secret = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        secret.put("is_private", 1);
        RoomInUtil.INSTANCE.roomIn(main, secret.getIntValue("id"));
        dialogWith("进入3人相亲房").findViewById(R.id.select_dialog_positive).performClick();
        assertTrue(device.runUntil(() -> Device.toast().equals("申请成功，请等待红娘确认"), WAIT));
        assertTrue(secret.getJSONArray("applies").contains(uid));
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void guestsTakingSeatsShowOnTheBlindDateRoomAndAViewerTakesTheSeatOfHisGender() throws Exception {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        JSONObject guest = server.store.userFor("phone:23300000104", 2);
        guest.put("nickname", "女嘉宾小兰");
        MainActivity main = startSignedIn(1);
        BlindDateRoomFragment fragment = enter(main, room.getIntValue("id"));

        // another phone's user takes the female seat: the room shows her
        assertEquals("ok", call(guest, "room/start-talk?id=" + room.getIntValue("id")).getString("status"));
        assertTrue("female guest shown", device.runUntil(() -> text(fragment, R.id.femaleGuestNickname).equals("女嘉宾小兰"), WAIT));

        // the viewer (male) taps his mic button: he takes the male seat
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        fragment.getView().findViewById(R.id.maleToMicButton).performClick();
        assertTrue("on the male seat", device.runUntil(() -> room.getJSONObject("seats").getIntValue("2") == uid, WAIT));
        String nickname = server.store.users.get(uid).getString("nickname");
        assertTrue("male guest shown", device.runUntil(() -> text(fragment, R.id.maleGuestNickname).equals(nickname), WAIT));
    }

    @Test
    public void backKeepsTheRoomInAFloatingWindowThatLeadsBackToIt() throws Exception {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        int roomId = room.getIntValue("id");
        MainActivity main = startSignedIn(1);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        enter(main, roomId);

        device.top().onBackPressed();
        dialogWith("使用系统悬浮窗").findViewById(R.id.select_dialog_negative).performClick();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertTrue("still in the room", room.getJSONArray("audience").contains(uid) && RoomController.getInstance().isInRoom());

        // from a list, the same room comes back from the float without entering again
        RoomInUtil.INSTANCE.roomIn(main, roomId);
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        device.top().onBackPressed();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));

        // over another screen the room floats; a tap on it goes back to the room
        main.startActivity(new android.content.Intent(main, com.pelvonor.chat.modules.homepage.HomepageActivity.class).putExtra("uid", roomId));
        assertNotNull(device.waitFor(com.pelvonor.chat.modules.homepage.HomepageActivity.class, WAIT));
        java.lang.reflect.Field field = com.torvalia.qingshu.widgets.RoomFloatingWindow.class.getDeclaredField("roomFloatingWindowView");
        field.setAccessible(true);
        View floating = (View) field.get(com.torvalia.qingshu.widgets.RoomFloatingWindow.INSTANCE);
        assertTrue("floating window shown", device.runUntil(floating::isAttachedToWindow, WAIT));
        View content = floating.findViewById(R.id.contentLayout);
        content.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        content.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        assertNotNull("back in the room", device.waitFor(BaseRoomActivity.class, WAIT));
        assertEquals(1, room.getJSONArray("audience").size());
    }

    @Test
    public void ownRoomStartsAsMatchmakerOnceVerified() {
        MainActivity main = startSignedIn(2);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        server.store.users.get(uid).put("matchmaker_level", 1);

        // the own room from a list: the start dialog; not verified, it leads to verification
        RoomInUtil.INSTANCE.roomIn(main, uid);
        assertTrue("start dialog", device.runUntil(() -> com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog() != null
                && com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog().isShowing(), WAIT));
        android.app.Dialog start = com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog();
        start.findViewById(R.id.startRoomButton).performClick();
        dialogWith("实名认证").findViewById(R.id.select_dialog_positive).performClick();
        assertNotNull(device.waitFor(com.pelvonor.chat.modules.me.AuthNameActivity2.class, WAIT));
        device.top().finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));

        // verified, the start opens the own blind-date room as its host
        server.store.users.get(uid).put("auth", new JSONObject());
        start.findViewById(R.id.startRoomButton).performClick();
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("own room", roomScreen);
        assertTrue("room open as blind date", device.runUntil(() -> server.store.rooms.containsKey(uid)
                && server.store.rooms.get(uid).getIntValue("is_live") == 1
                && RoomRoutes.BLIND_DATE.equals(server.store.rooms.get(uid).getString("room_type")), WAIT));
        assertTrue(RoomController.getInstance().isAnchor());
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(uid)), WAIT));
    }
}
