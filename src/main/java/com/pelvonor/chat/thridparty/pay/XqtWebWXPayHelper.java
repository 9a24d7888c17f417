package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;

import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;

/**
 * Pays with WeChat H5 through the Xqt channel ("xqt_wx_wap"): the pay URL itself is the cashier
 * page and opens in the shared web view; nothing is fetched first.
 */
public class XqtWebWXPayHelper extends BasePay {

    public void startPay(Activity activity, int priceHnb, int id, int number, PayTypeListBean payTypeListBean) {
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

    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        this.activity = activity;
        doPay(activity, priceHnb, payTypeListBean);
    }
}
