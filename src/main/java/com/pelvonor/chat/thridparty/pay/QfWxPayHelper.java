/*
 * Opens a QR-code payment page in the web view at the pay type's URL, with the common pay
 * parameters and the rmb amount appended. startPay registers the order through doPayStart first
 * and, unlike the other helpers, leaves the activity field as it is. vipPay opens the page without
 * registering, as startVipPay already has.
 */
package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;

public class QfWxPayHelper extends BasePay {

    public void startPay(Activity activity, int priceHnb, int id, int number, PayTypeListBean payTypeListBean) {
        long userId = PreferenceManager.getInstance().getUserId();
        doPayStart(System.currentTimeMillis() + "_" + userId, id, payTypeListBean.getCode(), priceHnb, number);

        doPay(activity, priceHnb, payTypeListBean);
    }


    private void doPay(Activity activity, int priceHnb, PayTypeListBean payTypeListBean) {
        String api = ApiUtils.getApiPayCommon() + "&rmb=" + priceHnb;
        String url = payTypeListBean.getUrl() + api;
        MyWebView.getInstance().setTitle("扫码支付").setUrl(url).show(activity);
    }

    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        doPay(activity, priceHnb, payTypeListBean);
    }
}
