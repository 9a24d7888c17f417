/*
 * Wraps a RequestQueue in a single shared instance that resolves request URLs, attaches common
 * parameters, signs each outgoing request and reacts to server error codes. Callers must run init
 * first: it creates the queue, loads global parameters through refreshParams and installs two
 * listeners. Before each send, the pre-request listener stamps a millisecond time, adds an MD5
 * signature built from uid, time, key and token, and fills in sm_id when it is empty. After each
 * response, a JSON body whose status is neither empty nor "ok" is routed by err_code to a dialog,
 * login expiry or a toast, and the listener returns false.
 */
package com.torvalia.qingshu.http

import android.content.Context
import android.content.pm.PackageManager
import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.widgets.UploadAvatarDialog
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.customview.OnekeyRechargeView
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.modules.room.widgets.AuthDialog
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.ToastUtils
import org.json.JSONObject
import java.nio.charset.Charset
import java.security.MessageDigest

class RequestUtil {

    /**
     * Being lateinit, any call to post, get, cancelAll or refreshParams before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var requestQueue: RequestQueue

    fun init(context: Context) {
        requestQueue = RequestQueue(context)
        // Must follow queue creation, because refreshParams ends by calling setGlobalParams on the
        // queue.
        refreshParams()
        requestQueue.addOnPreRequestListener { _, _, _, newParams ->
            val time = System.currentTimeMillis().toString()
            newParams["_mtime"] = time
            // Missing uid or token become empty strings, so a signature is still produced.
            val uid = newParams["_uid"] ?: ""
            val token = newParams["token"] ?: ""
            val sign = generateSign(uid, time, token)
            newParams["_sign"] = sign
            // When sm_id is empty, it is looked up again. On success it is written into this
            // request, and refreshParams runs so that later requests carry it in the global
            // parameters.
            if (newParams["sm_id"]!!.isEmpty()) {
                val smId = ApiUtils.getSMID(newParams["_uid"].toString()) ?: ""
                if (smId.isNotEmpty()) {
                    newParams["sm_id"] = smId
                    refreshParams()
                }
            }
            true
        }
        requestQueue.addOnResponseListener { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                var json: JSONObject?
                try {
                    // A body that is not JSON ends the listener with true and shows no toast.
                    json = JSONObject(response)
                } catch (e: Exception) {
                    return@addOnResponseListener true
                }
                val status = json!!.optString("status", "")
                // A missing or empty status is handled the same way as "ok".
                if (status != ""
                    && status != "ok") {
                    val errorCode = json.optString("err_code", "")
                    val errorMsg = json.optString("err_msg", "")
                    // The codes listed here each return false before the generic toast. "no_talk",
                    // "wait" and "need_captcha" show nothing. Any other code falls through to a
                    // toast of err_msg.
                    when (errorCode) {
                        "no_talk" -> {
                            return@addOnResponseListener false
                        }
                        "uid_or_token_err" -> {
                            UserHelper.getInstance().handleLoginExpired()
                            return@addOnResponseListener false
                        }
                        "wait" -> {
                            return@addOnResponseListener false
                        }
                        "no_coin" -> {
                            OnekeyRechargeView.getInstance().setTitle(errorMsg).show(ActivityList.top(), "")
                            return@addOnResponseListener false
                        }
                        "no_avatar" -> {
                            var uploadAvatarDialog = UploadAvatarDialog(ActivityList.top()!!)
                            uploadAvatarDialog.show(PreferenceManager.getInstance().userGender, "上传本人真实头像后，\n你才能开始视频相亲") {
                                ToastUtils.getInstance().showToast(ActivityList.top(), "上传成功")
                            }
                            return@addOnResponseListener false
                        }
                        "no_auth" -> {
                            // A show_phone value of 1 passes true; an absent value defaults to 0.
                            AuthDialog(ActivityList.top()!!).show(json.optInt("show_phone", 0) == 1)
                            return@addOnResponseListener false
                        }
                        "need_captcha" -> {
                            return@addOnResponseListener false
                        }
                    }
                    ToastUtils.getInstance().showToast(errorMsg)
                    return@addOnResponseListener false
                }
            } else {
                // After this toast, control still reaches the final true.
                ToastUtils.getInstance().showToast("网络连接失败，请稍后重试!")
            }
            true
        }
    }

    fun refreshParams() {
        val context = MyApplication.getInstance()
        val params = HashMap<String, Any>()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_META_DATA)
        params["p"] = "android"
        params["v"] = packageInfo.versionCode
        params["c"] = MyApplication.CHANNEL_NAME
        params["vs"] = MyApplication.VERSION_NAME
        // Keeps the last dotted segment, e.g. "a.b.chat" gives "chat". With no dot, lastIndexOf
        // gives -1, so the whole name is kept.
        params["n"] = context.packageName.substring(context.packageName.lastIndexOf(".") + 1)
        params["_uid"] = PreferenceManager.getInstance().userId
        params["token"] = PreferenceManager.getInstance().userToken
        params["sm_id"] = ApiUtils.getSMID(params["_uid"].toString()) ?: ""
        requestQueue.setGlobalParams(params)
    }

    fun post(url: String): Request {
        // The prefix test ignores case and also matches "https", so absolute URLs pass unchanged.
        // A path such as "/user/info" gets the host prepended.
        return requestQueue.post(if (url.startsWith("http", true)) url else ApiUtils.getHost() + url)
    }

    operator fun get(url: String): Request {
        return requestQueue.get(if (url.startsWith("http", true)) url else ApiUtils.getHost() + url)
    }

    fun cancelAll(tag: Any) {
        requestQueue.cancelAll(tag)
    }

    /**
     * Concatenates uid, time, KEY and token, then MD5-hashes the UTF-8 bytes into 32 lowercase hex
     * characters, two per byte. A byte of -1 masks to 255, giving "ff". A byte of 10 is padded to
     * "0a".
     */
    private fun generateSign(uid: String, ts: String, token: String): String {
        val result = (uid + ts + KEY + token).toByteArray(Charset.forName("UTF-8"))
        val digestResult = MESSAGE_DIGEST.digest(result)
        val sb = StringBuilder()
        for (b in digestResult) {
            val i = b.toInt() and 0xff
            if (i < 0x10) sb.append("0")
            sb.append(Integer.toHexString(i))
        }
        return sb.toString()
    }

    companion object {
        private const val KEY = "YOUR_SIGN_KEY"
        /**
         * digest() resets the instance after each call, so this one object is reused for every
         * signature.
         */
        private val MESSAGE_DIGEST = MessageDigest.getInstance("md5")

        /**
         * Created eagerly, but it stays unusable until init is called.
         */
        private val instance = RequestUtil()

        fun getInstance() = instance
    }
}
