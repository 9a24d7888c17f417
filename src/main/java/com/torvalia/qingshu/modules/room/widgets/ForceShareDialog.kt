/*
 * Shows a bottom, non-cancelable dialog with an HTML hint and four share buttons. Each tap fetches
 * share data for the stored user id from the server. The response is parsed into a ShareInfo and
 * passed to ShareHelper for the chosen WeChat or QQ target. The dialog dismisses itself only after
 * a successful fetch. Callers use show(hint) so the hint text is set before the dialog appears.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.app.Activity
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.alibaba.fastjson.JSON
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.model.ShareInfo
import com.pelvonor.chat.thridparty.ShareHelper
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper
import com.yixin.qingshu.R

/**
 * Keeps the Activity apart from the dialog context because ShareHelper and QQLoginHelper are built
 * from it.
 */
class ForceShareDialog(private val activity: Activity) : AppCompatDialog(activity) {

    private val hintView: TextView

    init {
        // The bottom style is applied first and the width is then forced to match the parent.
        // Because of setCancelable(false), back presses and outside taps cannot close it, so a
        // successful share request is the only exit in this class.
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.setDimAmount(0.6f)
        setCancelable(false)
        setContentView(R.layout.dialog_force_share)
        hintView = findViewById<TextView>(R.id.hint)!!
        initView()
    }

    fun show(hint: String) {
        // The hint is parsed as HTML, so any tags in it render as styling rather than as literal
        // text.
        this.hintView.text = Html.fromHtml(hint)
        show()
    }

    private fun initView() {
        // One listener serves all four buttons, and share then branches on the clicked view's id.
        val listener = View.OnClickListener {
            share(it.id)
        }
        findViewById<View>(R.id.shareToTimeline)!!.setOnClickListener(listener)
        findViewById<View>(R.id.shareToWX)!!.setOnClickListener(listener)
        findViewById<View>(R.id.shareToQQ)!!.setOnClickListener(listener)
        findViewById<View>(R.id.shareToQQZone)!!.setOnClickListener(listener)
    }

    private fun share(id: Int) {
        val request =
            RequestUtil.getInstance().get(Apis.getApiUserInfo("share_info"))
        request.addParam("uid", PreferenceManager.getInstance().userId).start { msg, error ->
            if (error == Request.ErrorCode.NO_ERROR) {
                val info: ShareInfo = JSON.parseObject(msg, ShareInfo::class.java)
                val userId = PreferenceManager.getInstance().userId

                // The timeline button passes 1 and the WX button passes 0 to shareToWechat. The QQ
                // button passes 0 and QQZone passes 1 to shareToQQ, each with the app name string.
                when (id) {
                    R.id.shareToTimeline -> {
                        ShareHelper.shareToWechat(activity, userId, 1, info)
                    }

                    R.id.shareToWX -> {
                        ShareHelper.shareToWechat(activity, userId, 0, info)
                    }

                    R.id.shareToQQ -> {
                        ShareHelper.shareToQQ(
                            QQLoginHelper(activity) ,
                            userId,
                            0,
                            context.getString(com.xg.hw.R.string.app_name),
                            info
                        )
                    }

                    R.id.shareToQQZone -> {
                        ShareHelper.shareToQQ(
                            QQLoginHelper(activity) ,
                            userId,
                            1,
                            context.getString(com.xg.hw.R.string.app_name),
                            info
                        )
                    }
                }
                // This runs even when the id matches no branch, but only on a successful response.
                dismiss()
            }
        }
    }

}
