/*
 * Shows a bottom dialog for a male and a female seat user: it asks the server whether the pair is
 * already locked, then shows either their avatars and nicknames or a hint message taken from the
 * reply. show(male, female) stores both users, resets the title image, starts the check request
 * and opens the dialog. The request callback later switches the layout and fills in the HTML
 * description. The help and back buttons fade a description panel in and out. The lock button
 * sends an invite for the same stored pair and closes the dialog on success.
 */
package com.torvalia.qingshu.modules.room.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog

import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import org.json.JSONObject

class LockCoupleDialog(context: Context) : AppCompatDialog(context) {

    /**
     * Set by each show call and read later by both request callbacks. When null, the check request
     * sends 0 as that uid.
     */
    private var maleInfo: TalkUserList.SeatData.User? = null
    private var femaleInfo: TalkUserList.SeatData.User? = null

    private val titleView: ImageView
    private val noCoupleHint: TextView
    private val coupleInfoLayout: View
    private val maleAvatarView: SimpleDraweeView
    private val femaleAvatarView: SimpleDraweeView
    private val maleNicknameView: TextView
    private val femaleNicknameView: TextView
    private val describeLayout: View
    private val describeView: TextView

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        // Width is set before setContentView so the bottom dialog spans the full window width.
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_lock_couple)

        // Each lookup is forced non-null, so the layout must contain every one of these ids or
        // construction throws.
        titleView = findViewById<ImageView>(R.id.title)!!
        noCoupleHint = findViewById<TextView>(R.id.noCoupleHint)!!
        coupleInfoLayout = findViewById<View>(R.id.coupleInfoLayout)!!
        maleAvatarView = findViewById<SimpleDraweeView>(R.id.maleAvatar)!!
        femaleAvatarView = findViewById<SimpleDraweeView>(R.id.femaleAvatar)!!
        maleNicknameView = findViewById<TextView>(R.id.maleNickname)!!
        femaleNicknameView = findViewById<TextView>(R.id.femaleNickname)!!
        describeLayout = findViewById<View>(R.id.describeLayout)!!
        describeView = findViewById<TextView>(R.id.describe)!!

        initView()
    }

    fun show(maleInfo: TalkUserList.SeatData.User?, femaleInfo: TalkUserList.SeatData.User?) {
        this.maleInfo = maleInfo
        this.femaleInfo = femaleInfo
        // Reset to the no-couple title first, because the view keeps whatever the previous check
        // set until the new reply arrives.
        titleView.setImageResource(R.drawable.title_sdql_none)
        checkLockCouple()
        show()
    }

    /**
     * Snaps the description panel to hidden with alpha 0, without the fade the back button uses. A
     * reopened dialog then starts from the state the help fade (alpha 0 to 1) expects.
     */
    override fun dismiss() {
        super.dismiss()
        describeLayout.alpha = 0f
        describeLayout.visibility = View.GONE
    }

    private fun initView() {
        findViewById<View>(R.id.cancelButton)!!.setOnClickListener { dismiss() }
        findViewById<View>(R.id.lockButton)!!.setOnClickListener { lockCouple() }

        findViewById<View>(R.id.backButton)!!.setOnClickListener {
            // Visibility becomes GONE only when the 200 ms fade ends, so the panel stays drawn
            // while it fades out.
            describeLayout.animate().alpha(0f).setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        describeLayout.visibility = View.GONE
                    }
                }).start()
        }

        findViewById<View>(R.id.helpButton)!!.setOnClickListener {
            describeLayout.animate().alpha(1f).setDuration(200)
                .setListener(object : AnimatorListenerAdapter() {
                    // The panel is made visible as the fade-in starts, so the alpha change is
                    // actually seen.
                    override fun onAnimationStart(animation: Animator) {
                        describeLayout.visibility = View.VISIBLE
                    }
                }).start()
        }
    }

    private fun checkLockCouple() {
        // Replies with any error code other than NO_ERROR leave every view as it was.
        RequestUtil.getInstance().get("user/check-lock-couple")
            .addParam("male_uid", maleInfo?.id ?: 0)
            .addParam("female_uid", femaleInfo?.id ?: 0)
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val data = JSONObject(response).optJSONObject("data")
                    // A missing data object, or any lock_status other than 1, takes the no-couple
                    // branch. With no data, the hint is an empty string.
                    if (data?.optInt("lock_status", 0) == 1) {
                        showCoupleInfo()
                    } else {
                        showNoCouple(data?.optString("msg") ?: "")
                    }
                    // The describe field is rendered as HTML in both branches and fills the panel
                    // opened by the help button.
                    describeView.text = Html.fromHtml(data?.optString("describe") ?: "")
                }
            }
    }

    private fun showNoCouple(hint: String) {
        titleView.setImageResource(R.drawable.title_sdql_none)
        coupleInfoLayout.visibility = View.GONE
        noCoupleHint.text = hint
        noCoupleHint.visibility = View.VISIBLE
    }

    private fun showCoupleInfo() {
        // Both users must have been passed non-null to show, since they are dereferenced with !!
        // whenever the server reports lock_status 1.
        maleAvatarView.setImageURI(OtherUtils.getFileUrl(maleInfo!!.avatar))
        maleNicknameView.text = maleInfo!!.nickname
        femaleAvatarView.setImageURI(OtherUtils.getFileUrl(femaleInfo!!.avatar))
        femaleNicknameView.text = femaleInfo!!.nickname

        titleView.setImageResource(R.drawable.title_sdql_qd)

        coupleInfoLayout.visibility = View.VISIBLE
        noCoupleHint.visibility = View.GONE
    }

    private fun lockCouple() {
        // Also requires both stored users to be non-null. Only a NO_ERROR reply shows the toast
        // and dismisses; other replies leave the dialog open.
        RequestUtil.getInstance().get("user/invite-lock-couple")
            .addParam("male_uid", maleInfo!!.id)
            .addParam("female_uid", femaleInfo!!.id)
            .start { _, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    ToastUtils.getInstance().showToast(context, "锁定情侣邀请已发送，等待男女嘉宾同意")
                    dismiss()
                }
            }
    }
}
