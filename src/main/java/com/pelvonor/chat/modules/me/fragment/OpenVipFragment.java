/*
 * Shows the VIP purchase screen. It has a row of three tier images that the user picks between
 * with a short size animation, a list of payment methods, an agreement checkbox and a pay button.
 * On every resume it fetches the user's coins, payment types, VIP status, payment config and tier
 * prices, rebuilds the payment list, refreshes the VIP status line, and separately posts device
 * identifiers. The tier choice lives in type_id, set by onSelectVipType, and the payment method
 * choice lives in the TypeAdapter's selected index. Pressing pay goes through checkAgreement,
 * which needs the agreement box ticked, then doPay, which reads price and duration from the
 * fetched data and hands off to the helper matching the chosen payment code.
 */
package com.pelvonor.chat.modules.me.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.torvalia.qingshu.http.Apis;
import com.torvalia.qingshu.http.Request;
import com.torvalia.qingshu.http.RequestUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.UserHelper;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.config.preference.ImageRes;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.model.User;
import com.pelvonor.chat.model.Vip_data;
import com.pelvonor.chat.thridparty.pay.AibeiPayHelper;
import com.pelvonor.chat.thridparty.pay.AliPayHelper;
import com.pelvonor.chat.thridparty.pay.PullMiPayHelper;
import com.pelvonor.chat.thridparty.pay.QWalletPayHelper;
import com.pelvonor.chat.thridparty.pay.QfWxPayHelper;
import com.pelvonor.chat.thridparty.pay.ShengWxPayHelper;
import com.pelvonor.chat.thridparty.pay.TongLePayHelper;
import com.pelvonor.chat.thridparty.pay.WeChatPayHelper;
import com.pelvonor.chat.thridparty.pay.Xqt2PayHelper;
import com.pelvonor.chat.thridparty.pay.XqtWebWXPayHelper;
import com.pelvonor.chat.thridparty.pay.XzPayHelper;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.OtherUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Fragment hosting the purchase screen; it handles clicks on the agreement link, the pay button
 * and the three tier images.
 */
