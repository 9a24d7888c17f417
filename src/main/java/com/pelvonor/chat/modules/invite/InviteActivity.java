/*
 * Shows the signed-in user's invite screen: a balance with its unit, an invite image, and four
 * buttons that share an invite link. onCreate builds the views, then initData starts two
 * independent requests. The first fills the balance and image through bindView. The second stores
 * the link, image, title and intro that getShareInfo packs for sendInviteLink whenever a share
 * button is tapped. setWindowAttributes draws the layout under a transparent status bar, and
 * initView pushes the top line down by the status-bar height so content starts below it.
 */
package com.pelvonor.chat.modules.invite;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.bumptech.glide.Glide;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.base.RootActivity;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.InviteDataBean;
import com.pelvonor.chat.model.ShareInfo;
import com.pelvonor.chat.modules.me.ExchargeActivity;
import com.pelvonor.chat.modules.me.IntegralCountActivity;
import com.pelvonor.chat.thridparty.ShareHelper;
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;

import org.json.JSONObject;

public class InviteActivity extends RootActivity implements View.OnClickListener {
    private TextView tvIntegralTitle, tvIntegralNum, tvWithdrawal, type;
    private ImageView inviteImg;
    private TextView rightIncomeBtn;
    /**
     * Custom font loaded from assets in onCreate and applied to the balance number and the unit
     * label.
     */
    private Typeface typeface;
    /**
     * Read from the "gender" intent extra and defaulting to 0; bindView chooses its layout by
     * whether this value is above 1.
     */
    private int gender;//用户性别
    private ImageView backBtn;
    private LinearLayout mLl_wechat, mLl_qq, mLl_qqzone, mLl_moments;
    private QQLoginHelper qqLoginHelper;
    /**
     * This and the next three fields stay null until the share-info response arrives, so a share
     * tapped earlier packs nulls.
     */
    private String link;
    private String image;
    private String title;
    private String intro;

    /**
     * The helper and typeface must exist before initView, because initView applies the typeface to
     * the views it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        qqLoginHelper = new QQLoginHelper(this);
        typeface = Typeface.createFromAsset(getAssets(), "DINCondensedBold.woff.ttf"); //数字字体
        gender = getIntent().getIntExtra("gender", 0);
        initView();
        initData();
    }

    private void initView() {
        tvIntegralTitle = findViewById(R.id.tvIntegralTitle);
        tvWithdrawal = findViewById(R.id.tvWithdrawal);
        tvIntegralNum = findViewById(R.id.tvIntegralNum);
        inviteImg = findViewById(R.id.inviteImg);
        backBtn = findViewById(R.id.backBtn);
        type = findViewById(R.id.type);
        rightIncomeBtn = findViewById(R.id.rightIncomeBtn);

        //状态栏
        View vTopLine = findViewById(R.id.topLine);
        // The cast assumes topLine sits directly inside a ConstraintLayout; adding the status-bar
        // height as its top margin offsets the transparent bar set up in setWindowAttributes.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) vTopLine.getLayoutParams();
        layoutParams.topMargin = OtherUtils.getStatusBarHeight(this);
        vTopLine.setLayoutParams(layoutParams);

        tvIntegralNum.setTypeface(typeface);
        type.setTypeface(typeface);

        mLl_wechat = findViewById(R.id.ll_share_wechat);
        mLl_qq = findViewById(R.id.ll_share_qq);
        mLl_qqzone = findViewById(R.id.ll_share_qqzone);
        mLl_moments = findViewById(R.id.ll_share_moments);
        // All share rows, the back button, the income button and the withdrawal text use this
        // activity as listener, so onClick tells them apart by view id.
        mLl_wechat.setOnClickListener(this);
        mLl_qq.setOnClickListener(this);
        mLl_qqzone.setOnClickListener(this);
        mLl_moments.setOnClickListener(this);

        backBtn.setOnClickListener(this);
        rightIncomeBtn.setOnClickListener(this);
        tvWithdrawal.setOnClickListener(this);
    }

    /**
     * Overloads rather than overrides Activity.setTitle(CharSequence), so a call with a String
     * resolves here and writes to the layout's own title view.
     */
    public void setTitle(String title) {
        TextView tvTitle = findViewById(R.id.title);
        tvTitle.setText(title);
    }


    /**
     * Both requests run asynchronously and in no fixed order; the balance callback and the
     * share-info callback each write only their own fields.
     */
    private void initData() {
        RequestUtil.Companion.getInstance()
                .post(Apis.INSTANCE.getApiUserInfo("invite_image", "exchange_rate", "rmb","inviter_data"))
                .start((s, errorCode) -> {
                    // The view is bound only on NO_ERROR; any other code leaves the layout's
                    // default texts and no image.
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        InviteDataBean inviteDataBean = JSON.parseObject(s, InviteDataBean.class);
                        bindView(inviteDataBean);
                    }
                    // The callback has to return a value, so it returns null.
                    return null;
                });

