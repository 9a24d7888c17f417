package com.pelvonor.chat.modules.me;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.pelvonor.chat.R;
import com.torvalia.qingshu.MainActivity;
import com.torvalia.qingshu.modules.me.NewWalletActiivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppTest;
import server.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Wallet jobs (M15): recharge, VIP, the wallet overview, withdraw, score for coins. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest extends AppTest {

    private static final long WAIT = 20_000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void rechargeCoinsCreditsOnlyAPaidOrder() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        user.put("coins", 100);
        // what MeFragment's recharge button starts
        Activity recharge = rechargePage(0);
        TextView balance = recharge.findViewById(R.id.tv_money);
        assertTrue("balance shown", device.runUntil(() -> "100".contentEquals(balance.getText()), WAIT));
        assertTrue("device info sent", device.runUntil(() -> user.containsKey("device_info"), WAIT));

        // the 30 yuan tier, the first channel; the pay agreement is confirmed first
        pick(recharge.findViewById(R.id.gridView_recharge), 1);
        recharge.findViewById(R.id.btn_pay).performClick();
        assertTrue("agreement asked", device.runUntil(() -> dialogShows("已阅读并同意"), WAIT));
        Device.click(device.dialog().getWindow().getDecorView(), "已阅读并同意");
        assertTrue("cashier page", device.runUntil(() -> dialogShows("充值"), WAIT));
        assertTrue("order recorded", device.runUntil(() -> server.store.orders.size() == 1, WAIT));
        JSONObject order = server.store.orders.values().iterator().next();
        assertEquals(30, order.getIntValue("rmb"));
        assertEquals("unpaid", order.getString("status"));
        device.skip(3_000);
        assertEquals("no coins before the order is paid", 100, user.getLongValue("coins"));

        // the provider tells the server the order is paid
        Device.get("pay/notify?oid=" + order.getString("oid"));
        assertEquals(400, user.getLongValue("coins"));
        Activity again = rechargePage(0);
        TextView newBalance = again.findViewById(R.id.tv_money);
        assertTrue("new balance shown", device.runUntil(() -> "400".contentEquals(newBalance.getText()), WAIT));
    }

    @Test
    public void rechargeRules() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        Activity recharge = rechargePage(0);
        AdapterView<?> types = recharge.findViewById(R.id.gridView_type);
        assertTrue("pay channels", device.runUntil(() -> types.getAdapter() != null && types.getAdapter().getCount() == 4, WAIT));
        ((CheckBox) recharge.findViewById(R.id.cb_agreement)).setChecked(true);
        // WeChat is not on this phone
        pick(types, 2);
        recharge.findViewById(R.id.btn_pay).performClick();
        device.runUntil(() -> Device.toast().contains("请先安装微信"), WAIT);
        assertEquals("请先安装微信", Device.toast());
        assertTrue("no order", server.store.orders.isEmpty());
        // the Xqt H5 channel opens its cashier page at once, with the order waiting there
        pick(types, 3);
        recharge.findViewById(R.id.btn_pay).performClick();
        assertTrue("cashier page", device.runUntil(() -> server.store.orders.size() == 1
                && dialogShows("充值"), WAIT));
        assertEquals("unpaid", server.store.orders.values().iterator().next().getString("status"));
        assertEquals(0, user.getLongValue("coins"));

        // the server takes only its tiers, one order per oid, and pays an order once
        String query = "pay/start?" + Device.auth(user) + "&oid=1_" + user.get("uid");
        assertTrue(Device.get(query + "&price=7").contains("price_err"));
        assertTrue(Device.get(query + "&price=6").contains("\"ok\""));
        assertTrue(Device.get(query + "&price=6").contains("oid_err"));
        Device.get("pay/notify?oid=1_" + user.get("uid"));
        Device.get("pay/notify?oid=1_" + user.get("uid"));
        assertEquals(60, user.getLongValue("coins"));
        assertTrue(Device.get("pay/notify?oid=nothing").contains("oid_err"));
    }

    @Test
    public void buyVipIsPaidOnlyByTheProvidersCallback() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        // what MeFragment's VIP entries start
        Activity recharge = rechargePage(1);
        CheckBox agreement = recharge.findViewById(R.id.cb_agreement);
        AdapterView<?> types = recharge.findViewById(R.id.vip_list_payment);
        assertTrue("pay channels", device.runUntil(() -> types.getAdapter() != null, WAIT));
        recharge.findViewById(R.id.vip_type_senior).performClick();
        device.skip(500);
        agreement.setChecked(true);
        recharge.findViewById(R.id.tv_sure_openVip).performClick();
        assertTrue("cashier page", device.runUntil(() -> dialogShows("充值"), WAIT));
        JSONObject order = server.store.orders.values().iterator().next();
        assertEquals("vip", order.getString("type"));
        assertEquals("2", order.getString("level"));
        assertEquals("unpaid", order.getString("status"));
        assertEquals(null, user.get("vip_data"));

        Device.get("pay/notify?oid=" + order.getString("oid"));
        Activity again = rechargePage(1);
        TextView name = again.findViewById(R.id.tv_vip_name);
        assertTrue("VIP shown", device.runUntil(() -> "高级会员".contentEquals(name.getText()), WAIT));
        assertEquals("立即续费", ((TextView) again.findViewById(R.id.tv_sure_openVip)).getText().toString());
    }

    @Test
    public void walletOverviewShowsBalancesAndLeadsOn() {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        user.put("coins", 1234);
        user.put("rmb", 56);
        // what MeFragment's coins row starts
        Activity wallet = device.launch(new Intent(app, WalletActivity.class).putExtra("CURRENT_ITEM", 0));
        TextView coins = wallet.findViewById(R.id.tv_wallet_coins);
        assertTrue("coins", device.runUntil(() -> "1,234".contentEquals(coins.getText()), WAIT));
        assertEquals("56", ((TextView) wallet.findViewById(R.id.tv_wallet_integral)).getText().toString());
        wallet.findViewById(R.id.tv_wallet_recharge).performClick();
        assertNotNull(device.waitFor(RechargeActivity.class, WAIT));

        Activity newWallet = device.launch(new Intent(app, NewWalletActiivity.class));
        TextView gold = newWallet.findViewById(R.id.tv_gold_number);
        assertTrue("coins", device.runUntil(() -> "1,234".contentEquals(gold.getText()), WAIT));
        assertEquals("56", ((TextView) newWallet.findViewById(R.id.tv_integral_number)).getText().toString());
        newWallet.findViewById(R.id.integral_btn).performClick();
        assertNotNull(device.waitFor(ExchargeActivity.class, WAIT));
    }

    @Test
    public void withdrawAsksForTheBankAccountFirst() {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("rmb", 50);
        // what MeFragment's withdraw entry starts
        Activity excharge = device.launch(new Intent(app, ExchargeActivity.class));
        TextView score = excharge.findViewById(R.id.score);
        assertTrue("cash shown", device.runUntil(() -> "50".contentEquals(score.getText()), WAIT));
        excharge.findViewById(R.id.exchargeButton).performClick();
        assertTrue("account asked", device.runUntil(() -> dialogShows("设置提现账号"), WAIT));
        Device.click(device.dialog().getWindow().getDecorView(), "去设置");
        Activity auth = device.waitFor(AuthNameActivity2.class, WAIT);
        assertNotNull("verification screen", auth);
        // typed once the screen has shown what the server holds (its answer fills the fields)
        assertTrue(device.runUntil(() -> auth.findViewById(R.id.tv_auth_rest_times).getVisibility() == android.view.View.VISIBLE, WAIT));

        ((EditText) auth.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) auth.findViewById(R.id.cardIdEdit)).setText("110105199001011231");
        ((EditText) auth.findViewById(R.id.code)).setText("123456");
        // a mistyped ID card number (its check digit) is caught before anything is sent
        auth.findViewById(R.id.commitButton).performClick();
        assertEquals("请输入正确的身份证号码", Device.toast());
        assertEquals(0, user.getIntValue("auth_times"));
        ((EditText) auth.findViewById(R.id.cardIdEdit)).setText("110105199001011232");
        ((EditText) auth.findViewById(R.id.bankCardEdit)).setText("6222021234567890123");
        ((EditText) auth.findViewById(R.id.phoneNumberEdit)).setText("13800138000");
        auth.findViewById(R.id.getCode).performClick();
        assertTrue("code sent", device.runUntil(() -> server.store.smsCodes.containsKey("13800138000"), WAIT));
        ((EditText) auth.findViewById(R.id.code)).setText(server.store.smsCodes.get("13800138000"));
        assertTrue(auth.findViewById(R.id.commitButton).isEnabled());
        auth.findViewById(R.id.commitButton).performClick();
        assertNotNull("back to withdraw", device.waitFor(ExchargeActivity.class, WAIT));
        assertEquals("6222021234567890123", user.getJSONObject("auth").getString("bank_id"));

        excharge.findViewById(R.id.exchargeButton).performClick();
        assertTrue("withdrawn", device.runUntil(() -> dialogShows("提现50元已提交，预计1-3个工作日到账"), WAIT));
        assertEquals(0, user.getLongValue("rmb"));
        assertEquals(1, server.store.withdrawals.size());
        assertTrue("cash shown", device.runUntil(() -> "0".contentEquals(score.getText()), WAIT));
    }

    @Test
    public void withdrawRules() throws Exception {
        JSONObject user = device.launchSignedIn(server.store, 2, MainActivity.class);
        user.put("rmb", 5);
        String query = "?" + Device.auth(user);
        assertTrue(Device.get("withdraw/create" + query).contains("no_auth"));
        // a wrong SMS code is refused, and each try counts
        assertTrue(Device.get("auth/create" + query + "&card_name=a&card_id=110105199001011232&bank_id=6222021234567890123&bank_phone=13800138000&code=1").contains("code_err"));
        assertEquals("2", user.get("auth_times") == null ? "" : String.valueOf(3 - user.getIntValue("auth_times")));
        JSONObject auth = new JSONObject();
        auth.put("bank_id", "6222021234567890123");
        user.put("auth", auth);
        assertTrue("under the minimum", Device.get("withdraw/create" + query).contains("满10元才能提现"));
        assertEquals(5, user.getLongValue("rmb"));
    }

    @Test
    public void exchangeScoreForCoins() {
        JSONObject user = device.launchSignedIn(server.store, 1, MainActivity.class);
        user.put("money", 120);
        // what ExchargeActivity's convert button starts
        Activity exchange = device.launch(new Intent(app, ExchargeCoinsActivity.class));
        TextView money = exchange.findViewById(R.id.tv_coins);
        AdapterView<?> tiers = exchange.findViewById(R.id.gridView_me_excharge_core);
        assertTrue("tiers", device.runUntil(() -> tiers.getAdapter().getCount() == 4 && money.getText().toString().startsWith("120"), WAIT));
        // the second tile (50 score) is chosen from the start
        tiers.getAdapter().getView(1, null, (ViewGroup) tiers);
        exchange.findViewById(R.id.btn_sure_charge).performClick();
        assertTrue("exchanged", device.runUntil(() -> Device.toast().contains("兑换成功"), WAIT));
        assertEquals(70, user.getLongValue("money"));
        assertEquals(500, user.getLongValue("coins"));
        assertTrue(device.runUntil(() -> money.getText().toString().startsWith("70"), WAIT));

        // a tier above the score left
        tiers.getAdapter().getView(2, null, (ViewGroup) tiers).findViewById(R.id.ll_root).performClick();
        exchange.findViewById(R.id.btn_sure_charge).performClick();
        assertTrue("refused", device.runUntil(() -> "积分不足".equals(Device.toast()), WAIT));
        assertEquals(70, user.getLongValue("money"));
    }

    private Activity rechargePage(int page) {
        Activity recharge = device.launch(new Intent(app, RechargeActivity.class).putExtra("pagerPosition", page));
        assertTrue(recharge instanceof RechargeActivity);
        return recharge;
    }

    private void pick(AdapterView<?> grid, int position) {
        device.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > position, WAIT);
        grid.performItemClick(grid.getAdapter().getView(position, null, (ViewGroup) grid), position, position);
    }

    private boolean dialogShows(String text) {
        Dialog dialog = device.dialog();
        return dialog != null && String.join("\n", Device.texts(dialog.getWindow().getDecorView())).contains(text);
    }

}
