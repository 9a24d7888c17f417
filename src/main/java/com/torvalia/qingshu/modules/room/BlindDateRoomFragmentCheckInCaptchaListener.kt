/*
 * After a solved captcha, this calls the fragment's checkIn again with the original target uid,
 * the captcha appId, ticket and randStr, and the stored route and key.
 */
package com.torvalia.qingshu.modules.room

import com.pelvonor.chat.modules.captcha.CaptchaListener

internal class BlindDateRoomFragmentCheckInCaptchaListener(private val checkInCallback: BlindDateRoomFragmentCheckInCallback, private val route: String, private val key: String) : CaptchaListener {

    override fun onSuccess(appId: String, ticket: String, randStr: String) {
        checkInCallback.fragment.checkIn(checkInCallback.toUid, appId, ticket, randStr, route, key)
    }
}
