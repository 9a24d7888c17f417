/*
 * Reads the stored guest flag and, for guests, opens LoginDialogActivity from the application
 * context, which needs FLAG_ACTIVITY_NEW_TASK because it is not an activity; the flag is returned
 * so callers can stop the guest action.
 */
package com.torvalia.qingshu.util

import android.content.Intent
import com.torvalia.qingshu.LoginDialogActivity
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.PreferenceManager

object GuestChecker {
    fun checkGuest(): Boolean {
        val pm =
            PreferenceManager.getInstance()
        val guest =
            pm.isGuest
        if (guest) {
            MyApplication.getInstance()
                .startActivity(
                    Intent(
                        MyApplication.getInstance(),
                        LoginDialogActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
        }
        return guest
    }
}
