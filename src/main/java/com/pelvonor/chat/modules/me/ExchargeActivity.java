/*
 * Shows the user's point balance and withdrawal rule, and submits a withdrawal. onCreate wires the
 * buttons and then calls initData, which fetches selected user fields, stores the parsed User in
 * the inherited user field and fills the score and rule views. The support button reads that same
 * user field, so it does nothing until the first fetch has been parsed. excharge posts a
 * withdrawal; on success it re-runs initData to refresh the balance, and on failure it routes
 * account-setup error codes to AuthNameActivity2 and shows any other error message.
 */
package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.modules.me.MyIncomeActivity;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopInfoView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.widgets.SelectDialog;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.tencent.qcloud.timchat.ui.ChatActivity;

public class ExchargeActivity extends BaseActivity {
    private TextView scoreView;
    private TextView exchangeRuleView;
    /**
     * True only until the first initData call, so the loading popup appears when the screen opens
     * but not on the silent refresh after a withdrawal.
     */
    private boolean isFirstLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_excharge);
        hideStatusBar();
        setWindowAttributes();
        initView();
        // Must be set before initData runs, or the first fetch would run without the loading
        // popup.
        isFirstLoad = true;
        initData();
    }

    @Override
    protected void setWindowAttributes() {
        // RootActivity.onCreate calls this before the layout is set; onCreate calls it again after.
        if (findViewById(R.id.topLine) == null) {
            return;
        }
        // On API 19 and 20 only the translucent flag is set; from 21 the layout is drawn behind a
        // transparent status bar.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            View view = findViewById(R.id.topLine);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) view.getLayoutParams();
            // The topLine spacer is set to the status bar height, so the content begins below the
            // bar that now overlaps the layout.
            lp.height = OtherUtils.getStatusBarHeight(this);
            view.setLayoutParams(lp);
        }
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(v -> {
            onBackPressed();
        });
        findViewById(R.id.kefu).setOnClickListener(v -> {
            // user stays null until initData's response has parsed, and with no staff id there is
            // nothing to route to.
            if (user == null || user.getStaff_uid() == null || user.getStaff_uid().isEmpty())
                return;
            // The length of staff_uid chooses the route: ids shorter than 9 characters open the
            // in-app chat with the customer label and the asset logo, and longer ids go to
            // OtherUtils.openQQ.
            if (user.getStaff_uid().length() < 9) {
                ChatActivity.navToChat(this, user.getStaff_uid(), getString(R.string.customer),
                        ApiUtils.getAssetHost() + "assets/logo/128.png");
            } else {
                OtherUtils.openQQ(this, user.getStaff_uid());
            }
        });
        findViewById(R.id.convertButton).setOnClickListener(v -> {
            startActivity(new Intent(this, ExchargeCoinsActivity.class));
        });
        findViewById(R.id.exchargeButton).setOnClickListener(v -> {
            excharge();
        });
        scoreView = findViewById(R.id.score);
        Typeface type = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf");
        scoreView.setTypeface(type);
        exchangeRuleView = findViewById(R.id.exchargeRule);
    }

    private void initData() {
        if (isFirstLoad) {
            PopLoading.getInstance().setText("加载中").show(this);
            isFirstLoad = false;
        }
        // The pipe-separated list passed to getApiUserInfo selects which user fields the response
        // carries.
        String url = ApiUtils.getApiUserInfo("avatar|nickname|rmb|money|rmb_rate|withdraw_info|auth|staff_uid");
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                PopLoading.getInstance().hide(this);
                // Replaces the inherited user field, which the support button relies on.
                user = JSON.parseObject(response.toString(), User.class);
                scoreView.setText(OtherUtils.format3Num(user.getRmb()));
                exchangeRuleView.setText(user.getWithdraw_info().getInfo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            MySingleton.showVolleyError(this, error);
            PopLoading.getInstance().hide(this);
        });
        // Read request: 5 second timeout, retried up to 3 times.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    private void excharge() {
        String url = ApiUtils.getApiWithdrawCreate();
        JsonObjectRequest request = new JsonObjectRequest(url, null, response -> {
            try {
                // Each field falls back to an empty string when it is absent, so the equals call
                // and the switch below never receive null.
                String err_code = response.has("err_code") ? response.getString("err_code") : "";
                String err_msg = response.has("err_msg") ? response.getString("err_msg") : "";
                String status = response.has("status") ? response.getString("status") : "";
                String msg = response.has("msg") ? response.getString("msg") : "";
                System.out.println(status + " err_code " + err_code);
                if (status.equals("ok")) {
                    if (msg != null && !msg.trim().isEmpty()) {
                        PopInfoView.getInstance().setText(msg).setOnYesClickListener(() -> {
                            // optInt returns 0 when first_withdraw is missing. Only a value of 1
                            // shows the follow-up prompt, and that happens after the info popup is
                            // confirmed; choice index 1 opens MyIncomeActivity on tab 0.
                            if (response.optInt("first_withdraw", 0) == 1) {
                                SelectDialog.Builder(this).setTitle("赚取更多积分").setMessage("做任务，赚取更多积分").setPositiveButtonText("前往")
                         .setOnSelectedListener((index, extraInfo) -> {
                                        if (index == 1) {
                                            startActivity(new Intent(this, MyIncomeActivity.class).putExtra("tab", 0));
                                        }
                                    })
                                        .build().show();
                            }
                        }).show(this);
                    }
                    // Runs straight away, not after the popup closes, and also when msg is empty,
                    // so the balance refreshes after every successful withdrawal.
                    initData();
                } else {
                    // An empty err_code, which is the value when the field is missing, falls to
                    // the default branch.
                    switch (err_code) {
                        case "no_bank_id":
                        case "no_auth":
                            PopConfirmView.getInstance().setTitle("设置提现账号").setText(err_msg).setYesClickListener(v -> {
                                startActivity(new Intent(this, AuthNameActivity2.class));
                            }).setYesText("去设置").show(this);
                            break;
                        default:
                            if (err_msg != null) {
                                PopInfoView.getInstance().setText(err_msg).show(this);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            MySingleton.showVolleyError(this, error);
        });
        // No retries, so a timed-out withdrawal is not sent a second time by the request queue.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

}
