/*
 * Edits a text passed in as PARAM_CURRENT_SIGN_STRING, with a live character count out of 250. The
 * save button is enabled only when the text is non-empty and differs from the original. Saving
 * returns the text under RESULT_NEW_SIGN_STRING with RESULT_OK and closes the screen.
 */
package com.torvalia.qingshu.modules.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.torvalia.qingshu.base.AppBarActivity
import com.pelvonor.chat.utils.SimpleTextChangedListener
import com.yixin.qingshu.R

class EditSignActivity : AppBarActivity() {

    companion object {
        /**
         * This key is read from the incoming intent, and RESULT_NEW_SIGN_STRING is written to the
         * result intent.
         */
        const val PARAM_CURRENT_SIGN_STRING = "currentSign"
        const val RESULT_NEW_SIGN_STRING = "newSign"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.make_friends_condition)
        setContentView(R.layout.activity_edit_sign)

        // A missing extra becomes an empty string, so the comparison below never sees null.
        val currentSign = intent.getStringExtra(PARAM_CURRENT_SIGN_STRING) ?: ""

        val rightTextButton = rightTextButton!!
        rightTextButton.visibility = View.VISIBLE
        rightTextButton.setText(R.string.save)
        // Stays disabled and gray until the text listener decides otherwise.
        rightTextButton.isEnabled = false
        rightTextButton.setTextColor(0xffccccccL.toInt())

        val editText = findViewById<EditText>(R.id.editText)
        val inputCount = findViewById<TextView>(R.id.inputCount)
        inputCount.text = "0/250"

        editText.addTextChangedListener(object : SimpleTextChangedListener() {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                inputCount.text = "${s.length}/250"

                // With currentSign "hi", typing "hi" keeps save disabled, "hix" enables it, and
                // clearing the field disables it again.
                if (s.isEmpty() || s.toString() == currentSign) {
                    rightTextButton.isEnabled = false
                    rightTextButton.setTextColor(0xffccccccL.toInt())
                } else {
                    rightTextButton.isEnabled = true
                    rightTextButton.setTextColor(0xff666666L.toInt())
                }
            }
        })

        rightTextButton.setOnClickListener {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent.putExtra(RESULT_NEW_SIGN_STRING, editText.text.toString()))
            // Closes the screen after the result is set, so the caller receives it.
            onBackPressed()
        }

        // Set after the listener is attached, so the count and button state at once match the
        // prefilled text; the cursor then moves to its end.
        editText.setText(currentSign)
        editText.setSelection(currentSign.length)
    }
}
