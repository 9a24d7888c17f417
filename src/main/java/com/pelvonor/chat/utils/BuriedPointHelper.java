/*
 * Sends a click-tracking request for a given click id without waiting for its result. A
 * per-install uuid is read from PreferenceManager, or created and saved if none exists. It is
 * combined with a device id and a timestamp in seconds into query parameters, signed with an md5
 * over a salt and those same values, and queued on the shared Volley queue. Responses and errors
 * are only logged.
 */
package com.pelvonor.chat.utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.pelvonor.chat.PreferenceManager;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.common.log.Log;

import java.util.UUID;

import org.json.JSONObject;

public class BuriedPointHelper {

    public final static String TAG = BuriedPointHelper.class.getSimpleName();

    public static void doBuriedPoint(String clickId) {
        String uuid = PreferenceManager.getInstance().getBuriedPointUuid();
        // An empty value means no uuid is stored yet, so a random UUID plus the current millis is
        // saved once and reused by later calls.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString() + System.currentTimeMillis();
            PreferenceManager.getInstance().setBuriedPointUuid(uuid);
        }
        String did = OtherUtils.getPsuedoUniqueID();
        // Whole seconds: 1700000000123 ms becomes "1700000000", and the same string goes into both
        // the signature and the url.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // Request signature: md5 of salt + parameters
        String sign = OtherUtils.md5_code("SIGN_SALT_PLACEHOLDER" + clickId + uuid + did + time);
        String url = ApiUtils.getApiUserClick("&click_id=" + clickId + "&uuid=" + uuid + "&did=" + did + "&time=" + time + "&key=" + sign);

        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    Log.w(TAG, "onResponse: " + jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
            }
        });
        // A 5 s initial timeout with up to 3 retries; with a backoff multiplier of 1, Volley
        // doubles the timeout on each retry: 5, 10, 20, then 40 s.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
        MySingleton.getInstance().getRequestQueue().add(request);
        Log.w(TAG, "click_id:" + clickId
                + "  uuid:" +
                uuid + "  did:" + did + "  time:" + time +
                "  key:" + sign);
    }
}
