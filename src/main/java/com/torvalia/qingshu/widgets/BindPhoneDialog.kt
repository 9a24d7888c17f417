/*
 * A non-cancelable dialog that collects an 11-digit phone number and an SMS code, requests the
 * code, shows a 60-second countdown and then submits the binding. Edits to either field go through
 * one shared listener that updates the clear, get-code and bind buttons. The countdown is a
 * self-reposting Handler message (what 200) that decrements waitingCodeTime. The get-code enable
 * logic reads the same counter. show(title, hint) resets the fields and adds press effects before
 * displaying. dismiss() removes them and stops the countdown.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.os.Handler
import android.text.Editable
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.util.PressEffectUtil
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.SimpleTextChangedListener
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

class BindPhoneDialog(context: Context) : AppCompatDialog(context, 0) {

    /**
     * -1 means no countdown is running, while 60 down to 0 are the seconds shown on the button;
     * after "0秒" the value becomes -1 and the next tick restores the label.
     */
    private var waitingCodeTime = -1
    /**
     * Every delivered message runs one countdown tick; only what 200 is ever sent or removed.
     */
    private val waitingCodeHandler = Handler { msg ->
        waitingCode()
        true
    }
    /**
     * Set while the matching request is in flight so repeated taps cannot start a duplicate
     * request.
     */
    private var isBinding = false
    private var isGettingCode = false
    private var onBindSuccessListener: () -> Unit = {}

    private val titleView: TextView
    private val hintView: TextView
    private val phoneNumberEdit: EditText
    private val codeEdit: EditText
    private val clearButton: View
    private val getCodeButton: TextView
    private val bindButton: TextView
    private val logoutButton: View

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.run {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT

            // The keyboard opens with the dialog, and the window pans rather than resizes to keep
            // the focused field visible.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            )
            // The window is full width, so the 40dp padding on the decor view gives the side
            // margins.
            val width = ScreenUtil.dip2px(40f)
            decorView.setPadding(width, 0, width, 0)
            setDimAmount(0.3f)
        }
        setContentView(R.layout.dialog_bind_phone)
        // Back presses do not close the dialog; only a successful bind or an outside dismiss()
        // does.
        setCancelable(false)

        titleView = findViewById(R.id.title)!!
        hintView = findViewById(R.id.hint)!!
        phoneNumberEdit = findViewById(R.id.phoneNumber)!!
        codeEdit = findViewById(R.id.code)!!
        clearButton = findViewById(R.id.clear)!!
        getCodeButton = findViewById(R.id.getCode)!!
        bindButton = findViewById(R.id.bind)!!
        logoutButton = findViewById(R.id.logout)!!
        initView()
    }

    override fun dismiss() {
        super.dismiss()
        PressEffectUtil.removePressEffect(clearButton, getCodeButton, logoutButton)

        // Stops pending ticks so none fires after closing, and resets the counter so the next
        // show() enables get-code by phone length alone.
        waitingCodeHandler.removeMessages(200)
        waitingCodeTime = -1
        getCodeButton.text = "获取验证码"
        isBinding = false
    }

    fun setOnBindSuccessListener(listener: () -> Unit) {
        onBindSuccessListener = listener
    }

    fun show(title: String, hint: String) {
        titleView.text = title
        hintView.text = hint
        phoneNumberEdit.setText("")
        codeEdit.setText("")

        clearButton.visibility = View.GONE
        setGetCodeButtonEnabled()
        bindButton.isEnabled = false

        PressEffectUtil.addPressEffect(clearButton, getCodeButton, logoutButton)
        super.show()
    }

    private fun initView() {
        val listener = object : SimpleTextChangedListener() {
            override fun afterTextChanged(s: Editable) {
                clearButton.visibility = if (phoneNumberEdit.text.isEmpty()) View.GONE else View.VISIBLE
                setGetCodeButtonEnabled()
                // Binding needs exactly 11 characters of phone and any non-empty code.
                bindButton.isEnabled = phoneNumberEdit.text.length == 11 && codeEdit.text.isNotEmpty()
            }
        }
        phoneNumberEdit.addTextChangedListener(listener)
        codeEdit.addTextChangedListener(listener)

        clearButton.setOnClickListener { phoneNumberEdit.setText("") }
        getCodeButton.setOnClickListener { getCode() }
        bindButton.setOnClickListener { bindPhone() }

        logoutButton.setOnClickListener {
            // The dialog is not dismissed here.
            UserHelper.getInstance().logout()
        }
    }

    private fun getCode() {
        if (isGettingCode) return
        isGettingCode = true

        val phone = phoneNumberEdit.text.toString()
        // The second-based timestamp goes into both the time parameter and the hashed key.
        val time = System.currentTimeMillis() / 1000
        RequestUtil.getInstance().get("user/sms")
            .addParam("type", "bind")
            .addParam("phone", phone)
            .addParam("time", time)
            .addParam("key", OtherUtils.md5_code("sms!e_e" + phone + time))
            .start { _, errorCode ->
                isGettingCode = false
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(context, "验证码已发送")

                    waitingCodeTime = 60
                    // Removing first keeps a second successful request from running two tick
                    // chains at double speed.
                    waitingCodeHandler.removeMessages(200)
                    waitingCodeHandler.sendEmptyMessage(200)
                }
            }
    }

    private fun waitingCode() {
        // With the counter at 1, the tick shows "1秒" and reposts; the next shows "0秒" and the
        // counter becomes -1; the third restores the label.
        if (waitingCodeTime >= 0) {
            getCodeButton.text = "${waitingCodeTime}秒"
            getCodeButton.isEnabled = false
            waitingCodeTime--
            waitingCodeHandler.sendEmptyMessageDelayed(200, 1000L)
        } else {
            getCodeButton.text = "获取验证码"
            setGetCodeButtonEnabled()
        }
    }

    private fun setGetCodeButtonEnabled() {
        // During a countdown the button is left disabled, so waitingCode controls it until the
        // counter drops below zero.
        if (waitingCodeTime < 0) {
            if (phoneNumberEdit.text.length < 11) {
                getCodeButton.isEnabled = false
                getCodeButton.setTextColor(0xFFCCCCCC.toInt())
            } else {
                getCodeButton.isEnabled = true
                getCodeButton.setTextColor(0xFFFF4D81.toInt())
            }
        }
    }

    private fun bindPhone() {
        if (isBinding) return
        isBinding = true

        bindButton.text = "正在绑定..."
        RequestUtil.getInstance().get("user/login")
            .addParam("type", "phone")
            .addParam("ext_token", codeEdit.text)
            .addParam("phone", phoneNumberEdit.text)
            .start { _, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(context, "绑定手机号成功！")

                    // The listener runs before dismiss(), so it sees the dialog still showing.
                    onBindSuccessListener()
                    dismiss()
                }

                bindButton.text = "绑定"
                isBinding = false
            }
    }

}
