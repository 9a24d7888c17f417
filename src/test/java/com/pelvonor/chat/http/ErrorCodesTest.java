package com.pelvonor.chat.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.modules.LoginActivity;
import com.pelvonor.chat.modules.PhoneLoginActivity;
import com.pelvonor.chat.modules.me.AuthNameActivity2;
import com.pelvonor.chat.modules.me.RechargeActivity;
import com.pelvonor.chat.modules.room.widgets.AuthDialog;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.modules.version.NewVersionDialog;
import com.torvalia.qingshu.widgets.UploadAvatarDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppTest;
import server.Call;
import server.Device;
import server.Store;

/** The server's err_code answers and the screens MySingleton.showErrorCode turns them into. */
@RunWith(RobolectricTestRunner.class)
public class ErrorCodesTest extends AppTest {

    private static final long WAIT = 20_000;

    /**
     * A signed-in user on MainActivity: each code that leads to its own screen opens it, and a
     * token the server no longer takes ends the session at the next request (the "me" tab's).
     */
    @Test
    public void signedInUserGetsTheScreenOfEachCode() throws Exception {
        JSONObject user = server.store.userFor("wx:" + Store.randomToken(), 1);
        PreferenceManager.getInstance().setUserId(user.getIntValue("uid"));
        PreferenceManager.getInstance().setUserToken(user.getString("token"));
        PreferenceManager.getInstance().setUserGender(1);
        RequestUtil.Companion.getInstance().refreshParams();
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);

        answer(main, Call.err("no_coin", "金币不足，无法送出礼物"));
        assertEquals("金币不足，无法送出礼物", ((TextView) device.dialog().findViewById(R.id.onekey_recharge_title)).getText().toString());
        device.dialog().findViewById(R.id.onekey_recharge_yes).performClick();
        assertEquals(0, device.waitFor(RechargeActivity.class, WAIT).getIntent().getIntExtra("pagerPosition", -1));
        backTo(MainActivity.class);

        answer(main, Call.err("need_vip", "开通VIP后才能查看"));
        assertTrue(Device.texts(device.dialog().getWindow().getDecorView()).contains("开通VIP后才能查看"));
        device.dialog().findViewById(R.id.pop_confirm_yes).performClick();
        assertEquals(1, device.waitFor(RechargeActivity.class, WAIT).getIntent().getIntExtra("pagerPosition", -1));
        backTo(MainActivity.class);

        JSONObject noAuth = Call.err("no_auth", "请先完成认证");
        noAuth.put("show_phone", 1);
        answer(main, noAuth);
        assertTrue(device.dialog() instanceof AuthDialog);
        device.dialog().dismiss();

        answer(main, Call.err("no_full_auth", "请先实名认证"));
        assertTrue(device.dialog() instanceof SelectDialog);
        device.dialog().findViewById(R.id.select_dialog_positive).performClick();
        device.waitFor(AuthNameActivity2.class, WAIT);
        backTo(MainActivity.class);

        answer(main, Call.err("no_avatar", "请先上传头像"));
        assertTrue(device.dialog() instanceof UploadAvatarDialog);
        device.dialog().dismiss();

        JSONObject version = server.store.settings.getJSONObject("soft_version");
        version.put("number", 100000);
        version.put("name", "2.0.0");
        version.put("filename", "apk/app-2.0.0.apk");
        answer(main, Call.err("update", "请升级到最新版本"));
        assertTrue(device.runUntil(() -> device.dialog() instanceof NewVersionDialog, WAIT));
        device.dialog().dismiss();

        // the user signed in elsewhere: the server takes the old token no more (RequestUtil's answer)
        user.put("token", Store.randomToken());
        main.findViewById(R.id.meTab).performClick();
        assertTrue(device.runUntil(() -> device.dialog() != null
                && Device.texts(device.dialog().getWindow().getDecorView()).contains("下线通知"), WAIT));
        device.dialog().findViewById(R.id.alert_dialog_button).performClick();
        device.waitFor(LoginActivity.class, WAIT);
        assertEquals(0, PreferenceManager.getInstance().getUserId());
    }

    /**
     * Asking for an SMS code: a code the server refuses is told in a toast; when the server asks
     * for a captcha, the captcha is shown and passed (user/is-true-captcha), and the next ask
     * gets the code.
     */
    @Test
    public void smsCodeAfterCaptchaAndToastForOtherCodes() throws Exception {
        PreferenceManager.getInstance().setUserId(0);
        PreferenceManager.getInstance().setUserToken("");
        RequestUtil.Companion.getInstance().refreshParams();
        device.launchApp();
        device.waitFor(LoginActivity.class, WAIT).findViewById(R.id.btn_phone).performClick();
        PhoneLoginActivity phone = device.waitFor(PhoneLoginActivity.class, WAIT);
        EditText number = phone.findViewById(R.id.et_phoneNum);
        TextView getCode = phone.findViewById(R.id.tv_get_code);

        number.setText("23300001111");
        getCode.performClick();
        assertTrue(device.runUntil(() -> Device.toast().equals("手机号格式不正确"), WAIT));

        server.store.settings.getJSONObject("show_captcha").put("phone", "1");
        String mobile = "139" + Store.randomDigits(8);
        number.setText(mobile);
        assertTrue(device.runUntil(getCode::isEnabled, WAIT));
        getCode.performClick();
        assertTrue(device.runUntil(() -> server.store.captchas.contains("user/sms:" + mobile), WAIT));
        assertTrue(device.runUntil(getCode::isEnabled, WAIT));
        getCode.performClick();
        assertTrue(device.runUntil(() -> server.store.smsCodes.containsKey(mobile), WAIT));
        assertTrue(server.store.captchas.isEmpty());
    }

    private void answer(Activity activity, JSONObject answer) throws Exception {
        assertTrue(MySingleton.showErrorCode(activity, new org.json.JSONObject(answer.toJSONString())));
        device.pump();
    }

    private void backTo(Class<? extends Activity> type) {
        device.top().finish();
        device.waitFor(type, WAIT);
    }
}
