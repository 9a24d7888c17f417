/*
 * Shows a chat-room profile card for one user, filled in two stages. show(uid, nickname, avatar)
 * displays the caller's nickname, id and avatar at once, then initData fetches the full profile.
 * On success bindData stores it in `user` and refreshes every view; on failure the card closes. A
 * single click listener routes taps to the like, @, gift, check-in and more-menu actions, which
 * call the server and then flip the matching `user` field so the next tap takes the other branch.
 * The room id and room presenters come from the RoomController singleton.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.alibaba.fastjson.JSON
import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.GiftList
import com.torvalia.qingshu.modules.room.sendgiftdialog.RoomDefaultGiftListView
import com.torvalia.qingshu.modules.room.sendgiftdialog.SendGiftDialog
import com.torvalia.qingshu.util.ResUtil
import com.torvalia.qingshu.util.SendGiftHelper
import com.torvalia.qingshu.widgets.GenderView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.CreateInType
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.customview.PopReportView
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.model.SignSuccessBean
import com.pelvonor.chat.model.TalkUserList
import com.pelvonor.chat.model.User
import com.pelvonor.chat.modules.captcha.CaptchaListener
import com.pelvonor.chat.modules.chatroom.model.chatEntity.CommonChatEntity
import com.pelvonor.chat.modules.chatroom.model.chatEntity.GiftChatEntity
import com.pelvonor.chat.modules.chatroom.widget.RoomSignInDialog
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.BSheetDialog
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.OtherUtils
import com.pelvonor.chat.utils.ToastUtils
import com.tencent.qcloud.timchat.ui.ChatActivity
import com.yixin.qingshu.R
import org.json.JSONObject

/**
 * Everything is wired up in the constructor: the layout is inflated, views are looked up and
 * listeners attached, so an instance is ready for show(uid, nickname, avatar) once constructed.
 */
class UserInfoCardDialog(context: Context) : AppCompatDialog(context, 0) {

    private lateinit var avatarView: SimpleDraweeView
    private lateinit var coupleFlagView: SimpleDraweeView
    private lateinit var coupleInfoView: TextView
    private lateinit var vipFlagView: View
    private lateinit var nicknameView: TextView
    private lateinit var genderView: GenderView
    private lateinit var anchorLevel: ImageView
    private lateinit var userLevel: ImageView
    private lateinit var markerLevelView: ImageView
    private lateinit var userIdView: TextView
    private lateinit var heightView: TextView
    private lateinit var cityView: TextView
    private lateinit var signView: TextView
    private lateinit var moreButton: View
    private lateinit var bottomBar: View
    private lateinit var likeButton: TextView
    private lateinit var atButton: View
    private lateinit var sendGiftButton: View
    private lateinit var checkInButton: SimpleDraweeView

    /**
     * Stays 0 until show(uid, nickname, avatar) sets it, and every request and navigation in this
     * class reads it.
     */
    private var uid: Int = 0
    /**
     * Set only by bindData after a successful profile load; any access before that throws, which
     * the click listener guards against with isInitialized.
     */
    private lateinit var user: User
    private var coinUpdateAt = 0L

    init {
        setWindowAttributes(this, DialogStyle.STYLE_NORMAL_DIALOG)
        // A dim amount of 0 leaves the room behind the card undimmed, and MATCH_PARENT stretches
        // the card across the full screen width.
        window!!.setDimAmount(0f)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_user_info_card)

