/*
 * Collects a real name, ID card number, phone number and SMS code in a dialog and posts them to
 * the auth/pre-create endpoint. Construction runs setWindowAttributes, setContentView and initView
 * in that order, so every lateinit view exists before clicks or the countdown handler can touch
 * it. The send button turns on only for an 11-character phone entry. getCode requests an SMS and,
 * on success, starts a once-per-second countdown through countDownHandler. commit checks the ID
 * card locally and dismisses the dialog only when the request reports no error.
 */
package com.torvalia.qingshu.modules.me

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.IdcardValidator
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import org.json.JSONObject

@Deprecated(message = "暂时不使用")
class RealnameDialog(context: Context) : AppCompatDialog(context), View.OnClickListener {


    private lateinit var negativeButton: TextView
    private lateinit var positiveButton: TextView
    /**
     * Assigned in init after initView. It drives the SMS countdown with messages whose what is
     * 200; each message decrements countDown and posts the next one until the count reaches zero.
     */
    private val countDownHandler: Handler
    private lateinit var title: TextView
    private lateinit var mEtVerification: EditText
    private lateinit var mEtPhone: EditText
    private lateinit var mtvSend: TextView
    private lateinit var mEtIdCard: EditText
    private lateinit var mEtName: EditText
    private var countDown = 0

    /**
     * This overload of the dialog's setTitle takes String arguments and writes into the layout's
     * title view, so it works only after init has run initView.
     */
    fun setTitle(titleStr: String) {
        title.text = titleStr
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.negativeButton -> dismiss()
            R.id.positiveButton -> {
                commit()
            }
            R.id.send_verification -> getCode()
        }
    }

    private fun setWindowAttributes() {
        window!!.apply {
            // The background is fully transparent, so only the layout's own drawing shows. The
            // 40dp decorView padding below keeps side margins even though the width is
            // MATCH_PARENT.
            setBackgroundDrawable(ColorDrawable(0))
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            var padding = OtherUtils.dpToPx(40)
            decorView.setPadding(padding, 0, padding, 0)
        }

        val attributes = window!!.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = attributes
        window!!.setGravity(Gravity.CENTER)
        window!!.setWindowAnimations(R.style.UniversalDialogAnimationStyle)
        window!!.setDimAmount(0.4f)
    }

    private fun initView() {
        mEtName = findViewById<EditText>(R.id.et_name)!!
        title = findViewById<TextView>(R.id.title)!!
        mEtIdCard = findViewById<EditText>(R.id.et_idcard)!!
        mEtPhone = findViewById<EditText>(R.id.et_phone)!!
        mEtVerification = findViewById<EditText>(R.id.et_verification)!!
        mtvSend = findViewById<TextView>(R.id.send_verification)!!
        negativeButton = findViewById<TextView>(R.id.negativeButton)!!
        positiveButton = findViewById<TextView>(R.id.positiveButton)!!

        positiveButton.setOnClickListener(this)
        negativeButton.setOnClickListener(this)
        mtvSend.setOnClickListener(this)

        // The button starts grey. afterTextChanged switches colour and enabled state as the phone
        // entry reaches or leaves exactly 11 characters; for example, 10 characters gives grey and
        // disabled.
        mtvSend.setTextColor(0xffcccccc.toInt())
        mEtPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int,
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                if (s.length == 11) {
                    mtvSend.setTextColor(0xffff4d81.toInt())
                    mtvSend.isEnabled = true
                } else {
                    mtvSend.setTextColor(0xffcccccc.toInt())
                    mtvSend.isEnabled = false
                }
            }
        })
    }

    private fun getCode() {
        val phone = mEtPhone.text.toString().trim { it <= ' ' }
        // This is in seconds, not milliseconds, and the same value goes into both the query string
        // and the signed key.
        val time = System.currentTimeMillis() / 1000
        // Request is signed with an md5 over salt, phone and timestamp
        val url = ApiUtils.getApiUserSms(
            "&type=" + "auth" + "&phone=" + phone + "&time=" + time +
                "&key=" + OtherUtils.md5_code("<sms-sign-salt>" + phone + time)
        )
        val request = JsonObjectRequest(url, null, Response.Listener<JSONObject> { jsonObject ->
            if (MySingleton.showErrorCode(context, jsonObject)) {
            } else {
                ToastUtils.getInstance().showToast(
                    context.getString(
                        R.string.verification_code_has_been_sent
                    )
                )
                // Worked example: the count starts at 60, the first message 1 s later drops it to
                // 59 and shows "59s", and the 60th tick reaches 0 and restores the reget label.
                countDown = 60
                // Pending 200 messages are cleared first so that a second successful request does
                // not run two countdowns at once.
                countDownHandler.removeMessages(200)
                countDownHandler.sendEmptyMessageDelayed(200, 1000)
                mtvSend.isEnabled = false
                mEtVerification.requestFocus()
            }
        }, Response.ErrorListener { volleyError ->
            MySingleton.showVolleyError(context, volleyError)
        })
        // The timeout is 5000 ms with zero retries, so a slow reply fails once and the SMS request
        // is not resent.
        request.retryPolicy = DefaultRetryPolicy(
            5000,
            0, 1.0f
        )
        MySingleton.getInstance().addToRequestQueue(request)
    }

    fun commit() {
        val mstrName = mEtName.text.toString().trim { it <= ' ' }
        val mstrIDCard = mEtIdCard.text.toString().trim { it <= ' ' }
        val mstrPhoneNum = mEtPhone.text.toString().trim { it <= ' ' }
        val mstrVerivation = mEtVerification.text.toString().trim { it <= ' ' }
        // Only the ID card is checked locally; name, phone and code are sent as entered after
        // trimming. On failure the cursor goes to the end of the ID field.
        if (!IdcardValidator.isValidatedAllIdcard(mstrIDCard)) {
            ToastUtils.getInstance().showToast(context, "请输入正确的身份证号码")
            mEtIdCard.requestFocus()
            mEtIdCard.setSelection(mEtIdCard.text.length)
            return
        }
        RequestUtil.getInstance().post("auth/pre-create")
            .addParam("card_name", mstrName)
            .addParam("card_id", mstrIDCard)
            .addParam("bank_phone", mstrPhoneNum)
            .addParam("code", mstrVerivation)
            .start { _, errorCode ->
                if(errorCode == Request.ErrorCode.NO_ERROR){
                    // Any error code other than NO_ERROR leaves the dialog open with its inputs
                    // intact.
                    dismiss()
                }
            }
    }

    init {
        setWindowAttributes()
        setContentView(R.layout.real_name_dialog_input)
        initView()
        countDownHandler = Handler { msg: Message ->
            countDown--
            if (countDown == 0) {
                mtvSend.setTextColor(0xffcccccc.toInt())
                mtvSend.setText(R.string.reget_code)
                // When the countdown ends, the button is enabled again only if the trimmed phone
                // number still has 11 characters.
                mtvSend.isEnabled = mEtPhone.text.toString().trim { it <= ' ' }.length == 11
            } else {
                mtvSend.setTextColor(0xffff4d81.toInt())
                mtvSend.text = "" + countDown + "s"
                // msg.target is countDownHandler itself, so each tick schedules the next one a
                // second later.
                msg.target.sendEmptyMessageDelayed(200, 1000)
            }
            true
        }
    }
}
