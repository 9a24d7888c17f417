/*
 * Shows a caller-supplied bitmap as the dialog background. The close button only dismisses the
 * dialog, and the action button dismisses it and then opens InviteActivity.
 */
package com.torvalia.qingshu.modules.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatDialog

import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.modules.invite.InviteActivity
import com.yixin.qingshu.R

class NewUserGiveCoinsDialog(context: Context)  : AppCompatDialog(context, 0) {
    private val bgView: ImageView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        setContentView(R.layout.dialog_new_user_give_coins)
        findViewById<View>(R.id.closeButton)!!.setOnClickListener {
            dismiss()
        }
        findViewById<View>(R.id.actionButton)!!.setOnClickListener {
            dismiss()
            context.startActivity(Intent(context, InviteActivity::class.java))
        }
        // Like the button lookups above, this non-null assertion throws during construction if the
        // layout lacks the id.
        bgView = findViewById<ImageView>(R.id.bg)!!
    }

    /**
     * Sets the background before showing, so the image is in place when the dialog first appears.
     */
    fun show(bg: Bitmap) {
        bgView.setImageBitmap(bg)
        show()
    }
}
