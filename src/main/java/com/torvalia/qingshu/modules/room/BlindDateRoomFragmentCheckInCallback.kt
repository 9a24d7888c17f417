/*
 * Handles the reply to a room check-in request. On success it parses the reply into a
 * SignSuccessBean, shows a sign-in dialog and hides the check-in button. On a custom error whose
 * err_code is need_captcha, it opens a captcha dialog, and the listener retries the check-in once
 * the captcha is solved. Any other custom error, and every other error code, is ignored.
 */
package com.torvalia.qingshu.modules.room

import android.view.View
import com.alibaba.fastjson.JSON
import com.torvalia.qingshu.http.Request
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.model.SignSuccessBean
import com.pelvonor.chat.modules.chatroom.widget.RoomSignInDialog
import org.json.JSONObject

class BlindDateRoomFragmentCheckInCallback(val fragment: BlindDateRoomFragment, val toUid: Int) : (String, Request.ErrorCode) -> Unit {
    override fun invoke(response: String, errorCode: Request.ErrorCode) {
        if (errorCode == Request.ErrorCode.NO_ERROR) {
            val jsonObject = JSONObject(response)
            val signSuccessBean: SignSuccessBean = JSON.parseObject(jsonObject.toString(), SignSuccessBean::class.java)
            val signInDialog = RoomSignInDialog(fragment.context, signSuccessBean)
            signInDialog.show()
            // The room state's check-in flag is cleared so it matches the now hidden button. The
            // !! throws if roomStateInfo is null when the reply arrives.
            fragment.roomStateInfo!!.room_show_check_in = "0"
            fragment.checkInButton.setVisibility(View.GONE)
        } else if (errorCode == Request.ErrorCode.CUSTOM_ERROR) {
            val jsonObject = JSONObject(response)
            val errCode = jsonObject.optString("err_code", "")
            if ("need_captcha" == errCode) {
                // A need_captcha reply without err_msg_detail throws here.
                val errMsgDetail = jsonObject.optJSONObject("err_msg_detail")!!
                val id = errMsgDetail.optString("id")
                val route = errMsgDetail.optString("route")
                val key = errMsgDetail.optString("key")
                // The route and key from the error reply are handed to the listener, so the
                // retried checkIn carries them along with the captcha result.
                MySingleton.getInstance().showTCaptchaDialog(fragment.context, id, route, key, BlindDateRoomFragmentCheckInCaptchaListener(this, route, key))
            }
        }
    }
}
