package com.torvalia.qingshu.http

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.nio.charset.Charset

/**
 * A request whose answer is the body as text. It sends the given headers, and the given params
 * as the form body of a non-GET request.
 */
open class StringRequest(
    method: Int,
    url: String,
    private val requestHeaders: Map<String, String>,
    private val requestParams: Map<String, String>,
    private val listener: Response.Listener<String>?,
    errorListener: Response.ErrorListener
) : Request<String>(method, url, errorListener) {

    override fun getHeaders(): Map<String, String> = requestHeaders

    override fun getParams(): Map<String, String> = requestParams

    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        val charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8")
        return Response.success(String(response.data, Charset.forName(charset)),
            HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: String) {
        listener?.onResponse(response)
    }
}
