package com.torvalia.qingshu.modules.room

import com.pelvonor.chat.modules.captcha.CaptchaListener

internal class BlindDateRoomFragmentCheckIn1Listener(private val checkInCallback: BlindDateRoomFragmentCheckIn1, private val route1: String, private val key1: String) : CaptchaListener {

    /**
     * Retries check-in for the same user with the captcha result plus the stored route and key.
     */
    override fun onSuccess(appId: String, ticket: String, randStr: String) {
        checkInCallback.fragment.checkIn(checkInCallback.toUid, appId, ticket, randStr, route1, key1)
    }
}
