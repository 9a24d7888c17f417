/*
 * Pays through a web page. startPay registers an order with doPayStart, using the current
 * milliseconds and the user id as the order id, then opens the web view at the pay type's URL with
 * the common pay parameters and the rmb amount appended. vipPay skips registration, since
 * BasePay.startVipPay has already done it, and opens the page directly.
 */
package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;

public class AibeiPayHelper extends BasePay {

    public void startPay(Activity activity, int priceHnb, int id, int number, PayTypeListBean payTypeListBean) {
        this.activity = activity;
        long userId = PreferenceManager.getInstance().getUserId();
        doPayStart(System.currentTimeMillis() + "_" + userId, id, payTypeListBean.getCode(), priceHnb, number);
        doPay(activity, priceHnb, payTypeListBean);
    }


    public void doPay(Activity activity, int priceHnb, PayTypeListBean payTypeListBean) {
        String api = ApiUtils.getApiPayCommon() + "&rmb=" + priceHnb;
        String url = payTypeListBean.getUrl() + api;
        MyWebView.getInstance().setTitle("充值").setUrl(url).show(activity);
    }


    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        doPay(activity, priceHnb, payTypeListBean);
    }

}
