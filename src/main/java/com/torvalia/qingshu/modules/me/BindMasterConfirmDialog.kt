/*
 * Confirmation dialog for an inviter code. It strips the leading "Q" to get a uid, shows that
 * user's nickname and avatar, and on confirm saves the code as the current user's inviter. The
 * companion show builds the dialog and calls show(uid), which sets invite and uid before initData
 * starts the lookup and the dialog appears. The click handlers read those fields later. The lookup
 * goes through RequestUtil, while the save is a Volley JsonObjectRequest on the MySingleton queue.
 */
package com.torvalia.qingshu.modules.me

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.model.User
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R

import org.json.JSONObject

class BindMasterConfirmDialog(context: Context) : AppCompatDialog(context, 0) {

    companion object {
        fun show(context: Context, uid: String): BindMasterConfirmDialog {
            val dialog = BindMasterConfirmDialog(context)
            dialog.show(uid)

            return dialog
        }
    }

    private val mContext: Context = context

    private var invite: String = ""
    private var uid: String = ""

    private val avatarView: SimpleDraweeView
    private val nicknameView: TextView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        // Full screen width, with 40dp of side padding converted to pixels below, leaves equal
        // margins on both sides.
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT

        val dip2px = ScreenUtil.dip2px(40F)
        window!!.decorView.setPadding(dip2px, 0, dip2px, 0)

        setContentView(R.layout.dialog_bindmaster_confirm)

        avatarView = findViewById(R.id.avatar)!!
        nicknameView = findViewById(R.id.nickname)!!

        // Reads uid at click time, so the link follows whatever code show(uid) last set.
        avatarView.setOnClickListener {
            mContext.startActivity(Intent(mContext, HomepageActivity::class.java).putExtra("uid", uid))
        }

        findViewById<View>(R.id.cancel)!!.setOnClickListener { dismiss() }
        // Saves the full prefixed code, not the stripped uid.
        findViewById<View>(R.id.sure)!!.setOnClickListener { saveInvite(invite) }

    }

    fun show(uid: String) {
        // invite keeps the prefixed code for saving, and uid holds the stripped form used for the
        // lookup and the homepage link.
        invite = uid
        // The invite code is "Q" followed by the inviter's uid
        this.uid = invite.replaceFirst("Q", "", true)

        initData()
        show()
    }

    private fun initData() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("nickname", "avatar"))
                .addParam("uid", uid)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // getFileUrl below turns the avatar path into a full URL.
                        val user = JSONUtil.fromJSON(response, User::class.java)

                        avatarView.setImageURI(OtherUtils.getFileUrl(user.avatar))
                        nicknameView.text = user.nickname
                    } else {
                        // Any error code closes the dialog without a message.
                        dismiss()
                    }
                }
    }

    private fun saveInvite(invite: String) {
        PopLoading.getInstance().setText("保存中").show(mContext)

        // Sends key=inviter with the code as value through the user-setting API, with no request
        // body.
        val jsonRequest = JsonObjectRequest(
                ApiUtils.getApiUserSet("&key=inviter&value=$invite"),
                null,
                Response.Listener<JSONObject> { response ->
                    try {
                        PopLoading.getInstance().hide(mContext)

                        // A false result is treated as success. Only then is the dialog closed and
                        // the success toast shown.
                        if (!MySingleton.showErrorCode(mContext, response)) {
                            dismiss()

                            OtherUtils.showToastwithPic(mContext, R.drawable.jiaohu_tips_chenggong_icon, mContext.resources.getString(R.string.setting_success))

                            // mContext is a val, so this check smart-casts it and allows finish().
                            if (mContext is BindInviteCodeActivity) {
                                mContext.finish()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener {
                    // On a network error only the popup is hidden, and the dialog stays open for
                    // another try.
                    PopLoading.getInstance().hide(mContext)
                })

        // 5000 ms timeout, 3 retries, backoff multiplier 1.0: up to four attempts, each with a 5 s
        // timeout.
        jsonRequest.retryPolicy = DefaultRetryPolicy(5000, 3, 1.0f)
        MySingleton.getInstance().requestQueue.add(jsonRequest)
    }
}
