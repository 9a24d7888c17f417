/*
 * Shows a non-cancelable consent dialog whose body text is fetched from the server, with links to
 * two agreement pages and a permission screen. A caller passes a continuation through showByNet,
 * and the request result decides whether the dialog appears or the continuation runs at once.
 * Agreeing stores a preference flag, runs the continuation and closes. Disagreeing hands the same
 * continuation to UserTipsDialog and closes.
 */
package com.torvalia.qingshu.widgets

import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.modules.me.PrivacySettingsActivity
import com.pelvonor.chat.MyApplication
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.customview.webview.MyWebView
import com.pelvonor.chat.utils.ApiUtils
import com.yixin.qingshu.R
import org.json.JSONObject
import org.json.JSONTokener

class InfoSafeDialog(context: Context) : AppCompatDialog(context, 0) {

    /**
     * No-op until showByNet replaces it; the agree path, the disagree path and the skip path in
     * getContent all use this same callback.
     */
    private var onAgreeListener: () -> Unit = {}

    private val titleView: TextView
    private val contentView: TextView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        // Full-width window with 20 dp side padding on the decor view, so the card keeps a margin
        // from the screen edges, with a 0.3 dim behind it.
        window!!.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            val dip2px = ScreenUtil.dip2px(20f)
            decorView.setPadding(dip2px, 0, dip2px, 0)
            setDimAmount(0.3f)
        }
        setContentView(R.layout.dialog_info_safe)
        // Back presses and outside taps do not close the dialog, so one of the two answer buttons
        // has to be used.
        setCancelable(false)

        titleView = findViewById<TextView>(androidx.media.R.id.title)!!
        contentView = findViewById<TextView>(R.id.content)!!

        findViewById<TextView>(R.id.userAgreementButton)!!.apply {
            text = "《${context.getString(com.xg.hw.R.string.app_name)}服务协议》"
            setOnClickListener {
                MyWebView.getInstance().setTitle("服务协议").setUrl(ApiUtils.getApiUserAgreement()).show(context)
            }
        }
        findViewById<TextView>(R.id.privacyAgreementButton)!!.apply {
            text = "《用户隐私协议》"
            setOnClickListener {
            MyWebView.getInstance().setTitle("用户隐私协议").setUrl(ApiUtils.getApiUserPrivacyAgreement()).show(context)
            }
        }
        findViewById<TextView>(R.id.promiseButton)!!.apply {
            text = "《权限说明》"
            setOnClickListener {
                context.startActivity(Intent(context, PrivacySettingsActivity::class.java).putExtra("from", "dialog"))
            }
        }

        // The order is fixed: save the flag, run the callback, then dismiss.
        findViewById<TextView>(R.id.iAgree)!!.setOnClickListener {
            PreferenceManager.getInstance().setShowInfoSafe(true)
            onAgreeListener.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.iDisagree)!!.setOnClickListener {
            // Passes the stored callback on to UserTipsDialog instead of invoking it here.
            UserTipsDialog(context).showWithCallback(onAgreeListener)
            dismiss()
        }
    }

    /**
     * Stores the callback before the request starts, so every branch in getContent uses the
     * caller's callback rather than the default no-op.
     */
    fun showByNet(listener: () -> Unit) {
        onAgreeListener = listener
        getContent()
    }

    private fun getContent() {
        RequestUtil.getInstance().get("user/info-safe").addParam("channel", MyApplication.CHANNEL_NAME).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                // If data or is_show is missing, the value falls back to 0, which skips the dialog
                // and runs the callback; content falls back to an empty string. Only is_show 1
                // fills the HTML body and shows the dialog. A response other than NO_ERROR does
                // neither, so the callback is not run.
                val json = JSONTokener(response).nextValue() as JSONObject
                val content = json.optJSONObject("data")?.optString("content") ?: ""
                val isShow = json.optJSONObject("data")?.optInt("is_show", 0) ?: 0
                if (isShow == 1) {
                    contentView.text = Html.fromHtml(content)
                    show()
                } else {
                    onAgreeListener.invoke()
                }
            }
        }
    }

}
