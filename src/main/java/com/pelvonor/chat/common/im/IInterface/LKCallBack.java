package com.pelvonor.chat.common.im.IInterface;

/**
 * Result of a chat request.
 *
 * @param <T> type of the successful result
 */
public interface LKCallBack<T> {

    /**
     * The request failed.
     *
     * @param errorCode    error code of the failure
     * @param errorMessage description of the failure
     */
    void onError(int errorCode, String errorMessage);

    /**
     * The request succeeded.
     *
     * @param result the result
     */
    void onSuccess(T result);
}