        // Each lookup is forced with !!, so every id here must exist in dialog_user_info_card or
        // construction fails with a NullPointerException.
        avatarView = findViewById<SimpleDraweeView>(R.id.avatar)!!
        coupleFlagView = findViewById<SimpleDraweeView>(R.id.coupleFlag)!!
        coupleInfoView = findViewById<TextView>(R.id.coupleInfo)!!
        vipFlagView = findViewById<View>(R.id.vipFlag)!!
        nicknameView = findViewById<TextView>(R.id.nickname)!!
        genderView = findViewById<GenderView>(R.id.genderView)!!
        anchorLevel = findViewById<ImageView>(R.id.anchorLevel)!!
        userLevel = findViewById<ImageView>(R.id.userLevel)!!
        markerLevelView = findViewById<ImageView>(R.id.show_level)!!
        userIdView = findViewById<TextView>(R.id.userId)!!
        heightView = findViewById<TextView>(R.id.height)!!
        cityView = findViewById<TextView>(R.id.city)!!
        signView = findViewById<TextView>(R.id.sign)!!
        moreButton = findViewById<View>(R.id.moreButton)!!
        bottomBar = findViewById<View>(R.id.bottomBar)!!
        likeButton = findViewById<TextView>(R.id.likeButton)!!
        atButton = findViewById<View>(R.id.atButton)!!
        sendGiftButton = findViewById<View>(R.id.sendGiftButton)!!
        checkInButton = findViewById<SimpleDraweeView>(R.id.checkIn)!!

