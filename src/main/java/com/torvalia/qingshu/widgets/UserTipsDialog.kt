/*
 * Asks the user to accept the service terms before continuing: agreeing hands the stored callback
 * to InfoSafeDialog.showByNet and closes, while disagreeing logs out any signed-in user and
 * finishes every activity in ActivityList.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.torvalia.qingshu.base.ActivityList
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.yixin.qingshu.R

class UserTipsDialog(context: Context) : AppCompatDialog(context, 0) {

    private val titleView: TextView
    private val contentView: TextView

    private var onAgreeListener: () -> Unit = {}

    init {
        setWindowAttributes(this,DialogStyle.STYLE_NORMAL_DIALOG)

        getWindow()!!.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            ScreenUtil.dip2px(20f).let { paddingLeftRight ->
                decorView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0)
            }
            setDimAmount(0.3f)
        }
        setContentView(R.layout.dialog_user_tips)
        // Back presses and outside taps cannot dismiss it, so the user must pick one of the two
        // buttons.
        setCancelable(false)

        titleView = findViewById<TextView>(androidx.media.R.id.title)!!
        contentView = findViewById<TextView>(R.id.content_black)!!

        // The app name string is inserted twice, once as the opening subject and once inside the
        // agreement title.
        contentView.text =
                context.getString(com.xg.hw.R.string.app_name) +
                        "将严格按照《" + context.getString(com.xg.hw.R.string.app_name) + "服务协议》、《用户隐私协议》和《权限说明》向您提供服务。" +
                        "若您不同意，我们将无法为您提供服务。"
        findViewById<TextView>(R.id.iAgree)!!.setOnClickListener {
            InfoSafeDialog(context).showByNet(onAgreeListener)
            dismiss()
        }
        findViewById<TextView>(R.id.iDisagree)!!.setOnClickListener {
            dismiss()
            PreferenceManager.getInstance().run {
                // A userId of 0 or below is taken as no signed-in user, so logout is skipped.
                if (userId > 0) {
                    UserHelper.getInstance().logout()
                }
                ActivityList.finishAllActivities()
            }
        }
    }

    /**
     * Callers use this instead of show so the agree button passes on their listener rather than
     * the no-op default.
     */
    fun showWithCallback(listener: () -> Unit) {
        onAgreeListener = listener
        show()
    }
}
