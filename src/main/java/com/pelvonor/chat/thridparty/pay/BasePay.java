/*
 * Shared order registration for the payment helpers. doPayStart sends a pay-start request and only
 * shows a server error if one comes back. The caller does not wait for it, so subclasses open the
 * payment right after calling it. startVipPay registers a VIP order and, only when showErrorCode
 * does not flag the response, hands the total price and order id to the subclass's vipPay.
 */
package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;

import org.json.JSONObject;

public abstract class BasePay {
    private static final String TAG = "BasePay";
    /**
     * Set by subclasses before doPayStart. The response handler reads it when the reply arrives,
     * not when the request is made.
     */
    protected Activity activity;
    public void doPayStart(String oid, int id, String payType, int priceHnb, int number) {
        String api = ApiUtils.getApiPayStart("&sys_pay_type=" + payType + "&oid=" + oid + "&price=" + priceHnb +
                "&number=" + number + "&pay_config_id=" + id);
        JsonObjectRequest request = new JsonObjectRequest(api, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    MySingleton.showErrorCode(activity, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // 5000 ms first timeout and up to 3 retries. With multiplier 1.0, Volley doubles the
        // timeout on each retry, giving 5 s, 10 s, 20 s and 40 s over at most four attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    public void startVipPay(final Activity activity, final int hnb, String vip_id, int months, int id, final PayTypeListBean payTypeListBean) {
        long userId = PreferenceManager.getInstance().getUserId();
        // The order id is the current milliseconds and the user id joined by an underscore; for
        // example, 5000 and 42 give "5000_42".
        final String oid = System.currentTimeMillis() + "_" + userId;
        String apiPayStart = ApiUtils.getApiPayStart("&type=vip&oid=" + oid + "&sys_pay_type="
                + payTypeListBean.getCode() + "&type_id=" + vip_id + "&price=" + hnb +
                "&number=" + months + "&pay_config_id=" + id);
        JsonObjectRequest request = new JsonObjectRequest(apiPayStart, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(activity, response)) {
                        // The order was sent with price hnb and number months, but the payment
                        // gets their product: hnb 30 with 3 months passes 90.
                        vipPay(activity, hnb * months, oid, payTypeListBean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    public abstract void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean);

}
