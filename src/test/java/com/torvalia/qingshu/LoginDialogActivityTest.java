package com.torvalia.qingshu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.GenderSelectActivity;
import com.pelvonor.chat.modules.LoginJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppTest;
import server.Device;
import server.Store;

/** The login sheet a guest gets for a restricted action: WeChat, QQ and carrier one-tap. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogActivityTest extends AppTest {

    private static final long WAIT = LoginJobsTest.WAIT;

    private LoginDialogActivity dialog;

    @Before
    public void setUp() throws Exception {
        dialog = LoginJobsTest.openLoginDialogAsGuest(device);
        assertNotNull(dialog);
    }

    @Test
    public void weChatLogin() throws Exception {
        LoginJobsTest.installWeChat();
        dialog.findViewById(R.id.wxLogin).performClick();
        assertTrue(device.runUntil(() -> LoginJobsTest.loading(device), WAIT));

        String code = "wx" + Store.randomDigits(10);
        LoginJobsTest.answerFromWeChat(code);
        assertLoggedIn();
        assertTrue(server.store.accounts.containsKey("wx:" + code));
    }

    @Test
    public void qqLogin() {
        dialog.findViewById(R.id.qqLogin).performClick();
        assertLoggedIn();
        assertTrue(server.store.accounts.keySet().stream().anyMatch(a -> a.startsWith("qq:")));
    }

    @Test
    public void carrierOneTapLoginAsksANewUserForGender() {
        dialog.findViewById(R.id.quickLogin).performClick();
        GenderSelectActivity gender = device.waitFor(GenderSelectActivity.class, WAIT);
        gender.findViewById(R.id.girlLayout).performClick();
        gender.findViewById(R.id.ok).performClick();
        assertLoggedIn();
        String account = server.store.accounts.keySet().stream().filter(a -> a.startsWith("mobile:")).findFirst().get();
        assertEquals(2, server.store.users.get(server.store.accounts.get(account)).getIntValue("gender"));
    }

    /** The sheet closes over the main screen with "登录成功". */
    private void assertLoggedIn() {
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertEquals("登录成功", Device.toast());
    }
}
