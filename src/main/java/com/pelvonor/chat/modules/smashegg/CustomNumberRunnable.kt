package com.pelvonor.chat.modules.smashegg

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.pelvonor.chat.R

/**
 * Run a moment after the custom count of the egg count list was chosen: puts the cursor at the
 * end of the item's count field and opens the keyboard for it.
 *
 * @param view the item view of the custom count
 */
internal class CustomNumberRunnable(private val view: View) : Runnable {

    override fun run() {
        // The list may have been closed meanwhile.
        if (!view.isAttachedToWindow) {
            return
        }
        val editText = view.findViewById<EditText>(R.id.tv_format) ?: return
        if (editText.visibility != View.VISIBLE) {
            return
        }
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        editText.requestFocus()
        editText.setSelection(editText.text.length)
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
