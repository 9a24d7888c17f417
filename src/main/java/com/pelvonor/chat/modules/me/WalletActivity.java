package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.pelvonor.chat.CreateInType;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.utils.OtherUtils;

import org.json.JSONObject;

/**
 * The wallet overview: a coins tab (balance, recharge) and an integral tab (score, withdraw).
 * The intent extra CURRENT_ITEM picks the tab shown first: 0 coins, 1 integral.
 */
public class WalletActivity extends BaseActivity implements View.OnClickListener {

    public static final String CURRENT_ITEM = "CURRENT_ITEM";

    private TextView coinsTab;
    private TextView integralTab;
    private View coinsPanel;
    private View integralPanel;
    private TextView coinsView;
    private TextView integralView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        setTitle("钱包");
        coinsTab = findViewById(R.id.tv_tab_coins);
        integralTab = findViewById(R.id.tv_tab_integral);
        coinsPanel = findViewById(R.id.ll_wallet_coins);
        integralPanel = findViewById(R.id.ll_wallet_integral);
        coinsView = findViewById(R.id.tv_wallet_coins);
        integralView = findViewById(R.id.tv_wallet_integral);
        TextView rechargeButton = findViewById(R.id.tv_wallet_recharge);
        TextView exchangeButton = findViewById(R.id.tv_wallet_exchange);

        coinsTab.setText("金币");
        integralTab.setText("积分");
        rechargeButton.setText("充值");
        exchangeButton.setText("提现");

        coinsTab.setOnClickListener(this);
        integralTab.setOnClickListener(this);
        rechargeButton.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);

        showTab(getIntent().getIntExtra(CURRENT_ITEM, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a recharge or withdrawal made meanwhile shows up.
        loadBalance();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_tab_coins) {
            showTab(0);
        } else if (id == R.id.tv_tab_integral) {
            showTab(1);
        } else if (id == R.id.tv_wallet_recharge) {
            startActivity(new Intent(this, RechargeActivity.class)
                    .putExtra("from", CreateInType.MAIN.getValue())
                    .putExtra("pagerPosition", 0));
        } else if (id == R.id.tv_wallet_exchange) {
            startActivity(new Intent(this, ExchargeActivity.class));
        }
    }

    /**
     * @param item 1 shows the integral tab, any other value the coins tab
     */
    private void showTab(int item) {
        boolean integral = item == 1;
        coinsPanel.setVisibility(integral ? View.GONE : View.VISIBLE);
        integralPanel.setVisibility(integral ? View.VISIBLE : View.GONE);
        coinsTab.setSelected(!integral);
        integralTab.setSelected(integral);
        coinsTab.setTextColor(integral ? 0xFF999999 : 0xFF333333);
        integralTab.setTextColor(integral ? 0xFF333333 : 0xFF999999);
    }

    private void loadBalance() {
        RequestUtil.Companion.getInstance()
                .get(Apis.INSTANCE.getApiUserInfo("coins", "rmb"))
                .start((response, errorCode) -> {
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        try {
                            JSONObject json = new JSONObject(response);
                            coinsView.setText(OtherUtils.format3Num(json.optString("coins", "0")));
                            integralView.setText(OtherUtils.format3Num(json.optLong("rmb", 0)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                });
    }
}
