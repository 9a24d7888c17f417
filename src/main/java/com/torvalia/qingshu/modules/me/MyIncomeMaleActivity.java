/*
 * Shows an invite-income page: a pink gradient header under a collapsing app bar whose action bar
 * fades to white, the invite count and income, up to two prize cards from "user/invite-overview",
 * and a share sheet that sends an invite link to chat or QQ targets. onCreate binds views first,
 * because the scroll listener installed next uses backButton and inviteTitle. It then starts a
 * one-time Volley request that fills the share fields link, image, title and intro. The overview
 * is reloaded on every resume. The share fields are state that is written asynchronously by
 * getShareData and read by getShareInfo whenever a share target is tapped, so they stay null until
 * that response arrives.
 */
package com.torvalia.qingshu.modules.me;

import android.animation.ArgbEvaluator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.base.RootActivity;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.torvalia.qingshu.model.InviteOverviewModel;
import com.google.android.material.appbar.AppBarLayout;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.common.util.ScreenUtil;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.ShareInfo;
import com.pelvonor.chat.thridparty.ShareHelper;
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.JSONUtil;
import com.pelvonor.chat.utils.OtherUtils;
import com.yixin.qingshu.R;

import org.json.JSONObject;

public class MyIncomeMaleActivity extends RootActivity implements View.OnClickListener {

