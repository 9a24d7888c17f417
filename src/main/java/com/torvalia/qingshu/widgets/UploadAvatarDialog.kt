/*
 * Prompts the user to upload an avatar and reports success through a caller-supplied callback.
 * show sets the gender placeholder, hint and callback; the upload button opens the image picker,
 * whose cropped bitmap is uploaded and whose first returned file name is posted to avatar/create.
 * A loading popup covers the upload and the request and is hidden on each completion path. Since
 * the dialog is not cancelable, it closes only through the close button, an empty upload result or
 * a successful request.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.pizidea.imagepicker.AndroidImagePicker
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.db.models.UploadFile
import com.pelvonor.chat.task.IUploadCallback
import com.pelvonor.chat.task.UploadFileTask2
import com.pelvonor.chat.task.UploadTaskManager
import com.pelvonor.chat.utils.ToastUtils
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.yixin.qingshu.R

class UploadAvatarDialog(context: Context) : AppCompatDialog(context, 0) {

    private val avatarView: ImageView
    private val hintView: TextView

    private var onSuccessListener: () -> Unit = {}

    init {
        setWindowAttributes(this,DialogStyle.STYLE_NORMAL_DIALOG)

        getWindow()!!.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            // 40 dp of horizontal padding on the decor view insets the full-width window from the
            // screen edges.
            ScreenUtil.dip2px(40f).let { paddingLeftRight ->
                decorView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0)
            }
        }
        setContentView(R.layout.dialog_upload_avatar)
        setCancelable(false)

        avatarView = findViewById<ImageView>(R.id.avatar)!!
        hintView = findViewById<TextView>(R.id.hint)!!
        findViewById<View>(R.id.closeButton)!!.setOnClickListener {
            dismiss()
        }

        findViewById<View>(R.id.uploadAvatarButton)!!.setOnClickListener {
            // onImageCropCompleteListener is declared after this init block, but the click lambda
            // reads it only when clicked, after construction has initialized it.
            AndroidImagePicker.getInstance().pickAndCrop(context, true, 1024, onImageCropCompleteListener)
        }
    }

    fun show(gender: Int, hint: String, onSuccessListener: () -> Unit) {
        this.onSuccessListener = onSuccessListener
        // Gender 2 picks the girl placeholder; any other value, including 0, picks the boy one.
        avatarView.setImageResource(if (gender == 2) R.drawable.tc_girl else R.drawable.tc_boy)
        hintView.text = hint
        this.show()
    }

    private val onImageCropCompleteListener =
        AndroidImagePicker.OnImageCropCompleteListener { bitmap, ratio ->
            PopLoading.getInstance().setText("正在保存").show(context)
            UploadTaskManager.getInstance().addTask(UploadFileTask2(bitmap),
                object : IUploadCallback {
                    override fun onSuccess(type: Int, items: ArrayList<UploadFile>?) {
                        // An upload that reports success but returns no usable first file name is
                        // handled as a failure and closes the dialog.
                        if (items == null || items.isEmpty() || items[0].file_name == null || items[0].file_name.isEmpty()
                        ) {
                            PopLoading.getInstance().hide(context)
                            ToastUtils.getInstance().showToast(context, "上传文件失败")
                            dismiss()
                            return
                        }
                        RequestUtil.getInstance().get("avatar/create")
                            .addParam("avatars", items[0].file_name)
                            .start { _, error ->
                                PopLoading.getInstance().hide(context)
                                // Any other error code only hides the loading popup, leaving the
                                // dialog open for another try.
                                if (error == Request.ErrorCode.NO_ERROR) {
                                    onSuccessListener()
                                    dismiss()
                                }
                            }
                    }

                    override fun onFailure(type: Int, error: Int, errno: Int) {
                        PopLoading.getInstance().hide(context)
                        ToastUtils.getInstance().showToast(context, "未知错误，保存失败")
                    }
                })
        }
}
