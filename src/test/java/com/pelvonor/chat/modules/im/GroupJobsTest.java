package com.pelvonor.chat.modules.im;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.groupchat.CreatGroupActivity;
import com.torvalia.qingshu.modules.groupchat.GroupChatActivity;
import com.torvalia.qingshu.modules.groupchat.GroupInfoActivity;
import com.torvalia.qingshu.modules.groupchat.GroupMemberListActivity;
import com.torvalia.qingshu.widgets.ChatInputView;
import com.yixin.qingshu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import server.AppTest;
import server.Device;

import static com.pelvonor.chat.modules.im.MessageJobsTest.post;
import static com.pelvonor.chat.modules.im.MessageJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Group chat: create, chat, join, quit, dissolve and manage members (M10). */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private JSONObject me;
    private JSONObject her;

    @Before
    public void setUp() throws Exception {
        her = server.store.testUser("小红", 2);
        her.put("matchmaker_level", 1);
        me = device.launchSignedIn(server.store, 1, MainActivity.class);
    }

    @Test
    public void theMessagesTabsGroupPageCreatesAGroupForAMatchmakerOnly() {
        MainActivity main = (MainActivity) device.top();
        main.findViewById(R.id.messageTab).performClick();
        device.pump();
        Device.click(main.getWindow().getDecorView(), "相亲群");
        device.pump();
        // not a matchmaker: the app offers the matchmaker application
        Device.click(main.getWindow().getDecorView(), "创建群");
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        assertTrue(Device.texts(device.dialog().getWindow().getDecorView()).contains("只有红娘/月老可以创建相亲群"));
        device.dialog().findViewById(R.id.pop_confirm_yes).performClick();
        assertNotNull(device.waitFor(com.torvalia.qingshu.modules.me.MatchmakerActivity.class, WAIT));
        device.top().finish();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        // a matchmaker creates the group
        me.put("matchmaker_level", 1);
        Device.click(main.getWindow().getDecorView(), "创建群");
        assertNotNull(device.waitFor(CreatGroupActivity.class, WAIT));
    }

    @Test
    public void aMatchmakerCreatesAGroupAndEditsIt() {
        me.put("matchmaker_level", 1);
        // what the messages tab's create button starts for a matchmaker
        CreatGroupActivity create = (CreatGroupActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), CreatGroupActivity.class)
                .putExtra("type", 0).putExtra("groupId", 0));
        create.findViewById(R.id.actionButton).performClick();
        assertEquals("请输入群名称", Device.toast());
        ((EditText) create.findViewById(R.id.groupName)).setText("同城相亲");
        ((EditText) create.findViewById(R.id.notice)).setText("真诚交友");
        create.findViewById(R.id.actionButton).performClick();
        assertTrue(device.runUntil(() -> create.isDestroyed(), WAIT));
        assertEquals("创建成功", Device.toast());
        JSONObject group = server.store.groupChats.values().iterator().next();
        assertEquals("同城相亲", group.getString("name"));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed("qingshu/group_chat/" + group.getIntValue("id")), WAIT));

        // the owner edits it from the group's page
        GroupInfoActivity info = (GroupInfoActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("groupId", group.getIntValue("id")));
        assertTrue(device.runUntil(() -> shows(info, "解散群组") && shows(info, "同城相亲"), WAIT));
        info.findViewById(R.id.editButton).performClick();
        CreatGroupActivity edit = device.waitFor(CreatGroupActivity.class, WAIT);
        assertTrue(device.runUntil(() -> "同城相亲".equals(((EditText) edit.findViewById(R.id.groupName)).getText().toString()), WAIT));
        ((EditText) edit.findViewById(R.id.groupName)).setText("同城相亲二群");
        edit.findViewById(R.id.actionButton).performClick();
        assertNotNull(device.waitFor(GroupInfoActivity.class, WAIT));
        assertTrue(device.runUntil(() -> shows(info, "同城相亲二群"), WAIT));
    }

    @Test
    public void messagesInAGroupTravelOnItsTopic() throws Exception {
        int gcId = herGroup();
        me.put("coins", 100);
        GroupInfoActivity info = (GroupInfoActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("groupId", gcId));
        assertTrue(device.runUntil(() -> shows(info, "加入群组（消耗100金币）"), WAIT));
        info.findViewById(R.id.tv_join_group).performClick();
        assertTrue(device.runUntil(() -> shows(info, "退出群组"), WAIT));
        GroupChatActivity chat = (GroupChatActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
                .putExtra("groupId", gcId).putExtra("groupName", "同城相亲").putExtra("memberCount", 2));
        assertTrue(device.runUntil(() -> server.broker.isSubscribed("qingshu/group_chat/" + gcId), WAIT));
        ChatInputView input = chat.findViewById(R.id.chatInputView);
        input.getInputEdit().setText("大家好");
        input.findViewById(R.id.moreOrSendButton).performClick();
        JSONObject group = server.store.groupChats.get(gcId);
        assertTrue(device.runUntil(() -> group.getJSONArray("messages").toJSONString().contains("大家好"), WAIT));

        post(her, "group-chat/send", "type=1&gc_id=" + gcId + "&content=" + URLEncoder.encode("欢迎新朋友", "UTF-8"));
        assertTrue(device.runUntil(() -> shows(chat, "欢迎新朋友") && shows(chat, "大家好"), WAIT));
    }

    @Test
    public void aUserJoinsPaysAndQuitsAndTheOwnerDissolves() throws Exception {
        int gcId = herGroup();
        me.put("coins", 150);
        GroupInfoActivity info = (GroupInfoActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("groupId", gcId));
        assertTrue(device.runUntil(() -> shows(info, "加入群组（消耗100金币）"), WAIT));
        info.findViewById(R.id.tv_join_group).performClick();
        assertTrue(device.runUntil(() -> shows(info, "退出群组"), WAIT));
        assertEquals(50, me.getIntValue("coins"));
        assertTrue(server.store.groupChats.get(gcId).getJSONArray("members").contains(me.getIntValue("uid")));

        info.findViewById(R.id.tv_join_group).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        device.dialog().findViewById(R.id.select_dialog_positive).performClick();
        assertTrue(device.runUntil(info::isDestroyed, WAIT));
        assertEquals("退出成功", Device.toast());
        assertFalse(server.store.groupChats.get(gcId).getJSONArray("members").contains(me.getIntValue("uid")));

        // without the coins the server refuses the join
        assertEquals("no_coin", JSON.parseObject(post(me, "group-chat/join", "gc_id=" + gcId)).getString("err_code"));

        // the owner dissolves a group
        me.put("matchmaker_level", 1);
        int mine = JSON.parseObject(post(me, "group-chat/create", "name=a&affiche=b")).getJSONObject("data").getIntValue("id");
        GroupInfoActivity own = (GroupInfoActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("groupId", mine));
        assertTrue(device.runUntil(() -> shows(own, "解散群组"), WAIT));
        own.findViewById(R.id.tv_join_group).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        device.dialog().findViewById(R.id.select_dialog_positive).performClick();
        assertTrue(device.runUntil(own::isDestroyed, WAIT));
        assertFalse(server.store.groupChats.containsKey(mine));
    }

    @Test
    public void theOwnerKicksAndBlacklistsAMember() throws Exception {
        me.put("matchmaker_level", 1);
        int gcId = JSON.parseObject(post(me, "group-chat/create", "name=a&affiche=b")).getJSONObject("data").getIntValue("id");
        assertEquals("ok", JSON.parseObject(post(her, "group-chat/join", "gc_id=" + gcId)).getString("status"));
        GroupInfoActivity info = (GroupInfoActivity) device.launch(new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class)
                .putExtra("groupId", gcId));
        assertTrue(device.runUntil(() -> shows(info, "群成员(2)"), WAIT));
        info.findViewById(R.id.groupMemberCount).performClick();
        GroupMemberListActivity members = device.waitFor(GroupMemberListActivity.class, WAIT);
        assertNotNull(members);
        // the list shows the men first; the filter turns to the women
        assertTrue(device.runUntil(() -> members.findViewById(R.id.gender_girl) != null, WAIT));
        members.findViewById(R.id.gender_girl).performClick();
        assertTrue(device.runUntil(() -> shows(members, "小红"), WAIT));
        android.view.View row = members.findViewById(R.id.memberList);
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) row;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Device.texts(list.getChildAt(i)).contains("小红")) {
                list.getChildAt(i).findViewById(R.id.moreButton).performClick();
            }
        }
        assertTrue(device.runUntil(() -> device.dialog() != null, WAIT));
        Device.click(device.dialog().getWindow().getDecorView(), "移除并拉黑");
        assertTrue(device.runUntil(() -> "移除群成员成功".equals(Device.toast()), WAIT));
        JSONObject group = server.store.groupChats.get(gcId);
        assertFalse(group.getJSONArray("members").contains(her.getIntValue("uid")));
        assertTrue(group.getJSONArray("black").contains(her.getIntValue("uid")));
        assertEquals("group_black", JSON.parseObject(post(her, "group-chat/join", "gc_id=" + gcId)).getString("err_code"));
    }

    private int herGroup() throws Exception {
        return JSON.parseObject(post(her, "group-chat/create", "name=" + URLEncoder.encode("同城相亲", "UTF-8")
                + "&affiche=" + URLEncoder.encode("真诚交友", "UTF-8"))).getJSONObject("data").getIntValue("id");
    }
}
