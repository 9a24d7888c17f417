/*
 * Empty callback for the lock-couple request: it ignores the response and the error code.
 */
package com.torvalia.qingshu.modules.room

import com.torvalia.qingshu.http.Request

internal object BlindDateRoomFragmentHandleLockCoupleCallback : (String, Request.ErrorCode) -> Unit {
    override fun invoke(response: String, errorCode: Request.ErrorCode) {
    }
}
