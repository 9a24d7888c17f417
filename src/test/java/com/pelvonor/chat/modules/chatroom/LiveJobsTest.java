package com.pelvonor.chat.modules.chatroom;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.pelvonor.chat.model.LiveList2Model;
import com.pelvonor.chat.modules.chatroom.widget.AnswerPKDialog;
import com.pelvonor.chat.modules.chatroom.widget.ChoosePunishmentDialog;
import com.pelvonor.chat.modules.chatroom.widget.CountDownDialog;
import com.pelvonor.chat.modules.chatroom.widget.DragonBall;
import com.pelvonor.chat.modules.chatroom.widget.DragonBallHelpDialog;
import com.pelvonor.chat.modules.chatroom.widget.MVPListDialog;
import com.pelvonor.chat.modules.chatroom.widget.PKDialog;
import com.pelvonor.chat.modules.chatroom.widget.PKRecommendsDialog;
import com.pelvonor.chat.modules.index.IndexFragment2;
import com.pelvonor.chat.modules.index.IndexHelper;
import com.pelvonor.chat.modules.room.Helper.WidgetsHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.room.manager.RoomController;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.util.RoomInUtil;
import com.torvalia.qingshu.util.StartBlindDateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppTest;
import server.Device;
import server.RoomRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The older live layer of a room: PK between live rooms, the dragon ball, the chosen hosts' list. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    @Test
    public void dragonBallShowsHowFarTheRoomsGiftsFilledIt() throws Exception {
        JSONObject host = server.store.testUser("红娘小美", 2);
        int roomId = RoomRoutes.createRoom(server.store, host.getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
        // a fan sends three of the cheapest gift in the room
        JSONObject gift = fanGives(host.getIntValue("uid"), roomId, 3);
        long percent = Math.min(100, gift.getLongValue("price") * 3 * 100 / 1000);

        MainActivity main = (MainActivity) launch();
        RoomInUtil.INSTANCE.roomIn(main, roomId);
        assertNotNull("room screen", device.waitFor(BaseRoomActivity.class, WAIT));
        assertTrue("room entered", device.runUntil(() -> RoomController.getInstance().isInRoom(), WAIT));
        DragonBall ball = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper()
                .getRoomActivityList().getDragonBall();
        assertTrue("the ball shows", device.runUntil(() -> ball.getVisibility() == View.VISIBLE, WAIT));

        ball.performClick();
        assertTrue("help with the progress", device.runUntil(() -> device.dialog() instanceof DragonBallHelpDialog
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("当前进度 " + percent + "%"), WAIT));
    }

    @Test
    public void hostInvitesAFollowedHostAndThePkStartsWhenSheAccepts() throws Exception {
        // the PK screen's animations loop: they take real time, or they hold Robolectric's clock
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        JSONObject rival = server.store.testUser("对面主播", 2);
        int rivalRoom = RoomRoutes.createRoom(server.store, rival.getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
        int me = openOwnRoom();
        WidgetsHelper widgets = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper();
        assertTrue("PK button", device.runUntil(() -> widgets.getPKButton().getVisibility() == View.VISIBLE, WAIT));

        widgets.getPKButton().performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof PKDialog, WAIT));
        Dialog panel = device.dialog();
        // nobody followed is live: the app says so
        panel.findViewById(R.id.pk_dialog_friend).performClick();
        assertTrue(device.runUntil(() -> Device.find(panel.getWindow().getDecorView(), "暂时没有可以邀请的主播") != null, WAIT));
        server.store.follows.add(me + ":" + rival.get("uid"));
        panel.findViewById(R.id.pk_dialog_back).performClick();
        panel.findViewById(R.id.pk_dialog_friend).performClick();
        RecyclerView list = panel.findViewById(R.id.pk_dialog_list);
        assertTrue("the followed host is listed", device.runUntil(() -> list.getChildCount() == 1
                && Device.find(list, "对面主播") != null, WAIT));
        list.getChildAt(0).findViewById(R.id.pk_opponent_invite).performClick();
        assertTrue("waiting for her answer", device.runUntil(() -> server.store.pkApplies.containsKey(rivalRoom)
                && Device.find(panel.getWindow().getDecorView(), "已发出邀请，等待对方应答…") != null, WAIT));

        // she accepts on her phone: the PK starts on his screen with its count-down
        assertTrue(Device.get("live-pk/accept?" + Device.auth(rival)).contains("\"ok\""));
        assertTrue("PK count-down", device.runUntil(() -> device.dialog() instanceof CountDownDialog, WAIT));
        assertTrue(server.store.pks.containsKey(me) && server.store.pks.containsKey(rivalRoom));

        // after the count-down the PK screen shows both hosts (the clock moved on over the count-down and the start animation)
        View pk = RoomController.getInstance().getBaseRoomHelper().getPkRoomFragment().getView();
        assertTrue("PK screen", device.runUntil(() -> skip() && pk.isShown() && Device.find(pk, "对面主播") != null
                && Device.find(pk, com.pelvonor.chat.UserHelper.getInstance().getUser().getNickname()) != null, WAIT));
        // his first PK: the punishments to pick from are suggested once the start animation ends
        assertTrue("punishments suggested", device.runUntil(() -> skip() && device.dialog() instanceof PKRecommendsDialog
                && Device.find(device.dialog().getWindow().getDecorView(), "学猫叫") != null, WAIT));
        device.dialog().findViewById(R.id.cancelButton).performClick();

        // a fan's gift in his room raises his side's score
        JSONObject gift = fanGives(me, me, 2);
        TextView mine = pk.findViewById(R.id.woFangVote);
        assertTrue("his score", device.runUntil(() -> String.valueOf(gift.getLongValue("price") * 2).equals(mine.getText().toString())
                && "0".equals(((TextView) pk.findViewById(R.id.duiFangVote)).getText().toString()), WAIT));

        // the fan heads his side's MVPs; tapping them lists his side's fans
        RecyclerView mvps = pk.findViewById(R.id.mvpListView);
        assertTrue(device.runUntil(() -> mvps.getChildCount() == 1, WAIT));
        mvps.getChildAt(0).findViewById(R.id.avatar).performClick();
        assertTrue("his fans", device.runUntil(() -> device.dialog() instanceof MVPListDialog
                && Device.find(device.dialog().getWindow().getDecorView(), "粉丝") != null, WAIT));
        device.dialog().findViewById(R.id.closeButton).performClick();

        // the PK's time runs out: he won, picks her punishment, and both screens show it
        server.store.pks.get(me).put("started_at", 0L);
        assertTrue("he picks", device.runUntil(() -> device.dialog() instanceof ChoosePunishmentDialog
                && Device.find(device.dialog().getWindow().getDecorView(), "唱一首歌") != null, WAIT));
        Device.find(device.dialog().getWindow().getDecorView(), "唱一首歌").performClick();
        TextView punish = pk.findViewById(R.id.punishTextView);
        assertTrue("the punishment", device.runUntil(() -> "惩罚：唱一首歌".equals(punish.getText().toString()), WAIT));
    }

    @Test
    public void aViewerOfARoomInAPkSeesBothHostsTheScoresAndTheResult() throws Exception {
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        JSONObject her = server.store.testUser("她", 2), him = server.store.testUser("他", 1);
        int hers = her.getIntValue("uid");
        RoomRoutes.createRoom(server.store, hers, RoomRoutes.BLIND_DATE);
        RoomRoutes.createRoom(server.store, him.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        assertTrue(Device.get("live-pk/match?type=random&" + Device.auth(her)).contains("\"ok\""));
        assertTrue(Device.get("live-pk/match?type=random&" + Device.auth(him)).contains("\"ok\""));

        // a viewer enters her room while it fights: the PK screen shows both hosts
        RoomInUtil.INSTANCE.roomIn(launch(), hers);
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        assertTrue(device.runUntil(() -> RoomController.getInstance().getBaseRoomHelper().getPkRoomFragment() != null
                && RoomController.getInstance().getBaseRoomHelper().getPkRoomFragment().getView() != null, WAIT));
        View pk = RoomController.getInstance().getBaseRoomHelper().getPkRoomFragment().getView();
        assertTrue("PK screen", device.runUntil(() -> skip() && pk.isShown() && Device.find(pk, "她") != null
                && Device.find(pk, "他") != null, WAIT));

        // a fan's gift in her room raises her side's score on the viewer's screen
        JSONObject gift = fanGives(hers, hers, 1);
        TextView hersScore = pk.findViewById(R.id.woFangVote);
        assertTrue("her score", device.runUntil(() -> gift.getString("price").equals(hersScore.getText().toString()), WAIT));

        // the time runs out: she won; the viewer waits for her pick, then sees it
        server.store.pks.get(hers).put("started_at", 0L);
        TextView punish = pk.findViewById(R.id.punishTextView);
        assertTrue("waiting for her pick", device.runUntil(() -> skip() && "等待胜利方选择惩罚…".equals(punish.getText().toString()), WAIT));
        assertTrue(Device.get("live-pk/punish?content=学猫叫&" + Device.auth(her)).contains("\"ok\""));
        assertTrue("the punishment", device.runUntil(() -> "惩罚：学猫叫".equals(punish.getText().toString()), WAIT));
    }

    @Test
    public void anInvitedHostAnswersOnceAndOnlyFreeLiveHostsFight() throws Exception {
        JSONObject rival = server.store.testUser("对面主播", 2);
        RoomRoutes.createRoom(server.store, rival.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        int me = openOwnRoom();
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(RoomRoutes.topic(me)), WAIT));

        // she invites him: he sees who asks and refuses; her invitation is gone
        assertTrue(Device.get("live-pk/apply?type=friend&uid=" + me + "&" + Device.auth(rival)).contains("\"ok\""));
        assertTrue(device.runUntil(() -> device.dialog() instanceof AnswerPKDialog
                && Device.find(device.dialog().getWindow().getDecorView(), "对面主播 邀请你进行PK") != null, WAIT));
        device.dialog().findViewById(R.id.answer_pk_refuse).performClick();
        assertTrue(device.runUntil(() -> server.store.pkApplies.isEmpty(), WAIT));
        assertTrue(Device.get("live-pk/accept?" + Device.auth(rival)).contains("pk_expired"));

        // a host who is not live can't invite, and nobody invites a host who is not live
        JSONObject idle = server.store.testUser("没开播", 2);
        assertTrue(Device.get("live-pk/apply?type=friend&uid=" + me + "&" + Device.auth(idle)).contains("pk_not_live"));
        assertTrue(Device.get("live-pk/apply?type=friend&uid=" + idle.get("uid") + "&" + Device.auth(rival)).contains("pk_busy"));
        // two hosts matched at random fight each other, and then nobody else can invite them
        assertTrue(Device.get("live-pk/match?type=random&" + Device.auth(rival)).contains("\"ok\""));
        assertTrue(server.store.pks.isEmpty());
        JSONObject third = server.store.testUser("第三位", 2);
        RoomRoutes.createRoom(server.store, third.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        assertTrue(Device.get("live-pk/match?type=random&" + Device.auth(third)).contains("\"ok\""));
        assertTrue(server.store.pks.containsKey(rival.getIntValue("uid")) && server.store.pks.containsKey(third.getIntValue("uid")));
        assertTrue(Device.get("live-pk/apply?type=friend&uid=" + rival.get("uid") + "&" + Device.auth(third)).contains("pk_not_live"));
    }

    @Test
    public void aPkEndsWithEachSidesResultThenItsPunishment() throws Exception {
        JSONObject her = server.store.testUser("她", 2), him = server.store.testUser("他", 1), fan = server.store.testUser("粉丝", 1);
        int hers = her.getIntValue("uid"), his = him.getIntValue("uid");
        RoomRoutes.createRoom(server.store, hers, RoomRoutes.BLIND_DATE);
        RoomRoutes.createRoom(server.store, his, RoomRoutes.BLIND_DATE);
        assertTrue(Device.get("live-pk/match?type=random&" + Device.auth(her)).contains("\"ok\""));
        assertTrue(Device.get("live-pk/match?type=random&" + Device.auth(him)).contains("\"ok\""));
        // no punishment while they fight; a gift outside the PK's rooms counts for nobody
        assertTrue(Device.get("live-pk/punish?content=x&" + Device.auth(her)).contains("pk_over"));
        fan.put("coins", 100_000);
        JSONObject gift = cheapestGift();
        Device.get("gift-log/create?gift_id=" + gift.getString("id") + "&to_uid=" + his + "&number=1&" + Device.auth(fan));
        Device.get("gift-log/create?gift_id=" + gift.getString("id") + "&to_uid=" + his + "&roomid=" + his + "&number=1&" + Device.auth(fan));
        JSONObject pk = server.store.pks.get(hers);
        assertTrue(pk.getJSONObject("scores").getLongValue(String.valueOf(his)) == gift.getLongValue("price")
                && pk.getJSONObject("scores").getLongValue(String.valueOf(hers)) == 0);
        assertTrue(Device.get("live-pk/fans-rank?" + Device.auth(her)).contains("\"mine\":[]"));

        // a heartbeat ends it when its time is up: he won, she lost; a gift then counts no more
        String beat = "user/info?infos=heart_beat&";
        Device.get(beat + Device.auth(her));
        assertTrue(pk.getIntValue("status") == 1);
        pk.put("started_at", 0L);
        Device.get(beat + Device.auth(her));
        assertTrue(pk.getIntValue("status") == 2);
        Device.get("gift-log/create?gift_id=" + gift.getString("id") + "&to_uid=" + hers + "&roomid=" + hers + "&number=1&" + Device.auth(fan));
        assertTrue(JSONObject.parseObject(Device.get("room/in?id=" + his + "&" + Device.auth(him))).getJSONObject("pk_info").getString("result").equals("1"));
        assertTrue(JSONObject.parseObject(Device.get("room/in?id=" + hers + "&" + Device.auth(her))).getJSONObject("pk_info").getString("result").equals("-1"));
        // after the punishment's time both are free again
        pk.put("ended_at", 0L);
        Device.get(beat + Device.auth(fan));
        assertTrue(server.store.pks.isEmpty());
    }

    @Test
    public void theChosenHostsOverARoomLeadToAnotherOfTheirRooms() {
        server.store.settings.put("menu_config", JSONObject.parseObject("{\"index\":["
                + "{\"type\":\"fav\",\"label\":\"关注\",\"children\":[]},"
                + "{\"type\":\"live\",\"label\":\"直播\",\"pick\":\"1\",\"children\":[{\"name\":\"\",\"label\":\"全部\",\"pick\":\"1\"}]}]}"));
        int first = RoomRoutes.createRoom(server.store, server.store.testUser("主播一", 2).getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
        int second = RoomRoutes.createRoom(server.store, server.store.testUser("主播二", 2).getIntValue("uid"), RoomRoutes.BLIND_DATE).getIntValue("id");
        MainActivity main = (MainActivity) launch();
        int me = com.pelvonor.chat.PreferenceManager.getInstance().getUserId();
        // the older home page's live list: both are new hosts, so chosen ones
        IndexHelper.getInstance().clearMenuConfig();
        IndexFragment2 index = new IndexFragment2();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, index).commitNow();
        device.pump();
        ViewPager pager = index.getView().findViewById(R.id.viewPager);
        assertTrue(device.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, WAIT));
        View live = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertTrue("rooms listed", device.runUntil(() -> row(live, first) != null && row(live, second) != null, WAIT));
        row(live, first).performClick();
        assertNotNull(device.waitFor(BaseRoomActivity.class, WAIT));
        assertTrue("in the first room", device.runUntil(() -> server.store.rooms.get(first).getJSONArray("audience").contains(me), WAIT));

        WidgetsHelper widgets = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper();
        assertTrue("chosen hosts button", device.runUntil(() -> widgets.getChosenLayout().getVisibility() == View.VISIBLE, WAIT));
        widgets.getChosenLayout().performClick();
        RecyclerView chosen = widgets.getChosenListView().findViewById(R.id.chosenList);
        assertTrue("the list shows both", device.runUntil(() -> {
            draw(device.top());
            device.skip(100);
            return widgets.getChosenListView().isShown() && Device.find(chosen, "主播二") != null && Device.find(chosen, "主播一") != null;
        }, WAIT));
        View other = Device.find(chosen, "主播二");
        while (other.getParent() != chosen) {
            other = (View) other.getParent();
        }
        other.performClick();
        assertTrue("moved to the second room", device.runUntil(() -> server.store.rooms.get(second).getJSONArray("audience").contains(me)
                && String.valueOf(second).equals(RoomController.getInstance().getRoomManager().getRoomId()), WAIT));
        assertFalse("no longer in the first room", server.store.rooms.get(first).getJSONArray("audience").contains(me));
    }

    /**
     * Draws the screen once, as the phone does each frame: the list overlay shows when its opening
     * animation starts, and Robolectric runs a view's animation only while the view is drawn.
     */
    private static void draw(android.app.Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** The avatar of the live list's cell of the room, or null. */
    private static View row(View live, int roomId) {
        ViewGroup container = live.findViewById(R.id.live_list_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View page = container.getChildAt(i);
            RecyclerView list = page.isShown() ? page.findViewById(R.id.recyclerView) : null;
            for (int j = 0; list != null && j < list.getChildCount(); j++) {
                View avatar = list.getChildAt(j).findViewById(R.id.avatar);
                if (avatar != null && avatar.getTag() instanceof LiveList2Model.LiveList2Bean
                        && String.valueOf(roomId).equals(((LiveList2Model.LiveList2Bean) avatar.getTag()).roomid)) {
                    return avatar;
                }
            }
        }
        return null;
    }

    @Test
    public void theHostOpensAndClosesTheQueueForTheMic() {
        int me = openOwnRoom();
        JSONObject room = server.store.rooms.get(me);
        device.top().findViewById(R.id.imageButton_connect).performClick();
        WidgetsHelper widgets = RoomController.getInstance().getBaseRoomHelper().getLiveRoomPresenter().getWidgetsHelper();
        assertTrue(device.runUntil(() -> widgets.getConnectDialogFragment().getDialog() != null
                && widgets.getConnectDialogFragment().getDialog().isShowing(), WAIT));
        TextView queue = widgets.getConnectDialogFragment().getDialog().findViewById(R.id.connect_queue_switch);
        String open = device.top().getString(R.string.rs_connect_queue_open), close = device.top().getString(R.string.rs_connect_queue_close);
        assertEquals(open, queue.getText().toString());
        queue.performClick();
        assertTrue("opened", device.runUntil(() -> room.getIntValue("queue") == 1 && close.contentEquals(queue.getText()), WAIT));
        queue.performClick();
        assertTrue("closed", device.runUntil(() -> room.getIntValue("queue") == 0 && open.contentEquals(queue.getText()), WAIT));
    }

    /** Moves the app's clock on by a tenth of a second; true. */
    private boolean skip() {
        device.skip(100);
        return true;
    }

    /** A new fan (粉丝) with coins gives the host number of the cheapest gift in the room; the gift. */
    private JSONObject fanGives(int host, int roomId, int number) throws java.io.IOException {
        JSONObject fan = server.store.testUser("粉丝", 1);
        fan.put("coins", 100_000);
        JSONObject gift = cheapestGift();
        assertTrue(Device.get("gift-log/create?gift_id=" + gift.getString("id") + "&to_uid=" + host + "&roomid=" + roomId
                + "&number=" + number + "&" + Device.auth(fan)).contains("\"ok\""));
        return gift;
    }

    private JSONObject cheapestGift() {
        return server.store.gifts.values().stream().filter(g -> g.getLongValue("price") > 0)
                .min((a, b) -> Long.compare(a.getLongValue("price"), b.getLongValue("price"))).get();
    }

    /** The signed-in matchmaker opens her own room from the start dialog, as its host; returns her uid. */
    private int openOwnRoom() {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        int uid = user.getIntValue("uid");
        user.put("matchmaker_level", 1);
        user.put("auth", new JSONObject());
        assertTrue(device.runUntil(() -> com.pelvonor.chat.UserHelper.getInstance().getUser() != null, WAIT));
        RoomInUtil.INSTANCE.roomIn(device.top(), uid);
        assertTrue("start dialog", device.runUntil(() -> StartBlindDateUtil.INSTANCE.getStartRoomDialog() != null
                && StartBlindDateUtil.INSTANCE.getStartRoomDialog().isShowing(), WAIT));
        StartBlindDateUtil.INSTANCE.getStartRoomDialog().findViewById(R.id.startRoomButton).performClick();
        assertNotNull("own room", device.waitFor(BaseRoomActivity.class, WAIT));
        assertTrue(device.runUntil(() -> RoomController.getInstance().isAnchor() && RoomController.getInstance().isInRoom(), WAIT));
        return uid;
    }

    private android.app.Activity launch() {
        device.launchSignedIn(server.store, 1, MainActivity.class);
        return device.top();
    }
}
