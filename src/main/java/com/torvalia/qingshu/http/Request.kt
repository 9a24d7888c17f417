/*
 * Builds one HTTP call through chained setters, then sends it on the Volley queue owned by
 * RequestQueue. Starting merges in the queue's global params, lets pre-request listeners edit or
 * veto the call, and picks a GET, multipart or plain string request. Success and failure both pass
 * through the queue's response listeners, which can turn the outcome into CUSTOM_ERROR, before the
 * caller's listener gets a body and an ErrorCode.
 */
package com.torvalia.qingshu.http

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import java.io.File
import java.net.URLEncoder

class Request {

    private val context: Context
    private val requestQueue: RequestQueue
    private val method: Int
    private val url: String
    private val params = HashMap<String, String>()
    private val headers = HashMap<String, String>()
    private val files = ArrayList<MultipartStringRequest.FileParam>()
    private val debugMode: Boolean

    constructor(context: Context, requestQueue: RequestQueue, url: String)
            : this(context, requestQueue, url, com.android.volley.Request.Method.POST)

    constructor(context: Context, requestQueue: RequestQueue, url: String, method: Int) {
        this.context = context
        this.requestQueue = requestQueue
        this.method = method
        this.url = url
        // Infix and binds tighter than !=, so this tests the FLAG_DEBUGGABLE bit; it gates URL,
        // response and stack-trace logging.
        debugMode = 0 != context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
    }

    fun addHeader(field: String, value: Any): Request {
        headers[field] = value.toString()
        return this
    }

    fun addParam(field: String, value: Any): Request {
        params[field] = value.toString()
        return this
    }

    fun addFile(field: String, path: String): Request {
        files.add(MultipartStringRequest.FileParam(field, path))
        return this
    }

    fun addFile(field: String, file: File):Request{
        return addFile(field, file.absolutePath)
    }

    fun start() {
        start(null)
    }

    fun start(listener: (response: String, error: ErrorCode) -> Unit) {
        start(null, listener)
    }

    fun start(tag: Any?) {
        startRequest(tag) { _: String, _: ErrorCode -> }
    }

    fun start(tag: Any?, listener: (response: String, error: ErrorCode) -> Unit) {
        startRequest(tag, listener)
    }

    private fun startRequest(tag: Any?, listener: (response: String, error: ErrorCode) -> Unit) {
        for (entry in requestQueue.globalParams) {
            // Per-request params win: a global key is added only when this request has not already
            // set it.
            if (!params.containsKey(entry.key)) {
                params[entry.key] = entry.value.toString()
            }
        }
        // A false from any pre-request listener drops the call silently, and the caller's listener
        // is never invoked.
        if (!requestQueue.onPreRequest(method, url, headers, params)) {
            return
        }
        if (debugMode) {
            Log.d("RequestURL", generateFullUrl())
        }
        val request: StringRequest = when {
            // GET carries params in the query string from generateFullUrl; a null body is passed
            // on as an empty string.
            method == com.android.volley.Request.Method.GET -> StringRequest(method, generateFullUrl(), headers, params,
                    Response.Listener { response: String? -> handleResponse(response ?: "", listener) },
                    Response.ErrorListener { error: VolleyError? -> handleError(error!!, listener) })
            // For non-GET methods, attached files switch to a multipart body; GET never sends
            // them.
            files.isNotEmpty() -> MultipartStringRequest(url, headers, params, files,
                    Response.Listener { response -> handleResponse(response ?: "", listener) },
                    Response.ErrorListener { error: VolleyError? -> handleError(error!!, listener) })
            else -> StringRequest(method, url, headers, params,
                    Response.Listener { response: String? -> handleResponse(response ?: "", listener) },
                    Response.ErrorListener { error: VolleyError? -> handleError(error!!, listener) })
        }
        // 5000 ms initial timeout, one retry, backoff multiplier 1.0.
        request.retryPolicy = RETRY_POLICY
        // Defaulting the tag to the context lets RequestQueue.cancelAll(context) cancel requests
        // started without a tag.
        request.tag = tag ?: context
        requestQueue.volleyRequestQueue.add(request)
    }

    private fun handleResponse(response: String, listener: (response: String, error: ErrorCode) -> Unit) {
        // An empty body counts as NO_RESPONSE_DATA, and only non-empty bodies are logged.
        var errorCode = if (response.isEmpty()) ErrorCode.NO_RESPONSE_DATA else ErrorCode.NO_ERROR
        if (debugMode && errorCode == ErrorCode.NO_ERROR) {
            Log.d(javaClass.simpleName, "response: $response")
        }
        // A veto from any response listener turns even a successful result into CUSTOM_ERROR.
        if (!requestQueue.onResponse(response, errorCode)) {
            errorCode = ErrorCode.CUSTOM_ERROR
        }
        listener(response, errorCode)
    }

    private fun handleError(error: VolleyError, listener: (response: String, error: ErrorCode) -> Unit) {
        if (debugMode) {
            error.printStackTrace()
        }
        // Failures reach the listener with an empty body and REQUEST_FAILED unless a response
        // listener vetoes.
        var errorCode = ErrorCode.REQUEST_FAILED
        if (!requestQueue.onResponse("", errorCode)) {
            errorCode = ErrorCode.CUSTOM_ERROR
        }
        listener("", errorCode)
    }

    private fun generateFullUrl(): String {
        val builder = StringBuilder()
        builder.append(url)
        if (params.isNotEmpty()) {
            builder.append(if (builder.contains("?")) "&" else "?")
            for ((key, value) in params) {
                builder.append(key)
                builder.append("=")
                builder.append(URLEncoder.encode(value, "UTF-8"))
                // Each pair ends with &, and the last one is cut below; for example, url /a with
                // k="x y" gives /a?k=x+y.
                builder.append("&")
            }
        } else {
            // With no params the lone & is removed again, so the URL comes back unchanged.
            builder.append("&")
        }
        return builder.substring(0, builder.length - 1)
    }

    enum class ErrorCode {
        NO_ERROR, NO_RESPONSE_DATA, REQUEST_FAILED, CUSTOM_ERROR
    }

    private companion object {
        private val RETRY_POLICY = DefaultRetryPolicy(5000, 1, 1.0f)
    }
}