    /**
     * The status bar height in pixels, used to add to the collapsed toolbar height.
     */
    private int statusBarHeight;
    private ImageView backButton;
    private View bgView;
    private TextView inviteTitle;
    private TextView inviteCount;
    private TextView inviteIncome;
    private TextView inviteDetail;
    private TextView inviteCardLeftText;
    private TextView inviteCardLeftMoney;
    private TextView inviteCardLeftUnit;
    private TextView inviteCardRightText;
    private TextView inviteCardRightMoney;
    private TextView inviteCardRightUnit;
    private TextView inviteIncomeTips;
    private LinearLayout inviteCardLay;
    private RelativeLayout inviteCardLeft;
    private RelativeLayout inviteCardRight;
    /**
     * Set only by getShareData's success callback. The values are copied into a ShareInfo at share
     * time.
     */
    private String image;
    private String title;
    private String intro;
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myincome_male);
        initView();
        initCoordinatorLayout();
        getShareData();
    }

    private void initCoordinatorLayout() {
        statusBarHeight = ScreenUtil.getStatusBarHeight(this);

        final View topLine = findViewById(R.id.topLine);
        ConstraintLayout.LayoutParams topLineLayoutParams = (ConstraintLayout.LayoutParams) topLine.getLayoutParams();
        // The top spacer matches the status bar height, so header content starts below the system
        // bar.
        topLineLayoutParams.height = ScreenUtil.getStatusBarHeight(this);
        topLine.setLayoutParams(topLineLayoutParams);

        View collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        // The collapsed height is 44dp plus the status bar, which keeps the action bar row visible
        // when fully collapsed.
        collapsingToolbarLayout.setMinimumHeight(ScreenUtil.dip2px(44) + statusBarHeight);

        final View actionBarLayout = findViewById(R.id.actionBarLayout);
        final ArgbEvaluator evaluator = new ArgbEvaluator();
        final AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The collapsed fraction runs from 0 (expanded) to 1 (collapsed). For example,
                // offset -300 with range 600 gives 0.5, about half-opaque white.
                float percent = Math.abs((float) i / appBarLayout.getTotalScrollRange());
                actionBarLayout.setBackgroundColor((int) evaluator.evaluate(percent, 0x00ffffff, 0xffffffff));

                // Beyond half collapse the background is mostly white, so the dark back icon, a
                // dark title and dark status bar icons are switched in.
                if (percent > 0.5f) {
                    backButton.setImageResource(R.drawable.icon_back_hei);
                    inviteTitle.setTextColor(0xcc000000);
                    updateStatusBarIconStyle(true);
                } else {
                    backButton.setImageResource(R.drawable.icon_back_bai);
                    inviteTitle.setTextColor(0xffffffff);
                    updateStatusBarIconStyle(false);
                }
            }
        });
    }

    private void initView() {
        backButton = findViewById(R.id.backButton);
        bgView = findViewById(R.id.bg);
        // A diagonal pink gradient running from the top-left to the bottom-right.
        bgView.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xfffe5f8f, 0xfffe98b8}));
        backButton.setOnClickListener(this);
        inviteTitle = findViewById(R.id.invite_income_title);
        inviteCount = findViewById(R.id.invite_count);
        inviteIncome = findViewById(R.id.invite_income);
        inviteDetail = findViewById(R.id.invite_income_detail);
        inviteCardLeftText = findViewById(R.id.invite_card_left_text);
        inviteCardLeftMoney = findViewById(R.id.invite_card_left_money);
        inviteCardLeftUnit = findViewById(R.id.invite_card_left_unit);
        inviteCardRightText = findViewById(R.id.invite_card_right_text);
        inviteCardRightMoney = findViewById(R.id.invite_card_right_money);
        inviteCardRightUnit = findViewById(R.id.invite_card_right_unit);
        inviteIncomeTips = findViewById(R.id.invite_income_tips);
        inviteCardLay = findViewById(R.id.invite_card_lay);
        inviteCardLeft = findViewById(R.id.invite_card_left);
        inviteCardRight = findViewById(R.id.invite_card_right);

        inviteDetail.setOnClickListener(this);
        findViewById(R.id.task_income_withdrawal).setOnClickListener(this);
    }

    private void updateStatusBarIconStyle(boolean dark) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M). Below that the status bar
        // icons are left unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            if (dark) {
                // Both branches keep the layout fullscreen and stable flags, so toggling the icon
                // colour never pulls the content back out from behind the status bar.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }

    private void getInviteData() {
        final RequestUtil requestUtil = RequestUtil.Companion.getInstance();
        requestUtil.get("user/invite-overview").start((s, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                InviteOverviewModel response = JSONUtil.fromJSON(s, InviteOverviewModel.class);
                // Concatenating with an empty string yields a String. This way the CharSequence
                // overload of setText is used, not the resource-id one.
                inviteCount.setText(response.getData().getInvite_count() + "");
                inviteIncome.setText(response.getData().getTotal_income());
                inviteIncomeTips.setText(response.getData().getExchange_str());
                // An empty prize list hides the whole card row. With two or more prizes only the
                // first two are shown.
                if (response.getData().getPrizeList().isEmpty()) {
                    inviteCardLay.setVisibility(View.GONE);
                } else {
                    inviteCardLay.setVisibility(View.VISIBLE);
                    if (response.getData().getPrizeList().size() > 1) {
                        inviteCardLeft.setVisibility(View.VISIBLE);
                        inviteCardRight.setVisibility(View.VISIBLE);
                        inviteCardLeftText.setText(response.getData().getPrizeList().get(0).getText());
                        String num = response.getData().getPrizeList().get(0).getMoney();
                        // The amount gets a "元" suffix, and only the digits are coloured and sized
                        // to 10dp, since AbsoluteSizeSpan with dip true measures in dp. For
                        // example, money "8" gives "8元" with the spans covering index 0 to 1.
                        SpannableString spannableString = new SpannableString(num + "元");
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#F1531C")), 0, num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(10, true), 0, num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        inviteCardLeftMoney.setText(spannableString);
                        inviteCardLeftUnit.setText(response.getData().getPrizeList().get(0).getUnit());

                        inviteCardRightText.setText(response.getData().getPrizeList().get(1).getText());
                        String num2 = response.getData().getPrizeList().get(1).getMoney();
                        SpannableString spannableString2 = new SpannableString(num2 + "元");
                        spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#F1531C")), 0, num2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString2.setSpan(new AbsoluteSizeSpan(10, true), 0, num2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        inviteCardRightMoney.setText(spannableString2);
                        inviteCardRightUnit.setText(response.getData().getPrizeList().get(1).getUnit());
                    } else if (response.getData().getPrizeList().size() == 1) {
                        inviteCardLeft.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the right card's space, so the single
                        // left card stays in its usual position.
                        inviteCardRight.setVisibility(View.INVISIBLE);
                        inviteCardLeftText.setText(response.getData().getPrizeList().get(0).getText());
                        String num = response.getData().getPrizeList().get(0).getMoney();
                        SpannableString spannableString = new SpannableString(num + "元");
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#F1531C")), 0, num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(new AbsoluteSizeSpan(10, true), 0, num.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        inviteCardLeftMoney.setText(spannableString);
                        inviteCardLeftUnit.setText(response.getData().getPrizeList().get(0).getUnit());
                    }
                }
            }
            // The callback's declared return type requires a value, so null is returned.
            return null;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        getInviteData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backButton:
                finish();
                break;
            case R.id.invite_income_detail:
                // Opens the shared income detail screen with a "from" extra of "inviteMale".
                startActivity(new Intent(this, IncomeDetailActivity.class).putExtra("from", "inviteMale"));
                break;
            case R.id.task_income_withdrawal:
                // The task_income_withdrawal view opens the share sheet.
                showShare();
                break;
        }
    }


    /**
     * Builds a full-screen dialog from dialog_share. Each of the four targets forwards its own
     * view id to sendInviteLink, which picks the destination. The close button dismisses the
     * dialog.
     */
    private void showShare() {
        final Dialog dialog = new Dialog(this, R.style.Dialog_Fullscreen);
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dialog_share, null);
        LinearLayout ll_share_wechat = rootView.findViewById(R.id.ll_share_wechat);
        LinearLayout ll_share_qq = rootView.findViewById(R.id.ll_share_qq);
        LinearLayout ll_share_qqzone = rootView.findViewById(R.id.ll_share_qqzone);
        LinearLayout ll_share_moments = rootView.findViewById(R.id.ll_share_moments);
        rootView.findViewById(R.id.invitateClose).setOnClickListener(view -> dialog.dismiss());
        ll_share_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });
        ll_share_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });
        ll_share_qqzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });
        ll_share_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInviteLink(v.getId());
            }
        });
        // A transparent window background lets the layout's own background and corners show
        // without the default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        // Clearing these flags lets the dialog window take focus and interact with the input
        // method.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // requestWindowFeature has to be called before setContentView. Android throws if a feature
        // is requested after the content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        dialog.getWindow().setWindowAnimations(R.style.AppBaseTheme);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Back press and touches outside the content both dismiss the sheet.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void sendInviteLink(int resId) {
        // The app name is passed to the QQ share calls.
        String app_name = getResources().getString(com.xg.hw.R.string.app_name);
        // scene/type: 0 = chat or QQ friend, 1 = moments or QZone
        switch (resId) {
            case R.id.ll_share_wechat:
                // Each share carries the current user id from PreferenceManager and a ShareInfo
                // built from the share fields at tap time.
                ShareHelper.shareToWechat(this, PreferenceManager.getInstance().getUserId(), 0, getShareInfo(false));
                break;
            case R.id.ll_share_moments:
                ShareHelper.shareToWechat(this, PreferenceManager.getInstance().getUserId(), 1, getShareInfo(true));
                break;
            case R.id.ll_share_qq:
                ShareHelper.shareToQQ(new QQLoginHelper(this), PreferenceManager.getInstance().getUserId(), 0, app_name, getShareInfo(false));
                break;
            case R.id.ll_share_qqzone:
                ShareHelper.shareToQQ(new QQLoginHelper(this), PreferenceManager.getInstance().getUserId(), 1, app_name, getShareInfo(false));
                break;
        }
    }

    private ShareInfo getShareInfo(boolean isMomentsSharing) {
        // The fields are read when the user taps, so whatever getShareData has stored by then is
        // what gets shared.
        ShareInfo.ShareInfoBean bean = new ShareInfo.ShareInfoBean();
        bean.setTitle(title);
        bean.setIntro(intro);
        bean.setLink(link);
        bean.setImage(image);
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShare_info(bean);
        return shareInfo;
    }

    private void getShareData() {
        // The query is built from the "inviter_share_info" action plus the current user id as
        // inviter. JsonObjectRequest with a null body issues a GET.
        String url = ApiUtils.getApiUserInfo("inviter_share_info&inviter=" + PreferenceManager.getInstance().getUserId());
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
                response -> {
                    try {
                        // getString throws JSONException for a missing key, which the catch
                        // swallows. Fields assigned before the failing key keep their new values,
                        // and later ones keep their old values. For example, a missing "title"
                        // leaves link and image updated but title and intro unchanged.
                        JSONObject shareJson = response.getJSONObject("inviter_share_info");
                        link = shareJson.getString("link");
                        image = shareJson.getString("image");
                        title = shareJson.getString("title");
                        intro = shareJson.getString("intro");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    error.printStackTrace();
                }
        );
        // The first attempt times out after 5000 ms, with up to 3 retries. With a backoff
        // multiplier of 1.0, Volley doubles the timeout each retry: 5 s, 10 s, 20 s, then 40 s.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        // The request goes on the app-wide Volley queue, which delivers both callbacks on the main
        // thread.
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }
}
