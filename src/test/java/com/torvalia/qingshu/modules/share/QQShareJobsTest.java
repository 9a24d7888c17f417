package com.torvalia.qingshu.modules.share;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.me.InviteActivity;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.AppTest;
import server.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Sharing to QQ and QZone through QQOpenSDKTargetActivity (the result comes back by the qqShareCallback broadcast), and the poster through ShareDialog. */
@RunWith(RobolectricTestRunner.class)
public class QQShareJobsTest extends AppTest {

    private static final long WAIT = 20_000;

    @Test
    public void shareToQQAndQZoneReportsTheResult() {
        List<ShareHelper.ShareResultCode> results = new ArrayList<>();
        // what the room's share panel hands over
        ShareHelper.ShareInfo info = new ShareHelper.ShareInfo(7, "来相亲", "https://example.com/a.png", "快来", "https://example.com", "1", "pages/index", 3);
        ShareHelper.INSTANCE.shareToQQ(ShareHelper.QQShareChannel.CHANNEL_QQ, info, code -> {
            results.add(code);
            return kotlin.Unit.INSTANCE;
        });
        assertTrue("QQ share answered", device.runUntil(() -> results.size() == 1, WAIT));
        assertEquals(ShareHelper.ShareResultCode.RESULT_OK, results.get(0));
        assertTrue("relay closed", device.runUntil(() -> !(device.top() instanceof QQOpenSDKTargetActivity), WAIT));

        ShareHelper.INSTANCE.shareToQQ(ShareHelper.QQShareChannel.CHANNEL_QQ_ZONE, info, code -> {
            results.add(code);
            return kotlin.Unit.INSTANCE;
        });
        assertTrue("QZone share answered", device.runUntil(() -> results.size() == 2, WAIT));
        assertEquals(ShareHelper.ShareResultCode.RESULT_OK, results.get(1));

        // without share info the relay closes at once and reports nothing
        device.launch(new Intent(RuntimeEnvironment.getApplication(), QQOpenSDKTargetActivity.class).putExtra("noticeStr", "x"));
        assertTrue(device.runUntil(() -> !(device.top() instanceof QQOpenSDKTargetActivity), WAIT));
        assertEquals(2, results.size());
    }

    @Test
    public void posterSharedFromTheShareDialog() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        JSONObject master = server.store.testUser("师傅", 2);
        // a union member (one with a master) invites from the union page
        assertTrue(Device.get("user/set?key=inviter&value=Q" + master.get("uid") + "&" + Device.auth(user)).contains("\"ok\""));
        Activity invite = device.launch(new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class));
        ViewPager pager = invite.findViewById(R.id.viewPager);
        assertTrue("posters", device.runUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4, WAIT));

        invite.findViewById(R.id.sharePoster).performClick();
        device.dialog().findViewById(R.id.shareToQQ).performClick();
        assertTrue("shared to QQ", device.runUntil(() -> "分享成功".equals(Device.toast()), WAIT));
        assertNull("the dialog closes", device.dialog());

        // without WeChat on the phone the app says so
        invite.findViewById(R.id.sharePoster).performClick();
        device.dialog().findViewById(R.id.shareToWX).performClick();
        assertTrue(device.runUntil(() -> "请先安装微信".equals(Device.toast()), WAIT));
    }
}
