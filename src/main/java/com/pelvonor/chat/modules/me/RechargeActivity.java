/*
 * Shows either the VIP purchase fragment or the coin recharge fragment, chosen by the
 * pagerPosition extra, under a title and a spacer sized to the status bar. On creation it also
 * fetches the user's staff_uid, which the top bar's right button needs to open customer support.
 * When a returned Intent reports a payment outcome, the screen shows a toast and sets RESULT_OK on
 * success.
 */
package com.pelvonor.chat.modules.me;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.BaseActivity;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.modules.me.fragment.OpenVipFragment;
import com.pelvonor.chat.modules.me.fragment.RechargeCoinsFragment;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.qcloud.timchat.ui.ChatActivity;

// 充值界面
public class RechargeActivity extends BaseActivity implements View.OnClickListener {
    private User mUser;
    private String created_in="";
    /**
     * 1 shows OpenVipFragment and 0 shows RechargeCoinsFragment. Any other value attaches no
     * fragment and leaves the title as laid out.
     */
    private int showViewType = 1;

    /**
     * Both fragments are built when the activity object is created, before onCreate runs; only the
     * one matching showViewType is attached.
     */
    RechargeCoinsFragment rechargeCoinsFragment = RechargeCoinsFragment.newInstance(created_in);
    OpenVipFragment openVipFragment = new OpenVipFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent) {
            showViewType = intent.getIntExtra("pagerPosition", 1);
            if(intent.getStringExtra("from")!=null){
                created_in = intent.getStringExtra("from");
            }
        }

        setContentView(R.layout.activity_recharge);
        hideStatusBar();
        setWindowAttributes();
        TextView textView = findViewById(R.id.recharge_title);
        if (showViewType == 1) {
            textView.setText(R.string.recharge_vip);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_recharge, openVipFragment).commit();
        } else if (showViewType == 0) {
            textView.setText(R.string.re_gold_coin);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_recharge, rechargeCoinsFragment).commit();
        }
        initView();
    }


    @Override
    protected void setWindowAttributes() {
        // RootActivity.onCreate calls this before the layout is set; onCreate calls it again after.
        if (findViewById(R.id.topLineRecharge) == null) {
            return;
        }
        // On API 21 and up, the status bar is made transparent and the layout is drawn beneath it;
        // on API 19-20 it is made translucent. In both cases the topLineRecharge spacer takes the
        // status bar height so content starts below it.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            View v_top_line = findViewById(R.id.topLineRecharge);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) v_top_line.getLayoutParams();
            params.height = OtherUtils.getStatusBarHeight(this);
            v_top_line.setLayoutParams(params);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Hides the loading popup whenever the screen leaves the foreground, even if initData's
        // request is still pending.
        PopLoading.getInstance().hide(this);
    }

    //初始化界面
    private void initView() {
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.topBarRightBtnTxt).setOnClickListener(this);
        initData();
    }

    //点击事件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.topBarRightBtnTxt: //联系客服
                // Nothing happens until initData has filled mUser with a non-empty staff_uid. An
                // id shorter than 9 characters, such as "12345678", opens the in-app chat with the
                // logo URL as avatar; "123456789" or longer is opened in QQ.
                if (mUser == null || mUser.getStaff_uid() == null || mUser.getStaff_uid().isEmpty()) {
                    return;
                } else if (mUser.getStaff_uid().length() < 9) {
                    ChatActivity.navToChat(this, mUser.getStaff_uid(), getString(R.string.customer), ApiUtils.getAssetHost() + "assets/logo/128.png");
                } else {
                    OtherUtils.openQQ(this, mUser.getStaff_uid());
                }
                break;
        }
    }

    //回调接受充值后的参数
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored; only the "resultCode" string extra decides. A
        // case-insensitive "success" shows the paid toast and sets RESULT_OK, and anything else,
        // including a missing extra, shows the unpaid toast. A null Intent returns without calling
        // super.
        if (data == null) {
            return;
        }
        String resultCodes = data.getStringExtra("resultCode");
        if (!TextUtils.isEmpty(resultCodes) && resultCodes.equalsIgnoreCase("success")) {
            ToastUtils.getInstance().showToast(this, "支付成功", Toast.LENGTH_LONG);
            setResult(RESULT_OK);
        } else {
            ToastUtils.getInstance().showToast(this, "未支付", Toast.LENGTH_LONG);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //请求用户信息（客服id）
    public void initData() {
        PopLoading.getInstance().setText("加载中").show(this);  //监测等待
        // Asks the user info API for staff_uid. On success the JSON is parsed into mUser, and the
        // popup is hidden on both paths. Returning null satisfies the callback's required return
        // value.
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("staff_uid"))
                .start((response, errorCode) -> {
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        mUser = JSON.parseObject(response, User.class);
                        PopLoading.getInstance().hide(this);  //监测等待
                    } else {
                        PopLoading.getInstance().hide(this);  //监测等待
                    }
                    return null;
                });

    }
}
