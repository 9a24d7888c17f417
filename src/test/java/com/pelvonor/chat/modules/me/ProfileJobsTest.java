package com.pelvonor.chat.modules.me;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.torvalia.qingshu.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppTest;
import server.Device;
import server.RoomRoutes;
import server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Me tab and the screens it opens (M13, M14). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private JSONObject me;

    @Before
    public void setUp() {
        me = device.signIn(server.store, "233" + Store.randomDigits(8), 1);
    }

    /** Taps the view of the screen and waits for the screen the tap opens, which has to come. */
    private <T extends Activity> T open(Activity from, int view, Class<T> screen) {
        from.findViewById(view).performClick();
        T opened = device.waitFor(screen, WAIT);
        assertNotNull(screen.getSimpleName(), opened);
        return opened;
    }

    /** Launches the app and opens the Me tab, once it shows the signed-in user. */
    private MainActivity openMeTab() {
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        main.findViewById(R.id.meTab).performClick();
        assertTrue("me tab shows the user", device.runUntil(() -> me.getString("nickname").equals(text(main, R.id.tv_nickname)), WAIT));
        return main;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void meTabShowsTheProfileAndTheVisitorsNewSinceTheListWasSeen() throws Exception {
        JSONObject visitor = server.store.testUser("来访者", 2);
        JSONObject visit = new JSONObject();
        visit.put("uid", visitor.getIntValue("uid"));
        visit.put("target", me.getIntValue("uid"));
        visit.put("at", System.currentTimeMillis());
        server.store.visits.add(visit);
        // the counts: whom I follow, my fan, my apprentice and his; today's income: a task and a gift
        JSONObject pupil = server.store.testUser("徒弟", 2);
        server.store.follows.add(me.getIntValue("uid") + ":" + pupil.getIntValue("uid"));
        server.store.follows.add(visitor.getIntValue("uid") + ":" + me.getIntValue("uid"));
        pupil.put("inviter", me.getIntValue("uid"));
        JSONObject disciple = server.store.testUser("徒孙", 2);
        disciple.put("inviter", pupil.getIntValue("uid"));
        // this week's income from them: the apprentice's order of this week, not the disciple's of the week before
        for (JSONObject payer : new JSONObject[]{pupil, disciple}) {
            JSONObject order = new JSONObject();
            order.put("uid", payer.getIntValue("uid"));
            order.put("status", "paid");
            order.put("rmb", 100);
            server.store.orders.put("o" + payer.getIntValue("uid"), order);
        }
        server.store.orders.get("o" + disciple.getIntValue("uid")).put("union_seen_at", System.currentTimeMillis() / 1000 - 8 * 86400);
        me.put("avatar", "upload/me.jpg");
        assertTrue(Device.get("task-log/create?task_id=1&" + Device.auth(me)).contains("\"ok\""));
        visitor.put("coins", 10);
        assertTrue(Device.get("gift-log/create?gift_id=1&number=1&to_uid=" + me.getIntValue("uid") + "&" + Device.auth(visitor)).contains("\"ok\""));
        MainActivity main = openMeTab();
        assertTrue(device.runUntil(() -> "+1".equals(text(main, R.id.lookedmenum)), WAIT));
        int[] shown = {R.id.user_fav, R.id.user_fans, R.id.user_pupil, R.id.user_disciple, R.id.today_task, R.id.today_gift, R.id.week_owner};
        assertTrue(device.runUntil(() -> java.util.Arrays.stream(shown).mapToObj(id -> text(main, id)).collect(java.util.stream.Collectors.toList())
                .equals(java.util.Arrays.asList("1", "1", "1", "1", "2", "10", "10")), WAIT));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lookme3).getVisibility());
        assertEquals(String.valueOf(me.getIntValue("uid")), text(main, R.id.userId));

        // once the visitors list was seen, the tab counts no new visitor
        main.findViewById(R.id.look).performClick();
        Activity seen = device.waitFor(com.torvalia.qingshu.modules.index.HasSeenMeActivity.class, WAIT);
        assertTrue(device.runUntil(() -> me.containsKey("view_seen_at"), WAIT));
        seen.finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertTrue(device.runUntil(() -> main.findViewById(R.id.lookedmenum).getVisibility() == View.GONE, WAIT));
        assertEquals(View.VISIBLE, main.findViewById(R.id.lookme3).getVisibility());
    }

    @Test
    public void meTabEntriesOpenTheirScreens() {
        MainActivity main = openMeTab();
        Object[][] entries = {
                {R.id.me_edit, com.torvalia.qingshu.modules.me.EditInformationActivity.class},
                {R.id.details, com.torvalia.qingshu.modules.me.EditInformationActivity.class},
                {R.id.single, com.torvalia.qingshu.modules.me.EditInformationActivity.class},
                {R.id.sdv_avatar, com.pelvonor.chat.modules.homepage.HomepageActivity.class},
                {R.id.photoList, PhotoListActivity.class},
                {R.id.shuohu, MyWardActivity.class},
                {R.id.auth, com.torvalia.qingshu.modules.me.AuthActivity.class},
                {R.id.myLevel, com.pelvonor.chat.modules.me.level.LevelActivity.class},
                {R.id.settings, SettingActivity.class},
                {R.id.look, com.torvalia.qingshu.modules.index.HasSeenMeActivity.class},
                {R.id.record, com.torvalia.qingshu.modules.index.RecordOfBlindDataActivity.class},
                {R.id.dynamic, com.pelvonor.chat.modules.dynamic.DynamicActivity.class},
                {R.id.vip, RechargeActivity.class},
                {R.id.tv_jinbi_recharge, RechargeActivity.class},
                {R.id.rl_coins, WalletActivity.class},
                {R.id.titleIntegral, WalletActivity.class},
                {R.id.makerCenter, com.torvalia.qingshu.modules.me.MatchMakerCenterActivity.class},
                {R.id.gonghui, com.torvalia.qingshu.modules.me.TradeUnionActivity.class},
                {R.id.gonghuiz, com.torvalia.qingshu.modules.me.TradeUnionGetActivity.class},
                {R.id.user_pupil, com.torvalia.qingshu.modules.me.TradeUnionActivity.class},
        };
        StringBuilder failed = new StringBuilder();
        for (Object[] entry : entries) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) entry[1];
            try {
                main.findViewById((Integer) entry[0]).performClick();
                Activity opened = device.waitFor(screen, 5000);
                if (opened == null) {
                    failed.append(main.getResources().getResourceEntryName((Integer) entry[0])).append(" -> ").append(device.top()).append("; ");
                    if (device.top() != main && device.top() != null) device.top().finish();
                } else {
                    opened.finish();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                failed.append(main.getResources().getResourceEntryName((Integer) entry[0])).append(" threw ").append(e).append("; ");
            }
            device.waitFor(MainActivity.class, 5000);
        }
        assertEquals("", failed.toString());
        // the FAQ opens as a web page over the tab
        main.findViewById(R.id.problem).performClick();
        // (a screen closed above may still show a dialog its late answer opened: the page is looked for among all)
        assertTrue(device.runUntil(() -> org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && Device.texts(d.getWindow().getDecorView()).contains("常见问题")), WAIT));
        // the page it loads lists the questions customer service answers
        android.app.Dialog faq = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && Device.texts(d.getWindow().getDecorView()).contains("常见问题")).findFirst().get();
        String url = org.robolectric.Shadows.shadowOf((android.webkit.WebView) Device.findType(faq.getWindow().getDecorView(), android.webkit.WebView.class)).getLastLoadedUrl();
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("如何充值？"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The couple locked in a room shows on the Me tab; tapping it releases the lock (解除情侣). */
    @Test
    public void meTabShowsTheLockedCoupleAndReleasesIt() {
        JSONObject lan = server.store.testUser("小兰", 2);
        server.store.lockedCouples.add(me.getIntValue("uid") + ":" + lan.getIntValue("uid"));
        MainActivity main = openMeTab();
        assertTrue(device.runUntil(() -> "我和小兰是情侣".equals(text(main, R.id.coupleRelationship)), WAIT));
        assertEquals(View.VISIBLE, main.findViewById(R.id.coupleLayout).getVisibility());
        main.findViewById(R.id.coupleLayout).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null && Device.texts(device.dialog().getWindow().getDecorView()).contains("确定解除与小兰的情侣关系吗？"), WAIT));
        device.dialog().findViewById(R.id.select_dialog_positive).performClick();
        assertTrue(device.runUntil(() -> "已解除情侣关系".equals(Device.toast()), WAIT));
        assertTrue(server.store.lockedCouples.isEmpty());
        assertEquals(View.GONE, main.findViewById(R.id.coupleLayout).getVisibility());
    }

    /** The visitor's row in 谁看过我 leads to the visitor's homepage, where the user acts on them. */
    @Test
    public void visitorsListLeadsToTheirHomepageToFollowRemarkBlacklistReportChatAndSeeThemInARoom() throws Exception {
        JSONObject visitor = server.store.testUser("小红", 2);
        assertTrue(Device.get("dynamic/create?content=" + java.net.URLEncoder.encode("海边走走", "UTF-8") + "&" + Device.auth(visitor)).contains("\"ok\""));
        JSONObject room = RoomRoutes.createRoom(server.store, visitor.getIntValue("uid"), RoomRoutes.BLIND_DATE);
        visitor.put("in_room", room.getString("id"));
        visitor.put("in_room_text", "相亲中");
        JSONObject visit = new JSONObject();
        visit.put("uid", visitor.getIntValue("uid"));
        visit.put("target", me.getIntValue("uid"));
        visit.put("at", System.currentTimeMillis());
        server.store.visits.add(visit);
        MainActivity main = openMeTab();
        main.findViewById(R.id.look).performClick();
        Activity seen = device.waitFor(com.torvalia.qingshu.modules.index.HasSeenMeActivity.class, WAIT);
        assertNotNull(seen);
        androidx.recyclerview.widget.RecyclerView list = seen.findViewById(R.id.lrv_one_to_one_list);
        com.pelvonor.chat.modules.homepage.HomepageActivity home = homepageFromRow(list, "小红");
        homepageLoaded(home, "小红");
        String pair = me.getIntValue("uid") + ":" + visitor.getIntValue("uid");

        // her posts: counted, and all of them behind the button
        assertTrue(device.runUntil(() -> "动态 (1)".equals(text(home, R.id.dynamicTitle))
                && home.findViewById(R.id.allDynamicButton).getVisibility() == View.VISIBLE, WAIT));
        Activity posts = open(home, R.id.allDynamicButton, com.pelvonor.chat.modules.dynamic.DynamicActivity.class);
        assertTrue(device.runUntil(() -> Device.texts(posts.getWindow().getDecorView()).contains("海边走走"), WAIT));
        posts.finish();
        assertNotNull(device.waitFor(com.pelvonor.chat.modules.homepage.HomepageActivity.class, WAIT));

        // follow
        home.findViewById(R.id.favButton).performClick();
        assertTrue(device.runUntil(() -> server.store.follows.contains(pair), WAIT));
        assertTrue(device.runUntil(() -> "已关注".equals(text(home, R.id.favText)), WAIT));

        // remark: the homepage shows it in place of the nickname
        home.findViewById(R.id.moreButton).performClick();
        tapItem(home.getString(R.string.remarks_add));
        android.app.Dialog remark = device.dialog();
        ((TextView) remark.findViewById(R.id.common_edit_text)).setText("同事");
        remark.findViewById(R.id.common_edit_confirm).performClick();
        assertTrue(device.runUntil(() -> "同事".equals(server.store.remarks.get(pair)), WAIT));
        assertTrue(device.runUntil(() -> "同事".equals(text(home, R.id.nickname)), WAIT));

        // blacklist
        home.findViewById(R.id.moreButton).performClick();
        tapItem(home.getString(R.string.blacklist_add));
        assertTrue(device.runUntil(() -> server.store.blacklist.contains(pair), WAIT));

        // report: without a reason the app asks for one
        home.findViewById(R.id.moreButton).performClick();
        tapItem("举报");
        android.app.Dialog report = device.dialog();
        report.findViewById(R.id.pop_report_submit).performClick();
        assertEquals(home.getString(R.string.pop_report_choose_reason), Device.toast());
        android.widget.RadioGroup reasons = report.findViewById(R.id.pop_report_reasons);
        ((android.widget.RadioButton) reasons.getChildAt(0)).setChecked(true);
        report.findViewById(R.id.pop_report_submit).performClick();
        assertTrue(device.runUntil(() -> !server.store.reports.isEmpty(), WAIT));
        assertEquals(String.valueOf(visitor.getIntValue("uid")), server.store.reports.get(0).getString("to_uid"));

        // chat (the chat screen is the messages module's): the tap opens it with this user
        home.findViewById(R.id.userChatButton).performClick();
        android.content.Intent chat = org.robolectric.Shadows.shadowOf(home.getApplication()).peekNextStartedActivity();
        assertEquals(com.tencent.qcloud.timchat.ui.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(visitor.getIntValue("uid")), chat.getStringExtra("identify"));
        org.robolectric.Shadows.shadowOf(home.getApplication()).getNextStartedActivity();

        // the user is in a room: the tap enters it
        assertTrue(device.runUntil(() -> com.pelvonor.chat.UserHelper.getInstance().getUser() != null, WAIT));
        home.findViewById(R.id.inRoomLayout).performClick();
        assertNotNull(device.waitFor(com.pelvonor.chat.modules.room.activities.BaseRoomActivity.class, WAIT));
        assertTrue(room.getJSONArray("audience").contains(me.getIntValue("uid")));
    }

    /**
     * Runs until the homepage shows the user and its loads are answered (the loading popup is gone): a load
     * answered after a tap would show the state from before it.
     */
    private void homepageLoaded(com.pelvonor.chat.modules.homepage.HomepageActivity home, String nickname) {
        assertTrue(device.runUntil(() -> nickname.equals(text(home, R.id.nickname)) && device.dialog() == null, WAIT));
    }

    private void tapItem(String text) {
        assertTrue(text, device.runUntil(() -> device.dialog() != null && Device.texts(device.dialog().getWindow().getDecorView()).contains(text), WAIT));
        Device.click(device.dialog().getWindow().getDecorView(), text);
        device.pump();
    }

    /** The cell of the photo grid that is (or isn't) marked as the head image. */
    private static View cell(android.view.ViewGroup grid, boolean headImage) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if ((cell.findViewById(R.id.headImgLabel).getVisibility() == View.VISIBLE) == headImage) {
                return cell;
            }
        }
        return null;
    }

    /** Waits for the list's row that shows the nickname, taps it and returns the homepage it opens. */
    private com.pelvonor.chat.modules.homepage.HomepageActivity homepageFromRow(View list, String nickname) {
        assertTrue(device.runUntil(() -> Device.texts(list).contains(nickname), WAIT));
        row(list, nickname).performClick();
        com.pelvonor.chat.modules.homepage.HomepageActivity home = device.waitFor(com.pelvonor.chat.modules.homepage.HomepageActivity.class, WAIT);
        assertNotNull(home);
        return home;
    }

    /** The row of a list that shows the text. */
    private static View row(View list, String text) {
        View view = Device.find(list, text);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private SettingActivity openSettings() {
        MainActivity main = openMeTab();
        SettingActivity settings = open(main, R.id.settings, SettingActivity.class);
        return settings;
    }

    @Test
    public void settingsSaveASwitchAskForTheFloatWindowAndShowTheAgreements() {
        SettingActivity settings = openSettings();
        settings.onWindowFocusChanged(true);
        android.widget.ToggleButton voiceNotice = settings.findViewById(R.id.voiceNoticeBtn);
        assertTrue("loaded from the server", device.runUntil(voiceNotice::isChecked, WAIT));
        voiceNotice.performClick();
        assertTrue(device.runUntil(() -> me.getJSONObject("user_setting").getIntValue("voice_notice") == 0, WAIT));
        assertTrue(!com.pelvonor.chat.PreferenceManager.getInstance().getSettingVoiceNotice());

        // the float-window switch opens the system's permission page and shows what it allowed
        android.widget.ToggleButton floatWindow = settings.findViewById(R.id.openRoomFloatingWindow);
        floatWindow.performClick();
        android.content.Intent permission = org.robolectric.Shadows.shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.getAction());
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        org.robolectric.Shadows.shadowOf(settings).receiveResult(permission, Activity.RESULT_OK, null);
        assertTrue(floatWindow.isChecked());

        settings.findViewById(R.id.userAgreement).performClick();
        device.pump();
        android.webkit.WebView page = (android.webkit.WebView) Device.findType(device.dialog().getWindow().getDecorView(), android.webkit.WebView.class);
        assertTrue(org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl().contains("/user/agreement?"));
    }

    @Test
    public void blacklistFromSettingsLeadsToTheUserWhoIsThenTakenOff() {
        JSONObject blocked = server.store.testUser("小黑", 2);
        String pair = me.getIntValue("uid") + ":" + blocked.getIntValue("uid");
        server.store.blacklist.add(pair);
        SettingActivity settings = openSettings();
        BlackListActivity blacklist = open(settings, R.id.blacklist_layout, BlackListActivity.class);
        androidx.recyclerview.widget.RecyclerView list = blacklist.findViewById(R.id.lrv_one_to_one_list);
        com.pelvonor.chat.modules.homepage.HomepageActivity home = homepageFromRow(list, "小黑");
        homepageLoaded(home, "小黑");
        home.findViewById(R.id.moreButton).performClick();
        tapItem(home.getString(R.string.blacklist_delete));
        assertTrue(device.runUntil(() -> !server.store.blacklist.contains(pair), WAIT));
        assertTrue(device.runUntil(() -> home.getString(R.string.blacklist_delete_success).equals(Device.toast()), WAIT));
    }

    @Test
    public void closeAccountAsksForTheOwnIdThenEndsTheAccount() {
        String phone = "233" + Store.randomDigits(8);
        me = device.signIn(server.store, phone, 1);
        int uid = me.getIntValue("uid");
        SettingActivity settings = openSettings();
        settings.findViewById(R.id.close_account).performClick();
        device.pump();
        android.app.Dialog dialog = device.dialog();
        assertTrue(dialog instanceof com.pelvonor.chat.modules.me.widget.CloseAccountDialog);
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("ID不能为空，请先输入ID以确认", Device.toast());
        ((TextView) dialog.findViewById(R.id.et_uid)).setText(String.valueOf(uid + 1));
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals("输入有误，请输入当前登录的用户ID", Device.toast());
        ((TextView) dialog.findViewById(R.id.et_uid)).setText(String.valueOf(uid));
        dialog.findViewById(R.id.btn_confirm).performClick();
        device.pump();
        android.app.Dialog confirm = device.dialog();
        assertTrue(Device.texts(confirm.getWindow().getDecorView()).contains("确认注销以下账号？"));
        View yes = confirm.findViewById(R.id.pop_confirm_yes);
        yes.performClick();
        assertNotNull(device.waitFor(com.pelvonor.chat.modules.LoginActivity.class, WAIT));
        assertTrue(!server.store.accounts.containsKey("phone:" + phone));
        assertEquals(-2, me.getIntValue("state"));
    }

    @Test
    public void privacySettingsLeadToTheSystemPermissionPage() {
        SettingActivity settings = openSettings();
        com.torvalia.qingshu.modules.me.PrivacySettingsActivity privacy = open(settings, R.id.privacy_setting, com.torvalia.qingshu.modules.me.PrivacySettingsActivity.class);
        assertEquals("隐私设置", text(privacy, R.id.title));
        privacy.findViewById(R.id.locationTitleSettings).performClick();
        android.content.Intent system = org.robolectric.Shadows.shadowOf(privacy.getApplication()).peekNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, system.getAction());
    }

    @Test
    public void editProfileFromTheMeTabSavesTheNicknameTheSignTheHeightAndAJob() {
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.me.EditInformationActivity edit = open(main, R.id.me_edit, com.torvalia.qingshu.modules.me.EditInformationActivity.class);
        assertTrue(device.runUntil(() -> me.getString("nickname").equals(text(edit, R.id.nickname)), WAIT));

        edit.findViewById(R.id.nickname_layout).performClick();
        device.pump();
        android.app.Dialog input = device.dialog();
        ((TextView) input.findViewById(R.id.input_dialog_input)).setText("阿明");
        input.findViewById(R.id.input_dialog_confirm).performClick();
        assertTrue(device.runUntil(() -> "阿明".equals(me.getString("nickname")), WAIT));
        assertTrue(device.runUntil(() -> "阿明".equals(text(edit, R.id.nickname)), WAIT));

        com.torvalia.qingshu.modules.me.EditSignActivity sign = open(edit, R.id.signLayout, com.torvalia.qingshu.modules.me.EditSignActivity.class);
        ((TextView) sign.findViewById(R.id.editText)).setText("喜欢旅行");
        sign.findViewById(R.id.rightTextButton).performClick();
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.EditInformationActivity.class, WAIT) == edit);
        assertTrue(device.runUntil(() -> "喜欢旅行".equals(me.getString("sign")), WAIT));
        assertTrue(device.runUntil(() -> "喜欢旅行".equals(text(edit, R.id.sign)), WAIT));

        // the height picker: the wheel stopped on 145cm saves 145
        edit.findViewById(R.id.heightTitle).performClick();
        device.pump();
        android.app.Dialog picker = device.dialog();
        com.pelvonor.chat.modules.me.task.WheelView wheel = picker.findViewById(R.id.wheel_view_wv);
        int row = ((android.view.ViewGroup) wheel.getChildAt(0)).getChildAt(0).getHeight();
        wheel.scrollTo(0, 6 * row);
        wheel.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        device.skip(1000);
        picker.findViewById(R.id.bottom_dialog_save).performClick();
        assertTrue(device.runUntil(() -> "145".equals(me.getString("height")), WAIT));
        assertTrue(device.runUntil(() -> "145cm".equals(text(edit, R.id.height)), WAIT));

        // the job picker hands the job back to be saved
        EditInformationJobActivity jobs = open(edit, R.id.jobTitle, EditInformationJobActivity.class);
        String job = jobs.getResources().getStringArray(R.array.edit_information_job_array)[2];
        ((android.widget.ListView) jobs.findViewById(R.id.jobList)).performItemClick(null, 2, 2);
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.EditInformationActivity.class, WAIT) == edit);
        assertTrue(device.runUntil(() -> job.equals(me.getString("job")), WAIT));
        assertTrue(device.runUntil(() -> job.equals(text(edit, R.id.job)), WAIT));
    }

    @Test
    public void levelsShowWhatTheNextWealthAndCharmLevelNeed() {
        me.put("exp", 1500);
        me.put("income", 600);
        MainActivity main = openMeTab();
        com.pelvonor.chat.modules.me.level.LevelActivity level = open(main, R.id.myLevel, com.pelvonor.chat.modules.me.level.LevelActivity.class);
        View screen = level.getWindow().getDecorView();
        // wealth level 2 from 1000 coins spent, 3500 more to level 3 at 5000; charm 600 of 2000
        assertTrue(device.runUntil(() -> Device.texts(screen).containsAll(java.util.Arrays.asList("3500", "1500", "1400", "600")), WAIT));
        androidx.recyclerview.widget.RecyclerView wealthList = level.findViewById(R.id.recyclerView);
        assertEquals(9, wealthList.getAdapter().getItemCount());
    }

    @Test
    public void blindDateRecordsListWhomTheUserMetAndLeadToTheirHomepage() {
        JSONObject date = server.store.testUser("小芳", 2);
        JSONObject record = new JSONObject();
        record.put("room_id", "7");
        record.put("male", me.getIntValue("uid"));
        record.put("female", date.getIntValue("uid"));
        record.put("at", System.currentTimeMillis());
        server.store.blindDates.add(record);
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.index.RecordOfBlindDataActivity records = open(main, R.id.record, com.torvalia.qingshu.modules.index.RecordOfBlindDataActivity.class);
        View list = records.findViewById(R.id.record_blind_list);
        com.pelvonor.chat.modules.homepage.HomepageActivity home = homepageFromRow(list, "小芳");
        assertTrue(device.runUntil(() -> "小芳".equals(text(home, R.id.nickname)), WAIT));
    }

    private JSONObject photo(int id, String filename) {
        JSONObject photo = new JSONObject();
        photo.put("id", id);
        photo.put("uid", me.getIntValue("uid"));
        photo.put("filename", filename);
        photo.put("price", 0);
        photo.put("public_at", 1700000000L);
        server.store.photos.put(id, photo);
        return photo;
    }

    /** In the profile editor a photo dragged to the first square stays there once saved (photo/set-sort). */
    @Test
    public void editProfileSavesThePhotosInTheOrderDragged() {
        photo(1, "photo/first.jpg");
        photo(2, "photo/second.jpg");
        photo(3, "photo/third.jpg");
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.me.EditInformationActivity edit = open(main, R.id.me_edit, com.torvalia.qingshu.modules.me.EditInformationActivity.class);
        com.pelvonor.chat.customview.dragsquareimage.DraggableSquareView grid = edit.findViewById(R.id.photoList);
        assertTrue(device.runUntil(() -> photoIds(grid).equals(java.util.List.of(3, 2, 1)) && !grid.isLayoutRequested(), WAIT));

        // the last photo, picked up by a long press, is dropped on the first square
        View from = grid.getChildAt(2), to = grid.getChildAt(0);
        from.performLongClick();
        long now = android.os.SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 0));
        assertEquals(java.util.List.of(1, 3, 2), photoIds(grid));
        edit.findViewById(R.id.rightTextButton).performClick();
        assertTrue(device.runUntil(edit::isFinishing, WAIT));
        assertEquals(2, server.store.photos.get(3).getIntValue("sort"));

        // opened again, the editor shows them in that order
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        com.torvalia.qingshu.modules.me.EditInformationActivity again = open(main, R.id.me_edit, com.torvalia.qingshu.modules.me.EditInformationActivity.class);
        com.pelvonor.chat.customview.dragsquareimage.DraggableSquareView shown = again.findViewById(R.id.photoList);
        assertTrue(device.runUntil(() -> photoIds(shown).equals(java.util.List.of(1, 3, 2)), WAIT));
    }

    private static java.util.List<Integer> photoIds(com.pelvonor.chat.customview.dragsquareimage.DraggableSquareView grid) {
        java.util.List<Integer> ids = new java.util.ArrayList<>();
        for (com.pelvonor.chat.model.Photo photo : grid.getPhotoList()) {
            ids.add(photo.getId());
        }
        return ids;
    }

    @Test
    public void photosSetOneAsTheHeadImageAndDeleteAnother() {
        photo(1, "photo/first.jpg");
        photo(2, "photo/second.jpg");
        me.put("avatar", "photo/first.jpg");
        MainActivity main = openMeTab();
        PhotoListActivity photos = open(main, R.id.photoList, PhotoListActivity.class);
        androidx.recyclerview.widget.RecyclerView grid = photos.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2, WAIT));

        // the second photo becomes the head image, and the list shows it first
        grid.getChildAt(1).findViewById(R.id.thumb).performLongClick();
        tapItem(photos.getString(R.string.setting_head_image));
        assertTrue(device.runUntil(() -> "photo/second.jpg".equals(me.getString("avatar")), WAIT));
        assertTrue(device.runUntil(() -> "设置成功".equals(Device.toast()), WAIT));
        // the list reloads (its paging ends with the answer) and is laid out again before its cells are used:
        // until then the old cells still show the first photo as the head image
        com.pelvonor.chat.customview.LoadMoreRecyclerView list = (com.pelvonor.chat.customview.LoadMoreRecyclerView) grid;
        assertTrue("reloaded, head image first", device.runUntil(() -> list.getStatus() == com.pelvonor.chat.customview.LoadMoreRecyclerView.Status.STATUS_NO_MORE_DATA
                && !grid.hasPendingAdapterUpdates() && !grid.isLayoutRequested() && grid.getChildCount() == 2 && cell(grid, true) != null
                && (int) cell(grid, true).findViewById(R.id.thumb).getTag() == 0, WAIT));

        // the head image can't be deleted; the other photo can
        cell(grid, true).findViewById(R.id.thumb).performLongClick();
        tapItem(photos.getString(R.string.delete));
        assertEquals("当前照片为头像，不可删除", Device.toast());
        cell(grid, false).findViewById(R.id.thumb).performLongClick();
        tapItem(photos.getString(R.string.delete));
        assertTrue(device.runUntil(() -> !server.store.photos.containsKey(1), WAIT));
        assertTrue(device.runUntil(() -> grid.getAdapter().getItemCount() == 1, WAIT));
    }

    @Test
    public void partnerRequirementsSaveAnAgeRangeAndAnArea() {
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.me.EditInformationActivity edit = open(main, R.id.single, com.torvalia.qingshu.modules.me.EditInformationActivity.class);
        com.torvalia.qingshu.modules.me.EditSpouseInfoActivity spouse = open(edit, R.id.make_friend_layout, com.torvalia.qingshu.modules.me.EditSpouseInfoActivity.class);
        assertTrue("loaded", device.runUntil(() -> !text(spouse, R.id.makeFriendAge).isEmpty(), WAIT));
        spouse.findViewById(R.id.makeFriendAgeTitle).performClick();
        device.pump();
        android.app.Dialog picker = device.dialog();
        String[] ages = spouse.getResources().getStringArray(R.array.make_friend_age);
        ((com.wx.wheelview.widget.WheelView<?>) picker.findViewById(R.id.wheel_view_wv_first)).setSelection(3);
        device.pump();
        ((com.wx.wheelview.widget.WheelView<?>) picker.findViewById(R.id.wheel_view_wv_second)).setSelection(2);
        device.pump();
        picker.findViewById(R.id.bottom_dialog_save).performClick();
        String range = ages[3] + "至" + ages[5];
        assertTrue(device.runUntil(() -> me.getJSONObject("condition_friend") != null
                && range.equals(me.getJSONObject("condition_friend").getString("age")), WAIT));
        assertTrue(device.runUntil(() -> range.equals(text(spouse, R.id.makeFriendAge)), WAIT));

        // the area from the province picker: a province, then one of its cities
        EditInformationProvinceActivity provinces = open(spouse, R.id.makeFriendLocationTitle, EditInformationProvinceActivity.class);
        android.widget.ListView list = provinces.findViewById(R.id.provinceList);
        assertEquals(provinces.getString(R.string.edit_information_province_unlimited), list.getAdapter().getItem(0));
        list.performItemClick(null, 5, 5);
        assertEquals("河北省", text(provinces, R.id.title));
        list.performItemClick(null, 1, 1);
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.EditSpouseInfoActivity.class, WAIT) == spouse);
        assertTrue(device.runUntil(() -> "唐山市".equals(me.getJSONObject("condition_friend").getString("area")), WAIT));
        assertTrue(device.runUntil(() -> "唐山市".equals(text(spouse, R.id.makeFriendLocation)), WAIT));
    }

    /** The labels picked in the label picker are saved, and the picker shows them chosen when it opens again. */
    @Test
    public void profileLabelsArePickedAndSaved() {
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.me.EditInformationActivity edit = open(main, R.id.me_edit, com.torvalia.qingshu.modules.me.EditInformationActivity.class);
        assertTrue(device.runUntil(() -> me.getString("nickname").equals(text(edit, R.id.nickname)), WAIT));
        EditInformationLabelActivity labels = open(edit, R.id.personalityLayout, EditInformationLabelActivity.class);
        View box = labels.findViewById(R.id.labelContainer);
        Device.click(box, "温柔");
        Device.click(box, "幽默");
        labels.findViewById(R.id.topBarRightBtn).performClick();
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.EditInformationActivity.class, WAIT) == edit);
        assertTrue(device.runUntil(() -> "温柔,幽默".equals(me.getString("tag")), WAIT));

        edit.findViewById(R.id.personalityLayout).performClick();
        EditInformationLabelActivity again = device.waitFor(EditInformationLabelActivity.class, WAIT);
        assertTrue(again != labels);
        assertTrue(((android.widget.CheckBox) Device.find(again.findViewById(R.id.labelContainer), "幽默")).isChecked());
        assertTrue(!((android.widget.CheckBox) Device.find(again.findViewById(R.id.labelContainer), "开朗")).isChecked());
    }

    @Test
    public void verifyThePhoneBySmsCodeFromTheAuthScreen() {
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.me.AuthActivity auth = open(main, R.id.auth, com.torvalia.qingshu.modules.me.AuthActivity.class);
        assertTrue(device.runUntil(() -> auth.getString(R.string.no_auth).equals(text(auth, R.id.phoneAuthStatus)), WAIT));
        PhoneBandActivity band = open(auth, R.id.phoneAuthLayout, PhoneBandActivity.class);
        String phone = "139" + Store.randomDigits(8);
        ((TextView) band.findViewById(R.id.phoneNumber)).setText(phone);
        band.findViewById(R.id.getCode).performClick();
        // the app's own answer to the sent code comes first (its toast would hide the one the bind answers)
        assertTrue(device.runUntil(() -> band.getString(R.string.verification_code_has_been_sent).equals(Device.toast()), WAIT));
        String code = server.store.smsCodes.get(phone);
        ((TextView) band.findViewById(R.id.code)).setText(code.equals("0000") ? "1111" : "0000");
        band.findViewById(R.id.bind).performClick();
        assertTrue(device.runUntil(() -> "验证码错误，请重新输入".equals(Device.toast()), WAIT));
        ((TextView) band.findViewById(R.id.code)).setText(code);
        band.findViewById(R.id.bind).performClick();
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.AuthActivity.class, WAIT) == auth);
        assertEquals(phone, me.getString("phone"));
        assertTrue(device.runUntil(() -> auth.getString(R.string.has_auth).equals(text(auth, R.id.phoneAuthStatus)), WAIT));
    }

    @Test
    public void guardsListWhomTheUserGuardsAndWearTheirBadge() {
        JSONObject guarded = server.store.testUser("小月", 2);
        JSONObject guard = new JSONObject();
        guard.put("gl_id", 31);
        guard.put("uid", me.getIntValue("uid"));
        guard.put("to_uid", guarded.getIntValue("uid"));
        guard.put("type", 1);
        guard.put("status", 0);
        guard.put("expire_at", System.currentTimeMillis() / 1000 + 86400 * 30);
        server.store.guards.put(31, guard);
        MainActivity main = openMeTab();
        MyWardActivity wards = open(main, R.id.shuohu, MyWardActivity.class);
        View screen = wards.getWindow().getDecorView();
        assertTrue(device.runUntil(() -> Device.texts(screen).contains("小月"), WAIT));
        Device.click(screen, wards.getString(R.string.wear));
        assertTrue(device.runUntil(() -> guard.getIntValue("status") == 1, WAIT));
        assertTrue(device.runUntil(() -> Device.texts(screen).contains(wards.getString(R.string.wear_no)), WAIT));
    }

    /** A picture on the phone, in its gallery folder. */
    private static java.io.File picture(String name) throws java.io.IOException {
        java.io.File pictures = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        java.io.File file = new java.io.File(pictures, name);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(90, 90, android.graphics.Bitmap.Config.ARGB_8888);
        shot.eraseColor(android.graphics.Color.rgb(200, 120, 40));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** In the picker the app opened, the user takes the picture from the system's gallery. */
    private void pickFromGallery(java.io.File picture) {
        Activity chooser = device.waitFor(com.pizidea.imagepicker.ui.activity.ImagesGridActivity.class, WAIT);
        assertNotNull(chooser);
        android.content.Intent gallery = android.content.Intent.createChooser(new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(android.content.Intent.CATEGORY_OPENABLE), null);
        org.robolectric.Shadows.shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
    }

    /** After login a new user is asked for a photo (the intent the login screens' toAutoPhoto sends); it becomes the avatar. */
    @Test
    public void newUserUploadsAPhotoThatBecomesTheAvatarThenGoesOn() throws Exception {
        java.io.File picture = picture("me.png");
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.torvalia.qingshu.modules.me.AuthPhotoActivity.class).putExtra("type", 0).putExtra("isNewUser", true)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Activity auth = device.launch(intent);
        assertTrue(auth instanceof com.torvalia.qingshu.modules.me.AuthPhotoActivity);
        // going on without a photo: the app asks for one
        auth.findViewById(R.id.loginToMain).performClick();
        assertEquals("请上传图片", Device.toast());

        auth.findViewById(R.id.add_photo).performClick();
        pickFromGallery(picture);
        assertTrue(device.runUntil(() -> "上传成功".equals(Device.toast()), WAIT));
        assertTrue(device.runUntil(() -> server.store.files.containsKey(me.getString("avatar")), WAIT));
        assertTrue(server.store.photos.values().stream().anyMatch(p -> p.getString("filename").equals(me.getString("avatar"))));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.photoView).getVisibility());
        auth.findViewById(R.id.loginToMain).performClick();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        // the main screen is told that a new user comes from the login
        assertTrue(main.getIntent().getBooleanExtra("isNewUser", false));
        assertEquals("login", main.getIntent().getStringExtra("from"));
    }

    /** The mass-message screen (nothing in the app opens it: started by its intent) over the running app, once it lists the users. */
    private MassMessageActivity openMassMessages(String... users) {
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        main.startActivity(new android.content.Intent(main, MassMessageActivity.class));
        MassMessageActivity mass = device.waitFor(MassMessageActivity.class, WAIT);
        assertNotNull(mass);
        View list = mass.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> Device.texts(list).containsAll(java.util.Arrays.asList(users)), WAIT));
        return mass;
    }

    private java.util.Set<Integer> massReceivers() {
        java.util.Set<Integer> to = new java.util.HashSet<>();
        server.store.massMessages.forEach(m -> to.add(m.getIntValue("to_uid")));
        return to;
    }

    @Test
    public void massMessageToTheNewUsersAsksForAnAvatarBeforeItGoesOut() throws Exception {
        JSONObject lan = server.store.testUser("小兰", 2);
        JSONObject qing = server.store.testUser("小青", 2);
        java.io.File picture = picture("face.png");
        MassMessageActivity mass = openMassMessages("小兰", "小青");
        assertEquals("群发(2)", text(mass, R.id.topBarRightBtnTxt));
        mass.findViewById(R.id.topBarRightBtnTxt).performClick();
        tapItem("发送文字消息");
        android.app.Dialog send = device.dialog();
        send.findViewById(R.id.send_message_send).performClick();
        assertEquals("请输入要发送的内容", Device.toast());
        ((TextView) send.findViewById(R.id.send_message_input)).setText("你好，认识一下");
        send.findViewById(R.id.send_message_send).performClick();

        // without an avatar the app asks for one first: the picture uploaded becomes it
        assertTrue(device.runUntil(() -> device.dialog() instanceof com.torvalia.qingshu.widgets.UploadAvatarDialog, WAIT));
        device.dialog().findViewById(R.id.uploadAvatarButton).performClick();
        pickFromGallery(picture);
        assertTrue(device.runUntil(() -> server.store.files.containsKey(me.getString("avatar")), WAIT));
        assertTrue(device.runUntil(() -> "上传成功".equals(Device.toast()), WAIT));
        assertTrue(server.store.massMessages.isEmpty());

        // then the message goes to both
        send.findViewById(R.id.send_message_send).performClick();
        assertTrue(device.runUntil(() -> "消息发送成功".equals(Device.toast()), WAIT));
        assertEquals(java.util.Set.of(lan.getIntValue("uid"), qing.getIntValue("uid")), massReceivers());
        assertEquals("你好，认识一下", server.store.massMessages.get(0).getJSONObject("content").getString("content"));
    }

    private JSONObject video(int id, long publicAt) {
        JSONObject video = new JSONObject();
        video.put("id", id);
        video.put("uid", me.getIntValue("uid"));
        video.put("filename", "video/" + id + ".mp4");
        video.put("cover_filename", "video/" + id + ".jpg");
        video.put("length", 15000);
        video.put("price", 0);
        video.put("public_at", publicAt);
        server.store.videos.put(id, video);
        return video;
    }

    /** The mass message's 发送视频 opens the private videos to pick from: one still checked is refused, an approved one is sent. */
    @Test
    public void massMessageSendsAnApprovedPrivateVideoPickedFromTheVideoList() {
        me.put("avatar", "photo/me.jpg");
        JSONObject lan = server.store.testUser("小兰", 2);
        video(5, 1700000000L);
        video(6, 0);
        MassMessageActivity mass = openMassMessages("小兰");
        mass.findViewById(R.id.topBarRightBtnTxt).performClick();
        tapItem("发送视频");
        VideoListActivity videos = device.waitFor(VideoListActivity.class, WAIT);
        assertNotNull(videos);
        androidx.recyclerview.widget.RecyclerView grid = videos.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> grid.getChildCount() == 2, WAIT));
        assertEquals(videos.getString(R.string.select_private_video), text(videos, R.id.title));
        // the newest, still being checked, first
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.checkingFlag).getVisibility());
        assertEquals("00:15", ((TextView) grid.getChildAt(1).findViewById(R.id.time)).getText().toString());
        grid.getChildAt(0).findViewById(R.id.thumb).performClick();
        assertEquals("请选择已审核通过的私密视频", Device.toast());
        grid.getChildAt(1).findViewById(R.id.thumb).performClick();
        assertTrue(device.waitFor(MassMessageActivity.class, WAIT) == mass);
        assertTrue(device.runUntil(() -> "消息发送成功".equals(Device.toast()), WAIT));
        assertEquals(java.util.Set.of(lan.getIntValue("uid")), massReceivers());
        JSONObject content = server.store.massMessages.get(0).getJSONObject("content");
        assertEquals("private_video", content.getString("type"));
        assertEquals(5, content.getIntValue("video_id"));
    }

    /** The own private videos, opened by the link of a system message (Clickable, 上传私密视频). */
    private VideoListActivity openOwnVideos() {
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        new com.pelvonor.chat.modules.avchat.Clickable(main, com.pelvonor.chat.modules.avchat.Clickable.ClickType.OPEN_VIDEO_CREATE,
                "上传私密视频", null, R.color.black).onClick(null);
        VideoListActivity videos = device.waitFor(VideoListActivity.class, WAIT);
        assertNotNull(videos);
        return videos;
    }

    /** The own private videos: one is deleted by a long press. */
    @Test
    public void ownPrivateVideosListOneIsDeletedAndTheOtherPlays() throws Exception {
        video(5, 1700000000L);
        video(6, 1700000100L);
        VideoListActivity videos = openOwnVideos();
        assertEquals(videos.getString(R.string.private_video), text(videos, R.id.title));
        assertEquals(View.VISIBLE, videos.findViewById(R.id.addButton).getVisibility());
        androidx.recyclerview.widget.RecyclerView grid = videos.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> grid.getChildCount() == 2, WAIT));
        grid.getChildAt(0).findViewById(R.id.thumb).performLongClick();
        tapItem(videos.getString(R.string.delete));
        assertTrue(device.runUntil(() -> !server.store.videos.containsKey(6), WAIT));
        assertTrue(device.runUntil(() -> "删除成功".equals(Device.toast()) && grid.getAdapter().getItemCount() == 1, WAIT));

        // the one left plays, once its cover is loaded
        server.store.files.put("video/5.jpg", java.nio.file.Files.readAllBytes(picture("cover.png").toPath()));
        assertTrue(device.runUntil(() -> grid.getChildCount() == 1 && !grid.hasPendingAdapterUpdates() && !grid.isLayoutRequested(), WAIT));
        grid.getChildAt(0).findViewById(R.id.thumb).performClick();
        PrivateVideoPlayerActivity player = device.waitFor(PrivateVideoPlayerActivity.class, WAIT);
        assertNotNull(player);
        assertEquals(5, ((com.pelvonor.chat.model.Video) player.getIntent().getSerializableExtra("video")).getId());
    }

    /**
     * In the beauty camera the screen opened, records a video of 8 s (the camera's stand-in writes the file; the phone's
     * media framework is told its length and first frame), then picks that frame as the cover and uploads it.
     * The recorder measures the time by the wall clock: the test waits the 6 s it asks for, not skipping them.
     */
    private void recordAndUpload() {
        com.pelvonor.chat.modules.me.BeautyCaptureVideoActivity camera = device.waitFor(com.pelvonor.chat.modules.me.BeautyCaptureVideoActivity.class, WAIT);
        assertNotNull(camera);
        String path = camera.getIntent().getStringExtra("EXTRA_DATA_FILE_NAME");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(path, 0, android.graphics.Bitmap.createBitmap(60, 90, android.graphics.Bitmap.Config.ARGB_8888));
        View record = camera.findViewById(R.id.record_btn);
        record.performClick();
        record.performClick();
        assertEquals("视频录制时间不足5s", Device.toast());
        assertTrue(device.runUntil(() -> "7秒".equals(text(camera, R.id.record_times)), WAIT));
        record.performClick();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.yes_btn).getVisibility());
        VideoSetCoverActivity cover = open(camera, R.id.yes_btn, VideoSetCoverActivity.class);
        cover.findViewById(R.id.commit).performClick();
    }

    /** The add button of the own videos records a video, which is uploaded with its cover and listed while it is checked. */
    @Test
    public void aVideoRecordedFromTheOwnVideosIsUploadedAndListed() {
        VideoListActivity videos = openOwnVideos();
        androidx.recyclerview.widget.RecyclerView grid = videos.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) videos.findViewById(R.id.refreshLayout)).isRefreshing(), WAIT));
        assertEquals(0, grid.getAdapter().getItemCount());
        // the recorder left without a recording: back to the list
        videos.findViewById(R.id.addButton).performClick();
        device.waitFor(com.pelvonor.chat.modules.me.BeautyCaptureVideoActivity.class, WAIT).onBackPressed();
        assertTrue(device.waitFor(VideoListActivity.class, WAIT) == videos);
        videos.findViewById(R.id.addButton).performClick();
        recordAndUpload();
        assertTrue(device.waitFor(VideoListActivity.class, WAIT) == videos);
        assertEquals(1, server.store.videos.size());
        JSONObject video = server.store.videos.values().iterator().next();
        assertEquals(me.getIntValue("uid"), video.getIntValue("uid"));
        assertTrue(server.store.files.containsKey(video.getString("filename")) && server.store.files.containsKey(video.getString("cover_filename")));
        assertTrue(device.runUntil(() -> grid.getChildCount() == 1, WAIT));
        assertEquals("00:08", ((TextView) grid.getChildAt(0).findViewById(R.id.time)).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.checkingFlag).getVisibility());
    }

    /**
     * The video check from the Me tab's auth screen: the video recorded is uploaded with its cover, which the screen then
     * shows, and it plays; committed, it is under review (ProfileRoutes' auth/video-create), as the auth screen then shows.
     */
    @Test
    public void theVideoCheckRecordsAVideoThatIsUploadedShownPlaysAndIsSentForReview() {
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.me.AuthActivity auth = open(main, R.id.auth, com.torvalia.qingshu.modules.me.AuthActivity.class);
        com.torvalia.qingshu.modules.me.AuthVideoActivity check = open(auth, R.id.videoAuthLayout, com.torvalia.qingshu.modules.me.AuthVideoActivity.class);
        assertTrue(!check.findViewById(R.id.tv_commit).isClickable());
        check.findViewById(R.id.tv_record).performClick();
        recordAndUpload();
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.AuthVideoActivity.class, WAIT) == check);
        assertEquals(2, server.store.files.keySet().stream().filter(name -> name.startsWith("user/")).count());
        assertEquals(View.VISIBLE, check.findViewById(R.id.rl_video).getVisibility());
        assertTrue(check.findViewById(R.id.tv_commit).isClickable());
        PrivateVideoPlayerActivity player = open(check, R.id.play_icon, PrivateVideoPlayerActivity.class);
        String played = ((com.pelvonor.chat.model.Video) player.getIntent().getSerializableExtra("video")).getFilename();
        assertTrue(played.endsWith(".mp4") && server.store.files.containsKey(played));
        assertTrue(server.store.videos.isEmpty());
        player.finish();
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.AuthVideoActivity.class, WAIT) == check);
        check.findViewById(R.id.tv_commit).performClick();
        assertTrue(device.runUntil(() -> check.findViewById(R.id.tv_examine).getVisibility() == View.VISIBLE, WAIT));
        assertEquals(View.GONE, check.findViewById(R.id.tv_commit).getVisibility());
        assertEquals(1, me.getIntValue("is_auth_video"));
        assertEquals(played, me.getString("auth_video"));
        check.findViewById(R.id.tv_examine).performClick();
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.AuthActivity.class, WAIT) == auth);
        assertTrue(device.runUntil(() -> auth.getString(R.string.checking).equals(text(auth, R.id.videoAuthStatus)), WAIT));
        // opened again, the check shows its state
        com.torvalia.qingshu.modules.me.AuthVideoActivity again = open(auth, R.id.videoAuthLayout, com.torvalia.qingshu.modules.me.AuthVideoActivity.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.tv_examine).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.tv_record).getVisibility());
    }

    /** A car's purchase dialog (SeatDriveDialog: nothing in the app opens it; it shows over the Me tab with its car). */
    @Test
    public void buyingACarCostsItsCoinsAndWithoutThemOffersARecharge() {
        JSONObject car = new JSONObject();
        car.put("id", "3");
        car.put("name", "红色跑车");
        car.put("image", "limo/3.png");
        car.put("coins", "500");
        car.put("days", "30");
        server.store.limos.put("3", car);
        MainActivity main = openMeTab();
        java.util.List<String> told = new java.util.ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(main).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                told.add(intent.getAction());
            }
        }, new android.content.IntentFilter("buyCar"));
        com.pelvonor.chat.modules.me.widget.SeatDriveDialog buy = new com.pelvonor.chat.modules.me.widget.SeatDriveDialog(main,
                com.alibaba.fastjson.JSON.parseObject(car.toJSONString(), com.pelvonor.chat.model.RoomDriveCar.class));
        buy.show();
        device.pump();
        assertTrue(Device.texts(buy.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("红色跑车", "500", "30")));

        // without the coins the app offers to recharge
        buy.findViewById(R.id.dialog_seat_drive_confirm).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null && device.dialog() != buy
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("金币不足，请充值"), WAIT));
        device.dialog().dismiss();
        assertTrue(buy.isShowing());
        assertTrue(!me.containsKey("limo"));

        me.put("coins", 800);
        buy.findViewById(R.id.dialog_seat_drive_confirm).performClick();
        assertTrue(device.runUntil(() -> main.getString(R.string.seat_drive_confirm_toast).equals(Device.toast()), WAIT));
        assertEquals(300, me.getIntValue("coins"));
        assertEquals("3", me.getJSONObject("limo").getString("id"));
        assertTrue(!buy.isShowing());
        assertTrue(device.runUntil(() -> told.contains("buyCar"), WAIT));
    }

    /** The gift others send to see the phone number (EditInformationPhoneActivity, started by its intent) is picked in SendGiftActivity. */
    @Test
    public void phoneNumberGetsItsGiftFromTheGiftListAndIsSaved() {
        MainActivity main = openMeTab();
        main.startActivity(new android.content.Intent(main, EditInformationPhoneActivity.class));
        EditInformationPhoneActivity phone = device.waitFor(EditInformationPhoneActivity.class, WAIT);
        assertNotNull(phone);
        SendGiftActivity gifts = open(phone, R.id.edit_phone_gift_layout, SendGiftActivity.class);
        android.widget.GridView grid = gifts.findViewById(R.id.edit_information_gift_gridview);
        assertTrue(device.runUntil(() -> grid.getAdapter().getCount() == server.store.gifts.values().stream().filter(g -> !"3".equals(g.getString("type")) && g.getIntValue("ward") == 0).count() && grid.getCount() > 1, WAIT));
        JSONObject gift = new java.util.ArrayList<>(server.store.gifts.values()).get(1);
        grid.performItemClick(null, 1, 1);
        assertTrue(device.waitFor(EditInformationPhoneActivity.class, WAIT) == phone);
        assertEquals(gift.getString("id"), me.getString("phone_gift"));
        assertTrue(device.runUntil(() -> gift.getString("name").equals(text(phone, R.id.edit_phone_gift)), WAIT));

        // a number that is not a phone's is refused; a phone's is saved
        ((TextView) phone.findViewById(R.id.edit_phone_number)).setText("12345");
        phone.findViewById(R.id.edit_phone_save).performClick();
        assertEquals("请输入正确的手机号", Device.toast());
        ((TextView) phone.findViewById(R.id.edit_phone_number)).setText("13912345678");
        phone.findViewById(R.id.edit_phone_save).performClick();
        assertTrue(device.waitFor(MainActivity.class, WAIT) == main);
        assertEquals("13912345678", me.getString("detail_phone"));
    }

    /** Another user's photo list (the intent PhotoListActivity reads: her uid): a private photo is paid for once, then it opens. */
    @Test
    public void anotherUsersPrivatePhotoIsPaidForThenOpens() throws Exception {
        JSONObject owner = server.store.testUser("小雪", 2);
        JSONObject photo = photo(7, "photo/private.png");
        photo.put("uid", owner.getIntValue("uid"));
        photo.put("price", 20);
        server.store.files.put("photo/private.png", java.nio.file.Files.readAllBytes(picture("private.png").toPath()));
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        android.content.Intent intent = new android.content.Intent(main, PhotoListActivity.class).putExtra("uid", owner.getIntValue("uid"));
        main.startActivity(intent);
        PhotoListActivity photos = device.waitFor(PhotoListActivity.class, WAIT);
        androidx.recyclerview.widget.RecyclerView grid = photos.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> grid.getChildCount() == 1, WAIT));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.lock).getVisibility());

        // without the coins the app offers a recharge
        grid.getChildAt(0).findViewById(R.id.thumb).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("查看私照需要20金币"), WAIT));
        device.dialog().dismiss();
        photos.finish();
        assertTrue(device.waitFor(MainActivity.class, WAIT) == main);

        me.put("coins", 50);
        main.startActivity(intent);
        PhotoListActivity again = device.waitFor(PhotoListActivity.class, WAIT);
        androidx.recyclerview.widget.RecyclerView list = again.findViewById(R.id.recyclerView);
        assertTrue(device.runUntil(() -> list.getChildCount() == 1, WAIT));
        list.getChildAt(0).findViewById(R.id.thumb).performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof com.pelvonor.chat.customview.PromptPayView, WAIT));
        assertTrue(Device.texts(device.dialog().getWindow().getDecorView()).contains("解锁私照需要20金币"));
        device.dialog().findViewById(R.id.prompt_pay_yes).performClick();
        assertTrue(device.runUntil(() -> me.getIntValue("coins") == 30, WAIT));
        assertEquals(20, owner.getIntValue("money"));
        assertTrue(server.store.photosPaid.contains(me.getIntValue("uid") + ":7"));
        assertNotNull(device.waitFor(PrivatePhotoViewerActivity.class, WAIT));
    }

    /** The real name and bank card (AuthNameActivity2, WalletRoutes' auth/create) from the Me tab's auth screen, which then shows them verified. */
    @Test
    public void verifyTheRealNameAndBankCardFromTheAuthScreen() {
        MainActivity main = openMeTab();
        com.torvalia.qingshu.modules.me.AuthActivity auth = open(main, R.id.auth, com.torvalia.qingshu.modules.me.AuthActivity.class);
        assertTrue(device.runUntil(() -> auth.getString(R.string.no_auth).equals(text(auth, R.id.nameAuthStatus)), WAIT));
        AuthNameActivity2 name = open(auth, R.id.nameAuthLayout, AuthNameActivity2.class);
        ((TextView) name.findViewById(R.id.nameEdit)).setText("李四");
        ((TextView) name.findViewById(R.id.cardIdEdit)).setText("110105199001011232");
        ((TextView) name.findViewById(R.id.bankCardEdit)).setText("6222021234567890123");
        ((TextView) name.findViewById(R.id.phoneNumberEdit)).setText("13700137000");
        name.findViewById(R.id.getCode).performClick();
        assertTrue(device.runUntil(() -> server.store.smsCodes.containsKey("13700137000"), WAIT));
        ((TextView) name.findViewById(R.id.code)).setText(server.store.smsCodes.get("13700137000"));
        name.findViewById(R.id.commitButton).performClick();
        assertTrue(device.waitFor(com.torvalia.qingshu.modules.me.AuthActivity.class, WAIT) == auth);
        assertEquals("李四", me.getJSONObject("auth").getString("card_name"));
        assertTrue(device.runUntil(() -> auth.getString(R.string.has_auth).equals(text(auth, R.id.nameAuthStatus)), WAIT));
    }

    /** Rules of the profile's paid and shared actions, as the server keeps them: requests as the signed-in user. */
    @Test
    public void avatarMassMessagePrivatePhotoAndCarRules() throws Exception {
        String as = "?" + Device.auth(me);
        // the avatar must be a file the user uploaded
        assertTrue(Device.get("avatar/create" + as + "&avatars=photo/none.jpg").contains("avatar_err"));

        // a mass message needs an avatar; it reaches existing users who have not blacklisted the sender
        JSONObject lan = server.store.testUser("小兰", 2);
        JSONObject hei = server.store.testUser("小黑", 2);
        server.store.blacklist.add(hei.getIntValue("uid") + ":" + me.getIntValue("uid"));
        String text = "&content=" + java.net.URLEncoder.encode("{\"type\":\"text\",\"content\":\"你好\"}", "UTF-8");
        assertTrue(Device.get("coin/group" + as + "&to_uid=" + lan.getIntValue("uid") + text).contains("no_avatar"));
        me.put("avatar", "photo/me.jpg");
        String sent = Device.get("coin/group" + as + "&to_uid=" + lan.getIntValue("uid") + "," + hei.getIntValue("uid") + ",abc" + text);
        assertEquals(java.util.List.of(String.valueOf(lan.getIntValue("uid"))), com.alibaba.fastjson.JSON.parseObject(sent).getJSONArray("to_uid"));
        assertTrue(Device.get("coin/group" + as + "&to_uid=" + hei.getIntValue("uid") + text).contains("user_err"));
        video(8, 0);
        assertTrue(Device.get("coin/group" + as + "&to_uid=" + lan.getIntValue("uid") + "&content="
                + java.net.URLEncoder.encode("{\"type\":\"private_video\",\"video_id\":8}", "UTF-8")).contains("video_err"));
        assertEquals(1, server.store.massMessages.size());

        // another's private photo is paid for once; an own photo is not for sale
        JSONObject photo = photo(9, "photo/p.jpg");
        photo.put("uid", lan.getIntValue("uid"));
        photo.put("price", 30);
        me.put("coins", 40);
        assertTrue(!Device.get("photo/view" + as + "&id=9").contains("coin_log"));
        assertTrue(Device.get("photo/pay" + as + "&id=9").contains("\"has_coins\":10"));
        assertTrue(Device.get("photo/pay" + as + "&id=9").contains("\"has_coins\":10"));
        assertEquals(30, lan.getIntValue("money"));
        assertTrue(Device.get("photo/view" + as + "&id=9").contains("coin_log"));
        photo(10, "photo/mine.jpg");
        assertTrue(Device.get("photo/pay" + as + "&id=10").contains("photo_err"));

        // a car bought again lasts its days longer; without the coins it is refused
        JSONObject car = new JSONObject();
        car.put("id", "4");
        car.put("coins", "5");
        car.put("days", "7");
        server.store.limos.put("4", car);
        Device.get("limo/create" + as + "&id=4");
        long until = me.getJSONObject("limo").getLongValue("expire_at");
        Device.get("limo/create" + as + "&id=4");
        assertEquals(until + 7 * 86400, me.getJSONObject("limo").getLongValue("expire_at"));
        assertEquals(0, me.getIntValue("coins"));
        assertTrue(Device.get("limo/create" + as + "&id=4").contains("no_coin"));
        assertTrue(Device.get("limo/create" + as + "&id=5").contains("limo_err"));
    }
}
