/*
 * Pays through a QQ wallet web page. Both startPay and vipPay first ask the QQ open pay API
 * whether mobile QQ is installed and supports the "pay" API, and return after a toast if not.
 * startPay then registers the order through doPayStart and calls doPay, which fetches JSON from
 * the pay type's URL and opens its code_url in the web view. vipPay calls doPay directly after the
 * checks.
 */
package com.pelvonor.chat.thridparty.pay;

import android.app.Activity;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.config.Constants;
import com.pelvonor.chat.customview.webview.MyWebView;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.chat.model.PayTypeListBean;
import com.pelvonor.chat.utils.ApiUtils;
import com.pelvonor.chat.utils.ToastUtils;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;

import org.json.JSONObject;

public class QWalletPayHelper extends BasePay {
    final String TAG = "QWalletPayHelper";
    /**
     * Tencent app id passed to OpenApiFactory for both install checks.
     */
    final String APP_ID = Constants._TENCENT_APP_ID_;


    public void startPay(Activity activity, int priceHnb, int id, int number, PayTypeListBean payTypeListBean) {
        // The checks run before the activity field is set and before doPayStart, so a device
        // without a usable QQ registers no order.
        IOpenApi api = OpenApiFactory.getInstance(activity,APP_ID);
        if (!api.isMobileQQInstalled()) {
            ToastUtils.getInstance().showToast(activity,"请先安装手机QQ",Toast.LENGTH_SHORT).show();
            return;
        }
        if (!api.isMobileQQSupportApi("pay")) {
            ToastUtils.getInstance().showToast(activity,"请先更新手机QQ",Toast.LENGTH_SHORT).show();
            return;
        }
        this.activity = activity;
        long userId = PreferenceManager.getInstance().getUserId();
        doPayStart(System.currentTimeMillis() + "_" + userId, id, payTypeListBean.getCode(), priceHnb, number);

        doPay(activity, priceHnb, payTypeListBean);
    }


    /**
     * Only a response with data.code_url opens the page. An error response or a missing field ends
     * with nothing beyond what showErrorCode shows; a failed request shows showVolleyError's toast.
     */
    public void doPay(final Activity activity, int priceHnb, PayTypeListBean payTypeListBean) {
        // The amount is appended as rmb after the common pay parameters, with the pay type's URL
        // as the prefix.
        String api = ApiUtils.getApiPayCommon() + "&rmb=" + priceHnb;
        String url = payTypeListBean.getUrl() + api;
        // The callbacks use the final activity parameter rather than the field, so doPay works
        // from vipPay, which does not set the field.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!MySingleton.showErrorCode(activity, response)) {
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("code_url")) {
                                String urlToPay = data.getString("code_url");
                                MyWebView.getInstance().setTitle("跳转").setUrl(urlToPay).show(activity);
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
                MySingleton.showVolleyError(activity, error);
            }
        });
        // 5 s first timeout and up to three retries, matching the other pay requests.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void vipPay(Activity activity, int priceHnb, String oid, PayTypeListBean payTypeListBean) {
        // Reached from BasePay.startVipPay after the VIP order has been registered, so a failed
        // check here leaves that order without a payment.
        IOpenApi api = OpenApiFactory.getInstance(activity,APP_ID);
        if (!api.isMobileQQInstalled()) {
            ToastUtils.getInstance().showToast(activity,"请先安装手机QQ",Toast.LENGTH_SHORT).show();
            return;
        }
        if (!api.isMobileQQSupportApi("pay")) {
            ToastUtils.getInstance().showToast(activity,"请先更新手机QQ",Toast.LENGTH_SHORT).show();
            return;
        }
        doPay(activity, priceHnb, payTypeListBean);
    }

}
