/*
 * Shows a dialog whose background image is supplied by the caller; its action button closes the
 * dialog and starts a blind date from the hosting activity with an argument of 0, while its close
 * button only dismisses.
 */
package com.torvalia.qingshu.modules.main

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatDialog

import com.torvalia.qingshu.util.StartBlindDateUtil
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.yixin.qingshu.R

class NewUserBeginBlindDialog(context: Context) : AppCompatDialog(context, 0) {

    /**
     * The constructor's context must be an Activity, or this cast throws when the dialog is built.
     */
    private val activity = context as Activity
    private val bgView: ImageView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        setContentView(R.layout.dialog_new_user_give_coins)
        findViewById<View>(R.id.closeButton)!!.setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.actionButton)!!.setOnClickListener {
            dismiss()
            StartBlindDateUtil.startBlindDate(activity, 0)
        }
        bgView = findViewById(R.id.bg)!!
    }

    /**
     * Sets the bitmap before showing, so the dialog first appears with it.
     */
    fun show(bg: Bitmap) {
        bgView.setImageBitmap(bg)
        show()
    }

}
