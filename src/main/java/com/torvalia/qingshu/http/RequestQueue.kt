/*
 * Owns one started Volley queue backed by an OkHttp stack, creates Request objects bound to it,
 * and holds the global params and listener lists those requests consult. Each Request reads
 * globalParams and calls onPreRequest before sending and onResponse after it completes; destroy
 * stops the Volley queue.
 */
package com.torvalia.qingshu.http

import android.content.Context
import com.android.volley.toolbox.Volley
import com.pelvonor.chat.http.OkHttp3Stack
import okhttp3.OkHttpClient

class RequestQueue(private val context: Context) {

    internal val volleyRequestQueue: com.android.volley.RequestQueue = Volley.newRequestQueue(context, OkHttp3Stack(context, OkHttpClient()))
    internal val globalParams = HashMap<String, Any>()
    private val onPreRequestListeners = ArrayList<(method: Int, url: String, headers: HashMap<String, String>, params: HashMap<String, String>) -> Boolean>()
    private val onResponseListeners = ArrayList<(response: String, error: Request.ErrorCode) -> Boolean>()

    init {
        // Started at construction, so added requests are dispatched without a separate start call.
        volleyRequestQueue.start()
    }

    fun destroy() {
        volleyRequestQueue.stop()
    }

    fun post(url: String): Request {
        return Request(context, this, url)
    }

    fun get(url: String): Request {
        return Request(context, this, url, com.android.volley.Request.Method.GET)
    }

    fun cancelAll(tag: Any) {
        volleyRequestQueue.cancelAll(tag)
    }

    fun addOnPreRequestListener(listener: (method: Int, url: String, headers: HashMap<String, String>, params: HashMap<String, String>) -> Boolean) {
        // Lambdas compare by reference, so only the same instance is deduplicated, and removal
        // needs that same instance.
        if (!onPreRequestListeners.contains(listener)) {
            onPreRequestListeners.add(listener)
        }
    }

    fun remoreOnPreRequestListener(listener: (method: Int, url: String, headers: HashMap<String, String>, params: HashMap<String, String>) -> Boolean) {
        onPreRequestListeners.remove(listener)
    }

    fun addOnResponseListener(listener: (response: String, error: Request.ErrorCode) -> Boolean) {
        if (!onResponseListeners.contains((listener))) {
            onResponseListeners.add(listener)
        }
    }

    fun remoreOnResponseListener(listener: (response: String, error: Request.ErrorCode) -> Boolean) {
        onResponseListeners.remove(listener)
    }

    /**
     * Replaces all global params rather than merging; values are converted with toString() when
     * each request starts.
     */
    fun setGlobalParams(params: HashMap<String, Any>): RequestQueue {
        globalParams.clear()
        globalParams.putAll(params)
        return this
    }

    internal fun onPreRequest(method: Int, url: String, headers: HashMap<String, String>, params: HashMap<String, String>): Boolean {
        // Listeners run in registration order, and the first one to return false stops the rest
        // and vetoes the request.
        for (listener in onPreRequestListeners) {
            if (!listener.invoke(method, url, headers, params)) {
                return false
            }
        }
        return true
    }

    internal fun onResponse(response: String, errorCode: Request.ErrorCode): Boolean {
        // Same short-circuit: the first false skips later listeners and makes the result
        // CUSTOM_ERROR.
        for (listener in onResponseListeners) {
            if (!listener.invoke(response, errorCode)) {
                return false
            }
        }
        return true
    }
}
