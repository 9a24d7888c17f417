package com.pelvonor.chat.http;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.pelvonor.common.http.HttpDns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley's HTTP stack over OkHttp: every request of a Volley queue built with it
 * (Volley.newRequestQueue(context, new OkHttp3Stack(context, client))) goes out through the given
 * OkHttpClient.
 *
 * Host names are resolved through HttpDns, like the app's other HTTP clients. Each request uses
 * its own Volley timeout (Request.getTimeoutMs(), which the retry policy raises on each retry) as
 * the connect, read and write timeout.
 */
public class OkHttp3Stack extends BaseHttpStack {

    private final OkHttpClient client;

    /**
     * @param context any context; the stack keeps nothing of it
     * @param client  the client whose connection pool, interceptors and settings are used
     */
    public OkHttp3Stack(Context context, OkHttpClient client) {
        this.client = client.newBuilder()
                .dns(HttpDns.getInstance())
                .build();
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        OkHttpClient requestClient = client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        // The request's own headers first; Volley's additional (cache) headers win on a clash.
        Map<String, String> headers = request.getHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        setMethodAndBody(builder, request);

        Response response = requestClient.newCall(builder.build()).execute();

        List<Header> responseHeaders = new ArrayList<>();
        okhttp3.Headers okHeaders = response.headers();
        for (int i = 0; i < okHeaders.size(); i++) {
            responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
        }

        int statusCode = response.code();
        ResponseBody body = response.body();
        if (!hasResponseBody(request.getMethod(), statusCode) || body == null) {
            response.close();
            return new HttpResponse(statusCode, responseHeaders);
        }
        // Volley reads the stream and closes it, which also releases the connection.
        return new HttpResponse(statusCode, responseHeaders, (int) body.contentLength(), body.byteStream());
    }

    @SuppressWarnings("deprecation")
    private static void setMethodAndBody(okhttp3.Request.Builder builder, Request<?> request)
            throws AuthFailureError {
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST:
                // A post body makes it a POST, otherwise it is a GET.
                byte[] postBody = request.getPostBody();
                if (postBody != null) {
                    builder.post(RequestBody.create(MediaType.parse(request.getPostBodyContentType()), postBody));
                } else {
                    builder.get();
                }
                break;
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete(bodyOf(request, false));
                break;
            case Request.Method.POST:
                builder.post(bodyOf(request, true));
                break;
            case Request.Method.PUT:
                builder.put(bodyOf(request, true));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(bodyOf(request, true));
                break;
            default:
                throw new IllegalStateException("Unknown method type " + request.getMethod());
        }
    }

    /**
     * The request's body with its content type. Without a body, POST, PUT and PATCH send an empty
     * one (OkHttp requires a body for them), and DELETE sends none.
     */
    private static RequestBody bodyOf(Request<?> request, boolean required) throws AuthFailureError {
        byte[] body = request.getBody();
        if (body == null) {
            return required ? RequestBody.create(null, new byte[0]) : null;
        }
        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    /**
     * Same rule as Volley's HurlStack: HEAD answers, 1xx, 204 and 304 carry no body.
     */
    private static boolean hasResponseBody(int requestMethod, int responseCode) {
        return requestMethod != Request.Method.HEAD
                && !(100 <= responseCode && responseCode < 200)
                && responseCode != 204
                && responseCode != 304;
    }
}
