package com.pelvonor.chat.http;

import java.util.Map;

/**
 * Success listener of a request that also hands over the response headers (used by
 * FastJsonRequest).
 *
 * @param <T> type the response body is parsed into
 */
public interface HttpListenerWithHeaders<T> {

    /**
     * The request succeeded.
     *
     * @param response the parsed response body
     * @param headers  the response headers
     */
    void onResponse(T response, Map<String, String> headers);
}
