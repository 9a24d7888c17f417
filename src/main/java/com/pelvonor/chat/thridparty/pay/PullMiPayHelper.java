/*
 * Picks the payment route by pay-type code. "ali" opens the pay URL directly in the web view. Any
 * other code fetches JSON from that URL and opens the returned url with its referer in the web
 * view, showing a loading popup while it waits. startPay registers an order through doPayStart
 * first; vipPay goes straight to doPay because BasePay has already registered the VIP order.
 */
package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;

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

public class PullMiPayHelper extends BasePay {


    public void startPay(Activity activity, int priceHmb, int id, int number, PayTypeListBean payTypeListBean) {
        this.activity = activity;
        long userId = PreferenceManager.getInstance().getUserId();
        doPayStart(System.currentTimeMillis() + "_" + userId, id, payTypeListBean.getCode(), priceHmb, number);
        doPay(activity, priceHmb, payTypeListBean);
    }

    public void doPay(Activity activity, int priceHnb, PayTypeListBean payTypeListBean) {
        String api = ApiUtils.getApiPayCommon() + "&rmb=" + priceHnb;
        String url = payTypeListBean.getUrl() + api;
        // The comparison ignores case, so "ALI" also goes to the direct page; every other code
        // takes the JSON route.
        if (payTypeListBean.getCode().equalsIgnoreCase("ali")) {
            payToAli(activity, url);
        } else {
            payToWx(activity, url);
        }
    }

    private void payToAli(Activity activity, String url) {
        MyWebView.getInstance().setTitle("充值").setUrl(url).show(activity);
    }

    private void payToWx(final Activity activity, String url) {
        // The loading popup is hidden after a response that carries both url and referer, or when
        // the request fails.
        PopLoading.getInstance().setText(activity.getString(R.string.pop_loading)).show(activity);
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a response that showErrorCode does not flag and that carries data.url
                    // and data.referer opens the page; anything else leaves the web view closed.
                    if (!MySingleton.showErrorCode(activity, response)) {
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("url") && data.has("referer")) {
                                String urlToPay = data.getString("url");
                                String referer = data.getString("referer");
                                // The referer is handed to the web view as an additional request
                                // header for loading urlToPay.
                                MyWebView.getInstance().setTitle("跳转").setUrl(urlToPay).setAdditionalHttpHeaders(referer).show(activity);
                                PopLoading.getInstance().hide(activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the popup is hidden and the Volley error shown; there is no further
                // attempt beyond the retry policy below.
                PopLoading.getInstance().hide(activity);
                MySingleton.showVolleyError(activity, error);
            }
        });
        // Same 5 s first timeout and three retries as the other pay requests.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        doPay(activity, priceHnb, payTypeListBean);
    }
}
