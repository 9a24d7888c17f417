package com.torvalia.qingshu.modules.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static server.Device.find;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.modules.im.MessageJobsTest;
import com.pelvonor.chat.R;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.groupchat.GusetActivity;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

import server.AppTest;
import server.Broker;
import server.Device;
import server.Store;

/** Friends, follows and fans (M11): requests, who likes me, following and fans, contacts, blind-date contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp") // a tall screen: every row of the short lists is laid out
public class FriendJobsTest extends AppTest {

    static final long WAIT = 20_000;

    private int me;

    /** Signs in, launches the app to MainActivity and returns it. */
    private MainActivity start() {
        me = device.launchSignedIn(server.store, 1, MainActivity.class).getIntValue("uid");
        return (MainActivity) device.top();
    }

    private int user(String nickname) {
        JSONObject user = server.store.testUser(nickname, 2);
        user.put("age", 24);
        return user.getIntValue("uid");
    }

    /** Opens a screen of the app with the intent its code reads, from the screen on top. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        Activity top = device.top();
        top.startActivity(intent == null ? new Intent(top, type) : intent);
        T screen = device.waitFor(type, WAIT);
        assertNotNull(screen);
        return screen;
    }

    /** Runs until the view shows the text; returns the view (a row) that shows it. */
    public static View await(Device device, View root, String text) {
        View[] found = new View[1];
        boolean shown = device.runUntil(() -> (found[0] = find(root, text)) != null, WAIT);
        assertTrue("shows " + text + " in " + Device.texts(root), shown);
        return found[0];
    }

    /** The row of the list that holds the view. */
    public static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private boolean applied(int from, int to) {
        return server.store.friendApplies.containsKey(from + ":" + to);
    }

    private boolean friends(int a, int b) {
        return server.store.friends.contains(a + ":" + b) && server.store.friends.contains(b + ":" + a);
    }

    @Test
    public void friendRequestsReceivedAreAcceptedOrRefusedAndSentOnesListed() {
        MainActivity main = start();
        int li = user("小李"), wang = user("小王"), zhao = user("小赵");
        server.store.friendApplies.put(li + ":" + me, 1_700_000_000L);
        server.store.friendApplies.put(wang + ":" + me, 1_700_000_100L);
        server.store.friendApplies.put(me + ":" + zhao, 1_700_000_200L);

        FriendApplyActivity apply = open(FriendApplyActivity.class, null);
        View liRow = row(await(device, apply.getWindow().getDecorView(), "小李"));
        liRow.findViewById(R.id.agreeButton).performClick();
        assertTrue(device.runUntil(() -> friends(li, me), WAIT));
        assertFalse(applied(li, me));
        assertTrue(device.runUntil(() -> find(apply.getWindow().getDecorView(), "小李") == null, WAIT));
        View wangRow = row(await(device, apply.getWindow().getDecorView(), "小王"));
        wangRow.findViewById(R.id.refuseButton).performClick();
        assertTrue(device.runUntil(() -> !applied(wang, me), WAIT));
        assertFalse(friends(wang, me));
        assertTrue(device.runUntil(() -> find(apply.getWindow().getDecorView(), "小王") == null, WAIT));

        ((androidx.viewpager.widget.ViewPager) apply.findViewById(R.id.viewPager)).setCurrentItem(1);
        await(device, apply.getWindow().getDecorView(), "小赵");
    }

    /**
     * A request sent from her phone: the messages tab shows it on the next start and leads to it; one sent while
     * the app runs, through customer service's notice.
     */
    @Test
    public void aFriendRequestReceivedIsFoundFromTheMessagesTab() throws Exception {
        me = device.signIn(server.store, "233" + Store.randomDigits(8), 1).getIntValue("uid");
        JSONObject li = server.store.testUser("小李", 2);
        assertTrue(Device.get("user-friend/apply?uid=" + me + "&" + Device.auth(li)).contains("\"ok\""));
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        main.findViewById(R.id.messageTab).performClick();
        row(await(device, main.getWindow().getDecorView(), "好友申请")).performClick();
        ContactsChildAcitivity requests = device.waitFor(ContactsChildAcitivity.class, WAIT);
        assertNotNull(requests);
        row(await(device, requests.getWindow().getDecorView(), "小李")).findViewById(R.id.agreeButton).performClick();
        assertTrue(device.runUntil(() -> friends(li.getIntValue("uid"), me), WAIT));
        requests.finish();

        // one sent while the app runs comes as customer service's notice, whose link opens the requests
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.userTopic(me)), WAIT));
        JSONObject wang = server.store.testUser("小王", 2);
        assertTrue(Device.get("user-friend/apply?uid=" + me + "&" + Device.auth(wang)).contains("\"ok\""));
        View root = main.getWindow().getDecorView();
        assertTrue("counted with 小李's", device.runUntil(() -> find(root, "客服logo") != null
                && "2".equals(((TextView) row(find(root, "客服logo")).findViewById(R.id.unread_num)).getText().toString()), WAIT));
        row(find(root, "客服logo")).performClick();
        ChatActivity chat = device.waitFor(ChatActivity.class, WAIT);
        assertNotNull(chat);
        await(device, chat.getWindow().getDecorView(), "小王 申请加你为好友，去查看");
        MessageJobsTest.tapLink(chat, "去查看");
        ContactsChildAcitivity latest = device.waitFor(ContactsChildAcitivity.class, WAIT);
        assertNotNull(latest);
        await(device, latest.getWindow().getDecorView(), "小王");
    }

    @Test
    public void whoLikesMeListsMyFansAndSendsAFriendRequest() {
        MainActivity main = start();
        int fan = user("小周"), star = user("小星");
        server.store.follows.add(fan + ":" + me);
        server.store.follows.add(me + ":" + star);

        // opened as the people I like, the screen lists whom I follow
        LoveMeAndMeLoveActivity liked = open(LoveMeAndMeLoveActivity.class, null);
        await(device, liked.findViewById(R.id.rv_love), "小星");
        assertNull(find(liked.findViewById(R.id.rv_love), "小周"));
        liked.finish();
        device.waitFor(MainActivity.class, WAIT);

        // the conversation list's "who likes me" row opens it on my fans
        LoveMeAndMeLoveActivity.Companion.to(main);
        LoveMeAndMeLoveActivity love = device.waitFor(LoveMeAndMeLoveActivity.class, WAIT);
        assertNotNull(love);
        await(device, love.findViewById(R.id.rv_love), "小周");
        assertNull(find(love.findViewById(R.id.rv_love), "小星"));
        love.findViewById(R.id.rightTextButton).performClick();
        AllLikeActivity all = device.waitFor(AllLikeActivity.class, WAIT);
        assertNotNull(all);
        View fanRow = row(await(device, all.findViewById(R.id.rv_all_like), "小周"));
        fanRow.findViewById(R.id.tv_gmore).performClick();
        assertTrue(device.runUntil(() -> applied(me, fan), WAIT));
    }

    @Test
    public void meTabOpensWhomIFollowAndMyFans() {
        MainActivity main = start();
        int star = user("小星"), fan = user("小粉");
        server.store.follows.add(me + ":" + star);
        server.store.follows.add(fan + ":" + me);

        main.findViewById(R.id.meTab).performClick();
        device.pump();
        main.findViewById(R.id.user_fav).performClick();
        ContactsChildAcitivity follows = device.waitFor(ContactsChildAcitivity.class, WAIT);
        assertNotNull(follows);
        await(device, follows.getWindow().getDecorView(), "小星");
        assertNull(find(follows.getWindow().getDecorView(), "小粉"));
        follows.finish();
        device.waitFor(MainActivity.class, WAIT);

        main.findViewById(R.id.user_fans).performClick();
        ContactsChildAcitivity fans = device.waitFor(ContactsChildAcitivity.class, WAIT);
        await(device, fans.getWindow().getDecorView(), "小粉");
        assertNull(find(fans.getWindow().getDecorView(), "小星"));
    }

    @Test
    public void contactsListMyFriendsAndDeleteOne() {
        MainActivity main = start();
        int friend = user("小陈"), other = user("小林");
        server.store.friends.addAll(Arrays.asList(me + ":" + friend, friend + ":" + me, other + ":" + friend, friend + ":" + other));

        ContactsAcitivity contacts = open(ContactsAcitivity.class, null);
        View friendRow = row(await(device, contacts.findViewById(R.id.recyclerView), "小陈"));
        assertNull(find(contacts.findViewById(R.id.recyclerView), "小林"));
        friendRow.performLongClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        device.dialog().findViewById(R.id.pop_confirm_yes).performClick();
        assertTrue(device.runUntil(() -> !server.store.friends.contains(me + ":" + friend), WAIT));
        assertTrue(device.runUntil(() -> find(contacts.findViewById(R.id.recyclerView), "小陈") == null, WAIT));
        assertTrue(friends(other, friend));

        // the header's fans entry lists who follows me
        server.store.follows.add(user("小粉") + ":" + me);
        await(device, contacts.findViewById(R.id.recyclerView), "粉丝").performClick();
        ContactsChildAcitivity fans = device.waitFor(ContactsChildAcitivity.class, WAIT);
        assertNotNull(fans);
        await(device, fans.getWindow().getDecorView(), "小粉");
    }

    @Test
    public void blindDateContactsShowWhomEachFollows() {
        MainActivity main = start();
        int guest = user("小何"), liked = user("小吴");
        server.store.blindDateContacts.put(me, new ArrayList<>(Arrays.asList(guest)));
        server.store.follows.add(guest + ":" + liked);

        GusetActivity guests = open(GusetActivity.class, null);
        View guestRow = row(await(device, guests.findViewById(R.id.guest_recyclerView), "小何"));
        guestRow.findViewById(R.id.tv_gmore).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        find(device.dialog().getWindow().getDecorView(), "Ta关注的人").performClick();
        await(device, guests.findViewById(R.id.dialog_she_love), "小吴");
        await(device, guests.findViewById(R.id.dialog_she_love), "小何关注的人");
    }

    @Test
    public void blindDateContactsLoadTheirNextPage() {
        start();
        ArrayList<Integer> contacts = new ArrayList<>();
        for (int i = 0; i < 51; i++) {
            contacts.add(user("嘉宾" + i));
        }
        server.store.blindDateContacts.put(me, contacts);

        GusetActivity guests = open(GusetActivity.class, null);
        RecyclerView list = guests.findViewById(R.id.guest_recyclerView);
        assertTrue("a full first page", device.runUntil(() -> list.getAdapter().getItemCount() == 50, WAIT));
        list.scrollToPosition(49);
        assertTrue("the next page", device.runUntil(() -> list.getAdapter().getItemCount() == 51, WAIT));
    }

    @Test
    public void blindDateContactsStopTheirSpinnerWhenTheServerCantBeReached() {
        start();
        server.stop();
        GusetActivity guests = open(GusetActivity.class, null);
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout spinner = guests.findViewById(R.id.guest_sw);
        assertTrue("spinner stopped, to be pulled again", device.runUntil(() -> !spinner.isRefreshing(), WAIT));
        assertEquals("网络连接失败，请稍后重试!", Device.toast());
    }

    /**
     * The rules the requests rest on: "ignore all" refuses every open request at once; a request
     * to someone who is a friend already is refused with the server's message.
     */
    @Test
    public void ignoreAllRefusesEveryRequestAndAFriendCantBeAskedAgain() {
        MainActivity main = start();
        int a = user("小甲"), b = user("小乙"), friend = user("小丙");
        server.store.friendApplies.put(a + ":" + me, 1_700_000_000L);
        server.store.friendApplies.put(b + ":" + me, 1_700_000_100L);
        server.store.friends.addAll(Arrays.asList(me + ":" + friend, friend + ":" + me));
        server.store.follows.add(friend + ":" + me);

        ContactsAcitivity contacts = open(ContactsAcitivity.class, null);
        await(device, contacts.findViewById(R.id.recyclerView), "好友申请").performClick();
        ContactsChildAcitivity requests = device.waitFor(ContactsChildAcitivity.class, WAIT);
        assertNotNull(requests);
        await(device, requests.getWindow().getDecorView(), "小乙");
        TextView ignoreAll = requests.findViewById(R.id.rightTextButton);
        assertEquals("忽略全部", ignoreAll.getText().toString());
        assertTrue(device.runUntil(() -> ignoreAll.getVisibility() == View.VISIBLE, WAIT));
        ignoreAll.performClick();
        assertTrue(device.runUntil(() -> server.store.friendApplies.isEmpty(), WAIT));
        assertTrue(device.runUntil(() -> ignoreAll.getVisibility() == View.GONE, WAIT));
        assertNull(find(requests.getWindow().getDecorView(), "小甲"));
        assertTrue(server.store.friends.size() == 2);

        AllLikeActivity all = open(AllLikeActivity.class, null);
        row(await(device, all.findViewById(R.id.rv_all_like), "小丙")).findViewById(R.id.tv_gmore).performClick();
        assertTrue(device.runUntil(() -> Device.toast().contains("你们已经是好友了"), WAIT));
        assertFalse(applied(me, friend));
    }
}
