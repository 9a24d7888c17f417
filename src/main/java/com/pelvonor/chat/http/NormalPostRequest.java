package com.pelvonor.chat.http;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A POST whose parameters travel as a form body (application/x-www-form-urlencoded) and whose
 * answer is a JSON object. The URL keeps its own query (the common parameters of ApiUtils).
 * Callers may override getHeaders to send extra headers.
 */
public class NormalPostRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> params;

    /**
     * @param params the form fields; null sends an empty body
     */
    public NormalPostRequest(String url, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.params = params != null ? params : new HashMap<String, String>();
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    /**
     * A body that is not a JSON object is a ParseError, delivered to the error listener.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
