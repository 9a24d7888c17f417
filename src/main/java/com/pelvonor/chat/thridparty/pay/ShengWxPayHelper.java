/*
 * Pays through a WeChat web page. Both startPay and vipPay first call isWXAppInstalled, which
 * shows a toast and returns true when WeChat is missing or its supported API level is below the
 * required minimum; on true they return. Otherwise startPay sets the activity field, registers the
 * order through doPayStart and opens the page, while vipPay opens the page directly.
 */
package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;
import android.widget.Toast;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class ShengWxPayHelper extends BasePay {

    public void startPay(Activity activity, int priceHnb, int id, int number, PayTypeListBean payTypeListBean) {
        if(isWXAppInstalled(activity))return;
        this.activity = activity;
        long userId = PreferenceManager.getInstance().getUserId();
        doPayStart(System.currentTimeMillis() + "_" + userId, id, payTypeListBean.getCode(), priceHnb, number);
        doPay(activity, priceHnb, payTypeListBean);
    }

    private void doPay(Activity activity, int priceHnb, PayTypeListBean payTypeListBean) {
        String api = ApiUtils.getApiPayCommon() + "&rmb=" + priceHnb;
        String url = payTypeListBean.getUrl() + api;
        MyWebView.getInstance().setTitle("充值").setUrl(url).show(activity);
    }


    /**
     * 判断是否有微信
     * 如果没有微信和微信版本号低于支持则Toast提示
     *
     * @return 如果没有微信或微信版本号低于支持返回true，否则为false
     */
    private boolean isWXAppInstalled(Activity activity) {
        // The third argument asks the WeChat SDK to check the app signature.
        final IWXAPI api = WXAPIFactory.createWXAPI(activity, Constants._WE_CHAT_APP_ID_, true);
        if (!api.isWXAppInstalled()) {
            ToastUtils.getInstance().showToast(activity,"请先安装微信", Toast.LENGTH_SHORT).show();
            return true;
        } else {
            int wxSdkVersion = api.getWXAppSupportAPI();
            // 微信支付所需的最低 SDK 版本
            if (wxSdkVersion < 570425345) {
                ToastUtils.getInstance().showToast(activity,"请先更新微信",Toast.LENGTH_SHORT).show();
                return true;
            } else {
                return false;
            }
        }
    }


    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        // This check runs after BasePay.startVipPay has registered the VIP order, so an abort here
        // leaves that order without a payment.
        if (isWXAppInstalled(activity))return;
        doPay(activity, priceHnb, payTypeListBean);
    }
}
