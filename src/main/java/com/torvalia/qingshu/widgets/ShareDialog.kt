/*
 * Presents a bottom sheet of share targets and reports the chosen one to a callback as a
 * ShareChannel. Callers open it through one of the two show overloads, which set the callback, an
 * optional HTML hint and whether the save-picture option appears, then call show(). A single click
 * listener maps the tapped view id to a channel, invokes the callback and dismisses. Press effects
 * are attached in show() and removed in dismiss(), which ties them to the period the dialog is
 * open.
 */
package com.torvalia.qingshu.widgets

import android.app.Activity
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.torvalia.qingshu.util.PressEffectUtil
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.yixin.qingshu.R

class ShareDialog(private val activity: Activity) : AppCompatDialog(activity, 0) {

    enum class ShareChannel {
        TIMELINE,
        WX,
        QQ,
        QQ_ZONE,
        SAVE_PIC
    }

    /**
     * Kept after dismiss, so calling the no-argument show() directly reuses the last callback and
     * visibility settings.
     */
    private var onShareChannelClickedListener: (ShareChannel) -> Unit = {}

    private val hintView: TextView
    private val shareToTimelineButton: View
    private val shareToWXButton: View
    private val shareToQQButton: View
    private val shareToQQZoneButton: View
    private val savePicButton: View

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        setContentView(R.layout.dialog_share2)

        hintView = findViewById<TextView>(R.id.hint)!!
        shareToTimelineButton = findViewById<View>(R.id.shareToTimeline)!!
        shareToWXButton = findViewById<View>(R.id.shareToWX)!!
        shareToQQButton = findViewById<View>(R.id.shareToQQ)!!
        shareToQQZoneButton = findViewById<View>(R.id.shareToQQZone)!!
        savePicButton = findViewById<View>(R.id.savePic)!!

        initView()
    }

    override fun show() {
        super.show()
        PressEffectUtil.addPressEffect(shareToTimelineButton, shareToWXButton, shareToQQButton, shareToQQZoneButton, savePicButton)
    }

    override fun dismiss() {
        super.dismiss()
        PressEffectUtil.removePressEffect(shareToTimelineButton, shareToWXButton, shareToQQButton, shareToQQZoneButton, savePicButton)
    }

    fun show(showSavePicButton: Boolean, onShareChannelClickedListener: (ShareChannel) -> Unit) {
        this.onShareChannelClickedListener = onShareChannelClickedListener
        // Hides any hint left visible by the other overload, since the same instance may be shown
        // again.
        hintView.visibility = View.GONE
        savePicButton.visibility = if (showSavePicButton) View.VISIBLE else View.GONE
        show()
    }

    fun show(showSavePicButton: Boolean, hint: String, onShareChannelClickedListener: (ShareChannel) -> Unit) {
        this.onShareChannelClickedListener = onShareChannelClickedListener
        // The hint is rendered as HTML, so markup in the string is applied rather than shown as
        // text.
        hintView.text = Html.fromHtml(hint)
        hintView.visibility = View.VISIBLE
        savePicButton.visibility = if (showSavePicButton) View.VISIBLE else View.GONE
        show()
    }

    private fun initView() {
        val listener = View.OnClickListener { v ->
            when (v.id) {
                R.id.shareToTimeline -> onShareChannelClickedListener.invoke(ShareChannel.TIMELINE)
                R.id.shareToWX -> onShareChannelClickedListener.invoke(ShareChannel.WX)
                R.id.shareToQQ -> onShareChannelClickedListener.invoke(ShareChannel.QQ)
                R.id.shareToQQZone -> onShareChannelClickedListener.invoke(ShareChannel.QQ_ZONE)
                R.id.savePic -> onShareChannelClickedListener.invoke(ShareChannel.SAVE_PIC)
            }
            // Runs after the callback, so the dialog is still showing while the callback executes.
            dismiss()
        }
        shareToTimelineButton.setOnClickListener(listener)
        shareToWXButton.setOnClickListener(listener)
        shareToQQButton.setOnClickListener(listener)
        shareToQQZoneButton.setOnClickListener(listener)
        savePicButton.setOnClickListener(listener)
    }

}
