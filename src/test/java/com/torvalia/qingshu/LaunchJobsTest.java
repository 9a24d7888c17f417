package com.torvalia.qingshu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.AppHelper;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.modules.AdvertisementActivity;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.WebViewActivity;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.OtherUtils;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.me.PrivacySettingsActivity;
import com.torvalia.qingshu.modules.version.NewVersionDialog;
import com.torvalia.qingshu.widgets.InfoSafeDialog;
import com.torvalia.qingshu.widgets.UserTipsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ApiServer;
import server.AppTest;
import server.Device;

/** The start-up jobs from the launcher: splash and permission, splash ad, privacy policy, update prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchAsksForStorageUntilAllowedThenLoadsConfigAndOpensLogin() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        device.permissionAnswer = false;
        Activity splash = device.launchApp();
        SelectDialog askAgain = awaitDialog(SelectDialog.class, null);
        assertEquals("确定", text(askAgain, R.id.select_dialog_positive));

        // denied once more with "don't ask again": the dialog now leads to the app's settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        askAgain.findViewById(R.id.select_dialog_positive).performClick();
        SelectDialog toSettings = awaitDialog(SelectDialog.class, askAgain);
        assertEquals("设置", text(toSettings, R.id.select_dialog_positive));
        toSettings.findViewById(R.id.select_dialog_positive).performClick();
        device.pump();

        // the user allows storage in the settings and comes back
        shadowOf(app).grantPermissions(STORAGE);
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", app.getPackageName(), null));
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotNull(device.waitFor(LoginActivity.class, WAIT));
        assertEquals("http://127.0.0.1:" + ApiServer.API_PORT + "/", PreferenceManager.getInstance().getDomain());
    }

    @Test
    public void launchSignedInOpensMainAndKeepsTheHeartbeat() {
        JSONObject user = signIn();
        device.launchApp();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
        assertTrue(device.runUntil(() -> user.containsKey("last_heart_beat_at"), WAIT));
        // the analytics SDK found its companion package: no failure toast at the start
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast("SDK 初始化失败，请检查是否集成umeng-asms-1.2.X.aar库。"));
    }

    @Test
    public void splashAdCountsDownToMainAndATapOpensItsPage() {
        signIn();
        JSONObject ad = server.store.settings.getJSONObject("splash_ad");
        ad.put("is_show", "1");
        ad.put("image", "ad/spring.jpg");
        ad.put("url", "http://127.0.0.1:" + ApiServer.API_PORT + "/asset/ad/spring.html");
        ad.put("title", "春季活动");
        ad.put("time", 3000);
        // the last session's login stored the server's ad
        UserHelper.getInstance().getUserInfo();
        assertTrue(device.runUntil(() -> PreferenceManager.getInstance().getSplashAd().contains("春季活动"), WAIT));

        device.launchApp();
        AdvertisementActivity adScreen = device.waitFor(AdvertisementActivity.class, WAIT);
        assertNotNull(adScreen);
        assertTrue(Device.texts(adScreen.getWindow().getDecorView()).contains("跳过 3"));
        adScreen.findViewById(R.id.advertise_info_rl).performClick();
        WebViewActivity page = device.waitFor(WebViewActivity.class, WAIT);
        assertNotNull(page);
        assertEquals(ad.getString("url"), shadowOf((WebView) page.findViewById(R.id.my_web_view_web)).getLastLoadedUrl());
        assertEquals("春季活动", text(page.getWindow().getDecorView(), R.id.my_web_view_title));

        page.findViewById(R.id.my_web_view_back).performClick();
        assertNotNull(device.waitFor(MainActivity.class, WAIT));
    }

    @Test
    public void firstInstallAsksToAcceptThePrivacyPolicyWithItsPages() throws Exception {
        onAPhoneWithACamera();
        device.launchApp();
        assertNotNull(device.waitFor(LoginActivity.class, WAIT));
        InfoSafeDialog policy = awaitDialog(InfoSafeDialog.class, null);
        assertTrue(String.join(" ", Device.texts(policy.getWindow().getDecorView())).contains("请阅读并同意后使用"));

        assertPage(policy, R.id.userAgreementButton, "/user/agreement?", "服务协议");
        assertPage(policy, R.id.privacyAgreementButton, "/user/privacy-agreement?", "用户隐私协议");
        policy.findViewById(R.id.promiseButton).performClick();
        PrivacySettingsActivity permissions = device.waitFor(PrivacySettingsActivity.class, WAIT);
        assertNotNull(permissions);
        assertEquals("权限说明", text(permissions.getWindow().getDecorView(), R.id.title));
        permissions.findViewById(R.id.backButton).performClick();
        assertNotNull(device.waitFor(LoginActivity.class, WAIT));

        // disagreeing asks once more; agreeing then brings the policy back to accept
        policy.findViewById(R.id.iDisagree).performClick();
        UserTipsDialog tips = awaitDialog(UserTipsDialog.class, null);
        tips.findViewById(R.id.iAgree).performClick();
        InfoSafeDialog again = awaitDialog(InfoSafeDialog.class, policy);
        again.findViewById(R.id.iAgree).performClick();
        device.pump();
        assertFalse(again.isShowing());
        assertTrue(PreferenceManager.getInstance().getShowInfoSafe());
        assertTrue(device.top() instanceof LoginActivity);
    }

    @Test
    public void refusingThePrivacyPolicyTwiceClosesTheApp() {
        onAPhoneWithACamera();
        device.launchApp();
        assertNotNull(device.waitFor(LoginActivity.class, WAIT));
        awaitDialog(InfoSafeDialog.class, null).findViewById(R.id.iDisagree).performClick();
        awaitDialog(UserTipsDialog.class, null).findViewById(R.id.iDisagree).performClick();
        assertTrue(device.runUntil(() -> device.top() == null, WAIT));
        assertFalse(PreferenceManager.getInstance().getShowInfoSafe());
    }

    @Test
    public void loginScreenOffersTheNewVersionAndDownloadsIt() throws Exception {
        byte[] apk = "new version apk".getBytes(StandardCharsets.UTF_8);
        server.store.files.put("apk/qingshu-9.9.9.apk", apk);
        NewVersionDialog prompt = offerUpdate("apk/qingshu-9.9.9.apk");
        assertTrue(Device.texts(prompt.getWindow().getDecorView()).contains("修复了已知问题"));
        prompt.findViewById(R.id.updateButton).performClick();
        assertTrue(device.runUntil(() -> !prompt.isShowing(), WAIT));
        assertArrayEquals(apk, Files.readAllBytes(new File(AppHelper.getLBApkCachePathDir() + "9.9.9.apk").toPath()));
    }

    @Test
    public void anUpdateThatFailsToDownloadThreeTimesOffersARetry() throws Exception {
        NewVersionDialog prompt = offerUpdate("apk/missing.apk");
        prompt.findViewById(R.id.updateButton).performClick();
        assertTrue(device.runUntil(() -> prompt.findViewById(R.id.retryButton).getVisibility() == View.VISIBLE, WAIT));
        assertEquals(app.getString(R.string.update_failed), text(prompt, R.id.title));
        assertTrue(prompt.isShowing());
    }

    /** The server offers version 9.9.9 in the named file; the login screen a fresh install reaches prompts for it. */
    private NewVersionDialog offerUpdate(String filename) {
        JSONObject version = server.store.settings.getJSONObject("soft_version");
        version.put("number", OtherUtils.getVersionCode(app) + 1);
        version.put("name", "9.9.9");
        version.put("filename", filename);
        version.put("intro", "修复了已知问题");
        device.launchApp();
        assertNotNull(device.waitFor(LoginActivity.class, WAIT));
        return awaitDialog(NewVersionDialog.class, null);
    }

    /** MyApplication sets wtEnabled when the device has a camera, which Robolectric's lacked when the app started. */
    private static void onAPhoneWithACamera() {
        MyApplication.wtEnabled = true;
    }

    /** Signed in as a previous login leaves it: a user the server knows, its uid and token stored. */
    private JSONObject signIn() {
        return device.signIn(server.store, "13800138000", 1);
    }

    /** The first web page a button of the policy opens: its title, its address and the server's page. */
    private void assertPage(Dialog policy, int button, String route, String title) throws Exception {
        policy.findViewById(button).performClick();
        Dialog page = awaitDialog(Dialog.class, policy);
        assertEquals(title, text(page.getWindow().getDecorView(), R.id.my_web_view_title));
        String url = shadowOf((WebView) page.findViewById(R.id.my_web_view_web)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + ApiServer.API_PORT + route));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h3>" + title + "</h3>"));
        }
        page.findViewById(R.id.my_web_view_back).performClick();
        device.pump();
        assertFalse(page.isShowing());
        assertTrue(policy.isShowing());
    }

    private <T extends Dialog> T awaitDialog(Class<T> type, Dialog other) {
        assertTrue(type.getSimpleName() + " shows", device.runUntil(() -> type.isInstance(device.dialog()) && device.dialog() != other, WAIT));
        return type.cast(device.dialog());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
