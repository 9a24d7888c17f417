package com.torvalia.qingshu.widgets

import android.content.Context
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.utils.ToastUtils
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.yixin.qingshu.R

/**
 * Asks for a user id and binds it, in one of two modes picked by [show]:
 * - [TYPE_BIND_MASTER] (0): a matchmaker takes the user with that id as master ([Apis.MENTOR_SYSTEM_APPLY]);
 * - [TYPE_APPLY_MATCHMAKER] (1): the user applies to become a matchmaker, naming the inviting
 *   mentor's id; the id is first checked to be a mentor's ([Apis.USER_MATCHMAKER_STEP]), then the
 *   application is sent ([Apis.AUTH_TO_MATCHMAKER]). The id may be left empty here, which applies
 *   without an inviter.
 * The dialog closes once the server accepts; callers reload on dismiss.
 */
class BindMentorDialog(context: Context) : AppCompatDialog(context, 0) {

    companion object {
        const val TYPE_BIND_MASTER = 0
        const val TYPE_APPLY_MATCHMAKER = 1
    }

    private val titleView: TextView
    private val inputView: EditText
    private var type = TYPE_BIND_MASTER

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        window!!.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            val padding = ScreenUtil.dip2px(30f)
            decorView.setPadding(padding, 0, padding, 0)
            setDimAmount(0.3f)
        }
        setContentView(R.layout.dialog_common_edit)
        titleView = findViewById<TextView>(R.id.common_edit_title)!!
        inputView = findViewById<EditText>(R.id.common_edit_text)!!
        inputView.inputType = InputType.TYPE_CLASS_NUMBER
        inputView.isSingleLine = true
        findViewById<TextView>(R.id.common_edit_cancel)!!.setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.common_edit_confirm)!!.setOnClickListener { submit() }
    }

    fun show(type: Int) {
        this.type = type
        if (type == TYPE_APPLY_MATCHMAKER) {
            titleView.text = "申请成为红娘"
            inputView.hint = "请输入邀请导师的ID（选填）"
        } else {
            titleView.text = "绑定师傅"
            inputView.hint = "请输入师傅的ID"
        }
        inputView.setText("")
        show()
    }

    private fun submit() {
        val id = inputView.text.toString().trim()
        if (type == TYPE_APPLY_MATCHMAKER) {
            if (id.isEmpty()) {
                applyMatchmaker("")
            } else {
                checkMentor(id)
            }
        } else {
            if (id.isEmpty()) {
                ToastUtils.getInstance().showToast(context, "请输入师傅的ID")
                return
            }
            bindMaster(id)
        }
    }

    private fun bindMaster(uid: String) {
        PopLoading.getInstance().setText("处理中").show(context)
        RequestUtil.getInstance().post(Apis.MENTOR_SYSTEM_APPLY)
                .addParam("uid", uid)
                .start { _, errorCode ->
                    PopLoading.getInstance().hide(context)
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        ToastUtils.getInstance().showToast(context, "申请已提交")
                        dismiss()
                    }
                }
    }

    private fun checkMentor(uid: String) {
        PopLoading.getInstance().setText("处理中").show(context)
        RequestUtil.getInstance().get(Apis.USER_MATCHMAKER_STEP)
                .addParam("uid", uid)
                .start { _, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        applyMatchmaker(uid)
                    } else {
                        PopLoading.getInstance().hide(context)
                    }
                }
    }

    private fun applyMatchmaker(inviterUid: String) {
        PopLoading.getInstance().setText("处理中").show(context)
        val request = RequestUtil.getInstance().post(Apis.AUTH_TO_MATCHMAKER)
        if (inviterUid.isNotEmpty()) {
            request.addParam("inviter_uid", inviterUid)
        }
        request.start { _, errorCode ->
            PopLoading.getInstance().hide(context)
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                ToastUtils.getInstance().showToast(context, "申请已提交")
                dismiss()
            }
        }
    }
}
