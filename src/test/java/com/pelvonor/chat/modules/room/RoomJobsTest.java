package com.pelvonor.chat.modules.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppTest;
import server.Broker;
import server.Device;
import server.RoomRoutes;
import server.RoomUiRoutes;

/** Rooms: enter from a list (RoomInUtil), be in the room, the blind-date room (M03, M04). */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    /** A host's blind-date room, and the viewer signed in and on the main screen. */
    private JSONObject hostRoom(String type) {
        JSONObject host = server.store.testUser("红娘小美", 2);
        return RoomRoutes.createRoom(server.store, host.getIntValue("uid"), type);
    }

    private MainActivity startSignedIn(int gender) {
        device.launchSignedIn(server.store, gender, MainActivity.class);
        // the profile the start loads (it prepares the AV engine) is in
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        return (MainActivity) device.top();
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

    @Test
    public void viewerChatsInTheBlindDateRoom() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        enter(startSignedIn(1), room.getIntValue("id"));

        // the room is open for chat: the chat button opens the input, the line reaches the room
        RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList()
                .findViewById(R.id.sendMessage).performClick();
        com.torvalia.qingshu.modules.room.RoomInputActivity input = device.waitFor(com.torvalia.qingshu.modules.room.RoomInputActivity.class, WAIT);
        assertNotNull("input screen", input);
        ((android.widget.EditText) input.findViewById(R.id.inputEdit)).setText("红娘好");
        input.findViewById(R.id.moreOrSendButton).performClick();
        assertTrue("sent", device.runUntil(() -> room.getJSONArray("room_msg_history").toJSONString().contains("红娘好"), WAIT));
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
    private static JSONObject call(JSONObject user, String route) throws Exception {
        return com.alibaba.fastjson.JSON.parseObject(Device.get(route + (route.contains("?") ? "&" : "?") + Device.auth(user)));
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
        // the room has answered the app (it listens on the room's topic) before the user leaves it
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(locked.getIntValue("id"))), WAIT));
        device.top().findViewById(R.id.imageButton_close).performClick();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));

        // a private room: the user applies and waits for its matchmaker
        JSONObject host = server.store.testUser("红娘小丽", 2);
        JSONObject secret = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        secret.put("is_private", 1);
        RoomInUtil.INSTANCE.roomIn(main, secret.getIntValue("id"));
        dialogWith("进入3人相亲房").findViewById(R.id.select_dialog_positive).performClick();
        assertTrue(device.runUntil(() -> Device.toast().equals("申请成功，请等待红娘确认"), WAIT));
        assertTrue(secret.getJSONArray("applies").contains(uid));
        assertTrue(device.top() instanceof MainActivity);
    }

    @Test
    public void guestsOnTheSeatsShowOnTheBlindDateRoomAndAViewerTakesTheSeatOfHisGender() throws Exception {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        JSONObject guest = server.store.testUser("女嘉宾小兰", 2);
        // another phone's user took the female seat before the viewer enters: the room shows her as it opens
        assertEquals("ok", call(guest, "room/start-talk?id=" + room.getIntValue("id")).getString("status"));
        MainActivity main = startSignedIn(1);
        BlindDateRoomFragment fragment = enter(main, room.getIntValue("id"));
        assertTrue("female guest shown", device.runUntil(() -> text(fragment, R.id.femaleGuestNickname).equals("女嘉宾小兰")
                && fragment.getView().findViewById(R.id.femaleGuestEmptyLayout).getVisibility() != View.VISIBLE, WAIT));
        JSONObject other = server.store.testUser("观众小芳", 2);
        call(other, "room/in?id=" + room.getIntValue("id"));
        call(other, "room/end-talk?id=" + room.getIntValue("id") + "&uid=" + guest.getIntValue("uid"));
        assertEquals("only the host takes another off the mic", guest.getIntValue("uid"), room.getJSONObject("seats").getIntValue("3"));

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

    @Test
    public void aMatchmakerSwitchesFromARoomToHerOwnOnTheSameScreenAndClosingItLeavesNoRoomBehind() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        MainActivity main = startSignedIn(2);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        server.store.users.get(uid).put("matchmaker_level", 1);
        server.store.users.get(uid).put("auth", new JSONObject());
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        BlindDateRoomFragment fragment = enter(main, room.getIntValue("id"));
        Activity roomScreen = device.top();

        // 换房间: the start dialog opens her own room in the room screen there is
        fragment.getView().findViewById(R.id.switchRoomButton).performClick();
        assertTrue("start dialog", device.runUntil(() -> com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog() != null
                && com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog().isShowing(), WAIT));
        com.torvalia.qingshu.util.StartBlindDateUtil.INSTANCE.getStartRoomDialog().findViewById(R.id.startRoomButton).performClick();
        assertTrue("own room open", device.runUntil(() -> server.store.rooms.containsKey(uid)
                && server.store.rooms.get(uid).getIntValue("is_live") == 1 && RoomController.getInstance().isAnchor()
                && RoomController.getInstance().getRoomManager().getRoomStateInfo() != null
                && RoomController.getInstance().getRoomManager().getRoomStateInfo().getId() == uid, WAIT));
        assertTrue(device.top() == roomScreen);
        device.skip(500); // the screen starts a room it is handed 200 ms later (BaseRoomActivity.onParseIntent)

        // she closes it: the main screen, no room screen under it
        roomScreen.findViewById(R.id.imageButton_close).performClick();
        dialogWith("确定要关闭房间吗？").findViewById(R.id.select_dialog_positive).performClick();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertEquals(0, server.store.rooms.get(uid).getIntValue("is_live"));
    }

    @Test
    public void invitedToASeatTheUserAcceptsAndGoesOnItsMic() throws Exception {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        JSONObject host = server.store.users.get(room.getIntValue("uid"));
        MainActivity main = startSignedIn(1);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(uid)), WAIT));

        // the host's phone invites him: the invitation shows; declined, it is gone
        assertEquals("ok", call(host, "user/invite-seat?room_id=" + room.getIntValue("id") + "&to_uid=" + uid).getString("status"));
        android.app.Dialog invite = dialogWith("红娘小美");
        invite.findViewById(R.id.cancelButton).performClick();
        assertTrue(device.runUntil(() -> !invite.isShowing(), WAIT));
        assertTrue(room.getJSONArray("invited").isEmpty());

        // invited again, he accepts: in the room and on the male seat
        call(host, "user/invite-seat?room_id=" + room.getIntValue("id") + "&to_uid=" + uid);
        android.app.Dialog again = dialogWith("红娘小美");
        again.findViewById(R.id.acceptButton).performClick();
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        assertTrue("on the male seat", device.runUntil(() -> room.getJSONObject("seats").getIntValue("2") == uid, WAIT));
    }

    @Test
    public void hostTakesAGuestOffTheMicKicksAnotherAndOpensAProfile() throws Exception {
        BlindDateRoomFragment fragment = hostInOwnRoom();
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        JSONObject room = server.store.rooms.get(uid);
        JSONObject male = server.store.testUser("男嘉宾小明", 1);
        call(male, "room/in?id=" + uid);
        call(male, "room/start-talk?id=" + uid);
        assertTrue("guest shown", device.runUntil(() -> text(fragment, R.id.maleGuestNickname).equals("男嘉宾小明"), WAIT));

        // the host taps the guest: off the mic
        fragment.getView().findViewById(R.id.maleGuestLiveRect).performClick();
        Device.click(dialogWith("下麦").getWindow().getDecorView(), "下麦");
        assertTrue("seat freed", device.runUntil(() -> room.getJSONObject("seats").getIntValue("2") == 0
                && fragment.getView().findViewById(R.id.maleGuestEmptyLayout).getVisibility() == View.VISIBLE, WAIT));
        // no gift to the empty seat
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.sendGiftToMaleGuestButton).getVisibility());

        // back on the mic, then kicked after the confirm
        call(male, "room/start-talk?id=" + uid);
        assertTrue(device.runUntil(() -> text(fragment, R.id.maleGuestNickname).equals("男嘉宾小明")
                && fragment.getView().findViewById(R.id.maleGuestEmptyLayout).getVisibility() != View.VISIBLE
                && fragment.getView().findViewById(R.id.sendGiftToMaleGuestButton).getVisibility() == View.VISIBLE, WAIT));
        fragment.getView().findViewById(R.id.maleGuestLiveRect).performClick();
        Device.click(dialogWith("踢出房间").getWindow().getDecorView(), "踢出房间");
        dialogWith("将该用户踢出房间?").findViewById(R.id.select_dialog_positive).performClick();
        assertTrue(device.runUntil(() -> Device.toast().equals("踢出成功！"), WAIT));
        assertTrue("out of the room", !room.getJSONArray("audience").contains(male.getIntValue("uid"))
                && room.getJSONObject("seats").getIntValue("2") == 0);

        assertEquals("kicked", call(male, "room/in?id=" + uid).getString("err_code"));

        // a seated guest's profile
        JSONObject female = server.store.testUser("女嘉宾小雪", 2);
        call(female, "room/in?id=" + uid);
        call(female, "room/start-talk?id=" + uid);
        assertTrue(device.runUntil(() -> fragment.getView().findViewById(R.id.femaleGuestEmptyLayout).getVisibility() != View.VISIBLE, WAIT));
        fragment.getView().findViewById(R.id.femaleGuestLiveRect).performClick();
        Device.click(dialogWith("个人主页").getWindow().getDecorView(), "个人主页");
        com.pelvonor.chat.modules.homepage.HomepageActivity profile = device.waitFor(com.pelvonor.chat.modules.homepage.HomepageActivity.class, WAIT);
        assertNotNull(profile);
        assertEquals(female.getIntValue("uid"), profile.getIntent().getIntExtra("uid", 0));
    }

    /** The host signed in, in the own open blind-date room. */
    private BlindDateRoomFragment hostInOwnRoom() {
        MainActivity main = startSignedIn(2);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        server.store.users.get(uid).put("matchmaker_level", 1);
        server.store.users.get(uid).put("auth", new JSONObject());
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        RoomRoutes.createRoom(server.store, uid, RoomRoutes.BLIND_DATE);
        return enter(main, uid);
    }

    @Test
    public void hostInvitesAViewerOfTheRoomToTheMaleSeat() throws Exception {
        BlindDateRoomFragment fragment = hostInOwnRoom();
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        JSONObject room = server.store.rooms.get(uid);
        JSONObject viewer = server.store.testUser("观众小王", 1);
        call(viewer, "room/in?id=" + uid);

        fragment.getView().findViewById(R.id.maleToMicButton).performClick();
        android.app.Dialog invite = dialogWith("观众小王");
        androidx.recyclerview.widget.RecyclerView list = invite.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.inviteButton).performClick();
        assertTrue("invited", device.runUntil(() -> room.getJSONArray("invited").contains(viewer.getIntValue("uid")), WAIT));
    }

    @Test
    public void hostOfAPrivateRoomAcceptsAnApplicant() throws Exception {
        hostInOwnRoom();
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        JSONObject room = server.store.rooms.get(uid);
        room.put("is_private", 1);
        JSONObject applicant = server.store.testUser("申请的小李", 1);
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(uid)), WAIT));

        // his phone applies for the seat: the host sees him and accepts
        assertEquals("ok", call(applicant, "user/apply-seat?room_id=" + uid).getString("status"));
        android.app.Dialog apply = dialogWith("申请的小李");
        apply.findViewById(R.id.acceptButton).performClick();
        // the dialog closes on the server's answer (one left open would hold back every later invitation)
        assertTrue("let in", device.runUntil(() -> room.getJSONArray("invited").contains(applicant.getIntValue("uid"))
                && room.getJSONArray("applies").isEmpty() && !apply.isShowing(), WAIT));
    }

    @Test
    public void roomEndedByItsHostShowsTheSummaryWhereTheViewerFollowsTheHost() throws Exception {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        int hostUid = room.getIntValue("uid");
        MainActivity main = startSignedIn(1);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        enter(main, hostUid);

        call(server.store.users.get(hostUid), "room/end-live");
        com.torvalia.qingshu.modules.room.RoomEndActivity end = device.waitFor(com.torvalia.qingshu.modules.room.RoomEndActivity.class, WAIT);
        assertNotNull("summary", end);
        assertTrue(device.runUntil(() -> "红娘小美".contentEquals(((TextView) end.findViewById(R.id.nickname)).getText())
                && "1".contentEquals(((TextView) end.findViewById(R.id.viewCount)).getText()), WAIT));
        end.findViewById(R.id.fav).performClick();
        assertTrue("follows the host", device.runUntil(() -> server.store.follows.contains(uid + ":" + hostUid), WAIT));
        assertTrue(device.runUntil(() -> "已关注".contentEquals(((TextView) end.findViewById(R.id.fav)).getText()), WAIT));

        // the closed room can't be entered: its summary shows again
        end.finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        RoomInUtil.INSTANCE.roomIn(main, hostUid);
        assertNotNull(device.waitFor(com.torvalia.qingshu.modules.room.RoomEndActivity.class, WAIT));
    }

    @Test
    public void viewerChecksInOnceAfterTheCaptcha() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        MainActivity main = startSignedIn(1);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        BlindDateRoomFragment fragment = enter(main, room.getIntValue("id"));
        View checkIn = fragment.getView().findViewById(R.id.checkInButton);
        assertTrue(device.runUntil(() -> checkIn.getVisibility() == View.VISIBLE, WAIT));

        checkIn.performClick();
        assertNotNull(dialogWith("签到成功"));
        assertEquals(View.GONE, checkIn.getVisibility());
        assertEquals(1, server.store.users.get(uid).getJSONArray("room_check_ins").size());
    }

    @Test
    public void hostLocksItsGuestsAsACoupleOnceBothAgree() throws Exception {
        BlindDateRoomFragment fragment = hostInOwnRoom();
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        JSONObject male = server.store.testUser("男嘉宾小刚", 1);
        JSONObject female = server.store.testUser("女嘉宾小丽", 2);
        for (JSONObject guest : new JSONObject[]{male, female}) {
            call(guest, "room/in?id=" + uid);
            call(guest, "room/start-talk?id=" + uid);
        }
        assertTrue(device.runUntil(() -> fragment.getView().findViewById(R.id.maleGuestEmptyLayout).getVisibility() != View.VISIBLE
                && fragment.getView().findViewById(R.id.femaleGuestEmptyLayout).getVisibility() != View.VISIBLE, WAIT));

        // the host's lock-couple button (set up by the fragment's handler) opens the dialog
        View lock = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList().getLockCoupleButton();
        assertTrue(device.runUntil(() -> lock.getVisibility() == View.VISIBLE, WAIT));
        lock.performClick();
        android.app.Dialog dialog = dialogWith(male.getString("nickname"));
        dialog.findViewById(R.id.lockButton).performClick();
        assertTrue(device.runUntil(() -> Device.toast().equals("锁定情侣邀请已发送，等待男女嘉宾同意"), WAIT));

        // both guests agree: a couple
        for (JSONObject guest : new JSONObject[]{male, female}) {
            call(guest, "user/handle-lock-couple?accept=1&room_id=" + uid + "&male_uid=" + male.getIntValue("uid") + "&female_uid=" + female.getIntValue("uid"));
        }
        assertTrue(device.runUntil(() -> Device.toast().endsWith("锁定了情侣关系"), WAIT));
        assertTrue(server.store.lockedCouples.contains(male.getIntValue("uid") + ":" + female.getIntValue("uid")));
    }

    @Test
    public void viewerQueuesForTheTakenSeatOfHisGenderAndMayLeaveTheQueue() throws Exception {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        int roomId = room.getIntValue("id");
        MainActivity main = startSignedIn(1);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        BlindDateRoomFragment fragment = enter(main, roomId);
        JSONObject other = server.store.testUser("男嘉宾小强", 1);
        call(other, "room/in?id=" + roomId);
        call(other, "room/start-talk?id=" + roomId);
        assertTrue(device.runUntil(() -> fragment.getView().findViewById(R.id.maleGuestEmptyLayout).getVisibility() != View.VISIBLE, WAIT));

        // his seat is taken: the mic list, where he asks for the seat and is queued
        fragment.getView().findViewById(R.id.micListButton).performClick();
        android.app.Dialog list = device.dialog();
        assertTrue(list instanceof com.torvalia.qingshu.modules.room.WantTalkListDialog);
        list.findViewById(R.id.requestMicButton).performClick();
        assertTrue("queued", device.runUntil(() -> room.getJSONArray("want_talk").contains(uid), WAIT));
        assertNotNull(dialogWith("已申请上麦，请等待主持人同意"));

        // asking again: already waiting; he withdraws
        list.findViewById(R.id.requestMicButton).performClick();
        dialogWith("你已在排麦中，前面还有0人，是否继续等待？").findViewById(R.id.select_dialog_negative).performClick();
        assertTrue("left the queue", device.runUntil(() -> !room.getJSONArray("want_talk").contains(uid), WAIT));
    }

    @Test
    public void aRoomThatAsksForASharePromptsItBeforeTheSeat() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        room.put("force_share", 1);
        MainActivity main = startSignedIn(1);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        BlindDateRoomFragment fragment = enter(main, room.getIntValue("id"));

        fragment.getView().findViewById(R.id.maleToMicButton).performClick();
        android.app.Dialog share = dialogWith("分享房间给好友后即可上麦相亲");
        assertEquals(0, room.getJSONObject("seats").getIntValue("2"));
        share.findViewById(R.id.shareToQQ).performClick();
        assertTrue("shared", device.runUntil(() -> !share.isShowing(), WAIT));

        // then the seat
        fragment.getView().findViewById(R.id.maleToMicButton).performClick();
        assertTrue(device.runUntil(() -> room.getJSONObject("seats").getIntValue("2") == uid, WAIT));
    }

    @Test
    public void shareTheRoomToQQFromTheRoomsSharePanel() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        MainActivity main = startSignedIn(1);
        enter(main, room.getIntValue("id"));
        View messages = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper().getRoomMessageList();

        messages.findViewById(R.id.shareButton).performClick();
        android.widget.PopupWindow panel = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue("share panel", panel.isShowing());
        device.skip(1000);
        panel.getContentView().findViewById(R.id.ll_share_qq).performClick();
        assertTrue("shared to QQ", device.runUntil(() -> Device.toast().equals("分享成功"), WAIT));
    }

    @Test
    public void aSeatIsDroppedWhenNoHeartbeatIsAnsweredForAMinute() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        MainActivity main = startSignedIn(1);
        BlindDateRoomFragment fragment = enter(main, room.getIntValue("id"));
        fragment.getView().findViewById(R.id.maleToMicButton).performClick();
        assertTrue("seated", device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().seat != 0, WAIT));

        // heartbeats keep the seat; once the server stops answering, the watchdog clears it after 60 s
        device.skip(30_000);
        assertTrue(RoomController.getInstance().getBaseRoomHelper().seat != 0);
        server.stop();
        device.skip(61_000);
        assertTrue("seat cleared", device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().seat == 0, WAIT));
    }

    @Test
    public void swipingUpMovesOnToTheNextOpenRoom() throws Exception {
        JSONObject first = hostRoom(RoomRoutes.BLIND_DATE);
        JSONObject other = server.store.testUser("红娘小云", 2);
        JSONObject next = RoomRoutes.createRoom(server.store, other.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        MainActivity main = startSignedIn(1);

        com.pelvonor.chat.modules.room.activities.BaseRoomActivity2.toBaseRoomActivity(main, first.getString("id"), "", "", main.findViewById(android.R.id.content));
        Activity rooms = device.waitFor(com.pelvonor.chat.modules.room.activities.BaseRoomActivity2.class, WAIT);
        assertNotNull("swipe screen", rooms);
        View gestures = rooms.findViewById(R.id.gestureLayout);
        assertTrue("opened on the room", device.runUntil(() -> first.getString("id").equals(Device.field(rooms, "roomId")) && gestures.isEnabled(), WAIT));

        // a drag up of a third of the screen: the next open room is fetched and the screen settles on it
        int height = rooms.findViewById(R.id.cover).getHeight();
        assertTrue(height > 0);
        touch(gestures, android.view.MotionEvent.ACTION_DOWN, 10);
        touch(gestures, android.view.MotionEvent.ACTION_MOVE, -40);
        touch(gestures, android.view.MotionEvent.ACTION_MOVE, -41 - height / 3);
        touch(gestures, android.view.MotionEvent.ACTION_UP, -41 - height / 3);
        device.skip(300);
        assertTrue("next room", device.runUntil(() -> next.getString("id").equals(Device.field(rooms, "roomId")), WAIT));
    }

    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 100, y, 0));
    }

    @Test
    public void adjustingBeautyShowsTheBeautyPanel() {
        MainActivity main = startSignedIn(2);
        main.startActivity(new android.content.Intent(main, com.torvalia.qingshu.modules.room.AdjustmentBeautyActivity.class));
        com.torvalia.qingshu.modules.room.AdjustmentBeautyActivity beauty = device.waitFor(com.torvalia.qingshu.modules.room.AdjustmentBeautyActivity.class, WAIT);
        assertNotNull("beauty screen", beauty);
        assertTrue("beauty panel", device.runUntil(() -> beauty.getSupportFragmentManager().findFragmentByTag("AdjustmentBeauty") != null
                && device.dialog() != null && Device.texts(device.dialog().getWindow().getDecorView()).contains("美颜"), WAIT));
    }

    @Test
    public void aVoiceRoomShowsTheVoiceFragmentAndTheRoomsMessagePanel() {
        JSONObject host = server.store.testUser("主播小云", 2);
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        MainActivity main = startSignedIn(1);
        RoomInUtil.INSTANCE.roomIn(main, room.getIntValue("id"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        androidx.fragment.app.FragmentManager fragments = roomScreen.getSupportFragmentManager();
        assertTrue("voice room shown", device.runUntil(() -> fragments.findFragmentByTag("VoiceRoomFragment").isVisible()
                && Device.texts(fragments.findFragmentByTag("VoiceRoomFragment").getView()).contains(room.getString("room_title")), WAIT));
        assertFalse(fragments.findFragmentByTag("BlindDateRoomFragment").isVisible());
        assertFalse(fragments.findFragmentByTag("LiveRoomFragment").isVisible());
        assertTrue("the animation overlay", fragments.findFragmentByTag("RoomAnimationFragment").isVisible());

        // the private-message button opens the message panel over the room; back closes it, the room stays
        View messages = RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper().getRoomMessageList();
        messages.findViewById(R.id.voicePrivateMsgButton).performClick();
        assertTrue("message panel", device.runUntil(() -> fragments.findFragmentById(R.id.room_message_fragment_container) != null
                && fragments.findFragmentById(R.id.room_message_fragment_container).isVisible(), WAIT));
        roomScreen.onBackPressed();
        assertTrue(device.runUntil(() -> !fragments.findFragmentById(R.id.room_message_fragment_container).isVisible(), WAIT));
        assertTrue(device.top() == roomScreen && RoomController.getInstance().isInRoom());
    }

    /** One side of a PK: the host whose room it is. */
    private static JSONObject pkSide(JSONObject host, long score) {
        JSONObject user = new JSONObject();
        user.put("id", host.getString("uid"));
        user.put("live_code", "stream_" + host.getIntValue("uid"));
        user.put("nickname", host.getString("nickname"));
        user.put("avatar", host.getString("avatar"));
        JSONObject side = new JSONObject();
        side.put("user", user);
        side.put("score", score);
        side.put("avatars", new com.alibaba.fastjson.JSONArray());
        return side;
    }

    @Test
    public void aLiveRoomInAPKShowsThePKAndItsPunishmentOverTheLiveRoom() {
        JSONObject room = hostRoom(RoomRoutes.BLIND_DATE);
        JSONObject rival = server.store.testUser("对手小红", 2);
        JSONObject pk = new JSONObject();
        // in its punishment stage: the host won, the rival sings
        pk.put("status", 2);
        pk.put("punish_time", 60);
        pk.put("result", "1");
        pk.put("punish", "唱一首情歌");
        pk.put("info1", pkSide(server.store.users.get(room.getIntValue("uid")), 10));
        pk.put("info2", pkSide(rival, 20));
        room.put("pk_info", pk);
        MainActivity main = startSignedIn(1);
        enter(main, room.getIntValue("id"));

        androidx.fragment.app.FragmentManager fragments = ((BaseRoomActivity) device.top()).getSupportFragmentManager();
        androidx.fragment.app.Fragment pkScreen = fragments.findFragmentByTag("PKRoomFragment");
        assertTrue("the PK, with both hosts", device.runUntil(() -> pkScreen.isVisible()
                && Device.texts(pkScreen.getView()).containsAll(java.util.Arrays.asList("红娘小美", "对手小红"))
                && Device.texts(pkScreen.getView()).stream().anyMatch(t -> t.contains("唱一首情歌")), WAIT));
        assertTrue(fragments.findFragmentByTag("LiveRoomFragment").isVisible());
    }

    @Test
    public void aBeautyVideoIsRecordedForTheVideoList() {
        MainActivity main = startSignedIn(2);
        int uid = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        main.startActivity(new android.content.Intent(main, com.pelvonor.chat.modules.me.VideoListActivity.class).putExtra("uid", uid));
        Activity videos = device.waitFor(com.pelvonor.chat.modules.me.VideoListActivity.class, WAIT);
        assertNotNull("video list", videos);
        videos.findViewById(R.id.addButton).performClick();
        com.pelvonor.chat.modules.me.BeautyCaptureVideoActivity capture = device.waitFor(com.pelvonor.chat.modules.me.BeautyCaptureVideoActivity.class, WAIT);
        assertNotNull("beauty camera", capture);

        // the beauty panel
        capture.findViewById(R.id.iv_beauty).performClick();
        assertTrue(device.runUntil(() -> capture.getBeautyDialogFragment().isAdded(), WAIT));
        capture.getBeautyDialogFragment().dismiss();

        // stopped too soon, the recording goes on; after 7 s it stops and is handed back
        View record = capture.findViewById(R.id.record_btn);
        record.performClick();
        device.skip(1000);
        record.performClick();
        assertEquals("视频录制时间不足5s", Device.toast());
        TextView seconds = capture.findViewById(R.id.record_times);
        assertTrue(device.runUntil(() -> seconds.getText().toString().matches("([7-9]|[1-2][0-9])秒"), WAIT));
        record.performClick();
        assertEquals(View.VISIBLE, capture.findViewById(R.id.yes_btn).getVisibility());
        capture.findViewById(R.id.yes_btn).performClick();
        Activity cover = device.waitFor(com.pelvonor.chat.modules.me.VideoSetCoverActivity.class, WAIT);
        assertNotNull("the recording goes on to its cover", cover);
        assertEquals(capture.getIntent().getStringExtra("EXTRA_DATA_FILE_NAME"), cover.getIntent().getStringExtra("path"));
    }
}
