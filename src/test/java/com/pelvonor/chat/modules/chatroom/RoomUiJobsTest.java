package com.pelvonor.chat.modules.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.modules.chatroom.widget.RoomUserList;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.me.DiamondRankActivity;
import com.pelvonor.chat.modules.protect.ProtectForMeFragment;
import com.pelvonor.chat.modules.protect.WardActivity;
import com.pelvonor.chat.modules.room.Helper.VoiceWidgetsHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.fragments.VoiceRoomFragment;
import com.pelvonor.chat.modules.room.manager.RoomController;
import androidx.recyclerview.widget.RecyclerView;

import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.room.RoomInputActivity;
import com.torvalia.qingshu.modules.room.widgets.WardAnimationView;
import com.torvalia.qingshu.util.RoomInUtil;
import com.yixin.qingshu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.AppTest;
import server.Broker;
import server.Device;
import server.FileImageDecoder;
import server.RoomRoutes;
import server.RoomUiRoutes;

/** The voice room and the room's shared UI (M05, M06). */
@RunWith(RobolectricTestRunner.class)
public class RoomUiJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    private JSONObject host;

    @Before
    public void setUp() {
        host = server.store.userFor("phone:23300000201", 2);
        host.put("nickname", "房主小美");
    }

    /** A new account signed in on the main screen, once the app has loaded its user. */
    private JSONObject signedIn(int gender) {
        JSONObject user = device.launchSignedIn(server.store, gender, MainActivity.class);
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        return user;
    }

    /** Enters the room from the main screen (the owner opens the own voice room), and waits for the voice room. */
    private VoiceRoomFragment enterVoiceRoom(JSONObject room, boolean host) {
        MainActivity main = (MainActivity) device.top();
        if (host) {
            RoomController.getInstance().startVoiceRoom(main);
        } else {
            RoomInUtil.INSTANCE.roomIn(main, room.getIntValue("id"));
        }
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        VoiceRoomFragment fragment = (VoiceRoomFragment) roomScreen.getSupportFragmentManager().findFragmentByTag("VoiceRoomFragment");
        assertTrue("voice room shown", device.runUntil(() -> fragment.isVisible()
                && Device.texts(fragment.getView()).contains(room.getString("room_title")), WAIT));
        return fragment;
    }

    private VoiceRoomFragment enterAsViewer(JSONObject room) {
        signedIn(1);
        return enterVoiceRoom(room, false);
    }

    /**
     * A viewer enters, and the room's chat history has come: each answer of it redraws the chat from it, so a line
     * sent before a late answer would be drawn away.
     */
    private VoiceRoomFragment enterVoiceRoomWithItsHistory(JSONObject room) {
        VoiceRoomFragment[] fragment = new VoiceRoomFragment[1];
        assertTrue(device.runUntilAnswered("room_msg_history", () -> fragment[0] = enterVoiceRoom(room, false), WAIT));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(room.getIntValue("id"))), WAIT));
        return fragment[0];
    }

    /** The owner (host's account) signs in and opens the own voice room. */
    private VoiceRoomFragment enterAsHost(JSONObject room) {
        device.signIn(server.store, "23300000201", 2);
        device.launchApp();
        assertNotNull("main screen", device.waitFor(MainActivity.class, WAIT));
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        return enterVoiceRoom(room, true);
    }

    private VoiceWidgetsHelper widgets() {
        return RoomController.getInstance().getBaseRoomHelper().getVoiceRoomPresenter().getWidgetsHelper();
    }

    private boolean dialogShows(String text) {
        // any dialog that shows (the blind-date room's own prompt may come up over it)
        return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.isShowing()
                && Device.texts(dialog.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text)));
    }

    /** Types into the input dialog shown and confirms it. */
    private void answerInputDialog(String text) {
        android.app.Dialog dialog = device.dialog();
        assertNotNull("input dialog", dialog);
        ((EditText) dialog.findViewById(R.id.input_dialog_input)).setText(text);
        dialog.findViewById(R.id.input_dialog_confirm).performClick();
        device.pump();
    }


    @Test
    public void listenInVoiceRoomThenQueueForASeat() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsViewer(room);
        int uid = PreferenceManager.getInstance().getUserId();
        assertTrue(room.getJSONArray("audience").contains(uid));
        assertTrue("room topic", device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(room.getIntValue("id"))), WAIT));
        // the seats the room holds: eight guest seats, the host on none
        assertTrue(device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().getMicList() != null, WAIT));

        // the up-mic button asks for the microphone, then (tapped again) for a seat: the viewer
        // joins the queue and sees it
        fragment.getView().findViewById(R.id.voice_up_mic_rl).performClick();
        device.pump();
        fragment.getView().findViewById(R.id.voice_up_mic_rl).performClick();
        assertTrue("queued", device.runUntil(() -> room.getJSONArray("want_talk").contains(uid), WAIT));
        assertTrue(device.runUntil(() -> widgets().getUpMicAvatar().getVisibility() == View.VISIBLE, WAIT));
    }

    @Test
    public void hostSeatsAUserFromTheWantTalkList() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        JSONObject guest = server.store.testUser("排麦小红", 2);
        room.getJSONArray("audience").add(guest.getIntValue("uid"));
        room.getJSONArray("want_talk").add(guest.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsHost(room);
        assertTrue(RoomController.getInstance().isAnchor());
        assertTrue(device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().getMicList() != null, WAIT));

        fragment.getView().findViewById(R.id.voice_up_mic_rl).performClick();
        assertTrue("queue listed", device.runUntil(() -> dialogShows("排麦小红"), WAIT));
        RecyclerView list = device.dialog().findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.agree).performClick();
        assertTrue("seated", device.runUntil(() -> room.getJSONObject("seats").containsValue(guest.getIntValue("uid")), WAIT));
        assertTrue(room.getJSONArray("want_talk").isEmpty());
    }

    @Test
    public void onlineUsersListsEveryoneInTheRoom() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        JSONObject other = server.store.testUser("路过的小红", 2);
        room.getJSONArray("audience").add(other.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsViewer(room);
        TextView online = fragment.getView().findViewById(R.id.tv_online);
        assertTrue(device.runUntil(() -> "3".contentEquals(online.getText()), WAIT));

        fragment.getView().findViewById(R.id.onlineCountLayout).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        device.runUntil(() -> dialogShows("路过的小红"), WAIT);
        assertTrue(String.valueOf(Device.texts(device.dialog().getWindow().getDecorView())),
                dialogShows("在线3人") && dialogShows("房主小美") && dialogShows("路过的小红"));

        // a minute in, the app asks whether the viewer follows the host: answered, no error shows
        device.skip(60_000);
        device.runUntil(() -> false, 500);
        assertFalse(Device.toast(), Device.toast().contains("room/check-fav"));
    }

    @Test
    public void hostInvitesAnOnlineUserToTheMic() throws Exception {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        JSONObject other = server.store.testUser("路过的小红", 2);
        JSONObject guest = server.store.testUser("麦上小兰", 2);
        room.getJSONArray("audience").add(other.getIntValue("uid"));
        room.getJSONArray("audience").add(guest.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsHost(room);
        fragment.getView().findViewById(R.id.onlineCountLayout).performClick();
        assertTrue(device.runUntil(() -> dialogShows("路过的小红"), WAIT));
        // the list offers the invitation once a mic list comes: a guest takes a seat meanwhile
        Device.get("room/start-talk?id=" + room.getIntValue("id") + "&" + Device.auth(guest));
        RecyclerView list = device.dialog().findViewById(R.id.userList);
        java.util.function.Supplier<View> invite = () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Device.texts(list.getChildAt(i)).contains("路过的小红")) return list.getChildAt(i).findViewById(R.id.invite_up_mic);
            }
            return null;
        };
        assertTrue(device.runUntil(() -> invite.get() != null && invite.get().getVisibility() == View.VISIBLE, WAIT));
        invite.get().performClick();
        assertTrue("invited", device.runUntil(() -> room.getJSONArray("invited").contains(other.getIntValue("uid")), WAIT));
        assertEquals(View.GONE, invite.get().getVisibility());
    }

    @Test
    public void ownerLocksAndRenamesTheRoom() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsHost(room);
        device.runUntil(() -> false, 500);

        // an empty password is refused with the app's message
        fragment.getView().findViewById(R.id.imageButton_lock).performClick();
        answerInputDialog("");
        assertEquals("密码不能设置为空", Device.toast());
        fragment.getView().findViewById(R.id.imageButton_lock).performClick();
        answerInputDialog("1234");
        assertTrue("locked", device.runUntil(() -> "1234".equals(room.getString("password")), WAIT));
        assertTrue(device.runUntil(() -> "房间已加密".equals(Device.toast()), WAIT));

        // the owner renames the room
        fragment.getView().findViewById(R.id.tv_nickname_edit).performClick();
        answerInputDialog("周末相亲会");
        TextView title = fragment.getView().findViewById(R.id.tv_nickname);
        assertTrue(device.runUntil(() -> "周末相亲会".contentEquals(title.getText()), WAIT));
        assertEquals("周末相亲会", host.getString("room_title"));
    }

    @Test
    public void roomChatSentReachesTheRoomOverMqtt() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        signedIn(1);
        VoiceRoomFragment fragment = enterVoiceRoomWithItsHistory(room);

        fragment.getView().findViewById(R.id.voiceSendMessage).performClick();
        RoomInputActivity input = device.waitFor(RoomInputActivity.class, WAIT);
        assertNotNull("input screen", input);
        ((EditText) input.findViewById(R.id.inputEdit)).setText("大家好呀");
        input.findViewById(R.id.moreOrSendButton).performClick();
        assertTrue("sent", device.runUntil(() -> room.getJSONArray("room_msg_history").toJSONString().contains("大家好呀"), WAIT));
        assertTrue("shown in the room's chat", device.runUntil(() -> Device.texts(fragment.getView()).stream().anyMatch(t -> t.contains("大家好呀")), WAIT));
    }

    /** Another user's request to the server, as that user's app sends it. */
    private static String asUser(JSONObject user, String route, String query) throws Exception {
        return Device.get(route + "?" + Device.auth(user) + "&" + query);
    }

    /** A voice room in the make-friends mode, with a man and a woman on its seats. */
    private JSONObject makeFriendsRoom(JSONObject man, JSONObject woman) {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        room.put("voice_mode", "make_friends");
        for (JSONObject user : new JSONObject[]{man, woman}) {
            room.getJSONArray("audience").add(user.getIntValue("uid"));
        }
        room.getJSONObject("seats").put("2", man.getIntValue("uid"));
        room.getJSONObject("seats").put("3", woman.getIntValue("uid"));
        return room;
    }

    @Test
    public void ownerInvitesACoupleOnTheSeatsToLock() {
        JSONObject man = server.store.testUser("阿强", 1);
        JSONObject woman = server.store.testUser("小红", 2);
        JSONObject room = makeFriendsRoom(man, woman);
        VoiceRoomFragment fragment = enterAsHost(room);
        assertTrue("the guests on the seats", device.runUntil(() -> roomShows(fragment, "阿强") && roomShows(fragment, "小红"), WAIT));
        View lockCouple = fragment.getView().findViewById(R.id.voiceLockCoupleButton);
        assertTrue(device.runUntil(() -> lockCouple.getVisibility() == View.VISIBLE, WAIT));

        lockCouple.performClick();
        assertTrue("couples listed", device.runUntil(() -> dialogShows("阿强") && dialogShows("小红"), WAIT));
        RecyclerView list = device.dialog().findViewById(R.id.coupleList);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.heart).performClick();
        assertTrue(device.runUntil(() -> Device.toast().contains("锁定情侣邀请已发送"), WAIT));
        assertTrue(server.store.coupleInvites.containsKey(room.getIntValue("id") + ":" + man.getIntValue("uid") + ":" + woman.getIntValue("uid")));
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void guestAnswersTheLockCoupleInvitation() throws Exception {
        JSONObject man = signedIn(1);
        JSONObject woman = server.store.testUser("小红", 2);
        JSONObject room = makeFriendsRoom(man, woman);
        enterVoiceRoom(room, false);
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(room.getIntValue("id"))), WAIT));
        host.put("in_room", String.valueOf(room.getIntValue("id")));

        // the owner invites the pair: the man is asked, and says yes; the woman's yes locks them
        assertTrue(asUser(host, "user/invite-lock-couple", "male_uid=" + man.getIntValue("uid") + "&female_uid=" + woman.getIntValue("uid")).contains("\"ok\""));
        assertTrue("asked", device.runUntil(() -> dialogShows("锁定情侣关系"), WAIT));
        device.dialog().findViewById(R.id.select_dialog_positive).performClick();
        String key = room.getIntValue("id") + ":" + man.getIntValue("uid") + ":" + woman.getIntValue("uid");
        assertTrue(device.runUntil(() -> server.store.coupleInvites.get(key).contains(man.getIntValue("uid")), WAIT));
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(6000, 0)); // the lock effect's sound
        asUser(woman, "user/handle-lock-couple", "accept=1&room_id=" + room.getIntValue("id") + "&male_uid=" + man.getIntValue("uid") + "&female_uid=" + woman.getIntValue("uid"));
        assertTrue(server.store.lockedCouples.contains(man.getIntValue("uid") + ":" + woman.getIntValue("uid")));
        assertTrue(device.runUntil(() -> Device.toast().contains("锁定了情侣关系"), WAIT));
        // every room plays the lock effect: the viewer's room fetches its package, unpacks it and
        // shows its frames (the effect itself is an animated picture Fresco decodes, not here)
        View effect = device.top().findViewById(R.id.lockCoupleAnimation);
        ImageView kuang = effect.findViewById(R.id.kuang), mgk = effect.findViewById(R.id.mgk);
        assertTrue("lock effect", device.runUntil(() -> kuang.getDrawable() != null && mgk.getDrawable() != null, WAIT));
        assertTrue(effect.isShown() && ((SimpleDraweeView) effect.findViewById(R.id.animation)).getController() != null);

        // a refusal of a new invitation tells the one who accepted
        server.store.lockedCouples.clear();
        asUser(host, "user/invite-lock-couple", "male_uid=" + man.getIntValue("uid") + "&female_uid=" + woman.getIntValue("uid"));
        assertTrue(device.runUntil(() -> dialogShows("锁定情侣关系"), WAIT));
        asUser(woman, "user/handle-lock-couple", "accept=0&room_id=" + room.getIntValue("id") + "&male_uid=" + man.getIntValue("uid") + "&female_uid=" + woman.getIntValue("uid"));
        assertTrue(device.runUntil(() -> dialogShows("拒绝了锁定情侣"), WAIT));
        assertTrue(server.store.lockedCouples.isEmpty());
    }

    @Test
    public void newGiftPromptShowsOnceOnEntry() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        room.put("show_voice_ticket", 1);
        enterAsViewer(room);
        assertTrue("prompt", device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.go_use) != null, WAIT));
        assertEquals(1, PreferenceManager.getInstance().getShowNewGift());
        // the gift dialog it opens lists the seats: the room has answered them first
        assertTrue(device.runUntil(() -> com.pelvonor.chat.modules.room.manager.RoomController.getInstance().getBaseRoomHelper().getMicList() != null, WAIT));
        device.dialog().findViewById(R.id.go_use).performClick();
        device.pump();
        assertTrue(device.dialog() == null || device.dialog().findViewById(R.id.go_use) == null);
    }

    /** Taps the row of the dialog shown whose text is this. */
    private void tapText(String text) {
        assertTrue(text, device.runUntil(() -> dialogShows(text), WAIT));
        Device.click(device.dialog().getWindow().getDecorView(), text);
        device.pump();
    }


    @Test
    public void userCardFollowsAndBlacklistsTheHost() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        enterAsViewer(room);
        int uid = PreferenceManager.getInstance().getUserId();
        // a tap on the host's seat opens the card
        widgets().getVoiceRoomSeatView().showUserInfoPopWindow(host.getIntValue("uid"));
        assertTrue("card", device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.likeButton) != null
                && ((TextView) device.dialog().findViewById(R.id.likeButton)).getText().length() > 0, WAIT));
        android.app.Dialog card = device.dialog();
        assertTrue(dialogShows("房主小美"));
        // she gave no height: the card shows none
        assertEquals(View.GONE, card.findViewById(R.id.height).getVisibility());
        // her room is open and the viewer has not checked in there today
        assertEquals(View.VISIBLE, card.findViewById(R.id.checkIn).getVisibility());

        card.findViewById(R.id.likeButton).performClick();
        assertTrue("followed", device.runUntil(() -> server.store.follows.contains(uid + ":" + host.getIntValue("uid")), WAIT));
        assertTrue(device.runUntil(() -> "发消息".contentEquals(((TextView) card.findViewById(R.id.likeButton)).getText()), WAIT));

        // a viewer may not kick: the menu offers the blacklist and the report only
        card.findViewById(R.id.moreButton).performClick();
        assertTrue(device.runUntil(() -> dialogShows("加入黑名单"), WAIT));
        assertTrue(!dialogShows("踢出房间"));
        tapText("加入黑名单");
        assertTrue("blacklisted", device.runUntil(() -> server.store.blacklist.contains(uid + ":" + host.getIntValue("uid")), WAIT));
    }

    @Test
    public void ownerMutesAndKicksFromAUsersCard() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        JSONObject other = server.store.testUser("捣乱的小红", 2);
        int otherUid = other.getIntValue("uid");
        room.getJSONArray("audience").add(otherUid);
        room.getJSONObject("seats").put("2", otherUid);
        enterAsHost(room);
        assertTrue(device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().getMicList() != null, WAIT));

        widgets().getVoiceRoomSeatView().showUserInfoPopWindow(otherUid);
        assertTrue("card", device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.moreButton) != null
                && device.dialog().findViewById(R.id.moreButton).getVisibility() == View.VISIBLE && dialogShows("捣乱的小红"), WAIT));
        android.app.Dialog card = device.dialog();
        device.runUntil(() -> false, 300);
        // she has no room to check in to
        assertEquals(View.GONE, card.findViewById(R.id.checkIn).getVisibility());
        card.findViewById(R.id.moreButton).performClick();
        tapText("禁言");
        assertTrue("muted", device.runUntil(() -> server.store.shutUps.contains(room.getIntValue("id") + ":" + otherUid), WAIT));
        assertTrue(device.runUntil(() -> "禁言成功！".equals(Device.toast()), WAIT));

        card.findViewById(R.id.moreButton).performClick();
        tapText("踢出房间");
        assertTrue(device.runUntil(() -> dialogShows("将该用户踢出房间?"), WAIT));
        device.dialog().findViewById(R.id.select_dialog_positive).performClick();
        assertTrue("kicked", device.runUntil(() -> !room.getJSONArray("audience").contains(otherUid), WAIT));
        assertTrue(device.runUntil(() -> "踢出成功！".equals(Device.toast()), WAIT));
    }

    @Test
    public void ownerListsAndRemovesRoomAdmins() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        JSONObject admin = server.store.testUser("管理员小红", 2);
        String key = room.getIntValue("id") + ":" + admin.getIntValue("uid");
        server.store.roomAdmins.add(key);
        VoiceRoomFragment fragment = enterAsHost(room);

        fragment.getView().findViewById(R.id.voiceMoreButton).performClick();
        tapText("设置管理员");
        assertTrue("admins listed", device.runUntil(() -> dialogShows("管理员小红"), WAIT));
        View row = Device.find(device.dialog().getWindow().getDecorView(), "管理员小红");
        ((View) row.getParent()).findViewById(R.id.cancelAdmin).performClick();
        assertTrue("no longer admin", device.runUntil(() -> !server.store.roomAdmins.contains(key), WAIT));
        assertTrue(device.runUntil(() -> "取消管理员成功！".equals(Device.toast()), WAIT));
    }

    private boolean roomShows(VoiceRoomFragment fragment, String text) {
        return Device.texts(fragment.getView()).stream().anyMatch(t -> t.contains(text));
    }

    @Test
    public void overlaysShowWhoEntersAndTheHornsSent() throws Exception {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsViewer(room);
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(room.getIntValue("id"))), WAIT));

        // another user enters: the entry banner names her
        JSONObject other = server.store.testUser("新来的小红", 2);
        asUser(other, "room/in", "id=" + room.getIntValue("id"));
        View banners = fragment.getView().findViewById(R.id.room_in_container);
        assertTrue("entry banner", device.runUntil(() -> Device.texts(banners).contains("新来的小红 进入了房间"), WAIT));

        // her horn costs coins and shows in the room's horn bar; without the coins it is refused
        assertTrue(asUser(other, "room/send-speaker", "id=" + room.getIntValue("id") + "&content=" + java.net.URLEncoder.encode("今晚八点见", "UTF-8")).contains("coins_not_enough"));
        other.put("coins", 100);
        asUser(other, "room/send-speaker", "id=" + room.getIntValue("id") + "&content=" + java.net.URLEncoder.encode("今晚八点见", "UTF-8"));
        assertEquals(90, other.getIntValue("coins"));
        assertTrue("horn", device.runUntil(() -> roomShows(fragment, "今晚八点见"), WAIT));
    }

    /** The bullets a danmaku view holds, waiting or running, as "nickname：content". */
    private static java.util.List<String> bullets(master.flame.danmaku.ui.widget.DanmakuView view) throws Exception {
        java.util.List<String> texts = new java.util.ArrayList<>();
        java.lang.reflect.Field waiting = view.getClass().getDeclaredField("waiting");
        waiting.setAccessible(true);
        for (Object text : (java.util.List<?>) waiting.get(view)) {
            texts.add(text.toString());
        }
        java.lang.reflect.Field running = view.getClass().getDeclaredField("running");
        running.setAccessible(true);
        for (Object bullet : (java.util.List<?>) running.get(view)) {
            java.lang.reflect.Field layout = bullet.getClass().getDeclaredField("layout");
            layout.setAccessible(true);
            texts.add(((android.text.Layout) layout.get(bullet)).getText().toString());
        }
        return texts;
    }

    @Test
    public void dearGiftsRunOnTheRoadAndVipBulletsFlyOverTheRoom() throws Exception {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsViewer(room);
        int id = room.getIntValue("id");
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(id))
                && server.broker.isSubscribed(Broker.BROADCAST_TOPIC), WAIT));
        JSONObject other = server.store.testUser("土豪小红", 2);
        other.put("coins", 2000);
        room.getJSONArray("audience").add(other.getIntValue("uid"));

        // a rose does not run on the road; a sports car (1314 coins) does, and the road leads to its room
        View road = fragment.getView().findViewById(R.id.luxury_paodao);
        asUser(other, "gift-log/create", "gift_id=1&number=1&to_uid=" + host.getIntValue("uid") + "&roomid=" + id);
        device.runUntil(() -> false, 500);
        assertTrue(road.getVisibility() != View.VISIBLE);
        asUser(other, "gift-log/create", "gift_id=4&number=1&to_uid=" + host.getIntValue("uid") + "&roomid=" + id);
        assertTrue("road", device.runUntil(() -> road.getVisibility() == View.VISIBLE
                && Device.texts(road).containsAll(java.util.Arrays.asList("土豪小红", "房主小美", "跑车")), WAIT));
        assertEquals(2000 - 10 - 1314, other.getIntValue("coins"));

        // a bullet needs VIP; hers flies over the room
        String bullet = "id=" + id + "&type=room&content=" + java.net.URLEncoder.encode("大家晚上好", "UTF-8");
        assertTrue(asUser(other, "room/send-bullet", bullet).contains("need_vip"));
        JSONObject vip = new JSONObject();
        vip.put("level", "1");
        vip.put("name", "VIP1");
        vip.put("end_at", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        other.put("vip_data", vip);
        asUser(other, "room/send-bullet", bullet);
        master.flame.danmaku.ui.widget.DanmakuView danmaku = fragment.getView().findViewById(R.id.sv_danmaku);
        assertTrue("bullet", device.runUntil(() -> {
            try {
                return bullets(danmaku).contains("土豪小红：大家晚上好");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, WAIT));
    }

    /** The user holds a VIP membership, as its purchase leaves the account. */
    private static void vip(JSONObject user) {
        JSONObject vip = new JSONObject();
        vip.put("level", "1");
        vip.put("name", "VIP1");
        vip.put("end_at", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        user.put("vip_data", vip);
        user.put("is_vip", 1);
    }

    @Test
    public void roomInputDialogSendsChatAndVipBullets() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        JSONObject me = signedIn(1);
        VoiceRoomFragment fragment = enterVoiceRoomWithItsHistory(room);

        // the room's input dialog: a blank text can't be sent; a line reaches the room
        com.pelvonor.chat.modules.chatroom.widget.InputTextMsgDialog input = widgets().getInputTextMsgDialog();
        input.show();
        EditText text = input.findViewById(R.id.editTextMessage);
        View send = input.findViewById(R.id.buttonSendMessage);
        text.setText("   ");
        assertTrue(!send.isEnabled());
        text.setText("晚上好呀");
        send.performClick();
        assertTrue("sent", device.runUntil(() -> room.getJSONArray("room_msg_history").toJSONString().contains("晚上好呀"), WAIT));
        assertTrue(device.runUntil(() -> roomShows(fragment, "晚上好呀"), WAIT));

        // the fly screen is for VIPs: others are offered the membership
        android.widget.CheckBox fly = input.findViewById(R.id.checkbox_fly_screen);
        fly.performClick();
        assertTrue("VIP offered", device.runUntil(() -> dialogShows("房间飘屏开通VIP后可用"), WAIT));
        assertTrue(!fly.isChecked());
        device.dialog().dismiss();
        vip(me);
        fly.performClick();
        assertTrue(device.runUntil(fly::isChecked, WAIT));
        text.setText("一起飞");
        send.performClick();
        assertTrue("bullet shown", device.runUntil(() -> roomShows(fragment, "一起飞"), WAIT));

        // with the horn chosen the line goes out as a paid horn
        me.put("coins", 10_000);
        input.findViewById(R.id.rb_global_horn).performClick();
        text.setText("喇叭响");
        send.performClick();
        assertTrue("horn sent", device.runUntil(() -> String.valueOf(room.getString("room_speaker")).contains("喇叭响"), WAIT));
    }

    @Test
    public void aFireworkTellsACommonWinnerItsCoinsAndWhoSetItOff() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        signedIn(1);
        VoiceRoomFragment fragment = enterVoiceRoomWithItsHistory(room);
        JSONObject firework = JSONObject.parseObject("{\"common_coin\":30,\"user\":{\"nickname\":\"放烟花的人\",\"uid\":" + host.getIntValue("uid") + "}}");
        firework.put("common_uid", java.util.Collections.singletonList(UserHelper.getInstance().getUser().getUid()));
        server.broker.publish(RoomRoutes.topic(room.getIntValue("id")), "firework_data", firework);
        assertTrue("firework line", device.runUntil(() -> roomShows(fragment, "放烟花的人在房间绽放了一朵烟花，您获得了30金币奖励！"), WAIT));
    }

    @Test
    public void aLinkInARoomCarriesTheTokenOnlyToTheAppsOwnServer() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsViewer(room);
        String token = com.pelvonor.chat.PreferenceManager.getInstance().getUserToken();
        assertTrue(token != null && !token.isEmpty());
        String own = com.pelvonor.chat.utils.ApiUtils.getHost() + "page/event";
        assertTrue(openedLink(fragment, own).startsWith(own + "?token=" + token));
        assertEquals("http://other.example/page", openedLink(fragment, "http://other.example/page"));
    }

    /** Taps a room message's link as the Clickable span does, and returns the address the page loaded. */
    private String openedLink(VoiceRoomFragment fragment, String link) {
        JSONObject params = new JSONObject();
        params.put("link", link);
        new com.pelvonor.chat.modules.avchat.Clickable(fragment.getActivity(), com.pelvonor.chat.modules.avchat.Clickable.ClickType.OPEN_URL,
                "活动", params, android.R.color.black).onClick(null);
        device.pump();
        android.webkit.WebView[] page = new android.webkit.WebView[1];
        assertTrue(device.runUntil(() -> device.dialog() != null
                && (page[0] = (android.webkit.WebView) Device.findType(device.dialog().getWindow().getDecorView(), android.webkit.WebView.class)) != null, WAIT));
        String url = org.robolectric.Shadows.shadowOf(page[0]).getLastLoadedUrl();
        device.dialog().dismiss();
        device.pump();
        return url;
    }

    @Test
    public void liveRoomKeepersListItsAdminsAndOpenOnesGiftPanel() {
        JSONObject room = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        JSONObject admin = server.store.testUser("管理员小红", 2);
        server.store.roomAdmins.add(room.getIntValue("id") + ":" + admin.getIntValue("uid"));
        enterLiveRoom(room);

        com.pelvonor.chat.modules.room.presenters.LiveRoomPresenter live = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter();
        live.getWidgetsHelper().toggleRoomKeeper();
        boolean listed = device.runUntil(() -> shownDialogWith("管理员小红") != null, WAIT);
        assertTrue("admins listed " + shownTexts(), listed);
        View row = Device.find(shownDialogWith("管理员小红").getWindow().getDecorView(), "管理员小红");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        // a viewer's tap on an admin opens the gift panel to her
        row.performClick();
        assertTrue("gift panel", device.runUntil(() -> device.dialog() instanceof com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog, WAIT));
    }

    @Test
    public void shareHintGoesOnceTheShareButtonIsUsed() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsViewer(room);
        android.view.ViewGroup content = fragment.getActivity().findViewById(android.R.id.content);
        com.torvalia.qingshu.modules.room.widgets.ShareRoomHintView hint = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof com.torvalia.qingshu.modules.room.widgets.ShareRoomHintView) {
                hint = (com.torvalia.qingshu.modules.room.widgets.ShareRoomHintView) content.getChildAt(i);
            }
        }
        assertNotNull("hint shown", hint);
        device.skip(1000);
        assertEquals(View.VISIBLE, hint.findViewById(R.id.shareHint).getVisibility());

        View share = fragment.getView().findViewById(R.id.voiceShareButton);
        share.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(hint.getParent() == null);
        assertTrue(PreferenceManager.getInstance().isClickedRoomShareButton());
    }

    @Test
    public void ownerChangesTheBackgroundAndClosesTheChat() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        VoiceRoomFragment fragment = enterAsHost(room);

        fragment.getView().findViewById(R.id.voiceMoreButton).performClick();
        tapText("更换背景");
        com.tencent.qcloud.timchat.ui.ChatBackgroundActivity backgrounds = device.waitFor(com.tencent.qcloud.timchat.ui.ChatBackgroundActivity.class, WAIT);
        assertNotNull("backgrounds", backgrounds);
        RecyclerView list = backgrounds.findViewById(R.id.chat_background_list);
        assertTrue(device.runUntil(() -> list.getAdapter().getItemCount() == 1 + server.store.roomBackgrounds.size()
                && list.findViewHolderForAdapterPosition(1) != null, WAIT));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue("background set", device.runUntil(() -> server.store.roomBackgrounds.get(0).equals(room.getString("room_background")), WAIT));
        assertTrue(device.runUntil(() -> backgrounds.isFinishing() || backgrounds.isDestroyed(), WAIT));

        // the owner closes the room's chat
        assertTrue(device.waitFor(BaseRoomActivity.class, WAIT) != null);
        // (the bar's buttons ignore a second tap within a second)
        device.skip(1100);
        fragment.getView().findViewById(R.id.voiceMoreButton).performClick();
        tapText("关屏");
        assertTrue("chat closed", device.runUntil(() -> "close".equals(room.getString("chat_switch")), WAIT));
    }

    /** The dialog shown last that is still showing and holds this text (another may have shown after it). */
    private android.app.Dialog shownDialogWith(String text) {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.app.Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.getWindow() != null && Device.find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** The texts of the dialogs showing, for a failure's message. */
    private static String shownTexts() {
        StringBuilder texts = new StringBuilder();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                texts.append(dialog.getClass().getSimpleName()).append(Device.texts(dialog.getWindow().getDecorView())).append(' ');
            }
        }
        return texts.toString();
    }

    /** A host's blind-date (live) room, entered by the viewer from the main screen. */
    private BaseRoomActivity enterLiveRoom(JSONObject room) {
        signedIn(1);
        MainActivity main = (MainActivity) device.top();
        RoomInUtil.INSTANCE.roomIn(main, room.getIntValue("id"));
        BaseRoomActivity roomScreen = device.waitFor(BaseRoomActivity.class, WAIT);
        assertNotNull("room screen", roomScreen);
        return roomScreen;
    }

    private static JSONObject roomIcon(String title, String action) {
        JSONObject icon = new JSONObject();
        icon.put("icon", "assets/icon/" + action + ".png");
        icon.put("title", title);
        JSONObject custom = new JSONObject();
        custom.put("action", action);
        icon.put("custom", custom);
        return icon;
    }

    @Test
    public void liveRoomHeaderShowsHostAndAudienceFollowsAndOpensItsIcons() throws Exception {
        JSONObject room = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        JSONObject guest = server.store.testUser("观众小红", 2);
        room.getJSONArray("audience").add(guest.getIntValue("uid"));
        JSONArray icons = new JSONArray();
        icons.add(roomIcon("钻石榜", "rank/diamond"));
        icons.add(roomIcon("守护", "ward/index"));
        room.put("room_icon_list", icons);
        // a fan who gave the host a gift before
        JSONObject fan = server.store.testUser("粉丝小王", 1);
        fan.put("coins", 10_000);
        String gift = server.store.gifts.values().stream().filter(g -> g.getIntValue("ward") == 0).findFirst().get().getString("id");
        assertTrue(Device.get("gift-log/create?gift_id=" + gift + "&number=1&to_uid=" + host.getIntValue("uid") + "&roomid=" + room.getIntValue("id") + "&" + Device.auth(fan)).contains("\"ok\""));
        BaseRoomActivity roomScreen = enterLiveRoom(room);
        int uid = PreferenceManager.getInstance().getUserId();

        // the header: the host, and the audience (the host left out of it)
        RoomUserList header = roomScreen.findViewById(R.id.users_container);
        assertTrue("host in the header", device.runUntil(() -> ((TextView) header.findViewById(R.id.textView_nickname)).getText().toString().contains("房主小美"), WAIT));
        RecyclerView audience = header.findViewById(R.id.listView_audience);
        assertTrue("audience listed", device.runUntil(() -> audience.getAdapter().getItemCount() == 2, WAIT));
        assertEquals("3", ((TextView) header.findViewById(R.id.tv_online_count)).getText().toString());

        // follow the host from the header: the button goes
        View follow = header.findViewById(R.id.button_Fav);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        assertTrue("followed", device.runUntil(() -> server.store.follows.contains(uid + ":" + host.getIntValue("uid"))
                && follow.getVisibility() == View.GONE, WAIT));

        // the room's icons: the diamond rank, then the host's ward page
        roomScreen.findViewById(R.id.iv_act1).performClick();
        DiamondRankActivity rank = device.waitFor(DiamondRankActivity.class, WAIT);
        assertNotNull("diamond rank", rank);
        assertTrue("the fan's gift ranks him",
                device.runUntil(() -> com.pelvonor.chat.modules.invite.OldInviteJobsTest.rows(rank.getWindow().getDecorView()).contains("粉丝小王"), WAIT));
        rank.finish();
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        roomScreen.findViewById(R.id.iv_act2).performClick();
        WardActivity ward = device.waitFor(WardActivity.class, WAIT);
        assertNotNull("ward page", ward);
        assertEquals(String.valueOf(host.getIntValue("uid")), ward.getIntent().getStringExtra("user_id"));

        // the host's biggest giver heads the header's fans; a tap opens the fan's homepage
        ward.finish();
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        assertEquals(fan.getString("avatar"), header.findViewById(R.id.room_user_fans_first_avator).getTag());
        header.findViewById(R.id.room_user_fans_first).performClick();
        HomepageActivity fanPage = device.waitFor(HomepageActivity.class, WAIT);
        assertNotNull("fan's homepage", fanPage);
        assertEquals(fan.getIntValue("uid"), fanPage.getIntent().getIntExtra("uid", 0));
    }

    /**
     * A viewer guards the host from the live room's 守护 icon: without the coins the app offers a recharge and no
     * guard is made; with them the coins go, a second buy extends the guard, the guard page lists the host among
     * whom the viewer guards and the host's guards list the viewer.
     */
    @Test
    public void viewerBuysAGuardOfTheHostFromTheRoomsGuardIcon() throws Exception {
        JSONObject room = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        room.put("room_icon_list", new JSONArray(java.util.Collections.singletonList(roomIcon("守护", "ward/index"))));
        BaseRoomActivity roomScreen = enterLiveRoom(room);
        JSONObject viewer = server.store.users.get(PreferenceManager.getInstance().getUserId());
        viewer.put("coins", 100);
        // the icons come with the room's state
        assertTrue(device.runUntil(() -> roomScreen.findViewById(R.id.iv_act1).hasOnClickListeners(), WAIT));
        roomScreen.findViewById(R.id.iv_act1).performClick();
        WardActivity ward = device.waitFor(WardActivity.class, WAIT);
        assertNotNull("ward page", ward);
        View buy = ward.findViewById(R.id.buy_ward_buy);
        RecyclerView offered = ward.findViewById(R.id.buy_ward_list);
        assertTrue("guard gift offered", device.runUntil(() -> offered.getAdapter().getItemCount() > 0 && buy.isEnabled(), WAIT));
        int price = server.store.gifts.values().stream().filter(g -> g.getIntValue("ward") == 1).findFirst().get().getIntValue("price");

        buy.performClick();
        assertTrue("recharge offered", device.runUntil(() -> dialogShows("金币不足，请充值"), WAIT));
        device.dialog().dismiss();
        assertTrue(server.store.guards.isEmpty());
        assertEquals(100, viewer.getIntValue("coins"));

        viewer.put("coins", 2 * price);
        buy.performClick();
        assertTrue(device.runUntil(() -> ward.getString(R.string.buy_ward_success).equals(Device.toast()), WAIT));
        assertEquals(price, viewer.getIntValue("coins"));
        JSONObject guard = server.store.guards.values().iterator().next();
        assertEquals(host.getIntValue("uid"), guard.getIntValue("to_uid"));
        // every room plays the guard's effect: the room fetches its package, unpacks the effect and sets it on its
        // player; Fresco never loads it here (the harness's windows report GONE), so the title never shows
        WardAnimationView effect = roomScreen.findViewById(R.id.wardAnimation);
        assertTrue("the guard's effect set", device.runUntil(() -> effect.getAnimationView().getController() != null, WAIT));
        assertTrue(new java.io.File(effect.getTempDir(), "effect").length() > 0);
        long until = guard.getLongValue("expire_at");
        buy.performClick();
        // the server takes the coins, then extends the guard: both are read once the purchase is through
        assertTrue("extended", device.runUntil(() -> viewer.getIntValue("coins") == 0 && guard.getLongValue("expire_at") == until + 30 * 86400, WAIT));
        assertEquals(1, server.store.guards.size());
        assertEquals(until + 30 * 86400, guard.getLongValue("expire_at"));

        ward.finish();
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        roomScreen.findViewById(R.id.iv_act1).performClick();
        assertTrue(device.runUntil(() -> device.top() instanceof WardActivity && device.top() != ward, WAIT));
        WardActivity again = (WardActivity) device.top();
        again.findViewById(R.id.tab2).performClick();
        View guarded = again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProtectForMeFragment
                && ProtectForMeFragment.TYPE_TO_WARD_LIST.equals(f.getArguments().getString("type"))).findFirst().get().getView();
        assertTrue("whom the viewer guards", device.runUntil(() -> Device.texts(guarded).contains("房主小美"), WAIT));
        JSONArray guards = JSON.parseObject(Device.get("user/info?infos=ward_list&" + Device.auth(host))).getJSONArray("ward_list");
        assertEquals(viewer.getIntValue("uid"), guards.getJSONObject(0).getIntValue("uid"));
    }

    @Test
    public void roomGroupBarListsTheGroupsActiveMembers() {
        JSONObject room = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        JSONObject member = server.store.testUser("群友小红", 2);
        JSONObject group = new JSONObject();
        group.put("id", 7001);
        group.put("uid", host.getIntValue("uid"));
        group.put("name", "小美的相亲群");
        group.put("avatar", "");
        group.put("members", new JSONArray(java.util.Arrays.asList(host.getIntValue("uid"), member.getIntValue("uid"))));
        group.put("black", new JSONArray());
        group.put("messages", new JSONArray());
        server.store.groupChats.put(7001, group);
        BaseRoomActivity roomScreen = enterLiveRoom(room);

        View bar = roomScreen.findViewById(R.id.roomGroupInfoView);
        TextView count = bar.findViewById(R.id.groupMemberCount);
        assertTrue("group bar", device.runUntil(() -> bar.getVisibility() == View.VISIBLE && count.getText().toString().contains("2"), WAIT));
        count.performClick();
        boolean listed = device.runUntil(() -> shownDialogWith("群友小红") != null && shownDialogWith("房主小美") != null, WAIT);
        assertTrue("members listed " + shownTexts(), listed);
        RecyclerView list = shownDialogWith("群友小红").findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        HomepageActivity page = device.waitFor(HomepageActivity.class, WAIT);
        assertNotNull("member's page", page);
        assertEquals(member.getIntValue("uid"), page.getIntent().getIntExtra("uid", 0));
    }

    @Test
    public void ownerSetsTheRoomNoticeAndCategory() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        enterAsHost(room);
        View seats = widgets().getVoiceRoomSeatView();
        assertTrue(device.runUntil(() -> Device.find(seats, "设置话题") != null, WAIT));

        // the notice: a text without a title is refused with the app's message
        Device.find(seats, "设置话题").performClick();
        assertTrue("notice dialog", device.runUntil(() -> device.dialog() != null && device.dialog().findViewById(R.id.tv_notice_content) != null, WAIT));
        android.app.Dialog notice = device.dialog();
        ((EditText) notice.findViewById(R.id.tv_notice_content)).setText("每周六晚八点");
        notice.findViewById(R.id.save).performClick();
        assertEquals("请输入话题名称", Device.toast());
        notice.findViewById(R.id.tv_notice_title).performClick();
        answerInputDialog("周末相亲");
        notice.findViewById(R.id.save).performClick();
        assertTrue("notice saved", device.runUntil(() -> "周末相亲".equals(room.getString("room_notice"))
                && "每周六晚八点".equals(room.getString("room_notice_content")), WAIT));
        assertTrue("notice shown", device.runUntil(() -> Device.find(seats, "周末相亲") != null, WAIT));

        // the category, from the room's tag list
        Device.find(seats, "设置分类").performClick();
        boolean listed = device.runUntil(() -> shownDialogWith("情感倾诉") != null, WAIT);
        assertTrue("category dialog " + shownTexts(), listed);
        android.app.Dialog classify = shownDialogWith("情感倾诉");
        Device.find(classify.getWindow().getDecorView(), "情感倾诉").performClick();
        classify.findViewById(R.id.dialog_classify_confirm).performClick();
        assertTrue("category saved", device.runUntil(() -> room.getJSONArray("tag").contains("情感倾诉"), WAIT));
        assertTrue(device.runUntil(() -> "设置成功".equals(Device.toast()) && Device.find(seats, "情感倾诉") != null, WAIT));
    }

    @Test
    public void ownerTapsASeatOfTheMicListAndTakesItsGuestOff() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        int guest = server.store.testUser("麦上小红", 2).getIntValue("uid");
        room.getJSONArray("audience").add(guest);
        room.getJSONObject("seats").put("8", guest);
        VoiceRoomFragment fragment = enterAsHost(room);
        View seat = fragment.getView().findViewById(R.id.seat_8);
        assertTrue("seat shown", device.runUntil(() -> seat.getVisibility() == View.VISIBLE, WAIT));

        // the owner's tap on the seat offers its menu; 下麦 takes the guest off
        seat.performClick();
        tapText("下麦");
        assertTrue("off the seat", device.runUntil(() -> room.getJSONObject("seats").getIntValue("8") == 0, WAIT));
        assertTrue(device.runUntil(() -> seat.getVisibility() == View.GONE, WAIT));
    }

    @Test
    public void aViewersSeatTapOpensTheGiftPanelOrLeavesTheOwnSeat() {
        JSONObject room = RoomUiRoutes.voiceRoom(server.store, host.getIntValue("uid"));
        int guest = server.store.testUser("麦上小红", 2).getIntValue("uid");
        JSONObject me = signedIn(1);
        room.getJSONArray("audience").add(guest);
        room.getJSONObject("seats").put("1", guest);
        room.getJSONObject("seats").put("2", me.getIntValue("uid"));
        VoiceRoomFragment fragment = enterVoiceRoom(room, false);
        View herSeat = fragment.getView().findViewById(R.id.seat_1);
        View mySeat = fragment.getView().findViewById(R.id.seat_2);
        assertTrue("seats shown", device.runUntil(() -> herSeat.getVisibility() == View.VISIBLE && mySeat.getVisibility() == View.VISIBLE, WAIT));

        // a viewer with no rights over her: the tap opens the gift panel to her
        herSeat.performClick();
        assertTrue("gift panel", device.runUntil(() -> device.dialog() instanceof com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog
                && dialogShows("麦上小红"), WAIT));
        device.dialog().dismiss();
        // the own seat: 下麦 leaves it
        mySeat.performClick();
        tapText("下麦");
        assertTrue("left the seat", device.runUntil(() -> room.getJSONObject("seats").getIntValue("2") == 0, WAIT));
    }

    @Test
    public void liveRoomShowsTheHostsFanClubAndTheInputsPanelListsTheClubsJoined() {
        JSONObject room = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        JSONObject club = new JSONObject();
        club.put("club_name", "小美的粉丝团");
        club.put("club_level", "3");
        JSONObject members = new JSONObject();
        members.put(String.valueOf(server.store.testUser("老粉小刚", 1).getIntValue("uid")), fan(50));
        club.put("members", members);
        server.store.fansClubs.put(host.getIntValue("uid"), club);
        BaseRoomActivity roomScreen = enterLiveRoom(room);

        // the room's fan-club bar: the host's club and its members
        TextView name = roomScreen.findViewById(R.id.fansGroupName);
        assertTrue("club bar", device.runUntil(() -> "小美的粉丝团".contentEquals(name.getText()), WAIT));
        assertEquals("1", ((TextView) roomScreen.findViewById(R.id.fansGroupMemberCount)).getText().toString());

        // the input dialog's fan-club panel: in no club yet, it offers to join
        com.pelvonor.chat.modules.chatroom.widget.InputTextMsgDialog input = RoomController.getInstance().getBaseRoomHelper()
                .getLiveRoomPresenter().getWidgetsHelper().getInputTextMsgDialog();
        input.show();
        // the panel's list answered before the membership changes (an older answer coming last would show the offer again)
        assertTrue(device.runUntilAnswered("card-list", () -> input.findViewById(R.id.fansGroupBtn).performClick(), WAIT));
        assertEquals("join offered", View.VISIBLE, input.findViewById(R.id.joinLayout).getVisibility());
        // once a member, the panel lists the club, its host and the badge to wear
        members.put(String.valueOf(PreferenceManager.getInstance().getUserId()), fan(10));
        input.findViewById(R.id.fansGroupBtn).performClick();
        input.findViewById(R.id.fansGroupBtn).performClick();
        View panel = input.getWindow().getDecorView();
        assertTrue("club listed", device.runUntil(() -> input.findViewById(R.id.joinLayout).getVisibility() == View.GONE
                && Device.find(panel, "小美的粉丝团") != null && Device.find(panel, "主播：房主小美") != null
                && Device.find(panel, "佩戴") != null, WAIT));
    }

    /** A member's record in a fan club. */
    private static JSONObject fan(int exp) {
        JSONObject member = new JSONObject();
        member.put("exp", String.valueOf(exp));
        member.put("pick", "0");
        return member;
    }
}
