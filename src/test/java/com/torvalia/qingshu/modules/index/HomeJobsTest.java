package com.torvalia.qingshu.modules.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static server.Device.texts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.modules.dynamic.DynamicDetailActivity;
import com.pelvonor.chat.modules.homepage.HomepageActivity;
import com.pelvonor.chat.modules.index.ADHelper;
import com.pelvonor.chat.modules.index.IndexFragment2;
import com.pelvonor.chat.modules.index.IndexHelper;
import com.pelvonor.chat.modules.room.activities.BaseRoomActivity;
import com.pelvonor.chat.modules.search.SearchActivity;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.base.BaseLazyLoadFragment;
import com.torvalia.qingshu.modules.room.ReRankActivity;
import com.torvalia.qingshu.modules.room.RoomEndActivity;
import com.torvalia.qingshu.widgets.SpeakerView;
import com.yixin.qingshu.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import server.ApiServer;
import server.AppTest;
import server.Broker;
import server.Device;
import server.RoomRoutes;

/** The home tabs (M02): room lists, recommendations, nearby, likes and search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class HomeJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    private JSONObject me;

    @After
    public void tearDown() {
        LocationClient.position = null;
    }

    @Test
    public void blindDateHomeTabShowsItsBannerAndPagesAndOpensSearchPkAndTheEndOfAClosedRoom() {
        banner("ad/spring.jpg", "user/homepage", "10001");
        banner("ad/summer.jpg", "pay", null);
        MainActivity main = home();
        ViewPager pager = homeTab(main).findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("关注 交友 附近", titles(pager));
        assertTrue(device.runUntil(() -> bannerPages(main).size() == 2, WAIT));

        main.findViewById(R.id.searchButton).performClick();
        assertNotNull(device.waitFor(SearchActivity.class, WAIT));
        device.top().finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        // the PK ranking screen is asked for (the rankings are another module's)
        main.findViewById(R.id.pkButton).performClick();
        Intent pk = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReRankActivity.class.getName(), pk.getComponent().getClassName());

        // a room the user watched closes: its end screen opens; the user's own room does not
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.yixin.qingshu.action.roomClosed").putExtra("roomId", me.getIntValue("uid")));
        device.pump();
        assertTrue(device.top() instanceof MainActivity);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.yixin.qingshu.action.roomClosed").putExtra("roomId", 20001));
        RoomEndActivity end = device.waitFor(RoomEndActivity.class, WAIT);
        assertNotNull(end);
        assertEquals(20001, end.getIntent().getIntExtra("uid", 0));
    }

    @Test
    public void hotBlindDateRoomsListWithTheBannerAndTheLiveSpeakerAndATapAsksToEnter() {
        server.store.settings.put("live_banner_index", 0);
        for (int i = 1; i <= 5; i++) {
            dateRoom(person(2, "红娘" + i, "杭州市"), "相亲房" + i, 10 * i, 0);
        }
        JSONObject exclusive = dateRoom(person(2, "专属红娘", "杭州市"), "专属房", 99, 1);
        banner("ad/hot.jpg", "pay", null);
        MainActivity main = home();
        BlindDateHotFragment hot = host(main, new BlindDateHotFragment());
        RecyclerView list = hot.getView().findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> hot.getDatas().size() == 5, WAIT));
        assertEquals("红娘5", hot.getDatas().get(0).getGuestInfo().getNickname());
        assertEquals(0, hot.getBannerIndex());
        // pulled down, the list is fetched again: the rooms shown stay and a new one joins them
        dateRoom(person(2, "红娘6", "杭州市"), "相亲房6", 60, 0);
        pullDown(list);
        assertTrue("refreshed", device.runUntil(() -> hot.getDatas().size() == 6, WAIT));

        // another user's speaker message reaches every app and shows in the banner row
        assertTrue(device.runUntil(() -> server.broker.isSubscribed(Broker.BROADCAST_TOPIC), WAIT));
        server.broker.publish(Broker.BROADCAST_TOPIC, "room_speaker", speaker(exclusive.getIntValue("uid"), "快来专属房"));
        assertTrue(device.runUntil(() -> list.findViewById(R.id.speakerView).getVisibility() == View.VISIBLE, WAIT));
        SpeakerView speaker = list.findViewById(R.id.speakerView);
        assertTrue(Device.texts(speaker).contains("快来专属房"));
        speaker.performClick();
        assertLoading(main);

        rowsOf(list).get(0).performClick();
        assertLoading(main);
    }

    /** The hot list and the message tab, once gone, leave no receiver with the real-time channel. */
    @Test
    public void closedHotListAndMessageTabLetGoOfTheirRealTimeReceivers() {
        MainActivity main = home();
        BlindDateHotFragment hot = host(main, new BlindDateHotFragment());
        Fragment messages = main.getSupportFragmentManager().findFragmentByTag("message");
        Object speaker = Device.field(hot, "roomSpeakerReceiver");
        Object status = Device.field(messages, "matchmakerStatusUpdateReceiver");
        java.util.Map<?, ?> receivers = (java.util.Map<?, ?>) Device.field(
                com.torvalia.qingshu.mqtt.MqttConnector.Companion.getInstance(), "typeOfMsgReceiverListMap");
        assertTrue(((java.util.Set<?>) receivers.get("room_speaker")).contains(speaker));
        assertTrue(((java.util.Set<?>) receivers.get("matchmaker_status_update")).contains(status));

        main.getSupportFragmentManager().beginTransaction().remove(hot).remove(messages).commitNow();
        assertFalse(((java.util.Set<?>) receivers.get("room_speaker")).contains(speaker));
        assertFalse(((java.util.Set<?>) receivers.get("matchmaker_status_update")).contains(status));
    }

    @Test
    public void exclusiveBlindDateRoomsListOnlyPrivateRooms() {
        dateRoom(person(2, "公开红娘", "杭州市"), "公开房", 10, 0);
        dateRoom(person(2, "专属红娘", "杭州市"), "专属房", 5, 1);
        MainActivity main = home();
        BlindDateExclusiveFragment exclusive = host(main, new BlindDateExclusiveFragment());
        assertTrue(device.runUntil(() -> exclusive.getDatas().size() == 1, WAIT));
        assertEquals("专属红娘", exclusive.getDatas().get(0).getNickname());
        assertEquals(-1, exclusive.getBannerIndex());
    }

    @Test
    public void voiceRoomsListByTagAndAnAvatarOpensItsHost() {
        JSONObject singer = person(2, "歌手", "杭州市");
        voiceRoom(singer, "一起唱", 30, "才艺表演");
        JSONObject host = person(1, "交友达人", "杭州市");
        voiceRoom(host, "交个朋友", 20, "相亲交友");
        MainActivity main = home();
        RecyclerView list = voiceList(main);
        // the tabs are the room tags; the first tag's rooms show first
        assertTrue(device.runUntil(() -> texts(list).contains("交个朋友") && list.getAdapter().getItemCount() == 3, WAIT));
        assertFalse(texts(list).contains("一起唱"));
        TabLayout tags = ((View) list.getParent()).findViewById(R.id.tabLayout);
        assertEquals(3, tags.getTabCount());
        // the tags' answer asks for the first tag's rooms twice (its tab selected, then the refresh):
        // another tag is picked once both answered, as the later one would fill the list after it
        assertTrue(device.runUntil(() -> underWay("voice_room_list") == 0, WAIT));
        tags.getTabAt(2).select();
        assertTrue(device.runUntil(() -> texts(list).contains("一起唱") && !texts(list).contains("交个朋友"), WAIT));

        rowsOf(list).get(0).findViewById(R.id.avatar).performClick();
        opensTheHomepageOf(singer);
        rowsOf(list).get(0).performClick();
        assertLoading(main);
    }

    @Test
    public void aBannerOpensWhatItsActionNames() {
        JSONObject host = person(2, "主播", "杭州市");
        banner("ad/home.jpg", "user/homepage", host.getString("uid"));
        banner("ad/room.jpg", "live/room", host.getString("uid"));
        MainActivity main = home();
        assertTrue(device.runUntil(() -> bannerPages(main).size() == 2, WAIT));
        bannerPages(main).get(0).performClick();
        HomepageActivity page = device.waitFor(HomepageActivity.class, WAIT);
        assertNotNull(page);
        assertEquals(host.getIntValue("uid"), page.getIntent().getIntExtra("uid", 0));
        page.finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));

        ((ViewPager) ((ViewGroup) homeTab(main).findViewById(R.id.banner)).getChildAt(0)).setCurrentItem(1);
        device.pump();
        bannerPages(main).get(1).performClick();
        assertLoading(main);
    }

    @Test
    public void bannerActionsOpenTheirScreens() {
        MainActivity main = home();
        String[][] actions = {{"pay", "RechargeActivity"}, {"withdraw", "ExchargeActivity"},
                {"user/profile/edit", "EditInformationActivity"}, {"user/auth/card", "AuthNameActivity2"},
                {"length_task", "RoomTaskActivity"}, {"trade_union", "TradeUnionActivity"},
                {"trade_union_promote", "TradeUnionGetActivity"}};
        for (String[] action : actions) {
            JSONObject ad = ad("", action[0], null);
            ADHelper.getInstance().setClick(main, ad.getJSONObject("custom").toJavaObject(com.pelvonor.chat.model.Ad_list.AdListBean.CustomBean.class));
            Intent started = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            assertNotNull(action[0], started);
            assertEquals(action[0], action[1], started.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }

    @Test
    public void nearbyListsPeopleOfTheCityAndThePickerChangesIt() {
        person(2, "杭州姑娘", "杭州市");
        person(2, "宁波姑娘", "宁波市");
        PreferenceManager.getInstance().setCity("杭州市");
        MainActivity main = home();
        main.findViewById(R.id.recommendTab).performClick();
        device.pump();
        ViewPager pager = recommendPager(main);
        pager.setCurrentItem(1);
        device.pump();
        RecyclerView list = nearList(pager, 0);
        // no place is known yet: the app asks for the location (the stand-in finds none) and lists the city
        assertTrue(device.runUntil(() -> texts(list).contains("杭州姑娘"), WAIT));
        assertFalse(texts(list).contains("宁波姑娘"));

        TabLayout cities = page(pager, 1).getView().findViewById(R.id.tabLayout);
        assertEquals("杭州市", ((TextView) cities.getTabAt(0).getCustomView()).getText().toString());
        cities.getTabAt(0).getCustomView().performClick();
        device.pump();
        android.widget.PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        ViewGroup selector = popup.getContentView().findViewById(R.id.citySelector);
        ListView provinces = (ListView) selector.getChildAt(0);
        ListView towns = (ListView) selector.getChildAt(1);
        int zhejiang = indexOf(provinces, "浙江省");
        provinces.performItemClick(null, zhejiang, zhejiang);
        int ningbo = indexOf(towns, "宁波市");
        towns.performItemClick(null, ningbo, ningbo);
        assertTrue(device.runUntil(() -> texts(list).contains("宁波姑娘") && !texts(list).contains("杭州姑娘"), WAIT));
        assertEquals("宁波市", ((TextView) cities.getTabAt(0).getCustomView()).getText().toString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void nearbyFindsWhereTheDeviceIsAndListsTheNearestFirst() {
        JSONObject far = person(2, "城北姑娘", "杭州市");
        far.put("loc_x", "30.37");
        far.put("loc_y", "120.15");
        JSONObject close = person(2, "隔壁姑娘", "杭州市");
        close.put("loc_x", "30.28");
        close.put("loc_y", "120.15");
        LocationClient.position = new BDLocation(30.27, 120.15, "浙江省", "杭州市", "西湖区", "文三路");
        MainActivity main = home();
        main.findViewById(R.id.recommendTab).performClick();
        device.pump();
        ViewPager pager = recommendPager(main);
        pager.setCurrentItem(1);
        device.pump();
        RecyclerView list = nearList(pager, 0);
        // the place found is kept and told to the server, then the list is asked for
        assertTrue(device.runUntil(() -> texts(list).contains("隔壁姑娘") && texts(list).contains("城北姑娘"), WAIT));
        assertEquals("30.27", PreferenceManager.getInstance().getLatitude());
        assertEquals("杭州市", me.getString("loc_city"));
        assertTrue(texts(list).indexOf("隔壁姑娘") < texts(list).indexOf("城北姑娘"));
        assertTrue(texts(list).stream().anyMatch(text -> text.startsWith("1.1km")));
    }

    @Test
    public void theNewPeoplePageListsTheNewestFirst() {
        person(2, "老用户", "杭州市");
        person(2, "新用户", "宁波市");
        MainActivity main = home();
        main.findViewById(R.id.recommendTab).performClick();
        device.pump();
        ViewPager pager = recommendPager(main);
        pager.setCurrentItem(1);
        device.pump();
        ViewPager near = page(pager, 1).getView().findViewById(R.id.viewPager);
        near.setCurrentItem(1);
        RecyclerView list = nearList(pager, 1);
        assertTrue(device.runUntil(() -> texts(list).contains("老用户"), WAIT));
        assertTrue(texts(list).indexOf("新用户") < texts(list).indexOf("老用户"));
    }

    @Test
    public void aGuestSeesTheNearbyHint() {
        PreferenceManager.getInstance().setGuest(true);
        MainActivity main = home();
        main.findViewById(R.id.recommendTab).performClick();
        device.pump();
        ViewPager pager = recommendPager(main);
        pager.setCurrentItem(1);
        device.pump();
        View nearPage = (View) nearList(pager, 0).getParent();
        assertEquals(View.VISIBLE, nearPage.findViewById(R.id.guestHintLayout).getVisibility());
    }

    @Test
    public void theCityRankingListsPeopleOfTheCity() {
        person(2, "本地人", "杭州市");
        person(2, "外地人", "温州市");
        PreferenceManager.getInstance().setCity("杭州市");
        PreferenceManager.getInstance().setLatitude("30.27");
        PreferenceManager.getInstance().setLongitude("120.15");
        MainActivity main = home();
        RecommendRankingFragment ranking = host(main, new RecommendRankingFragment());
        assertEquals("杭州市 新人", titles(ranking.viewPager));
        RecyclerView list = nearList(ranking.viewPager, 0);
        assertTrue(device.runUntil(() -> texts(list).contains("本地人"), WAIT));
        assertFalse(texts(list).contains("外地人"));
    }

    @Test
    public void followsShowInILikeAndFansInLikeMe() {
        MainActivity main = home();
        JSONObject idol = person(2, "偶像", "杭州市");
        JSONObject fan = person(1, "粉丝甲", "杭州市");
        server.store.follows.add(me.getIntValue("uid") + ":" + idol.getIntValue("uid"));
        server.store.follows.add(fan.getIntValue("uid") + ":" + me.getIntValue("uid"));
        ViewPager pager = homeTab(main).findViewById(R.id.viewPager);
        pager.setCurrentItem(0);
        RecyclerView likes = nearList(pager, 0);
        assertTrue(device.runUntil(() -> texts(likes).contains("偶像"), WAIT));
        assertFalse(texts(likes).contains("粉丝甲"));

        // the fans page, as the Me tab's contacts screen shows it
        LikeMeFragment fans = host(main, new LikeMeFragment());
        assertTrue(device.runUntil(() -> texts(fans.getView()).contains("粉丝甲"), WAIT));
        assertFalse(texts(fans.getView()).contains("偶像"));
    }

    @Test
    public void searchShowsTheVisitorsFindsUsersKeepsTheHistoryAndOpensAResultOrItsRoom() throws Exception {
        JSONObject found = person(2, "晴天小雨", "杭州市");
        person(2, "阴天", "杭州市");
        JSONObject host = person(2, "小雨红娘", "杭州市");
        JSONObject room = dateRoom(host, "相亲房", 3, 0);
        MainActivity main = home();
        JSONObject visitor = person(2, "访客", "上海市");
        assertTrue(Device.get("user/lookat-me?uid=" + me.get("uid") + "&" + Device.auth(visitor)).contains("\"ok\""));
        main.findViewById(R.id.searchButton).performClick();
        SearchActivity search = device.waitFor(SearchActivity.class, WAIT);
        // who viewed the user shows over the history; a tap opens their homepage
        RecyclerView viewed = search.findViewById(R.id.rv_search_viewed);
        assertTrue(device.runUntil(() -> texts(viewed).contains("访客"), WAIT));
        rowWith(viewed, "访客").performClick();
        HomepageActivity visited = device.waitFor(HomepageActivity.class, WAIT);
        assertEquals(visitor.getIntValue("uid"), visited.getIntent().getIntExtra("uid", 0));
        visited.finish();
        assertNotNull(device.waitFor(SearchActivity.class, WAIT));

        search(search, "小雨");
        assertFalse(viewed.isShown());
        assertTrue(device.runUntil(() -> texts(search.findViewById(R.id.fl_search_result)).contains("晴天小雨"), WAIT));
        assertFalse(texts(search.findViewById(R.id.fl_search_result)).contains("阴天"));
        assertFalse(texts(search.findViewById(R.id.fl_search_result)).contains("暂无数据～"));
        search(search, "查无此人");
        assertTrue(device.runUntil(() -> texts(search.findViewById(R.id.fl_search_result)).contains("暂无数据～"), WAIT));

        search(search, found.getString("uid"));
        assertTrue(device.runUntil(() -> texts(search.findViewById(R.id.fl_search_result)).contains("晴天小雨"), WAIT));
        assertFalse(texts(search.findViewById(R.id.fl_search_result)).contains("暂无数据～"));
        search.finish();
        device.waitFor(MainActivity.class, WAIT);

        main.findViewById(R.id.searchButton).performClick();
        SearchActivity again = device.waitFor(SearchActivity.class, WAIT);
        RecyclerView history = again.findViewById(R.id.rv_search_history);
        device.pump();
        assertTrue(texts(history).contains("小雨"));
        assertTrue(texts(history).indexOf(found.getString("uid")) < texts(history).indexOf("小雨"));
        Device.click(history, "小雨");
        assertTrue(device.runUntil(() -> texts(again.findViewById(R.id.fl_search_result)).contains("晴天小雨"), WAIT));
        RecyclerView list = again.findViewById(R.id.lrv_one_to_one_list);
        rowsOf(list).get(0).performClick();
        HomepageActivity page = device.waitFor(HomepageActivity.class, WAIT);
        assertNotNull(page);
        assertEquals(found.getIntValue("uid"), page.getIntent().getIntExtra("uid", 0));
        page.finish();
        // a user in a room: the row enters the room
        assertNotNull(device.waitFor(SearchActivity.class, WAIT));
        rowWith(list, "小雨红娘").performClick();
        entersTheRoom(room);
    }

    @Test
    public void recommendTabShowsTheCoupleWallWithItsNoticeAndALikeCountsOnce() {
        JSONObject he = person(1, "阿强", "杭州市");
        JSONObject she = person(2, "阿珍", "杭州市");
        JSONObject he2 = person(1, "小明", "杭州市");
        JSONObject she2 = person(2, "小红", "杭州市");
        couple("c1", he, she, 520, 1);
        couple("c2", he2, she2, 1314, 2);
        MainActivity main = home();
        main.findViewById(R.id.recommendTab).performClick();
        device.pump();
        RecyclerView couples = page(recommendPager(main), 0).getView().findViewById(R.id.coupleList);
        assertTrue(device.runUntil(() -> coupleRows(couples).size() == 2, WAIT));
        assertEquals("小明", text(coupleRows(couples).get(0), R.id.maleNickname));
        assertEquals("阿珍", text(coupleRows(couples).get(1), R.id.femaleNickname));
        RecyclerView notice = page(recommendPager(main), 0).getView().findViewById(R.id.banner);
        assertTrue(device.runUntil(() -> String.join(" ", texts(notice)).contains("结成了情侣"), WAIT));

        TextView like = coupleRows(couples).get(0).findViewById(R.id.likeButton);
        like.performClick();
        assertTrue(device.runUntil(() -> "1".equals(((TextView) coupleRows(couples).get(0).findViewById(R.id.likeButton)).getText().toString()), WAIT));
        assertTrue(server.store.couples.get("c2").getJSONArray("likes").contains(me.getIntValue("uid")));
        coupleRows(couples).get(0).findViewById(R.id.likeButton).performClick();
        assertEquals("你已经赞过了哦~", Device.toast());

        main.findViewById(R.id.helpButton).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        assertTrue(String.join(" ", Device.texts(device.dialog().getWindow().getDecorView())).contains("亲密度"));
    }

    @Test
    public void olderHomeBuildsItsTabsFromTheServerMenuAndOpensTheGroupChats() {
        server.store.settings.put("menu_config", JSONObject.parseObject("{\"index\":["
                + "{\"type\":\"fav\",\"label\":\"关注\",\"children\":[]},"
                + "{\"type\":\"live\",\"label\":\"直播\",\"children\":[{\"name\":\"\",\"label\":\"全部\",\"pick\":\"1\"},{\"name\":\"唱歌\",\"label\":\"唱歌\"}]},"
                + "{\"type\":\"voice\",\"label\":\"语音\",\"pick\":\"1\",\"children\":[{\"name\":\"\",\"label\":\"推荐\",\"pick\":\"1\"}]},"
                + "{\"type\":\"speed_dating\",\"label\":\"闪恋\",\"children\":[]},"
                + "{\"type\":\"near\",\"label\":\"附近\",\"children\":[]},"
                + "{\"type\":\"dynamic\",\"label\":\"动态\",\"children\":[]}]}"));
        JSONObject singer = person(2, "老歌手", "杭州市");
        voiceRoom(singer, "老歌房", 8, "才艺表演");
        MainActivity main = home();
        IndexHelper.getInstance().clearMenuConfig();
        IndexFragment2 older = host(main, new IndexFragment2());
        ViewPager pager = older.getView().findViewById(R.id.viewPager);
        assertTrue(device.runUntil(() -> pager.getAdapter().getCount() == 5, WAIT));
        assertEquals("关注 直播 语音 附近 动态", titles(pager));
        assertEquals(2, pager.getCurrentItem());
        View voice = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        RecyclerView rooms = voice.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> rooms.getAdapter().getItemCount() >= 1 && texts(voice).contains("老歌房"), WAIT));

        // nobody followed yet: the follow page recommends the open rooms
        pager.setCurrentItem(0);
        View fav = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        assertTrue(device.runUntil(() -> texts(fav).contains("老歌手"), WAIT));

        // its group-chat entry asks for the group chats (another module's screen)
        older.getView().findViewById(R.id.searchButton).performClick();
        Intent groups = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(com.torvalia.qingshu.modules.groupchat.GroupChatActivity.class.getName(), groups.getComponent().getClassName());
    }

    @Test
    public void olderHomeGivesARepeatedOrUnknownMenuTypeAPageOfItsOwn() {
        server.store.settings.put("menu_config", JSONObject.parseObject("{\"index\":["
                + "{\"type\":\"fav\",\"label\":\"关注\",\"pick\":\"1\",\"children\":[]},"
                + "{\"type\":\"fav\",\"label\":\"好友\",\"children\":[]},"
                + "{\"type\":\"game\",\"label\":\"游戏\",\"children\":[]},"
                + "{\"type\":\"music\",\"label\":\"音乐\",\"children\":[]}]}"));
        MainActivity main = home();
        IndexHelper.getInstance().clearMenuConfig();
        IndexFragment2 older = host(main, new IndexFragment2());
        ViewPager pager = older.getView().findViewById(R.id.viewPager);
        assertTrue(device.runUntil(() -> pager.getAdapter().getCount() == 4 && pager.getChildCount() == 4, WAIT));
        assertEquals("关注 好友 游戏 音乐", titles(pager));
    }

    @Test
    public void olderHomeRowsOpenTheFollowedTheNearbyPersonThePostAndTheRoom() {
        server.store.settings.put("menu_config", JSONObject.parseObject("{\"index\":["
                + "{\"type\":\"fav\",\"label\":\"关注\",\"pick\":\"1\",\"children\":[]},"
                + "{\"type\":\"voice\",\"label\":\"语音\",\"children\":[{\"name\":\"\",\"label\":\"推荐\",\"pick\":\"1\"}]},"
                + "{\"type\":\"near\",\"label\":\"附近\",\"children\":[]},"
                + "{\"type\":\"dynamic\",\"label\":\"动态\",\"children\":[]}]}"));
        JSONObject idol = person(2, "心动女孩", "杭州市");
        idol.put("exp", 1500);
        JSONObject neighbour = person(2, "邻家女孩", "杭州市");
        JSONObject post = post(neighbour, "今天天气真好");
        JSONObject singer = person(2, "老歌手", "杭州市");
        JSONObject room = voiceRoom(singer, "老歌房", 8, "才艺表演");
        MainActivity main = home();
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        server.store.follows.add(me.getIntValue("uid") + ":" + idol.getIntValue("uid"));
        ViewPager pager = olderHome(main, 4);

        // the follow page lists whom the user follows (with the wealth badge); a row opens their page
        View fav = olderPage(pager, 0);
        assertTrue(device.runUntil(() -> texts(fav).contains("心动女孩"), WAIT));
        rowWith(fav, "心动女孩").performClick();
        opensTheHomepageOf(idol);

        pager.setCurrentItem(2);
        View near = olderPage(pager, 2);
        assertTrue(device.runUntil(() -> texts(near).contains("邻家女孩"), WAIT));
        rowWith(near, "邻家女孩").performClick();
        opensTheHomepageOf(neighbour);

        pager.setCurrentItem(3);
        View feed = olderPage(pager, 3);
        assertTrue(device.runUntil(() -> texts(feed).contains("今天天气真好"), WAIT));
        rowWith(feed, "今天天气真好").performClick();
        DynamicDetailActivity detail = device.waitFor(DynamicDetailActivity.class, WAIT);
        assertNotNull(detail);
        assertEquals(post.getIntValue("id"), detail.getIntent().getIntExtra("id", 0));
        detail.finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));

        // the voice page: an avatar opens its host, a row enters the room
        pager.setCurrentItem(1);
        View voice = olderPage(pager, 1);
        assertTrue(device.runUntil(() -> texts(voice).contains("老歌房"), WAIT));
        rowWith(voice, "老歌房").findViewById(R.id.avatar).performClick();
        opensTheHomepageOf(singer);
        rowWith(voice, "老歌房").performClick();
        entersTheRoom(room);
    }

    @Test
    public void olderLiveListShowsRoomsByTabWithTheBannerAndATapAsksToEnter() {
        server.store.settings.put("menu_config", JSONObject.parseObject("{\"index\":["
                + "{\"type\":\"fav\",\"label\":\"关注\",\"children\":[]},"
                + "{\"type\":\"live\",\"label\":\"直播\",\"pick\":\"1\",\"children\":[{\"name\":\"\",\"label\":\"全部\",\"pick\":\"1\"},{\"name\":\"唱歌\",\"label\":\"唱歌\"}]}]}"));
        server.store.settings.put("live_banner_index", 2);
        JSONObject singer = person(2, "唱将", "杭州市");
        banner("ad/live.jpg", "user/homepage", singer.getString("uid"));
        JSONObject singing = voiceRoom(singer, "唱歌房", 9, "唱歌");
        voiceRoom(person(2, "聊主", "杭州市"), "聊天房", 5, "交友");
        voiceRoom(person(2, "夜猫", "杭州市"), "夜聊房", 3, "交友");
        MainActivity main = home();
        IndexHelper.getInstance().clearMenuConfig();
        IndexFragment2 older = host(main, new IndexFragment2());
        ViewPager pager = older.getView().findViewById(R.id.viewPager);
        assertTrue(device.runUntil(() -> pager.getAdapter().getCount() == 2, WAIT));
        assertEquals(1, pager.getCurrentItem());
        View live = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        ViewGroup tabs = live.findViewById(R.id.live_tab_layout);
        assertTrue(device.runUntil(() -> tabs.getChildCount() == 2, WAIT));
        assertTrue(device.runUntil(() -> visibleList(live) != null && visibleList(live).getAdapter().getItemCount() == 4, WAIT));
        RecyclerView all = visibleList(live);
        // three rooms with the banner row in the third place
        assertEquals(com.pelvonor.chat.modules.index.IndexLiveList3RecycledViewPoolPreloadHelper.ViewType.TYPE_BANNER.ordinal(), all.getAdapter().getItemViewType(2));
        // the banner row shows its ad, which opens what its action names
        assertTrue(device.runUntil(() -> all.findViewHolderForAdapterPosition(2) instanceof com.pelvonor.chat.modules.index.IndexLiveList3RecycledViewPoolPreloadHelper.BannerViewHolder, WAIT));
        ViewGroup banner = all.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.banner);
        List<View> ads = children((ViewGroup) banner.getChildAt(0));
        assertEquals(1, ads.size());
        ads.get(0).performClick();
        opensTheHomepageOf(singer);

        tabs.getChildAt(1).performClick();
        assertTrue(device.runUntil(() -> visibleList(live) != all && visibleList(live).getAdapter().getItemCount() == 1, WAIT));
        // a room's cover enters the room
        assertTrue(device.runUntil(() -> UserHelper.getInstance().getUser() != null, WAIT));
        rowWith(visibleList(live), "唱将").findViewById(R.id.avatar).performClick();
        entersTheRoom(singing);
    }

    // ------------------------------------------------------------------ helpers

    /** Signed in as an earlier login leaves it, the app started from the launcher, on the home tab. */
    private MainActivity home() {
        me = device.launchSignedIn(server.store, 1, MainActivity.class);
        device.pump();
        return (MainActivity) device.top();
    }

    /** The older server-menu home (IndexFragment2) shown with its pages of the menu_config setting. */
    private ViewPager olderHome(MainActivity main, int pages) {
        IndexHelper.getInstance().clearMenuConfig();
        IndexFragment2 older = host(main, new IndexFragment2());
        ViewPager pager = older.getView().findViewById(R.id.viewPager);
        assertTrue(device.runUntil(() -> pager.getAdapter().getCount() == pages, WAIT));
        return pager;
    }

    private static View olderPage(ViewPager pager, int index) {
        return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
    }

    /** The row of a list that shows the text. */
    private static View rowWith(View list, String text) {
        View view = Device.find(list, text);
        assertNotNull(text, view);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The tapped row opened the user's homepage; back to the main screen. */
    private void opensTheHomepageOf(JSONObject user) {
        HomepageActivity page = device.waitFor(HomepageActivity.class, WAIT);
        assertNotNull(page);
        assertEquals(user.getIntValue("uid"), page.getIntent().getIntExtra("uid", 0));
        page.finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
    }

    /** The room screen opened and the user is in the room's audience. */
    private void entersTheRoom(JSONObject room) {
        assertNotNull("room screen", device.waitFor(BaseRoomActivity.class, WAIT));
        assertTrue("in the audience", device.runUntil(() -> room.getJSONArray("audience").contains(me.getIntValue("uid")), WAIT));
    }

    /** The app's requests still under way (both its request queues) whose address names the text. */
    private static int underWay(String text) {
        int[] count = {0};
        com.android.volley.RequestQueue.RequestFilter filter = request -> {
            if (request.getUrl().contains(text)) {
                count[0]++;
            }
            return false;
        };
        com.pelvonor.chat.http.MySingleton.getInstance().getRequestQueue().cancelAll(filter);
        try {
            java.lang.reflect.Field queue = com.torvalia.qingshu.http.RequestUtil.class.getDeclaredField("requestQueue");
            queue.setAccessible(true);
            java.lang.reflect.Field volley = com.torvalia.qingshu.http.RequestQueue.class.getDeclaredField("volleyRequestQueue");
            volley.setAccessible(true);
            ((com.android.volley.RequestQueue) volley.get(queue.get(com.torvalia.qingshu.http.RequestUtil.Companion.getInstance()))).cancelAll(filter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return count[0];
    }

    /** A post of the author, as dynamic/create leaves it. */
    private JSONObject post(JSONObject author, String content) {
        JSONObject post = new JSONObject();
        int id = server.store.dynamics.size() + 100;
        post.put("id", id);
        post.put("uid", author.getIntValue("uid"));
        post.put("content", content);
        post.put("photos", new JSONArray());
        post.put("topic_id", 0);
        post.put("created_at", System.currentTimeMillis() / 1000 - 60);
        post.put("likes", new JSONArray());
        post.put("comments", new JSONArray());
        server.store.dynamics.put(id, post);
        return post;
    }

    /** A fragment nothing in the app hosts yet, shown over the main screen and loaded as its pager would. */
    private <T extends Fragment> T host(MainActivity main, T fragment) {
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        if (fragment instanceof BaseLazyLoadFragment) {
            ((BaseLazyLoadFragment) fragment).lazyLoad();
        }
        device.pump();
        return fragment;
    }

    private JSONObject person(int gender, String nickname, String city) {
        JSONObject user = server.store.testUser(nickname, gender);
        user.put("city", city);
        user.put("age", 25);
        user.put("is_new", 0);
        return user;
    }

    private JSONObject dateRoom(JSONObject owner, String title, int online, int isPrivate) {
        JSONObject room = room(owner, RoomRoutes.BLIND_DATE, title, online);
        room.put("is_private", isPrivate);
        return room;
    }

    private JSONObject voiceRoom(JSONObject owner, String title, int online, String tag) {
        JSONObject room = room(owner, RoomRoutes.VOICE, title, online);
        JSONArray tags = new JSONArray();
        tags.add(tag);
        room.put("tag", tags);
        return room;
    }

    /** An open room of the owner (as RoomRoutes makes it) with as many listeners as online. */
    private JSONObject room(JSONObject owner, String type, String title, int online) {
        JSONObject room = RoomRoutes.createRoom(server.store, owner.getIntValue("uid"), type);
        room.put("room_title", title);
        for (int i = 1; i < online; i++) {
            room.getJSONArray("audience").add(90000 + i);
        }
        return room;
    }

    private void couple(String id, JSONObject male, JSONObject female, int intimacy, long createdAt) {
        JSONObject couple = new JSONObject();
        couple.put("couple_id", id);
        couple.put("male_uid", male.getIntValue("uid"));
        couple.put("female_uid", female.getIntValue("uid"));
        couple.put("intimacy", String.valueOf(intimacy));
        couple.put("checkin_count", 3);
        couple.put("created_at", createdAt);
        server.store.couples.put(id, couple);
    }

    private static JSONObject ad(String image, String action, String id) {
        JSONObject params = new JSONObject();
        params.put("id", id);
        params.put("title", "活动");
        params.put("link", "http://127.0.0.1:" + ApiServer.API_PORT + "/asset/ad.html");
        JSONObject custom = new JSONObject();
        custom.put("action", action);
        custom.put("params", params);
        JSONObject ad = new JSONObject();
        ad.put("content", image);
        ad.put("custom", custom);
        return ad;
    }

    private void banner(String image, String action, String id) {
        server.store.settings.getJSONArray("ad_list").add(ad(image, action, id));
    }

    private JSONObject speaker(int roomId, String content) {
        JSONObject user = new JSONObject();
        user.put("id", "20009");
        user.put("nickname", "喇叭手");
        user.put("avatar", "");
        user.put("in_room", String.valueOf(roomId));
        JSONObject msg = new JSONObject();
        msg.put("content", content);
        msg.put("end_at", System.currentTimeMillis() / 1000 + 60);
        JSONObject data = new JSONObject();
        data.put("user", user);
        data.put("msg", msg);
        return data;
    }

    /** RoomInUtil's first step on a tapped room: its loading popup while it applies to enter. */
    private void assertLoading(Activity activity) {
        Dialog dialog = device.dialog();
        assertNotNull("the room is asked for", dialog);
        assertTrue(Device.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.pop_loading)));
        device.pump();
    }

    private List<View> bannerPages(Activity main) {
        ViewGroup banner = homeTab((MainActivity) main).findViewById(R.id.banner);
        return children((ViewGroup) banner.getChildAt(0));
    }

    private RecyclerView voiceList(MainActivity main) {
        ViewPager pager = homeTab(main).findViewById(R.id.viewPager);
        return page(pager, 1).getView().findViewById(R.id.recyclerView);
    }

    private static View homeTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("home").getView();
    }

    private ViewPager recommendPager(MainActivity main) {
        Fragment recommend = main.getSupportFragmentManager().findFragmentByTag("recommend");
        return recommend.getView().findViewById(R.id.viewPager);
    }

    private static Fragment page(ViewPager pager, int index) {
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** The list of the people page (IndexNearByFragment2) shown by a pager, or of the near pager within it. */
    private RecyclerView nearList(ViewPager pager, int index) {
        Supplier<RecyclerView> find = () -> {
            Fragment page = page(pager, pager.getCurrentItem());
            if (page instanceof com.pelvonor.chat.modules.index.IndexNearByFragment2) {
                return page.getView() == null ? null : page.getView().findViewById(R.id.recyclerView);
            }
            Fragment near = page(page.getView().findViewById(R.id.viewPager), index);
            return near.getView() == null ? null : near.getView().findViewById(R.id.recyclerView);
        };
        assertTrue(device.runUntil(() -> find.get() != null, WAIT));
        return find.get();
    }

    private static android.widget.PopupWindow latestPopup() {
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The room list of the live tab shown. */
    private static RecyclerView visibleList(View live) {
        ViewGroup container = live.findViewById(R.id.live_list_container);
        for (View page : children(container)) {
            if (page.getVisibility() == View.VISIBLE && page.isShown()) {
                return page.findViewById(R.id.recyclerView);
            }
        }
        return null;
    }

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    private static String titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return String.join(" ", titles);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<View> children(ViewGroup group) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.add(group.getChildAt(i));
        }
        return out;
    }

    private static List<View> coupleRows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (View child : children(list)) {
            if (child.findViewById(R.id.likeButton) != null) {
                rows.add(child);
            }
        }
        return rows;
    }

    /** The rows of a list that show an item (not its header or footer), top first. */
    /** Pulls the list down from its top, as a finger does, and lets go. */
    private static void pullDown(View list) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1010; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, 100, 1010, 0));
    }

    private static List<View> rowsOf(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (View child : children(list)) {
            if (child.hasOnClickListeners()) {
                rows.add(child);
            }
        }
        return rows;
    }

    private void search(SearchActivity search, String keyword) {
        EditText field = search.findViewById(R.id.et_content);
        field.setText(keyword);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        device.pump();
    }
}
