/*
 * Empty request callback: it ignores both the response body and the error code.
 */
package com.torvalia.qingshu.modules.room

import com.torvalia.qingshu.http.Request

internal object BlindDateRoomFragmentChangeFemaleGuestCallback : (String, Request.ErrorCode) -> Unit {
    override fun invoke(response: String, errorCode: Request.ErrorCode) {
    }
}
