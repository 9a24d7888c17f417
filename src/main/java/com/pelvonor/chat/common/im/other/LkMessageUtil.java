package com.pelvonor.chat.common.im.other;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelvonor.chat.MyApplication;
import com.pelvonor.chat.R;
import com.pelvonor.chat.common.im.IInterface.LKCallBack;
import com.pelvonor.chat.http.MySingleton;
import com.pelvonor.common.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP side of private chat: the chat requests (message lists, sending, read and delete
 * reports) go through {@link #sendLKMessage}, and the conversation list shows drafts with
 * {@link #getDraft(String)}.
 * <p>
 * A request is a GET of the url, or with params a POST of them as a form. The answer is a JSON
 * object; it counts as failed when it has a "status" other than "ok" (then its err_code is shown
 * as MySingleton shows it, when a context was given: a recharge offer for no_coin, a toast of
 * err_msg...). The callback runs on the main thread with the answer or with one of the ERROR_
 * codes.
 */
public class LkMessageUtil {

    private static final String TAG = "LkMessageUtil";

    /** The server answered with a status other than "ok"; the message is its err_msg. */
    public static final int ERROR_SERVER = 1;
    /** The answer was not a JSON object. */
    public static final int ERROR_BAD_ANSWER = 2;
    /** The server answered with an HTTP error status. */
    public static final int ERROR_HTTP = 3;
    /** No answer came: no network, or the request timed out. */
    public static final int ERROR_NO_NETWORK = 4;

    private static final int TIMEOUT_MS = 5000;
    /** Lists and reports are asked again after a timeout; a send is not, so it is never sent twice. */
    private static final int GET_RETRIES = 3;

    private LkMessageUtil() {
    }

    /**
     * GET of url; server errors are only reported to callBack.
     */
    public static void sendLKMessage(String url, LKCallBack<JSONObject> callBack) {
        sendLKMessage(null, url, null, callBack);
    }

    /**
     * GET of url; server errors are also shown in context.
     */
    public static void sendLKMessage(Context context, String url, LKCallBack<JSONObject> callBack) {
        sendLKMessage(context, url, null, callBack);
    }

    /**
     * POST of params as a form to url (a GET when params is null); server errors are also shown
     * in context when it is not null.
     */
    public static void sendLKMessage(final Context context, String url, HashMap<String, String> params,
                                     final LKCallBack<JSONObject> callBack) {
        int method = params == null ? Request.Method.GET : Request.Method.POST;
        Map<String, String> form = params == null ? Collections.<String, String>emptyMap() : new HashMap<>(params);
        LKRequest request = new LKRequest(method, url, form, response -> {
            if (isError(response)) {
                String errMsg = response.optString("err_msg");
                Log.e(TAG, "server error " + response.optString("err_code") + " " + errMsg);
                if (context != null) {
                    MySingleton.showErrorCode(context, response);
                }
                if (callBack != null) {
                    callBack.onError(ERROR_SERVER, errMsg);
                }
                return;
            }
            if (callBack != null) {
                callBack.onSuccess(response);
            }
        }, error -> {
            int code = errorCode(error);
            Log.e(TAG, "request error " + code + ": " + error);
            if (callBack != null) {
                callBack.onError(code, error.getMessage() == null ? error.toString() : error.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, params == null ? GET_RETRIES : 0, 1f));
        MySingleton.getInstance().getRequestQueue().add(request);
    }

    /**
     * The conversation list's preview of a draft: a red "[草稿]" followed by the draft.
     */
    public static CharSequence getDraft(String draft) {
        String prefix = MyApplication.applicationContext.getString(R.string.im_draft_prefix);
        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
        int color = MyApplication.applicationContext.getResources().getColor(R.color.im_draft_prefix_color);
        builder.setSpan(new ForegroundColorSpan(color), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (draft != null) {
            builder.append(draft);
        }
        return builder;
    }

    private static boolean isError(JSONObject response) {
        return response.has("status") && !"ok".equals(response.optString("status"));
    }

    private static int errorCode(VolleyError error) {
        if (error instanceof ParseError) {
            return ERROR_BAD_ANSWER;
        }
        if (error.networkResponse == null) {
            return ERROR_NO_NETWORK;
        }
        return ERROR_HTTP;
    }

    /**
     * A request whose answer is the body read as a JSON object (UTF-8 unless the server names
     * another charset), sending its params as the form body of a POST.
     */
    private static final class LKRequest extends Request<JSONObject> {

        private final Map<String, String> params;
        private final Response.Listener<JSONObject> listener;

        LKRequest(int method, String url, Map<String, String> params,
                  Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, errorListener);
            this.params = params;
            this.listener = listener;
        }

        @Override
        protected Map<String, String> getParams() {
            return params;
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            listener.onResponse(response);
        }
    }
}
