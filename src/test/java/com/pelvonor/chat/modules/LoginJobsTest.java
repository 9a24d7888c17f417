package com.pelvonor.chat.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torvalia.qingshu.LoginDialogActivity;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.http.RequestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import server.AppTest;
import server.Device;
import server.Store;

/** The ways in from the login screen: phone + SMS, WeChat, QQ, carrier one-tap, guest, gender. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AppTest {

    public static final long WAIT = 20_000;

    @Test
    public void phoneLoginTakesTheSmsCodeAndRefusesAWrongOrEmptyOne() {
        server.store.settings.getJSONObject("show_captcha").put("phone", "1");
        String number = "139" + Store.randomDigits(8);
        server.store.userFor("phone:" + number, 1); // signed up before: no gender step
        openLogin(device);
        assertTrue(device.runUntil(() -> "1".equals(PreferenceManager.getInstance().getShowCaptchaPhone()), WAIT));

        PhoneLoginActivity phone = sendSmsCode(number); // the server sends it only with a passed captcha
        tap(phone, R.id.tv_phoneLogin_sure);
        assertEquals("请先输入短信验证码", Device.toast());
        String code = server.store.smsCodes.get(number);
        ((EditText) phone.findViewById(R.id.et_code)).setText(code.equals("0000") ? "1111" : "0000");
        tap(phone, R.id.tv_phoneLogin_sure);
        assertTrue(device.runUntil(() -> Device.toast().contains("验证码错误"), WAIT));
        assertTrue(device.top() instanceof PhoneLoginActivity);
        assertTrue("the login button takes a tap again", phone.findViewById(R.id.tv_phoneLogin_sure).isClickable());

        ((EditText) phone.findViewById(R.id.et_code)).setText(code);
        tap(phone, R.id.tv_phoneLogin_sure);
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
    }

    @Test
    public void newUserPicksGender() {
        String number = "137" + Store.randomDigits(8);
        openLogin(device);
        PhoneLoginActivity phone = sendSmsCode(number);
        ((EditText) phone.findViewById(R.id.et_code)).setText(server.store.smsCodes.get(number));
        tap(phone, R.id.tv_phoneLogin_sure);

        GenderSelectActivity gender = device.waitFor(GenderSelectActivity.class, WAIT);
        gender.findViewById(R.id.girlLayout).performClick();
        gender.findViewById(R.id.ok).performClick();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertEquals(2, server.store.users.get(server.store.accounts.get("phone:" + number)).getIntValue("gender"));
    }

    @Test
    public void weChatLogin() throws Exception {
        installWeChat();
        LoginActivity login = openLogin(device);
        login.findViewById(R.id.btn_wx).performClick();
        assertTrue(device.runUntil(() -> loading(device), WAIT));

        String code = "wx" + Store.randomDigits(10);
        answerFromWeChat(code);
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertTrue(server.store.accounts.containsKey("wx:" + code));
    }

    @Test
    public void qqLogin() {
        LoginActivity login = openLogin(device);
        login.findViewById(R.id.btn_qq).performClick();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertTrue("a new account is told as new", main.getIntent().getBooleanExtra("isNewUser", false));
        assertTrue(server.store.accounts.keySet().stream().anyMatch(a -> a.startsWith("qq:")));
    }

    @Test
    public void carrierOneTapAndTheHiddenTestLogin() {
        LoginActivity login = openLogin(device);
        login.findViewById(R.id.btn_quick_login).performClick();
        GenderSelectActivity gender = device.waitFor(GenderSelectActivity.class, WAIT);
        assertNotNull(gender);
        assertTrue(server.store.accounts.keySet().stream().anyMatch(a -> a.startsWith("mobile:")));
        gender.findViewById(R.id.boyLayout).performClick();
        gender.findViewById(R.id.ok).performClick();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));

        device.shutDown();
        login = openLogin(device);
        login.findViewById(R.id.btn_new_login).performClick();
        assertNotNull(device.waitFor(GenderSelectActivity.class, WAIT));
        assertTrue(server.store.accounts.keySet().stream().anyMatch(a -> a.startsWith("phone:233")));
    }

    @Test
    public void guestEntersAndIsAskedToLogInForARestrictedAction() {
        LoginDialogActivity dialog = openLoginDialogAsGuest(device);
        assertNotNull(dialog);
        int uid = PreferenceManager.getInstance().getUserId();
        assertEquals(1, server.store.users.get(uid).getIntValue("is_guest"));
    }

    // ---- helpers, also used by the LoginDialogActivity tests ----

    /** Launches the app signed out (as UserHelper.logout leaves it) and returns the login screen. */
    public static LoginActivity openLogin(Device device) {
        PreferenceManager.getInstance().setUserToken("");
        PreferenceManager.getInstance().setUserId(0);
        PreferenceManager.getInstance().setUserGender(0);
        PreferenceManager.getInstance().setGuest(false);
        RequestUtil.Companion.getInstance().refreshParams();
        device.launchApp();
        LoginActivity login = device.waitFor(LoginActivity.class, WAIT);
        assertNotNull(login);
        return login;
    }

    /** Enters as a guest and taps the home tab's search, which guests may not use. */
    public static LoginDialogActivity openLoginDialogAsGuest(Device device) {
        LoginActivity login = openLogin(device);
        View guest = login.findViewById(R.id.guestMode);
        assertTrue(device.runUntil(() -> guest.getVisibility() == View.VISIBLE, WAIT));
        guest.performClick();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);
        assertNotNull(main);
        assertTrue(device.runUntil(() -> main.findViewById(R.id.searchButton) != null, WAIT));
        main.findViewById(R.id.searchButton).performClick();
        return device.waitFor(LoginDialogActivity.class, WAIT);
    }

    /** Whether the "logging in" popup shows (the app has handed the sign-in to WeChat or QQ). */
    public static boolean loading(Device device) {
        Dialog dialog = device.dialog();
        return dialog != null && Device.texts(dialog.getWindow().getDecorView()).contains("正在登录");
    }

    /** Puts WeChat on the device, signed with WeChat's key and new enough for the SDK. */
    public static void installWeChat() throws Exception {
        Field key = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        key.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
        weChat.signatures = new Signature[]{new Signature((String) key.get(null))};
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
    }

    /** WeChat's answer to the sign-in: the user allowed it, and WeChat opens the app's entry. */
    public static void answerFromWeChat(String code) {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "wx_login";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp";
        String sender = MMessageActV2.MM_ENTRY_PACKAGE_NAME;
        app.startActivity(new Intent()
                .setClassName(app, app.getPackageName() + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME)
                .putExtras(extras)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", sender)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, sender))
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private PhoneLoginActivity sendSmsCode(String number) {
        device.top().findViewById(R.id.btn_phone).performClick();
        PhoneLoginActivity phone = device.waitFor(PhoneLoginActivity.class, WAIT);
        ((EditText) phone.findViewById(R.id.et_phoneNum)).setText(number);
        phone.findViewById(R.id.tv_get_code).performClick();
        // the answer handled too: its toast coming late would cover the next one
        assertTrue(device.runUntil(() -> server.store.smsCodes.containsKey(number) && "验证码已发送".equals(Device.toast()), WAIT));
        return phone;
    }

    /** A tap a second after the last one (the login button drops quicker repeats). */
    private void tap(android.app.Activity activity, int id) {
        device.skip(1000);
        activity.findViewById(id).performClick();
    }
}
