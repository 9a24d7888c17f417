/*
 * Shows the coin-recharge screen: the current coin balance, a grid of recharge amounts, a grid of
 * payment methods, an agreement checkbox and a rotating line of recent-recharge notices. Each
 * resume calls initData, which fetches one combined user payload and separately posts device
 * details; setData then builds both adapters and starts the notice handler. Tapping pay goes
 * through checkAgreement before doPay, which reads the selected amount index from PayAdapter and
 * the selected method index from TypeAdapter. doPay then hands the amount and config id to the
 * helper class matching the method's code. The handler's delayed messages are cancelled in onPause
 * and onDestroy.
 */
package com.pelvonor.chat.modules.me.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.torvalia.qingshu.http.RequestUtil;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.customview.AutoVerticalScrollTextView;
import com.pelvonor.chat.customview.BaseFragment;
import com.pelvonor.chat.customview.PopConfirmView;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.PayConfig;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.model.User;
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

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * The view is built once in onCreateView, but data is reloaded on every onResume, so adapters and
 * the user payload are replaced on each return to the screen.
 */
public class RechargeCoinsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Cached root view; onCreateView returns this same instance on later calls, so initView and
     * the font load run only once per fragment instance.
     */
    private View view;
    private Activity mActivity;
    private Typeface typeface;
    /**
     * Appended to the info request URL as the created_in parameter; it stays "" when no arguments
     * bundle was set.
     */
    private String created_in = "";
    /**
     * Both adapters stay null until the first successful response reaches setData, and doPay reads
     * their selected indexes.
     */
    private TypeAdapter typeAdapter;
    private PayAdapter payAdapter;
    /**
     * Parsed server payload holding coins, pay config, pay type list and recent pay notices; null
     * until the first response is parsed.
     */
    private User user;
    private TextView tv_money;
    private ScrollGrideView gridView_recharge, gridView_type;
    private CheckBox cb_agreement;
    private AutoVerticalScrollTextView tv_noti;

    /**
     * What code for the self-rescheduling notice message; it is removed by value in onPause and
     * onDestroy to stop the rotation.
     */
    private static final int MESSAGE_WHAT_SHOW_RECHARGE_INFO = 199;
    /**
     * Ever-growing counter; its remainder against the notice-list size picks which notice is shown
     * next.
     */
    private long number = 0;

    /**
     * Stores createdIn under the "created_in" key, which onCreate reads back into the created_in
     * field.
     */
    public static RechargeCoinsFragment newInstance(String createdIn) {
        RechargeCoinsFragment fragment = new RechargeCoinsFragment();
        Bundle args = new Bundle();
        args.putString("created_in", createdIn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the loading popup, toasts, web view and payment helpers, all of which need an
        // Activity rather than a Context.
        this.mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // getString returns null if the bundle lacks the key, replacing the "" default.
            created_in = args.getString("created_in");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment views can be requested again after being detached; reusing the cached view
        // keeps listeners and adapters in place rather than rebuilding them.
        if (view == null) {
            // Loaded once here and shared by the balance text and every PayAdapter cell, so
            // PayAdapter relies on this running before its views are made.
            typeface = Typeface.createFromAsset(Objects.requireNonNull(getContext()).getAssets(), "DINCondensedBold.woff.ttf");
            view = inflater.inflate(R.layout.item_fragment_charge_coins, null);
            initView();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume rather than once, so the balance and lists refresh after returning
        // from a payment flow.
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the notice loop while hidden; setData restarts it after the next resume's reload.
        handler.removeMessages(MESSAGE_WHAT_SHOW_RECHARGE_INFO);
    }

    @Override
    public void onDestroy() {
        // Removing pending messages before teardown stops the handler from touching tv_noti after
        // the fragment is gone.
        handler.removeMessages(MESSAGE_WHAT_SHOW_RECHARGE_INFO);
        super.onDestroy();
    }

    private void initView() {
        tv_noti = view.findViewById(R.id.msg_top_notify_title);
        tv_money = view.findViewById(R.id.tv_money);
        tv_money.setTypeface(typeface);
        gridView_recharge = view.findViewById(R.id.gridView_recharge);
        // Only marks the tapped amount and redraws; no payment starts until the pay button is
        // pressed.
        gridView_recharge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((PayAdapter) parent.getAdapter()).setSelected(position);
                ((PayAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        });
        gridView_type = view.findViewById(R.id.gridView_type);
        cb_agreement = view.findViewById(R.id.cb_agreement);
        TextView tv_agreement = view.findViewById(R.id.tv_agreement);
        tv_agreement.setOnClickListener(this);
        view.findViewById(R.id.btn_pay).setOnClickListener(this);

        // 修改背景色
        View waveView = view.findViewById(R.id.waveView);
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff000000, 0xff000000});
        waveView.setBackground(gradientDrawable);

        View maskView = view.findViewById(R.id.maskView);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) maskView.getLayoutParams();
        // From KITKAT on, the mask height adds the status-bar height to 48 dp, so the mask also
        // covers the area under the status bar; older versions use 48 dp alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.height = OtherUtils.dpToPx(48) + OtherUtils.getStatusBarHeight(getContext());
        } else {
            layoutParams.height = OtherUtils.dpToPx(48);
        }
        maskView.setLayoutParams(layoutParams);
    }

    private void initData() {
        // Hidden in both the success and error callbacks, so a failed request still dismisses the
        // popup.
        PopLoading.getInstance().setText("加载中").show(mActivity);
        // Asks for several payload sections in one call, so a single response fills coins, amount
        // list, method list and notices together.
        String url = ApiUtils.getApiUserInfo("last_pay_list|coins|pay_type_list|pay_config&created_in_action=page&created_in=" + created_in);
        JsonObjectRequest objectRequest = new JsonObjectRequest(url, null, response -> {
            try {
                PopLoading.getInstance().hide(mActivity);
                // fastjson maps the whole response onto User; a parse or setData failure is caught
                // below and shown as a load-failure toast without clearing the previous user.
                user = JSON.parseObject(response.toString(), User.class);
                setData();
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.getInstance().showToast(mActivity, "加载失败,请稍后重试");
            }
        }, error -> PopLoading.getInstance().hide(mActivity));
        // Volley timeout of 5000 ms with 3 retries; with a multiplier of 1.0 each retry doubles
        // the timeout, giving tries of 5000, 10000, 20000 and 40000 ms.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(objectRequest);
        // Built and sent right after queuing the info request, without waiting for its result; a
        // failure while filling fields is swallowed, leaving the object partly filled.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", MyApplication.getIMEI())
                    .put("android_id", Settings.Secure.getString(MyApplication.contentResolver, Settings.Secure.ANDROID_ID))
                    .put("oaid", MyApplication.OAID)
                    .put("device_name", Build.BRAND + " " + Build.MODEL)
                    .put("imei", MyApplication.getIMEI());
        } catch (Exception ignored) {
        }

        // The device details travel as a JSON string in the x-device-info header rather than in
        // the body.
        RequestUtil.Companion.getInstance()
                .post("user/set-device-info")
                .addHeader("x-device-info", jsonObject.toString())
                .start();
    }

    private void setData() {
        // format3Num formats the coin count before display; the balance is set even when the other
        // sections are missing.
        tv_money.setText(OtherUtils.format3Num(user.getCoins()));
        if (user.getPay_config() != null) {
            String agree = user.getPay_config().getAgree();
            // The checkbox is pre-checked only when the server's agree value is exactly "1"; any
            // other value, including null, leaves it unchecked.
            cb_agreement.setChecked(TextUtils.equals("1", agree));
            // The adapter picks its initial selection in its constructor, so a new adapter per
            // load re-applies the saved or server-chosen index.
            payAdapter = new PayAdapter(mActivity, user.getPay_config());
            gridView_recharge.setAdapter(payAdapter);
            payAdapter.notifyDataSetChanged();
        }

        // With a null or empty list, typeAdapter stays as before and the method grid is left
        // unchanged.
        if (user.getPay_type_list() != null && user.getPay_type_list().size() > 0) {
            typeAdapter = new TypeAdapter(mActivity, user.getPay_type_list());
            gridView_type.setAdapter(typeAdapter);
            // Set here rather than in initView because the listener needs the typeAdapter built
            // for this payload.
            gridView_type.setOnItemClickListener((parent, view, position, id) -> {
                typeAdapter.setType(position);
                typeAdapter.notifyDataSetChanged();
            });
            typeAdapter.notifyDataSetChanged();
        }
        // Each load starts the notice loop once; handleMessage clears pending copies before
        // rescheduling, so repeated loads do not stack parallel loops.
        handler.sendEmptyMessage(MESSAGE_WHAT_SHOW_RECHARGE_INFO);
    }

    @Override
    public void onClick(View view) {
        // Only btn_pay and tv_agreement are registered with this listener in initView.
        switch (view.getId()) {
            // 支付
            case R.id.btn_pay:
                checkAgreement();
                break;
            case R.id.rl_pay_agreement:
                cb_agreement.performClick();
                break;
            case R.id.tv_agreement:
                openAgreement();
                break;
        }
    }

    private void openAgreement() {
        // Opens the recharge-agreement page in the app's web view popup, titled from a string
        // resource.
        MyWebView.getInstance().setTitle(mActivity.getString(R.string.pay_agreement_line)).setUrl(ApiUtils.getApiUserAgreementPay()).show(mActivity);
    }

    private void checkAgreement() {
        // The checkbox is the only gate; once checked, either by the user, by the server's agree
        // value or by the popup's yes button, payment goes ahead.
        if (cb_agreement.isChecked()) {
            doPay();
        } else {
            PopConfirmView.getInstance()
                    .setLayoutId(R.layout.customview_popconfirmview_pay_agreement)
                    .setText("请确认已阅读并同意\n《用户充值协议》")
                    .setNoText("重新阅读")
                    .setYesText("已阅读并同意")
                    .setOnNoClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAgreement();
                        }
                    })
                    .setYesClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Checking the box first makes the recursive call take the doPay
                            // branch, so the popup cannot reappear in a loop.
                            cb_agreement.setChecked(true);
                            checkAgreement();
                        }
                    }).show(mActivity);
        }
    }

    /**
     * Each guard returns silently, so a tap before the first successful load, or with no amount
     * list, does nothing visible.
     */
    private void doPay() {
        if (user == null) {
            return;
        }
        if (user.getPay_config() == null) {
            return;
        }
        if (user.getPay_config().getList() == null) {
            return;
        }

        // Guards a stale index: with 4 amounts and selected 4, it returns instead of reading past
        // the list.
        if (user.getPay_config().getList().size() <= payAdapter.getSelected()) {
            return;
        }
        // Saved before any payment starts, so the next PayAdapter built for this screen preselects
        // the same amount even if this payment fails or is cancelled.
        PreferenceManager.getInstance().setRechargePreSelected(payAdapter.getSelected());

        // Only the yuan amount and the pay config id are passed to helpers; the coin count shown
        // on the cell is not sent from here.
        int rmb = user.getPay_config().getList().get(payAdapter.getSelected()).getRmb();
        if (user.getPay_type_list() == null || user.getPay_type_list().size() == 0) {
            return;
        }
        try {
            // Uses the tapped method index, or 0 when none was tapped; an index beyond the list,
            // or a null code, throws and is caught below as a payment-failure toast.
            PayTypeListBean payTypeListBean = user.getPay_type_list().get(typeAdapter.getType());
            if (payTypeListBean.getCode().equalsIgnoreCase("xqt_wx_wap")) {
                new XqtWebWXPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("qf_wx_qr")) {
                new QfWxPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("sheng_wx_wap")) {
                // This method refuses amounts of 5000 and above: 4999 proceeds, 5000 shows the
                // too-large toast and returns.
                if (rmb >= 5000) {
                    ToastUtils.getInstance().showToast(mActivity, "当前数额太大,请选择其他支付方式");
                    return;
                }
                new ShengWxPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("alipay")) {
                new AliPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("qpay")) {
                new QWalletPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei")) {
                new AibeiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_wx")) {
                // A true result means WeChat cannot be used; the toast was already shown inside
                // the check, so this branch just returns.
                if (isWXAppInstalled()) return;
                new AibeiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_ali")) {
                new AibeiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_tenpay")) {
                new AibeiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_bank")) {
                new AibeiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_jd")) {
                new AibeiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("aibei_qpay")) {
                new AibeiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("pullmi_wx")) {
                if (isWXAppInstalled()) return;
                new PullMiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("pullmi_ali")) {
                new PullMiPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("tongle_wx")) {
                new TongLePayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("xqt2_wx_wap")) {
                if (isWXAppInstalled()) return;
                new Xqt2PayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("wx")) {
                if (isWXAppInstalled()) return;
                new WeChatPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("wx2")) {
                if (isWXAppInstalled()) return;
                new WeChatPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            } else if (payTypeListBean.getCode().equalsIgnoreCase("xz_wx")) {
                if (isWXAppInstalled()) return;
                new XzPayHelper().startPay(mActivity, rmb, user.getPay_config().getId(), 1, payTypeListBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.getInstance().showToast(mActivity, "支付失败,请稍后重试");
        }
    }

    /**
     * @return
     *    false -           * 可以使用
     *    true -           * 不能使用
     */
    private boolean isWXAppInstalled() {
        // A fresh API object is created per check; the true argument asks the SDK to verify the
        // app signature.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(mActivity, Constants._WE_CHAT_APP_ID_, true);

        if (!wxApi.isWXAppInstalled()) {
            ToastUtils.getInstance().showToast(mActivity, "请先安装微信", Toast.LENGTH_SHORT).show();
            return true;
        } else if (wxApi.getWXAppSupportAPI() < 0x22000001) {
            ToastUtils.getInstance().showToast(mActivity, "请先更新微信", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            return false;
        }
    }


    /**
     * Lists payment methods; each row's label and icon are chosen from the method's code, and type
     * holds the tapped row index used by doPay.
     */
    class TypeAdapter extends BaseAdapter {

        private List<PayTypeListBean> typeList;
        private Context context;
        /**
         * Starts at 0, so the first listed method is used when the user never taps a row.
         */
        private int type = 0;

        TypeAdapter(Context context, List<PayTypeListBean> list) {
            this.typeList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return typeList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; callers read entries by index through the list
            // rather than through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A null list entry makes getView return null instead of a row.
            if (typeList.get(position) != null) {
                ViewHolder holder;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.recharge_type_item, null);
                    holder = new ViewHolder();
                    holder.radioButton = view.findViewById(R.id.btn_type);
                    holder.imageView_type = view.findViewById(R.id.imageView_type);
                    holder.textView_type = view.findViewById(R.id.textView_type);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                if (typeList.get(position).getCode().equalsIgnoreCase("xqt_wx_wap")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("qf_wx_qr")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx_scan));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("sheng_wx_wap")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("xqt_ali_app")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_zfb));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("alipay")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_zfb));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("qpay")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_qq));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_qq));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_wx")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_ali")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_zfb));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_tenpay")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_cft));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_caifutong));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_bank")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_bank_union));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_yinlian));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_jd")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_jd));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_jingdong));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("aibei_qpay")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_qq));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_qq));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("pullmi_wx")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("pullmi_ali")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_zfb));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_zhifubao));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("tongle_wx")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("xqt2_wx_wap")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("wx")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("wx2")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                } else if (typeList.get(position).getCode().equalsIgnoreCase("xz_wx")) {
                    holder.textView_type.setText(context.getString(R.string.recharge_type_wx));
                    holder.imageView_type.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chongzhi_weixin));
                }
                // Radio image reflects type == position, so after setType the grid must be
                // redrawn, which the click listener does with notifyDataSetChanged.
                holder.radioButton.setImageDrawable(context.getResources().getDrawable(type == position ? R.drawable.cz_zf_selected : R.drawable.cz_zf_default));
            } else {
                return null;
            }

            return view;
        }

        class ViewHolder {
            ImageView radioButton;
            TextView textView_type;
            ImageView imageView_type;
        }
    }

    /**
     * Grid of recharge amounts from PayConfig; selected holds the highlighted index that doPay
     * charges and saves.
     */
    class PayAdapter extends BaseAdapter {

        private PayConfig payConfig;
        private Context context;
        private int selected;

        PayAdapter(Context context, PayConfig payConfig) {
            this.context = context;
            this.payConfig = payConfig;
            // The server's checked_id is the fallback index; the saved preference replaces it only
            // when it is not -1 and fits the list, so with 6 amounts a saved 2 wins while a saved
            // 7 keeps checked_id.
            selected = payConfig.getChecked_id();
            int rechargePreSelect = PreferenceManager.getInstance().getRechargePreSelect();
            if (rechargePreSelect != -1 && rechargePreSelect < payConfig.getList().size()) {
                selected = rechargePreSelect;
            }
        }

        @Override
        public int getCount() {
            // Null config or list yields an empty grid rather than an exception.
            if (payConfig == null || payConfig.getList() == null) {
                return 0;
            }
            return payConfig.getList().size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.layout_recharge_grid_item, null);
                holder = new ViewHolder();
                holder.textView_rmb = view.findViewById(R.id.textView_rmb);
                holder.textView_rmb.setTypeface(typeface);
                holder.rmbHintView = view.findViewById(R.id.rmbHint);
                holder.textView_coin = view.findViewById(R.id.textView_coin);
                holder.textView_coin.setTypeface(typeface);
                holder.coinHintView = view.findViewById(R.id.coinHint);
                holder.textView_coin_encourage = view.findViewById(R.id.textView_coin_encourage);
                holder.linear_root = view.findViewById(R.id.linear_root);
                holder.encourageLayout = view.findViewById(R.id.encourageLayout);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                holder.textView_rmb.setText(String.valueOf(payConfig.getList().get(position).getRmb()));
                holder.textView_coin.setText(OtherUtils.format3Num(payConfig.getList().get(position).getCoin()));

                // The bonus strip is shown only for a non-null, non-empty intro; otherwise it is
                // GONE so the cell takes no space for it.
                if (payConfig.getList().get(position).getIntro() != null && !"".equals(payConfig.getList().get(position).getIntro())) {
                    holder.encourageLayout.setVisibility(View.VISIBLE);
                    holder.textView_coin_encourage.setText(payConfig.getList().get(position).getIntro());
                } else {
                    holder.encourageLayout.setVisibility(View.GONE);
                }

                // Selected cells use opaque 0xff333333 text; others use black at alpha 0x66, about
                // 40% opacity, so only the chosen amount stands out.
                if (position == selected) {
                    holder.linear_root.setBackgroundResource(R.drawable.cz_je_selected);
                    holder.textView_coin.setTextColor(0xff333333);
                    holder.coinHintView.setTextColor(0xff333333);
                } else {
                    holder.linear_root.setBackgroundResource(R.drawable.cz_je_default);
                    holder.textView_coin.setTextColor(0x66000000);
                    holder.coinHintView.setTextColor(0x66000000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        public void setSelected(int selected) {
            this.selected = selected;
        }

        public int getSelected() {
            return selected;
        }

        class ViewHolder {
            TextView textView_rmb;
            TextView rmbHintView;
            TextView textView_coin;
            TextView coinHintView;
            TextView textView_coin_encourage;
            View linear_root;
            View encourageLayout;
        }
    }

    // Rotates the recent-recharge notices every 3 seconds
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_WHAT_SHOW_RECHARGE_INFO) {
                try {
                    // Clears any queued copy first, so only one delayed message is ever pending
                    // even if setData sent another.
                    handler.removeMessages(MESSAGE_WHAT_SHOW_RECHARGE_INFO);
                    // Starts the scroll-out animation before the new text is set below.
                    tv_noti.next();
                    if (user.getLast_pay_list() != null && user.getLast_pay_list().size() != 0) {
                        // The remainder cycles through the list: with 3 notices, counts 0, 1, 2,
                        // 3, 4 show entries 0, 1, 2, 0, 1; each entry is HTML rendered by
                        // Html.fromHtml.
                        tv_noti.setText(Html.fromHtml(user.getLast_pay_list().get((int) (number % user.getLast_pay_list().size()))));
                    }
                    number++;
                    // Rescheduling happens inside the try, so an exception earlier in this block
                    // ends the loop until the next setData.
                    handler.sendEmptyMessageDelayed(MESSAGE_WHAT_SHOW_RECHARGE_INFO, 3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
