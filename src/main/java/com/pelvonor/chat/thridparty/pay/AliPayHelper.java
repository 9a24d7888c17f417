/*
 * Pays through the Alipay app. startPay registers an order with doPayStart, then doPay asks the
 * pay type's URL for order info, and a response that showErrorCode does not flag passes its "data"
 * string to doAliPay. doAliPay runs PayTask.payV2 on a new thread and shows a success or failure
 * toast on the UI thread based on the returned status. vipPay sends the same request without
 * registering, because startVipPay already has. Both entry points set the activity field that the
 * thread and toasts use.
 */
package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.pelvonor.common.log.Log;

import java.util.Map;

import org.json.JSONObject;

public class AliPayHelper extends BasePay {


    public void startPay(Activity activity, int hnb, int id, int number, PayTypeListBean payTypeListBean) {
        this.activity = activity;
        long userId = PreferenceManager.getInstance().getUserId();
        doPayStart(System.currentTimeMillis() + "_" + userId, id, payTypeListBean.getCode(), hnb, number);
        doPay(activity, hnb, payTypeListBean);
    }

    /**
     * 走支付宝app支付
     */
    private void doPay(Activity activity, int priceHnb, PayTypeListBean payTypeListBean) {
        String api = ApiUtils.getApiPayCommon() + "&rmb=" + priceHnb;
        String url = payTypeListBean.getUrl() + api;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(activity, response)){
                        // getString throws when "data" is missing, and the catch below swallows
                        // it, so no payment screen or toast appears.
                        String data = response.getString("data");
                        doAliPay(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MySingleton.showVolleyError(activity, error);
            }
        });
        // Same timeout and retry settings as BasePay's requests.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(jsonObjectRequest);
    }

    private void doAliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the Alipay flow ends, which is why this runs on a separate
                // thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("msp", result.toString());
                PayResult payResult = new PayResult(result);
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // The toast is posted to the UI thread because this code runs on the payment
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.getInstance().showToast(activity, "支付成功");
                        }
                    });
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.getInstance().showToast(activity, "支付失败");
                        }
                    });
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        // Set here because this path can start from startVipPay without a prior startPay, and
        // doAliPay's thread reads the field.
        this.activity = activity;
        doPay(activity, priceHnb, payTypeListBean);
    }


}