        // Adds the current user id as the inviter parameter after the action name, so the server
        // returns share data tied to this user.
        String yqfx = "inviter_share_info&inviter=" + PreferenceManager.getInstance().getUserId();
        String apiYqfx = ApiUtils.getApiUserInfo(yqfx);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(apiYqfx, null, response -> {
            try {
                // getString throws if a key is missing, and the catch only logs it, so fields
                // assigned before the missing key keep their new values; if "title" is missing,
                // link and image update while title and intro keep their previous values.
                JSONObject object = response.getJSONObject("inviter_share_info");
                link = object.getString("link");
                image = object.getString("image");
                title = object.getString("title");
                intro = object.getString("intro");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> error.printStackTrace());

        // Volley retry policy: 5000 ms timeout, up to 3 retries, and a backoff multiplier of 1.0,
        // so each retry waits the same 5000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    /**
     * Balance falls back to "0" when inviter_data or its number is absent, so the number view is
     * always set.
     */
    private void bindView(InviteDataBean inviteDataBean) {
        String balance = "0";
        if (inviteDataBean.inviter_data != null && inviteDataBean.inviter_data.number != null) {
            balance = inviteDataBean.inviter_data.number;
        }
        // Above 1: the title shows the exchange-rate text, the withdrawal link is shown and the
        // unit reads 积分. Otherwise the title keeps its layout text, withdrawal is hidden and the
        // unit reads 金币.
        if (gender > 1) {
            tvIntegralTitle.setText(inviteDataBean.exchangeRate);
            tvIntegralNum.setText(OtherUtils.format3Num(balance));
            tvWithdrawal.setVisibility(View.VISIBLE);
            type.setText("积分");
        } else {
            tvIntegralNum.setText(OtherUtils.format3Num(balance));
            tvWithdrawal.setVisibility(View.GONE);
            type.setText("金币");
        }
        // The relative image URL is resolved through getFileUrl before Glide loads it into the
        // poster view.
        Glide.with(InviteActivity.this).load(OtherUtils.getFileUrl(inviteDataBean.invite_image.image_url)).into(inviteImg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backBtn:
                finish();
                break;
            case R.id.rightIncomeBtn:
                // Opens the income-detail screen with from=1 as an extra.
                startActivity(new Intent(InviteActivity.this, IntegralCountActivity.class).putExtra("from", 1));
                break;
            case R.id.tvWithdrawal:
                startActivity(new Intent(InviteActivity.this, ExchargeActivity.class));
                break;
            // The four share ids fall through to one call, and sendInviteLink switches on the same
            // id again to pick the target.
            case R.id.ll_share_wechat:
            case R.id.ll_share_qq:
            case R.id.ll_share_qqzone:
            case R.id.ll_share_moments:
                sendInviteLink(v.getId());
                break;
        }
    }

    /**
     * The third argument to each ShareHelper call is 0 for the wechat and qq rows and 1 for the
     * moments and qqzone rows. The app name is passed only to the QQ variant.
     */
    private void sendInviteLink(int id) {
        String app_name = getResources().getString(R.string.app_name);
        switch (id) {
            case R.id.ll_share_wechat:
                ShareHelper.shareToWechat(this, PreferenceManager.getInstance().getUserId(), 0, getShareInfo(false));
                break;
            case R.id.ll_share_qq:
                ShareHelper.shareToQQ(getQqLoginHelper(), PreferenceManager.getInstance().getUserId(), 0, app_name, getShareInfo(false));
                break;
            case R.id.ll_share_qqzone:
                ShareHelper.shareToQQ(getQqLoginHelper(), PreferenceManager.getInstance().getUserId(), 1, app_name, getShareInfo(false));
                break;
            case R.id.ll_share_moments:
                // Only this branch passes true to getShareInfo.
                ShareHelper.shareToWechat(this, PreferenceManager.getInstance().getUserId(), 1, getShareInfo(true));
                break;
        }
    }

    /**
     * Returns the helper created in onCreate; it is null if called before onCreate runs.
     */
    public QQLoginHelper getQqLoginHelper() {
        return qqLoginHelper;
    }

    /**
     * 分享信息
     *
     * @param isMoment true朋友圈分享
     */
    private ShareInfo getShareInfo(boolean isMoment) {
        // Copies the four share fields as they are at the moment of the tap, so the result
        // reflects the latest share-info response, or nulls if none has arrived.
        ShareInfo.ShareInfoBean shareInfoBean = new ShareInfo.ShareInfoBean();
        shareInfoBean.setTitle(title);
        shareInfoBean.setIntro(intro);
        shareInfoBean.setLink(link);
        shareInfoBean.setImage(image);

        // The bean is wrapped in a ShareInfo because the ShareHelper methods take the outer type.
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShare_info(shareInfoBean);

        return shareInfo;
    }

    /**
     * Replaces the base window setup with one that lets the layout extend under the status bar.
     */
    @Override
    protected void setWindowAttributes() {
        // Below API 19 nothing is changed, and the window keeps its default status bar.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
            // API 21+: clears translucency, lays out full screen behind a transparent status bar,
            // gives the navigation bar a white background and sets the light icon style.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                getWindow().setNavigationBarColor(Color.WHITE);
                setStatusBarIconAndTextStyle(StatusBarIconAndTextStyle.LIGHT);
            } else {
                // API 19–20 has no setStatusBarColor, so a translucent status bar is used instead.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }
}
