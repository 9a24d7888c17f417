/*
 * Extension helpers for Android dialogs and toasts. setWindowAttributes clears the dialog window's
 * background and padding, sizes it to its content, picks gravity and animation from the
 * DialogStyle, then dims what lies behind. A Java-callable wrapper forwards to it. Every toast
 * overload resolves any string resource first and ends in the Context-based function, which shows
 * a long toast.
 */
package com.pelvonor.chat.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.graphics.drawable.toDrawable
import androidx.fragment.app.Fragment
import com.pelvonor.chat.R

/**
 * 设置Dialog 的显示模式
 *
 * @param style 显示模式
 *
 */
infix fun Dialog.setWindowAttributes(style: DialogStyle) {
    // Returns without changing anything when the dialog has no window.
    val window: Window = window ?: return
    window.setBackgroundDrawable(Color.TRANSPARENT.toDrawable())
    window.decorView.setPadding(0, 0, 0, 0)
    val attributes = window.attributes
    attributes.width = WindowManager.LayoutParams.WRAP_CONTENT
    attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
    // Assigning the attributes back applies the width and height changes to the window.
    window.attributes = attributes

    // Styles other than normal and bottom keep the default gravity and animation but still get the
    // dim.
    when (style) {
        DialogStyle.STYLE_NORMAL_DIALOG -> {
            window.setGravity(Gravity.CENTER)
            window.setWindowAnimations(R.style.UniversalDialogAnimationStyle)
        }
        DialogStyle.STYLE_BOTTOM_DIALOG -> {
            window.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            window.setWindowAnimations(R.style.BSheetDialog)
        }
        else -> {}
    }

    window.setDimAmount(0.4f)
}

/**
 * Both this and the extension compile to a static setWindowAttributes(Dialog, DialogStyle), so a
 * distinct JVM name avoids the clash.
 */
@JvmName("setWindowAttributesOf")
fun setWindowAttributes(dialog: Dialog, style: DialogStyle) = dialog.setWindowAttributes(style)

// ========== toast ==========

fun toast(context: Context, message: CharSequence) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()
fun toast(context: Context, @StringRes messageResId: Int) = toast(context, context.getString(messageResId))
fun View.toast(message: CharSequence) = toast(context, message)
fun View.toast(@StringRes messageResId: Int) = toast(context.getString(messageResId))
/**
 * Casting to Context selects the top-level function instead of this Activity extension calling
 * itself.
 */
fun Activity.toast(message: CharSequence) = toast(this as Context, message)
fun Activity.toast(@StringRes messageResId: Int) = this.toast(getString(messageResId))
/**
 * Both Fragment overloads throw NullPointerException when the fragment has no activity.
 */
fun Fragment.toast(message: CharSequence) = toast(this.activity!! as Context, message)
fun Fragment.toast(@StringRes messageResId: Int) = this.toast(this.activity!!.getString(messageResId))
fun Dialog.toast(message: CharSequence) = toast(this.context, message)
fun Dialog.toast(@StringRes messageResId: Int) = this.toast(this.context.getString(messageResId))