        // Runs last because the listeners it installs are attached to the view fields assigned
        // above.
        initView()
    }

    /**
     * uid is stored before initData because the profile request reads it; the nickname and avatar
     * passed here are only shown until bindData overwrites them with server values.
     */
    fun show(uid: Int, nickname: String, avatar: String) {
        this.uid = uid

        nicknameView.text = nickname
        userIdView.text = context.getString(R.string.qingshu_id_, uid.toString())
        avatarView.setImageURI(OtherUtils.getFileUrl(avatar))

        initData()

        show()
    }

    private fun initView() {
        val listener = View.OnClickListener { v ->
            if (v.id != R.id.contentLayout && v.id != R.id.avatar && !::user.isInitialized) return@OnClickListener
            when (v.id) {
                R.id.contentLayout -> dismiss()
                R.id.avatar -> context.startActivity(Intent(context, HomepageActivity::class.java).putExtra("uid", uid))
                R.id.likeButton -> {
                    // The same button does two jobs: if the user is not yet a favourite it sends a
                    // like, otherwise it opens a chat with them.
                    if (user.is_fav == 0) {
                        like()
                    } else {
                        sendMsg()
                    }
                }
                R.id.atButton -> atUser()
                R.id.sendGiftButton -> sendGift()
                R.id.moreButton -> showMoreMenu()
                R.id.checkIn -> {
                    // The check-in starts only when the confirmation returns buttonId 1, and the
                    // first attempt sends empty captcha fields.
                    SelectDialog.Builder(context).setTitle("签到领金币").setMessage("确定为" + user.nickname + "签到吗？(您每天只能签到一次)").setOnSelectedListener(SelectDialog.OnSelectedListener { buttonId, data ->
                        if (buttonId == 1) {
                            checkIn(uid, "", "", "", "", "")
                        }
                    }).build().show()
                }
            }
        }
        avatarView.setOnClickListener(listener)
        likeButton.setOnClickListener(listener)
        sendGiftButton.setOnClickListener(listener)
        atButton.setOnClickListener(listener)
        moreButton.setOnClickListener(listener)
        checkInButton.setOnClickListener(listener)
        val contentLayout = findViewById<View>(R.id.contentLayout)!!
        contentLayout.setOnClickListener(listener)
    }

    /**
     * On NO_ERROR the reward dialog appears and the button hides. On CUSTOM_ERROR with err_code
     * "need_captcha", a captcha opens using the id, route and key from err_msg_detail, and its
     * onSuccess calls this method again with the captcha's id, ticket and rand plus that route and
     * key. A further captcha demand repeats the loop. Every other error is ignored.
     */
    internal fun checkIn(toUid: Int, c_id: String, c_ticket: String, c_rand: String, c_route: String, c_key: String) {
        RequestUtil.getInstance().get("/room/check-in")
                .addParam("c_id", c_id).addParam("c_route", c_route).addParam("c_key", c_key)
                .addParam("id", toUid).addParam("c_ticket", c_ticket).addParam("c_rand", c_rand)
                .start { response, errorCode ->
                    when (errorCode) {
                        Request.ErrorCode.NO_ERROR -> {
                            val jsonObject = JSONObject(response)
                            // The response is parsed into a JSONObject and then turned back into a
                            // string so fastjson can map it onto SignSuccessBean.
                            val signSuccessBean = JSON.parseObject(jsonObject.toString(), SignSuccessBean::class.java)
                            RoomSignInDialog(context, signSuccessBean).show()
                            // Clearing the flag keeps `user` consistent with the hidden button,
                            // the same field bindData reads to decide visibility.
                            user.room_show_check_in = 0
                            checkInButton.visibility = View.GONE
                        }
                        Request.ErrorCode.CUSTOM_ERROR -> {
                            val jsonObject = JSONObject(response)
                            if ("need_captcha" == jsonObject.optString("err_code", "")) {
                                val err_msg_detail = jsonObject.optJSONObject("err_msg_detail")
                                val id = err_msg_detail.optString("id")
                                val route = err_msg_detail.optString("route")
                                val key = err_msg_detail.optString("key")
                                MySingleton.getInstance().showTCaptchaDialog(context, id, route, key, object : CaptchaListener {
                                    override fun onSuccess(ca_id: String, ca_ticket: String, ca_rand: String) {
                                        checkIn(toUid, ca_id, ca_ticket, ca_rand, route, key)
                                    }
                                })
                            }
                        }
                        else -> {}
                    }
                }
    }

    /**
     * On success is_fav becomes 1 and the label changes to "send message", so the next likeButton
     * tap goes to sendMsg rather than liking again.
     */
    internal fun like() {
        RequestUtil.getInstance()
                .post("user-fav/create")
                .addParam("fuid", uid)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        user.is_fav = 1
                        likeButton.setText(R.string.send_message)
                    }
                }
    }

    internal fun sendMsg() {
        ChatActivity.navToChat(context, uid.toString() + "")
    }

    internal fun atUser() {
        // @-mentioning is allowed only when the user's in_room equals the current room id;
        // otherwise a toast explains why and nothing else happens.
        if (!TextUtils.equals(
                RoomController.getInstance().roomManager.roomId,
                user.in_room)) {
            ToastUtils.getInstance().showToast(context, "TA当前不在此房间中，不能@TA")
            return
        }

        // The card is closed before the room's input window opens, prefilled with this user's id,
        // nickname and avatar.
        dismiss()

        RoomController.getInstance().baseRoomHelper
                .aRoomPresenter.widgetsHelper.roomMessageList.showInputWindow(uid.toString() + "", user.nickname, user.avatar)
    }

    internal fun showMoreMenu() {
        val builder = BSheetDialog.Builder(context)
        // Kick (1) and mute or unmute (2) are offered only when the server reports can_kick == 1.
        // Blacklist (3) and report (4) are always offered, and these ids arrive as pos in the
        // click listener below.
        if (user.can_kick == 1) {
            builder.addItem(1, R.string.kick_room)
                    .addItem(2, if (user.shut_up_state == 0) R.string.gag_set else R.string.gag_cancel)
        }
        builder.addItem(3, if (user.is_black == 0) R.string.blacklist_add else R.string.blacklist_delete)
                .addItem(4, R.string.report)
                .setOnItemClickListener(BSheetDialog.OnItemClickListener { pos ->
                    when (pos) {
                        1 -> SelectDialog.Builder(context).setTitle("温馨提示").setMessage("将该用户踢出房间?").setPositiveButtonText("踢出").setOnSelectedListener(SelectDialog.OnSelectedListener { buttonId, data ->
                            if (buttonId == 1) {
                                val seats = RoomController.getInstance().baseRoomHelper.micList.seat_list_data
                                // Seat index 2 is read when the target's gender is 2, otherwise
                                // index 1. If that seat is occupied, seatParam is 3 when its
                                // occupant's gender is 2 and 2 otherwise; an empty seat gives 0.
                                // For example, a gender-1 target with a gender-1 occupant of seat
                                // 1 sends seat=2.
                                val seat = seats[if (user.gender == 2) 2 else 1] as TalkUserList.SeatData
                                val seatParam = if (seat.user != null) (if (seat.user.gender == 2) 3 else 2) else 0
                                RequestUtil.getInstance().get("room/kick")
                                        .addParam("uid", uid)
                                        .addParam("seat", seatParam)
                                        .addParam("id", RoomController.getInstance().roomManager.roomId)
                                        .start { response, errorCode ->
                                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                                ToastUtils.getInstance().showToast(context, "踢出成功！")
                                                dismiss()
                                            }
                                        }
                            }
                        }).build().show()
                        2 -> {
                            RequestUtil.getInstance().get("room/shut-up").addParam("uid", uid).addParam("id", RoomController.getInstance().roomManager.roomId).start { response, errorCode ->
                                if (errorCode == Request.ErrorCode.NO_ERROR) {
                                    // The toast text is picked from the state before the toggle,
                                    // then shut_up_state flips between 0 and 1 so the menu label
                                    // matches the next time it opens.
                                    ToastUtils.getInstance().showToast(context, if (user.shut_up_state == 0) "禁言成功！" else "取消禁言成功！")
                                    user.shut_up_state = 1 - user.shut_up_state
                                }
                            }
                        }
                        3 -> RequestUtil.getInstance().get(if (user.is_black == 0) "user-blacklist/create" else "user-blacklist/delete").addParam("uid", uid).start { response, errorCode ->
                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                // Here the toggle happens first and the toast reads the new value:
                                // adding moves is_black from 0 to 1, which selects
                                // blacklist_add_success.
                                user.is_black = 1 - user.is_black
                                ToastUtils.getInstance().showToast(context, context.resources.getString(if (user.is_black == 0) R.string.blacklist_delete_success else R.string.blacklist_add_success))
                            }
                        }
                        4 -> {
                            dismiss()
                            // The report type is "room" when this uid equals the current room id
                            // string, and "user" otherwise. Because this dialog was just
                            // dismissed, the report view is shown on the top activity from
                            // ActivityList.
                            PopReportView.getInstance().setType(if (TextUtils.equals(RoomController.getInstance().roomManager.roomId, uid.toString() + "")) "room" else "user").setType_id(uid.toString() + "").setTo_uid(uid.toString() + "").show(ActivityList.top() as Context)
                        }
                    }
                })
                .build()
                .show()
    }

    /**
     * The card closes and a gift dialog aimed at this user opens. Only items whose giftType is
     * "gift" are sent, and a local gift effect plays only when the returned data yields a non-null
     * giftModel.
     */
    internal fun sendGift() {
        dismiss()
        val dialog = SendGiftDialog.Builder(context).addGiftListView(RoomDefaultGiftListView(context)).build()
        // The lambda's uid parameter shadows the field, so the recipient the gift dialog reports
        // is used here.
        dialog.setOnSendGiftListener { gift, uid, number ->
            if ("gift" == gift.giftType) {
                val roomId = RoomController.getInstance().roomManager.roomId.toInt()
                SendGiftHelper.sendGift(dialog, gift as GiftList.Gift, uid, number, roomId) {
                    val giftChatEntity = GiftChatEntity(CommonChatEntity.UIType.VIDEO, roomId.toString(), it)
                    if (giftChatEntity.giftModel != null) {
                        RoomController.getInstance().baseRoomHelper.liveRoomPresenter.widgetsHelper.roomMessageList.showLocalGiftEffect(giftChatEntity)
                    }
                }
            }
        }
        dialog.show(uid, user.nickname, user.avatar, false, false)
    }

    private fun initData() {
        // Only the listed profile fields are requested; created_in and created_in_id tag the
        // lookup with the room type and current room id.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("nickname",
                "avatar", "is_vip", "gender", "age", "detail_height",
                "city", "sign", "is_fav", "is_friend", "in_room",
                "shut_up_state", "is_black", "can_kick", "add_friend_coin", "room_show_check_in",
                "couple_info", "matchmaker_level", "live_level", "wealth_level"))
                .addParam("uid", uid)
                .addParam("created_in", CreateInType.ROOM.value)
                .addParam("created_in_id", RoomController.getInstance().roomManager.roomId)
                .start { response, errorCode ->
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        val user = JSONUtil.fromJSON(response, User::class.java)
                        bindData(user)
                    } else {
                        // A failed load closes the card rather than leaving the placeholder values
                        // on screen.
                        dismiss()
                    }
                }
    }

    /**
     * Called only from initData's success path. Every view is set to an explicit state on each
     * call, so loading again for another user leaves nothing stale.
     */
    private fun bindData(user: User) {
        this.user = user
        avatarView.setImageURI(OtherUtils.getFileUrl(user.avatar))
        vipFlagView.setVisibility(if (user.is_vip == 0) View.GONE else View.VISIBLE)
        nicknameView.text = user.nickname
        anchorLevel.setImageResource(ResUtil.getLiveLevelResId(user.live_level))
        userLevel.setImageResource(ResUtil.getUserLevelResId(user.wealth_level))
        genderView.setGenderAngAge(user.gender, user.age)

        // The literal value compared here hides the height row; any other value gets "cm"
        // appended, so "170" is shown as "170cm".
        if ("秘密" == user.detail_height) {
            heightView.setVisibility(View.GONE)
        } else {
            heightView.setVisibility(View.VISIBLE)
            heightView.text = user.detail_height.toString() + "cm"
        }

        cityView.text = user.city
        checkInButton.visibility = if (user.room_show_check_in == 0) View.GONE else View.VISIBLE
        signView.text = user.sign
        markerLevelView.setVisibility(if (user.matchmaker_level == 0) View.GONE else View.VISIBLE)
        // A matchmaker_level of 0 hides the badge; any other level picks its icon through ResUtil.
        if (user.matchmaker_level != 0) {
            markerLevelView.setVisibility(View.VISIBLE)
            markerLevelView.setImageResource(ResUtil.getMatchmakerLevelResId(user.matchmaker_level))
        } else {
            markerLevelView.setVisibility(View.GONE)
        }

        // On the viewer's own card, the more menu and the action bar are hidden so they cannot
        // like, mute, kick or gift themselves.
        if (uid == PreferenceManager.getInstance().userId) {
            moreButton.visibility = View.GONE
            bottomBar.visibility = View.GONE
        } else {
            moreButton.visibility = View.VISIBLE
            // The label follows the same is_fav rule the click listener uses, so the text always
            // matches the action a tap will take.
            likeButton.setText(if (user.is_fav == 0) R.string.fav else R.string.send_message)

            bottomBar.visibility = View.VISIBLE
        }

        // With couple_info present, the partner's avatar frame and nickname label are shown;
        // without it, both views are hidden.
        if (user.couple_info != null) {
            val coupleInfo = user.couple_info
            coupleFlagView.setImageURI(OtherUtils.getFileUrl(coupleInfo.avatar_frame))
            coupleFlagView.visibility = View.VISIBLE
            coupleInfoView.visibility = View.VISIBLE
            coupleInfoView.text = coupleInfo.nickname + "的情侣"
        } else {
            coupleFlagView.visibility = View.GONE
            coupleInfoView.visibility = View.GONE
        }
    }

    companion object {
        /**
         * Builds and shows a card in one call, returning it so the caller can keep a reference,
         * for example to dismiss it later.
         */
        fun show(context: Context, uid: Int, nickname: String, avatar: String): UserInfoCardDialog {
            val dialog = UserInfoCardDialog(context)
            dialog.show(uid, nickname, avatar)
            return dialog
        }
    }
}
