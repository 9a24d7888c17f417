/*
 * Lets the user type an inviter code or fetch a random one from the server, then passes a checked
 * code to BindMasterConfirmDialog for confirmation. The bind button trims the input and rejects
 * empty or badly formed codes with toasts. The random button shows a loading popup, writes the
 * returned uid into the input field on success, and then hides the popup.
 */
package com.torvalia.qingshu.modules.me

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import org.json.JSONObject

class BindInviteCodeActivity : AppBarActivity() {

    private lateinit var bindCodeView: TextView
    private lateinit var randomCodeView: TextView
    private lateinit var inputCodeView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bind_invite_code)

        inputCodeView = findViewById(R.id.bind_invite_code_input)
        bindCodeView = findViewById(R.id.bind_invite_code_bind)
        randomCodeView = findViewById(R.id.bind_invite_code_random)

        bindCodeView.setOnClickListener {
            val code = inputCodeView.text.toString()

            val codeTrimmed = code.trim()

            when {
                codeTrimmed.isEmpty() -> ToastUtils.getInstance().showToast("请输入邀请码")
                // The prefix check ignores case, and the code needs at least one character after
                // it: "Q" alone is rejected, while "q123" passes.
                !codeTrimmed.startsWith("Q", true) || codeTrimmed.length <= 1 -> ToastUtils.getInstance().showToast("请输入正确的邀请码")
                else -> {
                    // The code is passed with its prefix; the dialog strips the prefix itself.
                    BindMasterConfirmDialog.show(this, codeTrimmed)
                }
            }
        }

        randomCodeView.setOnClickListener {
            PopLoading.getInstance().setText(getString(R.string.pop_loading)).show(this@BindInviteCodeActivity)

            RequestUtil.getInstance()
                    .get("trade-union/random-invite-code")
                    .start { response, errorCode ->
                        if (errorCode == Request.ErrorCode.NO_ERROR) {
                            // The `!!` throws if a successful response has no "data" object.
                            val data = JSONObject(response).optJSONObject("data")!!
                            // A missing uid gives an empty string, which clears the field.
                            val uid = data.optString("uid", "")

                            inputCodeView.setText(uid)
                        }

                        // Runs for both error and success codes, so a failed request still closes
                        // the popup.
                        PopLoading.getInstance().hide(this@BindInviteCodeActivity)
                    }
        }
    }
}
