package com.pelvonor.chat.modules.fake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.speeddating.activity.SpeedDatingActivity;
import com.pelvonor.chat.modules.widgets.LoginDialog;
import com.pili.pldroid.player.widget.PLVideoTextureView;
import com.torvalia.qingshu.http.RequestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppTest;
import server.Store;

/**
 * The login page that plays sample profiles (app/login-page-media): connecting asks for the
 * permissions, then LoginDialog; a phone login from there closes the page (result 101).
 */
@RunWith(RobolectricTestRunner.class)
public class FakeSpeedDatingActivityTest extends AppTest {

    private static final long WAIT = 20_000;

    @Test
    public void playsProfilesThenLogsInFromTheDialog() throws Exception {
        PreferenceManager.getInstance().setUserId(0);
        PreferenceManager.getInstance().setUserToken("");
        RequestUtil.Companion.getInstance().refreshParams();
        JSONObject her = server.store.userFor("phone:135" + Store.randomDigits(8), 2);
        her.put("nickname", "小雅");
        her.put("city", "杭州");
        JSONObject entry = new JSONObject();
        entry.put("uid", her.get("uid"));
        entry.put("title", "她在等你连线");
        entry.put("video_url", "video/sample.mp4");
        JSONArray media = new JSONArray();
        media.add(entry);
        server.store.settings.put("login_page_media", media);
        String phone = "138" + Store.randomDigits(8);
        server.store.userFor("phone:" + phone, 1);

        FakeSpeedDatingActivity page = (FakeSpeedDatingActivity) device.launch(
                new Intent(RuntimeEnvironment.getApplication(), FakeSpeedDatingActivity.class));
        TextView nickname = page.findViewById(R.id.tv_nickname);
        assertTrue(device.runUntil(() -> "小雅".equals(nickname.getText().toString()), WAIT));
        assertEquals("杭州", ((TextView) page.findViewById(R.id.tv_city)).getText().toString());
        assertTrue(((PLVideoTextureView) ((ViewGroup) page.findViewById(R.id.video_layout)).getChildAt(0)).isPlaying());

        page.findViewById(R.id.btn_connect).performClick();
        assertTrue(device.runUntil(() -> device.dialog() instanceof LoginDialog, WAIT));
        device.phoneLoginFromDialog(server.store, phone);
        // the login from the dialog opens MainActivity, which opens speed dating over it
        device.waitFor(SpeedDatingActivity.class, WAIT);
        assertTrue(device.runUntil(page::isDestroyed, WAIT));
    }
}
