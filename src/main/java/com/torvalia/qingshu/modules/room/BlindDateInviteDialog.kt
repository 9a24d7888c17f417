/*
 * Shows a one-to-one blind-date or seat invitation as a modal card, in one of two modes. The
 * receiver mode is filled from an InviteSeat and has accept and cancel buttons. The inviter mode
 * is filled from a User and shows only a cancel button with an animated waiting hint. Each showing
 * starts a 30-second countdown on a Handler and registers an MQTT receiver for the invite replies.
 * Accept, cancel, reply messages and timeout all end in dismiss(), which stops both Handler loops
 * and unregisters the receiver. The companion keeps a single instance so that only one invite card
 * is visible at once.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.InviteSeat
import com.torvalia.qingshu.mqtt.MqttConnector
import com.torvalia.qingshu.util.RoomInUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.model.User
import com.pelvonor.chat.modules.chatroom.module.MsgTypeEnum
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.CircularWaveView
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class BlindDateInviteDialog(context: Context) : AppCompatDialog(context, 0) {

    private val avatarView: SimpleDraweeView
    private val flagView: ImageView
    private val privateModeFlagView: ImageView
    private val nicknameView: TextView
    private val ageView: TextView
    private val cityView: TextView
    private val titleView: TextView
    private val hintView: TextView
    private val acceptButton: View
    private val cancelButton: View
    private val countDownView: TextView
    private val waveView: CircularWaveView
    /**
     * User id sent as to_uid when cancelling or rejecting. In receiver mode it is the applicant's
     * uid; in inviter mode it is the invited user's uid.
     */
    private var toUid = 0
    private var isInviter = false
    /**
     * Set by either private show overload before super.show(), so the click listeners can always
     * read it.
     */
    private lateinit var inviteSeat: InviteSeat
    private val hydrangeaTitleView: TextView
    /**
     * Forwards every registered MQTT message to handleMsg and always returns false.
     */
    private val receiver: (String, String, String) -> Boolean = { type, _, msg ->
        handleMsg(type, msg)
        false
    }

    // 200: countdown tick each second, 201: animated "waiting" hint for the inviter
    private val countDownHandler = Handler { msg ->
        when (msg.what) {
            200 -> {
                // arg1 carries the seconds left. show() starts at 30, so the label runs 30s down
                // to 0s over about 30 seconds, and the card closes when 0 is reached.
                val second = msg.arg1
                setCountDownViewText(second.toString() + "s")
                if (second == 0) {
                    dismiss()
                    if (isInviter) {
                        // Only the inviter gets a timeout toast; for the receiver the card simply
                        // closes.
                        ToastUtils.getInstance().showToast(ActivityList.top(), "对方无应答")
                    }
                } else {
                    msg.target.sendMessageDelayed(msg.target.obtainMessage(200, second - 1, 0), 1000)
                }
            }
            201 -> {
                val progress = msg.arg1
                setInviterHint(progress)
                // Cycles the dot count 0, 1, 2, 3, 0 every 600 ms. It stops only when dismiss() or
                // a show overload removes message 201.
                msg.target.sendMessageDelayed(msg.target.obtainMessage(201, if (progress == 3) 0 else progress + 1, 0), 600)
            }
        }
        true
    }

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        // Stretches the window to full width, and the padding below keeps 40dp on each side.
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        val padding = ScreenUtil.dip2px(40f)
        window!!.decorView.setPadding(padding, 0, padding, 0)
        setContentView(R.layout.dialog_blind_date_invite)
        // The card can only be closed through its buttons, the countdown or an MQTT reply, not by
        // back press.
        setCancelable(false)

        avatarView = findViewById(R.id.avatar)!!
        flagView = findViewById(R.id.flag)!!
        privateModeFlagView = findViewById(R.id.privateModeFlag)!!
        nicknameView = findViewById(R.id.nickname)!!
        ageView = findViewById(R.id.age)!!
        cityView = findViewById(R.id.city)!!
        titleView = findViewById(R.id.title)!!
        hintView = findViewById(R.id.hint)!!
        acceptButton = findViewById(R.id.acceptButton)!!
        acceptButton.setOnClickListener {
            // A non-zero applyUid marks a date invite. Otherwise an APPLY_SEAT type means someone
            // asked for a private-room seat, accepted with 1. Any other type is a seat invitation.
            if (inviteSeat.applyUid != 0) {
                acceptInviteDate()
            } else if (MsgTypeEnum.APPLY_SEAT.key == inviteSeat.type) {
                handlePrivateRoomApplySeat(1)
            } else {
                acceptInviteSeat()
            }
        }
        cancelButton = findViewById(R.id.cancelButton)!!
        cancelButton.setOnClickListener {
            if (MsgTypeEnum.APPLY_SEAT.key == inviteSeat.type) {
                handlePrivateRoomApplySeat(0)
            } else {
                cancelOrRefuseInvite()
            }
        }
        countDownView = findViewById(R.id.countDown)!!
        waveView = findViewById(R.id.waveView)!!
        hydrangeaTitleView = findViewById(R.id.hydrangeaTitle)!!
    }

    override fun show() {
        super.show()
        // Clears any pending tick before starting a fresh 30-second countdown, so two countdown
        // loops never run at once.
        countDownHandler.removeMessages(200)
        countDownHandler.sendMessage(countDownHandler.obtainMessage(200, 30, 0))
        waveView.startAnimation()
        MqttConnector.getInstance().registerMsgReceiver(receiver,
                MsgTypeEnum.ACCEPT_INVITE_DATE.key,
                MsgTypeEnum.ACCEPT_INVITE_DATE_ERROR.key,
                MsgTypeEnum.REFUSE_INVITE_DATE.key
        )
    }

    override fun dismiss() {
        // Cleans up all listeners and timers, so any path that closes the card leaves no receiver
        // or looping message behind.
        super.dismiss()
        MqttConnector.getInstance().unRegisterMsgReceiver(receiver)
        countDownHandler.removeMessages(200)
        countDownHandler.removeMessages(201)
        waveView.stopAnimation()
    }

    private fun setCountDownViewText(text: String) {
        countDownView.text = text
    }

    private fun setInviterHint(progress: Int) {
        val text = when (progress) {
            // The trailing spaces pad each variant to the same length, so the text width stays
            // steady while the dots change.
            1 -> "等待对方接受.     "
            2 -> "等待对方接受..    "
            3 -> "等待对方接受...   "
            else -> "等待对方接受      "
        }
        hintView.text = text
    }

    private fun acceptInviteDate() {
        RequestUtil.getInstance().post("user/accept-invite-date").addParam("apply_uid", inviteSeat.applyUid).start { data, errorCode ->
            if (errorCode === Request.ErrorCode.NO_ERROR) {
                // A missing data object or room_id gives 0, and the room is then not entered.
                val roomId = JSONObject(data!!).optJSONObject("data")?.optInt("room_id", 0) ?: 0
                if (roomId > 0) {
                    RoomInUtil.roomIn(ActivityList.top()!!, roomId)
                }
            }
            // Runs on success and on failure alike, so a failed accept still closes the card.
            dismiss()
        }
    }

    private fun acceptInviteSeat() {
        RequestUtil.getInstance().post("user/accept-invite-seat").addParam("room_id", inviteSeat.roomId).start { _, errorCode ->
            if (errorCode === Request.ErrorCode.NO_ERROR) {
                // Any exception from isInRoom is treated as not being in a room.
                val inRoom = try {
                    RoomController.getInstance().isInRoom()
                } catch (e: Exception) {
                    false
                }
                if (inRoom) {
                    val roomManager = RoomController.getInstance().roomManager
                    // If the user is already in the invited room, they go straight onto the mic
                    // with their own user id. Otherwise auto-mic is switched on before the room
                    // activity is opened as audience.
                    if (roomManager.roomId == inviteSeat.roomId) {
                        RoomController.getInstance().baseRoomHelper.doUpMic(PreferenceManager.getInstance().userId.toLong())
                    } else {
                        RoomController.getInstance().setAutoMic(true)
                        RoomController.getInstance().startActivity(ActivityList.top()!!, inviteSeat.roomId, "voice", "audience", null)
                    }
                } else {
                    RoomController.getInstance().setAutoMic(true)
                    RoomController.getInstance().startActivity(ActivityList.top()!!, inviteSeat.roomId, "voice", "audience", null)
                }
                // Only reached on success; on an error the card stays open and the countdown keeps
                // running.
                dismiss()
            }
        }
    }

    private fun handlePrivateRoomApplySeat(accept: Int) {
        // Sends the room owner's decision (1 accept, 0 reject) for the applicant's uid. The card
        // is dismissed whatever the response.
        RequestUtil.getInstance().get("user/handle-apply-seat")
                .addParam("room_id", inviteSeat.roomId)
                .addParam("accept", accept)
                .addParam("uid", inviteSeat.uid)
                .start { _, _ ->
                    dismiss()
                }
    }

    private fun cancelOrRefuseInvite() {
        RequestUtil.getInstance().post("user/reject-invite")
                .addParam("to_uid", toUid)
                .addParam("type", if (isInviter) "cancel" else "reject")
                .start { _, errorCode ->
                    if (errorCode === Request.ErrorCode.NO_ERROR) {
                        // On failure the card stays open, so the user can try again or wait for
                        // the timeout.
                        dismiss()
                    }
                }
    }

    private fun show(inviteSeat: InviteSeat) {
        isInviter = false
        this.inviteSeat = inviteSeat
        toUid = inviteSeat.applyUid
        (cancelButton.layoutParams as ConstraintLayout.LayoutParams).rightToRight = ConstraintLayout.LayoutParams.UNSET
        acceptButton.visibility = View.VISIBLE
        if (inviteSeat.isMatchmaker == 1) {
            // Matchmakers get a badge that depends on gender, other authenticated users get the
            // authenticated badge, and anyone else gets no badge.
            flagView.setImageResource(if (inviteSeat.gender == 2) R.drawable.rz_hn else R.drawable.rz_yl)
        } else if (inviteSeat.isAuth == 1) {
            flagView.setImageResource(R.drawable.rz_yh)
        } else {
            flagView.setImageBitmap(null)
        }
        privateModeFlagView.visibility = if (inviteSeat.isPrivateRoom == 1) View.VISIBLE else View.GONE
        avatarView.setImageURI(OtherUtils.getFileUrl(inviteSeat.avatar))
        nicknameView.text = inviteSeat.nickname
        ageView.text = context.getString(R.string._age, inviteSeat.age)
        cityView.text = inviteSeat.city
        titleView.text = Html.fromHtml(inviteSeat.inviteText)
        hintView.setTextColor(0xff04d4d0.toInt())
        // setCompoundDrawables uses the drawable's existing bounds, so they are set to its
        // intrinsic minimum size first.
        ContextCompat.getDrawable(context, R.drawable.rz_quan)!!.let { drawable ->
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            hintView.setCompoundDrawables(drawable, null, null, null)
        }
        hintView.text = inviteSeat.inviteReason

        // Stops the inviter's dot animation so it cannot overwrite the invite reason shown in the
        // hint.
        countDownHandler.removeMessages(201)
        countDownView.visibility = View.VISIBLE
        if (inviteSeat.isHydrangea == 1) {
            hydrangeaTitleView.text = inviteSeat.title
            hydrangeaTitleView.visibility = View.VISIBLE
        } else {
            hydrangeaTitleView.visibility = View.GONE
        }
        show()
    }

    private fun show(user: User) {
        isInviter = true
        toUid = user.uid
        // Placeholder so that inviteSeat is initialised in inviter mode, where the accept button
        // is hidden and only the cancel path reads it.
        inviteSeat = InviteSeat("", "", "", "", "", "", "", "", 0, 0, 0, 0, 0, 0, 0, "")
        (cancelButton.layoutParams as ConstraintLayout.LayoutParams).rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
        acceptButton.visibility = View.GONE
        // Any one of the three authentication flags earns the authenticated badge.
        if (user.is_auth == 1 || user.is_auth_phone == 1 || user.is_auth_video == 1) {
            flagView.setImageResource(R.drawable.rz_yh)
        } else {
            flagView.setImageBitmap(null)
        }
        privateModeFlagView.visibility = View.GONE
        avatarView.setImageURI(OtherUtils.getFileUrl(user.avatar))
        nicknameView.text = user.nickname
        ageView.text = context.getString(R.string._age, user.age.toString())
        cityView.text = user.city
        titleView.text = "您的相亲邀请已发送"
        hintView.setCompoundDrawables(null, null, null, null)
        hintView.setTextColor(0xff666666.toInt())

        countDownHandler.removeMessages(201)
        // Starts the dot animation at progress 0. The hint text is then written only by the 201
        // messages.
        countDownHandler.sendMessage(countDownHandler.obtainMessage(201, 0, 0))
        // The countdown still runs and times the card out; only its label is hidden for the
        // inviter.
        countDownView.visibility = View.GONE
        hydrangeaTitleView.visibility = View.GONE
        show()
    }

    private fun handleMsg(type: String, msg: String) {
        // The payload must contain a data object; the non-null assertion throws if it is missing.
        val data = JSONObject(msg).optJSONObject("data")!!
        // Any of the three registered reply types closes the card before the follow-up action.
        dismiss()
        if (type == MsgTypeEnum.ACCEPT_INVITE_DATE_ERROR.key || type == MsgTypeEnum.REFUSE_INVITE_DATE.key) {
            ToastUtils.getInstance().showToast(ActivityList.top(), data.optString("msg", ""))
        } else if (type == MsgTypeEnum.ACCEPT_INVITE_DATE.key) {
            // Passes room_id as a string, with an empty string when it is absent.
            RoomInUtil.roomIn(ActivityList.top()!!, data.optString("room_id", ""))
        }
    }

    companion object {
        /**
         * Still holds the last dialog after it is dismissed. Only its isShowing state decides
         * whether a new one may open.
         */
        private var inviteAcceptDialog: BlindDateInviteDialog? = null

        fun show(inviteSeat: InviteSeat) {
            // A new invite that arrives while a card is visible is dropped without notice.
            if (inviteAcceptDialog?.isShowing == true) {
                return
            }
            // A fresh dialog is built on the current top activity each time, and it replaces the
            // stored reference.
            BlindDateInviteDialog(ActivityList.top()!!).also {
                inviteAcceptDialog = it
            }.show(inviteSeat)
        }

        fun inviterShow(user: User) {
            if (inviteAcceptDialog?.isShowing == true) {
                return
            }
            // Same guard and construction as show, but it opens the inviter variant.
            BlindDateInviteDialog(ActivityList.top()!!).also {
                inviteAcceptDialog = it
            }.show(user)
        }
    }
}
