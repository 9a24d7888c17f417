package com.torvalia.qingshu.modules.share;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.ApiServer;
import server.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sharing to QQ and QZone through QQOpenSDKTargetActivity; the result comes back by the qqShareCallback broadcast. */
@RunWith(RobolectricTestRunner.class)
public class QQShareJobsTest {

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
}