public class OpenVipFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = OpenVipFragment.class.getSimpleName();

    /**
     * Root view inflated once in onCreateView and returned again on later calls, so the views
     * found in initView stay the ones shown.
     */
    private View view;
    /**
     * Activity captured in onAttach; it is the context for popups, toasts, the web view and every
     * payment helper.
     */
    private Activity mActivity;
    /**
     * Last successful server response, parsed in initData; it is null until the first request
     * succeeds, and while it is null doPay returns without acting.
     */
    private User user;
    private SimpleDraweeView iv_avatar;
    private TextView tv_nickname, tv_vip_name, tv_vip_end_at, tv_price, tv_sure_openVip;
    private CheckBox cb_agreement;
    private ImageView iv_vip_level;
    private ScrollListView grideViewVip;
    private TypeAdapter typeAdapter;
    private String created_in = "";
    /**
     * type_id is the selected tier as a one-based string ("1" normal, "2" senior, "3" diamond). It
     * starts at "0" so the first onSelectVipType(0) call is not skipped. time_id is the key used
     * to look up the purchase duration in the payment config.
     */
    private String type_id = "0", time_id = "0";
    private ImageView vipTypeNormalView, vipTypeSeniorView, vipTypeDiamondView;
    /**
     * True while a tier animation runs; onSelectVipType ignores taps until onAnimationEnd clears
     * it.
     */
    private boolean isPlaingAnimation;
    /**
     * Tier image currently shown enlarged; null before the first animation ends, and assigned only
     * in onAnimationEnd.
     */
    private ImageView currentSelectedView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and wiring happen only on the first call; later calls return the cached view,
        // so the membership-dependent visibility and label set in initView are not recomputed
        // here.
        if (view == null) {
            // Inflated without a parent container, so the layout root's own layout parameters are
            // not resolved against one.
            view = inflater.inflate(R.layout.item_fragment_open_vip, null);
            initView();
        }
        return view;
    }

    /**
     * A member is a shared user whose VIP level is anything but "0"; a missing user, VIP data or
     * level counts as not a member.
     */
    private boolean isOpendVip() {
        if (UserHelper.getInstance().getUser() == null) return false;
        if (UserHelper.getInstance().getUser().getVip_data() == null) return false;
        if (UserHelper.getInstance().getUser().getVip_data().getLevel() == null) return false;
        return !"0".equals(UserHelper.getInstance().getUser().getVip_data().getLevel());
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means returning from a payment screen refreshes membership
        // status and payment options.
        initData();
    }

    private void initView() {
        ScrollView scrollView = view.findViewById(R.id.scView);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) scrollView.getLayoutParams();
        // On KitKat and later the scroll content sits 14 dp plus the status bar height from the
        // top; older versions get only the 14 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = OtherUtils.dpToPx(14) + OtherUtils.getStatusBarHeight(getContext());
        } else {
            layoutParams.topMargin = OtherUtils.dpToPx(14);
        }
        scrollView.setLayoutParams(layoutParams);

        // The user info block and the button label reflect membership as known when the view is
        // first built; setData later switches the label to renewal if the server reports a level
        // other than "0".
        view.findViewById(R.id.userInfoLayout).setVisibility(isOpendVip() ? View.VISIBLE : View.GONE);
        tv_nickname = view.findViewById(R.id.tv_nickname);
        tv_vip_name = view.findViewById(R.id.tv_vip_name);
        tv_vip_end_at = view.findViewById(R.id.tv_vip_end_at);
        iv_avatar = view.findViewById(R.id.iv_avatar);
        iv_vip_level = view.findViewById(R.id.iv_vip_level);
        tv_sure_openVip = view.findViewById(R.id.tv_sure_openVip);
        // The first label is the renewal text and the second the first-purchase text.
        tv_sure_openVip.setText(isOpendVip() ? "立即续费" : "立即支付");
        // Nickname and avatar come from stored preferences, not from the server response.
        tv_nickname.setText(PreferenceManager.getInstance().getUserNickName());
        iv_avatar.setImageURI(OtherUtils.getFileUrl(PreferenceManager.getInstance().getUserAvatar()));
        cb_agreement = view.findViewById(R.id.cb_agreement);
        grideViewVip = view.findViewById(R.id.vip_list_payment);
        vipTypeNormalView = view.findViewById(R.id.vip_type_normal);
        vipTypeSeniorView = view.findViewById(R.id.vip_type_senior);
        vipTypeDiamondView = view.findViewById(R.id.vip_type_diamond);

        TextView tv_agreement = view.findViewById(R.id.tv_agreement);
        // Underlines the agreement link; setFlags replaces the paint's existing flags rather than
        // adding to them.
        tv_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_agreement.setOnClickListener(this);
        view.findViewById(R.id.tv_sure_openVip).setOnClickListener(this);

        vipTypeNormalView.setOnClickListener(this);
        vipTypeSeniorView.setOnClickListener(this);
        vipTypeDiamondView.setOnClickListener(this);

        grideViewVip.setFocusable(false);
        // Selects the normal tier at startup, which sets type_id to "1" and animates that image to
        // the enlarged size.
        onSelectVipType(0);
    }

    private void initData() {
        // Shows a loading popup, then requests the user record with the listed fields and Android
        // payment types. On success the body is parsed into user and applied by setData.
        PopLoading.getInstance().setText("加载中").show(mActivity);
        RequestUtil.Companion.getInstance().get(Apis.INSTANCE.getApiUserInfo("coins", "pay_type_list","vip_data","pay_config","vip_buy_data")).addParam("sys_pay_type", "android").start((data, errorCode) -> {
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                user = JSON.parseObject(data, User.class);
                setData();
            }
            // The popup is hidden whether or not the request succeeded.
            PopLoading.getInstance().hide(mActivity);
            // The callback's type requires a return value; null is returned.
            return null;
        });
        // Device identifiers go out as a JSON header on a separate request whose result is not
        // handled and which does not wait for the user info request.
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("device_id", MyApplication.getIMEI()).put("android_id", Settings.Secure.getString(MyApplication.contentResolver, Settings.Secure.ANDROID_ID)).put("oaid", MyApplication.OAID).put("device_name", Build.BRAND + " " + Build.MODEL).put("imei", MyApplication.getIMEI());
        } catch (Exception e) {

        }
        RequestUtil.Companion.getInstance().post("user/set-device-info").addHeader("x-device-info", deviceJson.toString()).start();
    }

    /**
     * Applies the fetched user to the screen: agreement checkbox, payment list, shared VIP data,
     * and the VIP name and expiry line. It runs only after a successful parse, so user is set
     * here.
     */
    private void setData() {
        if (user.getPay_config() != null) {
            String agree = user.getPay_config().getAgree();
            // The box is pre-ticked only when the config's agree value is exactly "1"; any other
            // value, including null, unticks it.
            cb_agreement.setChecked(TextUtils.equals("1", agree));
        }
        if (user.getPay_type_list() != null && user.getPay_type_list().size() > 0) {
            // A new adapter is built on every successful load, so the selected payment method
            // resets to the first entry. When the list is missing or empty, any earlier adapter
            // stays in place.
            typeAdapter = new TypeAdapter(mActivity, user.getPay_type_list());
            grideViewVip.setAdapter(typeAdapter);
            // Tapping a row records its position as the selected method and redraws the list so
            // that only that row shows the selected mark.
            grideViewVip.setOnItemClickListener((adapterView, view, position, l) -> {
                typeAdapter.setType(position);
                typeAdapter.notifyDataSetChanged();
            });
            typeAdapter.notifyDataSetChanged();
        }

        user.getVip_level_data();

        // Copies the fresh VIP data into the user held by UserHelper so isOpendVip sees the
        // current level.
        if (user.getVip_data() != null) {
            Vip_data vipData = user.getVip_data();
            if (UserHelper.getInstance().getUser() != null) {
                UserHelper.getInstance().getUser().setVip_data(vipData);
            }
        }

        if (user.getVip_data() != null) {
            Vip_data vipData = user.getVip_data();
            // Switches the button to the renewal label for any level other than "0"; nothing here
            // switches it back.
            if (!"0".equals(vipData.getLevel())) {
                tv_sure_openVip.setText("立即续费");
            }

            // The level icon is looked up by the level string through ImageRes.
            iv_vip_level.setImageResource(ImageRes.getVipLevel(vipData.getLevel()));
            if (vipData.getName() != null) {
                tv_vip_name.setText(vipData.getName());
            }
            if (vipData.getEnd_at() != null) {
                // An end time of "0" or blank leaves the expiry line as it was.
                if (!"0".equalsIgnoreCase(vipData.getEnd_at()) && !TextUtils.isEmpty(vipData.getEnd_at().trim())) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    // end_at holds seconds since the epoch; multiplying by 1000 gives the
                    // milliseconds Date expects, so "90" becomes 90000 ms. The date is then
                    // formatted as year-month-day in the device's default time zone.
                    long cc_time = Long.valueOf(vipData.getEnd_at());
                    String str_time = simpleDateFormat.format(new Date(cc_time * 1000));
                    tv_vip_end_at.setText("(有效期至" + str_time + ")");
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_agreement: {
                openAgreement();
                break;
            }
            case R.id.tv_sure_openVip: {
                checkAgreement();
                break;
            }
            case R.id.vip_type_normal:
                onSelectVipType(0);
                break;
            case R.id.vip_type_senior:
                onSelectVipType(1);
                break;
            case R.id.vip_type_diamond:
                onSelectVipType(2);
                break;
        }
    }

    /**
     * Opens the recharge agreement page in the in-app web view, titled from a string resource.
     */
    private void openAgreement() {
        MyWebView.getInstance()
                .setTitle(mActivity.getString(R.string.pay_agreement_line))
                .setUrl(ApiUtils.getApiUserAgreementPay())
                .show(mActivity);
    }

    /**
     * Pays at once when the box is ticked. Otherwise it shows a confirmation popup: its no choice
     * reopens the agreement, and its yes choice ticks the box and calls this method again, which
     * then reaches doPay.
     */
    private void checkAgreement() {
        if (cb_agreement.isChecked()) {
            doPay();
        } else {
            PopConfirmView.getInstance().setLayoutId(R.layout.customview_popconfirmview_pay_agreement).setText("请确认已阅读并同意\n《用户充值协议》").setNoText("重新阅读").setYesText("已阅读并同意").setOnNoClickListener(view -> openAgreement()).setYesClickListener(v -> {
                cb_agreement.setChecked(true);
                checkAgreement();
            }).show(mActivity);
        }
    }

    /**
     * Selects tier type (0 normal, 1 senior, 2 diamond) and records it in type_id. Over 200 ms it
     * animates the old tier image down to 96 by 100 dp and the new one up to 120 by 140 dp.
     */
    private void onSelectVipType(int type) {
        // Taps during an animation are ignored, and so are taps on the tier already selected: with
        // type_id "2", onSelectVipType(1) returns because 2 - 1 equals 1.
        if (isPlaingAnimation) return;
        if (type == Integer.parseInt(type_id) - 1) return;
        isPlaingAnimation = true;
        // type_id changes before the animation runs, so a payment started mid-animation already
        // uses the new tier.
        type_id = (type + 1) + "";
        ValueAnimator va = ValueAnimator.ofFloat(0.0f, 1.0f);//设置属性渐变的初始值和结束值
        va.setDuration(200);//动画时间
        int w1 = OtherUtils.dpToPx(96);
        int w2 = OtherUtils.dpToPx(120);
        int h1 = OtherUtils.dpToPx(100);
        int h2 = OtherUtils.dpToPx(140);
        // selectedView is the tier to enlarge. In the order normal, senior, diamond, borderView is
        // the tier after it and viewB the tier before it; each is null at its end of the row.
        ImageView selectedView = null;
        ImageView borderView = null;
        ImageView viewB = null;
        switch (type) {
            case 0:
                selectedView = vipTypeNormalView;
                borderView = vipTypeSeniorView;
                break;
            case 1:
                selectedView = vipTypeSeniorView;
                borderView = vipTypeDiamondView;
                viewB = vipTypeNormalView;
                break;
            default:
                selectedView = vipTypeDiamondView;
                viewB = vipTypeSeniorView;
                break;
        }
        // Copied into effectively final locals so the anonymous listeners can capture them.
        ImageView nextSelectedView = selectedView;
        ImageView finalBorderView = borderView;
        ImageView finalViewB = viewB;
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();//当前动画进度，0到1之间
                if (currentSelectedView != null) {
                    LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) currentSelectedView.getLayoutParams();
                    // The previous choice shrinks linearly from the large to the small size; w1,
                    // w2, h1 and h2 are already in pixels. At cVal 0.5 its width is 120 - 24 * 0.5
                    // = 108 dp and its height 140 - 40 * 0.5 = 120 dp.
                    layoutParams1.width = (int) (w2 - (w2 - w1) * cVal);
                    layoutParams1.height = (int) (h2 - (h2 - h1) * cVal);
                    currentSelectedView.setLayoutParams(layoutParams1);

                    // The previous choice's neighbours get their own unchanged params re-applied,
                    // which only requests a new layout pass.
                    ImageView viewB1 = null;
                    ImageView viewB2 = null;
                    if (currentSelectedView == vipTypeNormalView) {
                        viewB1 = vipTypeSeniorView;
                    } else if (currentSelectedView == vipTypeSeniorView) {
                        viewB1 = vipTypeNormalView;
                        viewB2 = vipTypeDiamondView;
                    } else {
                        viewB1 = vipTypeSeniorView;
                    }
                    if (viewB1 != null) {
                        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) viewB1.getLayoutParams();
                        viewB1.setLayoutParams(layoutParams2);
                    }
                    if (viewB2 != null) {
                        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) viewB2.getLayoutParams();
                        viewB2.setLayoutParams(layoutParams2);
                    }
                }

                LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) nextSelectedView.getLayoutParams();
                // The new choice grows by the mirror formula; at cVal 0.5 it is also 108 by 120
                // dp, so the two sizes cross midway.
                layoutParams2.width = (int) (w1 + (w2 - w1) * cVal);
                layoutParams2.height = (int) (h1 + (h2 - h1) * cVal);
                nextSelectedView.setLayoutParams(layoutParams2);
                // The new choice's neighbours likewise get their unchanged params re-applied.
                if (finalBorderView != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) finalBorderView.getLayoutParams();
                    finalBorderView.setLayoutParams(layoutParams);
                }
                if (finalViewB != null) {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) finalViewB.getLayoutParams();
                    finalViewB.setLayoutParams(layoutParams);
                }
            }
        });
        va.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // At start the new tier switches to its selected artwork and the previous one, if
                // any, back to its default artwork, so the images change before the sizes do.
                if (nextSelectedView == vipTypeNormalView) {
                    nextSelectedView.setImageResource(R.drawable.ktvip_pt_selected);
                } else if (nextSelectedView == vipTypeSeniorView) {
                    nextSelectedView.setImageResource(R.drawable.ktvip_gj_selected);
                } else {
                    nextSelectedView.setImageResource(R.drawable.ktvip_zs_selected);
                }
                if (currentSelectedView != null) {
                    if (currentSelectedView == vipTypeNormalView) {
                        currentSelectedView.setImageResource(R.drawable.ktvip_pt_default);
                    } else if (currentSelectedView == vipTypeSeniorView) {
                        currentSelectedView.setImageResource(R.drawable.ktvip_gj_default);
                    } else {
                        currentSelectedView.setImageResource(R.drawable.ktvip_zs_default);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only here does the new tier become the current one, and only here are taps
                // accepted again.
                currentSelectedView = nextSelectedView;
                isPlaingAnimation = false;
            }
        });
        va.start();
    }

    private void doPay() {
        // Returns quietly when there is no user, no payment config or no payment types.
        if (user == null) return;
        if (user.getPay_config() == null) return;
        // The price comes from vip_buy_data at index type_id - 1, so tier "3" reads index 2; the
        // duration is the payment config's vip entry for time_id.
        int price = Integer.parseInt(user.getVip_buy_data().get(Integer.valueOf(type_id) - 1).price);
        int now_time = Integer.parseInt(user.getPay_config().getVip().get(Integer.valueOf(time_id)));

        if (user.getPay_type_list() == null || user.getPay_type_list().size() == 0) {
            return;
        }
        try {
            // The selected method is the adapter's chosen index, and its code is matched
            // case-insensitively. Each branch passes the activity, price, tier, duration, config
            // id and method to a helper; codes with no branch do nothing.
            PayTypeListBean payTypeListBean = user.getPay_type_list().get(typeAdapter.getType());

            if (payTypeListBean.getCode().equalsIgnoreCase("xqt_wx_wap")) {
                new XqtWebWXPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("qf_wx_qr")) {
                new QfWxPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("sheng_wx_wap")) {
                new ShengWxPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("alipay")) {
                new AliPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("qpay")) {
                new QWalletPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei")) {
                new AibeiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_wx")) {
                // For WeChat-based codes the check returns true, after a toast, when WeChat is
                // missing or too old, and the payment is then abandoned.
                if (isWXAppInstalled()) return;
                new AibeiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_ali")) {
                new AibeiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_tenpay")) {
                new AibeiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_bank")) {
                new AibeiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_jd")) {
                new AibeiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_qpay")) {
                new AibeiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("pullmi_wx")) {
                if (isWXAppInstalled()) return;
                new PullMiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("pullmi_ali")) {
                new PullMiPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("tongle_wx")) {
                new TongLePayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("xqt2_wx_wap")) {
                if (isWXAppInstalled()) return;
                new Xqt2PayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("wx")) {
                if (isWXAppInstalled()) return;
                new WeChatPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("wx2")) {
                if (isWXAppInstalled()) return;
                new WeChatPayHelper().startVipPay(mActivity, price, type_id, now_time, user.getPay_config().getId(), payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("xz_wx")) {
                if (isWXAppInstalled()) return;
                // This code uses a different entry point, which takes the price, config id and a
                // fixed 1 instead of the tier and duration.
                new XzPayHelper().startPay(mActivity,price,user.getPay_config().getId(),1,payTypeListBean);
            }

        } catch (Exception e) {
            // Any exception thrown while starting a payment is printed, and the screen stays as it
            // was.
            e.printStackTrace();
        }
    }

    /**
     * Returns true after a toast when WeChat is not installed or its supported API level is below
     * the fixed minimum. It returns false only when WeChat is present and new enough, so callers
     * proceed on false.
     */
    private boolean isWXAppInstalled() {
        // Built with the app's WeChat app id and with signature checking turned on by the third
        // argument.
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity, Constants._WE_CHAT_APP_ID_, true);
        if (!api.isWXAppInstalled()) {
            ToastUtils.getInstance().showToast(mActivity, "请先安装微信", Toast.LENGTH_SHORT).show();
            return true;
        } else if (api.getWXAppSupportAPI() < 570425345) {
            ToastUtils.getInstance().showToast(mActivity, "请先更新微信", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pads any number below 10, including negatives, with two non-breaking spaces in front: 7
     * gives two such spaces followed by "7", while 12 gives "12".
     */
    private String getOrderlyFreePhotoText(int num) {
        if (num < 10) {
            return String.valueOf('\u00A0') + String.valueOf('\u00A0') + num;
        } else {
            return num + "";
        }
    }


    /**
     * Adapter for the payment method list. It holds one selected position, type, which getView
     * marks with the selected image and which doPay reads to choose the method.
     */
    class TypeAdapter extends BaseAdapter {
        private List<PayTypeListBean> typeList;
        /**
         * Selected row index; it starts at 0, so the first method is preselected, and it is not
         * checked against the list size.
         */
        private int type = 0;
        private Context context;

        TypeAdapter(Context context, List<PayTypeListBean> typeList) {
            this.typeList = typeList;
            this.context = context;
        }

        @Override
        public int getCount() {
            return typeList.size();
        }

        @Override
        public Object getItem(int position) {
            // Gives null for every position; rows are identified only by their position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A recycled row reuses the holder stored in its tag; a new row is inflated and its
            // three views cached on first use.
            ViewHolder viewHolder = null;
            ImageView imageView_type;
            TextView textView_type;

            // A null entry yields no view for that row.
            if (typeList.get(position) == null) {
                return null;
            }

            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.recharge_type_item, null);
                imageView_type = view.findViewById(R.id.btn_type);
                // The btn_type image serves as the row's selection indicator.
                viewHolder.radioButton = imageView_type;
                imageView_type = view.findViewById(R.id.imageView_type);
                viewHolder.imageView_type = imageView_type;
                textView_type = view.findViewById(R.id.textView_type);
                viewHolder.textView_type = textView_type;
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Maps each payment code, case-insensitively, to a label and icon; many codes share
            // the WeChat label and icon. Codes not listed leave the text and icon untouched, so a
            // recycled row keeps what it last showed.
            if (typeList.get(position).getCode().equalsIgnoreCase("xqt_wx_wap")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("qf_wx_qr")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx_scan));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("sheng_wx_wap")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("xqt_ali_app")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_zfb));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("alipay")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_zfb));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("qpay")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_qq));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_qq));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_wx")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_ali")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_zfb));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_tenpay")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_cft));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_caifutong));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_bank")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_bank_union));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_yinlian));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_jd")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_jd));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_jingdong));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_qpay")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_qq));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_qq));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("pullmi_wx")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("pullmi_ali")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_zfb));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("tongle_wx")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("xqt2_wx_wap")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("wx")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("wx2")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            } else if (typeList.get(position).getCode().equalsIgnoreCase("xz_wx")) {
                textView_type = viewHolder.textView_type;
                textView_type.setText(context.getString(R.string.recharge_type_wx));
                imageView_type = viewHolder.imageView_type;
                imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
            }

            // Every row redraws its indicator, shown as selected only when its position equals
            // type; this is why the click handler calls notifyDataSetChanged after setType.
            viewHolder.radioButton.setImageDrawable(context.getResources().getDrawable(type == position ? R.drawable.cz_zf_selected : R.drawable.cz_zf_default));
            return view;
        }

        public int getType() {
            return type;
        }

        /**
         * Changes the selection without refreshing the list; callers must notify the adapter
         * themselves.
         */
        public void setType(int type) {
            this.type = type;
        }

        /**
         * Caches a row's indicator, icon and label views so getView does not repeat findViewById
         * on recycled rows.
         */
        class ViewHolder {
            ImageView radioButton;
            ImageView imageView_type;
            TextView textView_type;
        }


    }
}
