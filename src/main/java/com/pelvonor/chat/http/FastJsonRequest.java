package com.pelvonor.chat.http;

import com.alibaba.fastjson.JSON;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Collections;
import java.util.Map;

/**
 * A GET whose JSON answer is parsed with fastjson into the given class and handed over with the
 * response headers.
 *
 * @param <T> type the answer is parsed into
 */
public class FastJsonRequest<T> extends Request<T> {

    private final Class<T> clazz;
    private final HttpListenerWithHeaders<T> listener;
    private Map<String, String> responseHeaders = Collections.emptyMap();

    public FastJsonRequest(String url, Class<T> clazz, HttpListenerWithHeaders<T> listener,
                           Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    /**
     * An empty body gives a null object. A body fastjson cannot read into the class is a
     * ParseError, delivered to the error listener.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            T result = json.trim().isEmpty() ? null : JSON.parseObject(json, clazz);
            if (response.headers != null) {
                responseHeaders = response.headers;
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onResponse(response, responseHeaders);
        }
    }
}
