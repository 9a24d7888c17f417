package com.pelvonor.chat.modules.smashegg

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Click on the custom count field of the egg count list. The field takes the click itself, so it
 * is handed on to its item view, whose listener selects the custom count; then the field gets the
 * focus and the keyboard.
 */
internal class SendNumberFormatClickListener(private val adapter: SmashEggDialog.SendNumberAdapter) : View.OnClickListener {

    override fun onClick(v: View) {
        // The item view is the list's direct child; its tag is its position in the adapter.
        var itemView: View = v
        while (itemView.parent is View && itemView.parent !is RecyclerView) {
            itemView = itemView.parent as View
        }
        val position = itemView.tag
        if (itemView !== v && position is Int && position in 0 until adapter.itemCount) {
            itemView.performClick()
        }
        v.requestFocus()
        val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }
}
