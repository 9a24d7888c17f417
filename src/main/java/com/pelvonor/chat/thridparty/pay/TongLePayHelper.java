package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.R;
import com.pelvonor.chat.customview.PopLoading;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;

import org.json.JSONObject;

/**
 * Pays with WeChat through the TongLe channel ("tongle_wx"): the pay URL answers with the cashier
 * page in data.url, which opens in the shared web view.
 */
public class TongLePayHelper extends BasePay {

    public void startPay(Activity activity, int priceHnb, int id, int number, PayTypeListBean payTypeListBean) {
        this.activity = activity;
        long userId = PreferenceManager.getInstance().getUserId();
        doPayStart(System.currentTimeMillis() + "_" + userId, id, payTypeListBean.getCode(), priceHnb, number);
        doPay(activity, priceHnb, payTypeListBean);
    }

    private void doPay(final Activity activity, int priceHnb, PayTypeListBean payTypeListBean) {
        String api = ApiUtils.getApiPayCommon() + "&rmb=" + priceHnb;
        String url = payTypeListBean.getUrl() + api;
        PopLoading.getInstance().setText(activity.getString(R.string.pop_loading)).show(activity);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                PopLoading.getInstance().hide(activity);
                try {
                    if (!MySingleton.showErrorCode(activity, response)) {
                        JSONObject data = response.optJSONObject("data");
                        String urlToPay = data == null ? "" : data.optString("url");
                        if (!TextUtils.isEmpty(urlToPay)) {
                            openPayPage(activity, urlToPay, data);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                PopLoading.getInstance().hide(activity);
                MySingleton.showVolleyError(activity, error);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * Opens the page that the pay URL answered with.
     */
    protected void openPayPage(Activity activity, String urlToPay, JSONObject data) {
        MyWebView.getInstance().setTitle("充值").setUrl(urlToPay).show(activity);
    }

    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        this.activity = activity;
        doPay(activity, priceHnb, payTypeListBean);
    }
}
