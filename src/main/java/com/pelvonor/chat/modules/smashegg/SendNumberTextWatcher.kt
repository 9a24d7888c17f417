package com.pelvonor.chat.modules.smashegg

import android.text.Editable
import android.text.TextWatcher

/**
 * Keeps the custom count field of the egg count list a whole number from 1 to [MAX_NUMBER]:
 * anything but digits is dropped, leading zeros go, and a larger number becomes [MAX_NUMBER]. An
 * empty field stays empty. A count typed there becomes the dialog's chosen count.
 *
 * @param adapter the count list whose custom field this watches
 */
internal class SendNumberTextWatcher(private val adapter: SmashEggDialog.SendNumberAdapter) : TextWatcher {

    companion object {
        const val MAX_NUMBER = 9999
    }

    /** Set while this watcher rewrites the text, so the rewrite is not checked again. */
    private var isFormatting = false

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        if (isFormatting) {
            return
        }
        val formatted = format(s.toString())
        if (formatted != s.toString()) {
            isFormatting = true
            s.replace(0, s.length, formatted)
            isFormatting = false
        }
        if (formatted.isNotEmpty()) {
            adapter.dialog.currentSendNumber = formatted
        }
    }

    private fun format(text: String): String {
        val digits = text.filter { it in '0'..'9' }.trimStart('0')
        if (digits.isEmpty()) {
            return ""
        }
        // More digits than MAX_NUMBER has can only be larger.
        if (digits.length > MAX_NUMBER.toString().length) {
            return MAX_NUMBER.toString()
        }
        return minOf(digits.toInt(), MAX_NUMBER).toString()
    }
}
