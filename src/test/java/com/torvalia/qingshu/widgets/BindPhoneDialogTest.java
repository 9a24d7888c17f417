package com.torvalia.qingshu.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.http.MySingleton;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.http.RequestUtil;
import com.yixin.qingshu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.AppTest;
import server.Call;
import server.Device;
import server.Store;

/**
 * Binding a phone number: the server's no_auth answer asking for the phone (show_phone 1) shows
 * AuthDialog, whose bind button opens BindPhoneDialog (user/sms, then user/login with the code).
 */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneDialogTest extends AppTest {

    private static final long WAIT = 20_000;

    @Test
    public void userWithoutPhoneBindsOne() throws Exception {
        JSONObject user = server.store.userFor("wx:" + Store.randomToken(), 2);
        String token = user.getString("token");
        PreferenceManager.getInstance().setUserId(user.getIntValue("uid"));
        PreferenceManager.getInstance().setUserToken(token);
        PreferenceManager.getInstance().setUserGender(2);
        RequestUtil.Companion.getInstance().refreshParams();
        device.launchApp();
        MainActivity main = device.waitFor(MainActivity.class, WAIT);

        JSONObject noAuth = Call.err("no_auth", "请先完成认证");
        noAuth.put("show_phone", 1);
        MySingleton.showErrorCode(main, new org.json.JSONObject(noAuth.toJSONString()));
        device.pump();
        device.dialog().findViewById(R.id.authDialogBindPhone).performClick();
        device.pump();
        BindPhoneDialog dialog = (BindPhoneDialog) device.dialog();

        String phone = "137" + Store.randomDigits(8);
        ((EditText) dialog.findViewById(R.id.phoneNumber)).setText(phone);
        dialog.findViewById(R.id.getCode).performClick();
        // the answer handled too: its toast coming late would cover the next one
        assertTrue(device.runUntil(() -> server.store.smsCodes.containsKey(phone) && "验证码已发送".equals(Device.toast()), WAIT));
        EditText code = dialog.findViewById(R.id.code);
        code.setText("0000".equals(server.store.smsCodes.get(phone)) ? "1111" : "0000");
        dialog.findViewById(R.id.bind).performClick();
        assertTrue(device.runUntil(() -> Device.toast().equals("验证码错误，请重新输入"), WAIT));

        code.setText(server.store.smsCodes.get(phone));
        dialog.findViewById(R.id.bind).performClick();
        assertTrue(device.runUntil(() -> !dialog.isShowing(), WAIT));
        assertEquals("绑定手机号成功！", Device.toast());
        assertEquals(phone, user.getString("phone"));
        assertEquals(user.get("uid"), server.store.accounts.get("phone:" + phone));
        assertEquals(token, user.getString("token"));
    }
}
