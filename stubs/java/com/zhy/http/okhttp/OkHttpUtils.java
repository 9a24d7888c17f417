/* Stand-in for okhttputils (com.zhy:okhttputils, not served): GET requests run on the served okhttp3 client, callbacks on the main thread. */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static volatile OkHttpUtils instance;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OkHttpUtils(OkHttpClient client) {
        this.client = client != null ? client : new OkHttpClient();
    }

    public static OkHttpUtils initClient(OkHttpClient client) {
        synchronized (OkHttpUtils.class) {
            instance = new OkHttpUtils(client);
        }
        return instance;
    }

    public static OkHttpUtils getInstance() {
        if (instance == null) initClient(null);
        return instance;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** Runs r on the main thread. */
    public void post(Runnable r) {
        mainHandler.post(r);
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).get().build(), 0);
        }
    }

    public static class RequestCall {
        private final Request request;
        private final int id;

        RequestCall(Request request, int id) {
            this.request = request;
            this.id = id;
        }

        public <T> void execute(Callback<T> callback) {
            OkHttpUtils utils = getInstance();
            callback.onBefore(request, id);
            utils.client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    fail(utils, callback, call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (call.isCanceled()) {
                            fail(utils, callback, call, new IOException("Canceled!"));
                        } else if (!response.isSuccessful()) {
                            fail(utils, callback, call, new IOException("request failed, response code is: " + response.code()));
                        } else {
                            T result = callback.parseNetworkResponse(response, id);
                            utils.post(() -> callback.onResponse(result, id));
                        }
                    } catch (Exception e) {
                        fail(utils, callback, call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private void fail(OkHttpUtils utils, Callback<?> callback, Call call, Exception e) {
            utils.post(() -> callback.onError(call, e, id));
        }
    }
}
