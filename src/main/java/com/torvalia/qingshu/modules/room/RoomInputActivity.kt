/*
 * A screen that fades in over a room and lets the user type a message as a plain chat line, a room
 * float message or a site-wide horn, optionally addressed to one user with an "@nickname " prefix.
 * onCreate must keep its order: the text watcher is attached before the prefix or a saved draft is
 * written, so those writes already get the colored bold prefix span. initData fetches user info
 * that sets the horn price in the hint and the badges copied into locally shown float and horn
 * entries. When a send request returns an error, the text is stored per room in SharedPreferences.
 * The next opening of that room without a mention puts it back into the input.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.CheckBox
import android.widget.RadioGroup

import com.torvalia.qingshu.base.ActivityList
import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.widgets.ChatInputView
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.UserHelper
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.model.CoupleInfo
import com.pelvonor.chat.model.GuardInfo
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomBulletEntity
import com.pelvonor.chat.modules.chatroom.model.chatEntity.RoomHornEntity
import com.pelvonor.chat.modules.me.RechargeActivity
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R

import org.json.JSONObject

class RoomInputActivity : RootActivity() {

    companion object {
        /**
         * Int extra; when it is missing or 0, onCreate closes the screen before any view is set
         * up.
         */
        const val PARAM_ROOM_ID_INT = "roomId"

        /**
         * Int extra; a value above 0 starts the input with an @ prefix for that user, and while it
         * stays above 0 the float/horn checkbox unchecks itself when clicked.
         */
        const val PARAM_AT_USER_ID_INT = "atUserId"

        /**
         * String extra; null becomes empty, which gives a prefix of just "@ ".
         */
        const val PARAM_AT_USER_NICKNAME_STRING = "atUserNickname"
    }

    private lateinit var chatInputView: ChatInputView

    /**
     * Also the first part of every SharedPreferences key, so each room keeps its own failed draft.
     */
    var roomId = 0

    /**
     * Above 0 means a mention is active; the text watcher resets it to 0 when the input is emptied
     * or an edit deletes into the prefix.
     */
    private var atUserUid = 0

    private var atUserNickname = ""

    private var atPrefix = ""

    /**
     * MAX_VALUE until initData succeeds; a response without the field sets it to 0.
     */
    private var speakerPrice = Integer.MAX_VALUE

    /**
     * The badge fields here and below stay null or 0 while the user-info request is pending or if
     * it fails, and are then left out of local entries.
     */
    private var coupleInfo: CoupleInfo? = null

    private var guardInfo: GuardInfo? = null

    private var isAngel = 0

    private var matckmakerLevel = 0

    /**
     * Holds "<roomId>-msg", "<roomId>-at-user-id" and "<roomId>-at-user-nickname" in the
     * "room_input_send_failed" file.
     */
    private lateinit var sendFailedPreference: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.fade_in_fast, R.anim.fade_out_fast)
        roomId = intent.getIntExtra(PARAM_ROOM_ID_INT, 0)
        // Returning here skips setContentView, so chatInputView is never assigned on this path.
        if(roomId == 0) {
            onBackPressed()
            return
        }
        sendFailedPreference = getSharedPreferences("room_input_send_failed", Context.MODE_PRIVATE)
        setContentView(R.layout.activity_room_input)
        this.chatInputView = findViewById(R.id.chatInputView)
        // The watcher goes on first, so the setText calls in restoreLastSendFailedMsg already pass
        // through it and get the span.
        listenChatInputView()
        initData()
        initView()
        parseIntent()
        restoreLastSendFailedMsg()
    }

    /**
     * A press more than 40dp above the input view's top hides the keyboard; onKeyboardHide then
     * calls onBackPressed, so tapping the area above closes the screen.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if(ev.action == MotionEvent.ACTION_DOWN) {
            val loc = intArrayOf(0,0)
            chatInputView.getLocationOnScreen(loc)
            if(ev.rawY < loc[1] - ScreenUtil.dip2px(40f)) {
                chatInputView.hideKeyboard()
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Removes the exit animation, while onCreate sets a fast fade for entry.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun listenChatInputView() {
        // A Long ARGB literal; toInt keeps its low 32 bits, which is the signed Int form of the
        // same color.
        val atColor = 0xFFFF4D81.toInt()
        // One span object is reused; setting an already attached span on the same text moves it
        // instead of adding a second one.
        val spanAt = object: ForegroundColorSpan(atColor) {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isFakeBoldText = true
            }
        }
        val editText = chatInputView.inputEdit
        editText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Marks the prefix again after every edit as long as a mention is active.
                if(atUserUid > 0 && s.isNotEmpty()) {
                    s.setSpan(spanAt,
                            0, atPrefix.length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Edits that touch the prefix are handled here, before the change reaches
            // afterTextChanged.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if(atUserUid > 0 && s.isEmpty()) {
                    atUserUid = 0
                    atUserNickname = ""
                }
                if(atUserUid > 0 && s.isNotEmpty()) {
                    if(start < atPrefix.length) {
                        // Deleting inside the prefix cancels the mention. The kept text starts
                        // after what is left of the prefix: backspace on "@Bob hi" (prefix 5
                        // chars) leaves "@Bo hi", and "hi" survives from index 4.
                        if(before > 0) {
                            atUserUid = 0
                            atUserNickname = ""
                            editText.removeTextChangedListener(this)
                            editText.setText(s.subSequence(maxOf(atPrefix.length - before, start), s.length))
                            editText.addTextChangedListener(this)
                        } else if(count > 0 && s.toString() != atPrefix) {
                            val old = s.toString()
                            val new = old.substring(0, start) +
                                    old.substring(start + count) +
                                    old.substring(start, start + count)
                            // Detaching the watcher keeps setText from re-entering this method,
                            // and because afterTextChanged will not run, the span is set by hand
                            // below.
                            editText.removeTextChangedListener(this)
                            editText.setText(new)
                            editText.setSelection(editText.text.length)
                            editText.text.setSpan(spanAt,
                                    0, atPrefix.length,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            editText.addTextChangedListener(this)
                        }
                    }
                }
            }
        })
    }

    /**
     * Asynchronous; a send made before the response arrives builds local entries with the default
     * badge values. On error no field changes.
     */
    private fun initData() {
        val api = Apis.getApiUserInfo("speaker_price", "matchmaker_level", "couple_info", "guard_info", "is_angel")
        RequestUtil.getInstance().get(api).start { response, errorCode ->
            if(errorCode == Request.ErrorCode.NO_ERROR) {
                val json = JSONObject(response)
                speakerPrice = json.optInt("speaker_price", 0)
                matckmakerLevel = json.optInt("matchmaker_level", 0)
                isAngel = json.optInt("is_angel", 0)
                var coupleJson = json.optJSONObject("couple_info")
                if(coupleJson != null) {
                    coupleInfo = JSONUtil.fromJSON(coupleJson, CoupleInfo::class.java)
                }
                var guardJson = json.optJSONObject("guard_info")
                if(guardJson != null) {
                    guardInfo = JSONUtil.fromJSON(guardJson, GuardInfo::class.java)
                }
            }
        }
    }

    private fun initView() {
        // top float layout
        val floatLayout = findViewById<RadioGroup>(R.id.floatLayout)
        // Reads floatLayout's checked id instead of checkedId, so the hint matches the current
        // radio choice; the horn text uses speakerPrice as last fetched.
        floatLayout.setOnCheckedChangeListener { group, checkedId ->
            val editText = chatInputView.inputEdit
            editText.setHint(if(floatLayout.checkedRadioButtonId == R.id.bullet) "开启房间飘屏，VIP专享" else "开启全站喇叭，${speakerPrice}金币/条")
        }

        // left action view
        val view = LayoutInflater.from(this).inflate(R.layout.room_input_danmu_view, null, false)
        val bulletCheckBox = view.findViewById<CheckBox>(R.id.bulletCheckBox)
        // Checking slides the radio group to translation 0; unchecking moves it down 40dp and
        // restores the plain hint.
        bulletCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                val editText = chatInputView.inputEdit
                editText.setHint(if(floatLayout.checkedRadioButtonId == R.id.bullet) "开启房间飘屏，VIP专享" else "开启全站喇叭，${speakerPrice}金币/条")
                floatLayout.animate().translationY(0f).setDuration(200).start()
            } else {
                chatInputView.inputEdit.setHint(R.string.liao_ta)
                floatLayout.animate().translationY(ScreenUtil.dip2px(40f).toFloat()).setDuration(200).start()
            }
        }
        // A click fires after the toggle, so unchecking here triggers the checked listener again
        // and puts the plain hint back.
        bulletCheckBox.setOnClickListener {
            if(atUserUid > 0) {
                ToastUtils.getInstance().showToast(this, "@TA时不能发送弹幕和飘屏")
                bulletCheckBox.isChecked = false
            }
        }
        chatInputView.setLeftActionView(view)
        val editText = chatInputView.inputEdit
        // A 256-character limit is placed in front of the filters the view already has, keeping
        // them.
        editText.filters = arrayOf(InputFilter.LengthFilter(256), *chatInputView.inputEdit.filters)
        chatInputView.inputEdit.inputType = InputType.TYPE_CLASS_TEXT
        chatInputView.inputEdit.setHint(R.string.liao_ta)
        chatInputView.inputEdit.setBackgroundColor(Color.TRANSPARENT)
        chatInputView.setOnActionListener(object : ChatInputView.OnActionListener {
            override fun onKeyboardShow(keyboardHeight: Int) {
                // ignore
            }

            // Any keyboard hide closes the screen, including one caused by doSend or the tap
            // handler.
            override fun onKeyboardHide(keyboardHeight: Int) {
                onBackPressed()
            }

            // 0 is a plain chat line, 1 a float message, 2 a horn; with the checkbox off, the
            // radio choice is ignored.
            override fun onMessageSend(message: String) {
                doSend(message, when {
                    bulletCheckBox.isChecked && floatLayout.checkedRadioButtonId == R.id.bullet -> 1
                    bulletCheckBox.isChecked && floatLayout.checkedRadioButtonId == R.id.speaker -> 2
                    else -> 0
                })
            }

            override fun onKeyboardHeightChanged(keyboardHeight: Int) {
                // ignore
            }

        })
        chatInputView.postDelayed({ chatInputView.showSoftInputKeyboard() }, 100)
    }

    /**
     * Runs after initView and before the draft restore, so the restore can tell whether a mention
     * came in the intent.
     */
    private fun parseIntent() {
        this.atUserUid = intent.getIntExtra(PARAM_AT_USER_ID_INT, 0)
        this.atUserNickname = intent.getStringExtra(PARAM_AT_USER_NICKNAME_STRING)?:""
        if(this.atUserUid > 0) {
            atPrefix = "@$atUserNickname "
        }
    }

    /**
     * A mention from the intent takes priority: this room's saved draft is deleted and the input
     * starts with the prefix alone. Without one, the saved draft is rebuilt with its own saved
     * mention, set before setText so the watcher adds the span.
     */
    private fun restoreLastSendFailedMsg() {
        if(this.atUserUid > 0) {
            removeLastSendFailedMsg()
            val editText = chatInputView.inputEdit
            editText.setText(atPrefix)
            editText.setSelection(editText.text.length)
        } else {
            val msg = sendFailedPreference.getString("$roomId-msg", null)
            if (msg != null) {
                this.atUserUid = sendFailedPreference.getInt("$roomId-at-user-id", 0)
                this.atUserNickname = sendFailedPreference.getString("$roomId-at-user-nickname", "")?:""
                val editText = chatInputView.inputEdit
                if (this.atUserUid > 0) {
                    atPrefix = "@$atUserNickname "
                }
                editText.setText("$atPrefix$msg")
                editText.setSelection(editText.text.length)
            }
        }
    }

    fun removeLastSendFailedMsg() {
        sendFailedPreference.edit()
                .remove("$roomId-msg")
                .remove("$roomId-at-user-id")
                .remove("$roomId-at-user-nickname")
                .apply()
    }

    fun saveLastSendFailedMsg(msg: String) {
        sendFailedPreference.edit()
                .putString("$roomId-msg", msg.removePrefix(atPrefix))
                .putInt("$roomId-at-user-id", atUserUid)
                .putString("$roomId-at-user-nickname", atUserNickname)
                .apply()
    }

    /**
     * Plain messages are sent and the screen closes without waiting; the callback writes or clears
     * the draft after the screen has gone.
     */
    private fun doSend(msg: String, msgType: Int) {
        if(msgType == 0) {
            RequestUtil.getInstance().get("room/send")
                    .addParam("id", roomId)
                    .addParam("content", msg)
                    .addParam("to_uid", atUserUid)
                    .start { response, errorCode ->
                        if(errorCode == Request.ErrorCode.NO_ERROR) {
                            removeLastSendFailedMsg()
                        } else {
                            saveLastSendFailedMsg(msg)
                        }
                    }
            chatInputView.hideKeyboard()
            onBackPressed()
        } else {
            // Float and horn text over 30 characters only shows a toast and keeps the screen open.
            if(msg.length > 30) {
                ToastUtils.getInstance().showToast(this, getString(if(msgType == 1) R.string.room_fly_words_limit else R.string.room_horn_words_limit))
                return
            }
            // This screen is taken out of ActivityList before closing; the non-VIP dialog later is
            // shown on whatever ActivityList.top() returns then.
            ActivityList.remove(this)
            chatInputView.hideKeyboard()
            onBackPressed()
            if(msgType==1) {
                // A float message first asks for is_vip. If it is 1, send-bullet is called;
                // otherwise a dialog offers RechargeActivity at pagerPosition 1 and the text is
                // not saved. A failed is_vip request saves the text.
                RequestUtil.getInstance().get(Apis.getApiUserInfo("is_vip")).start { response, errorCode ->
                    if(errorCode == Request.ErrorCode.NO_ERROR) {
                        if(JSONObject(response).optInt("is_vip", 0) == 1) {
                            RequestUtil.getInstance().get("room/send-bullet")
                                    .addParam("id", roomId)
                                    .addParam("roomid", roomId)
                                    .addParam("type", "room")
                                    .addParam("content", msg)
                                    .start { response, errorCode ->
                                        if(errorCode == Request.ErrorCode.NO_ERROR) {
                                            removeLastSendFailedMsg()
                                            generateLocalBullet(msg)
                                        } else {
                                            saveLastSendFailedMsg(msg)
                                        }
                                    }
                        } else {
                            SelectDialog.Builder(ActivityList.top())
                                    .setTitle("提示")
                                    .setMessage("房间飘屏开通VIP后可用")
                                    .setPositiveButtonText("开通VIP")
                                    .setOnSelectedListener { index, checked ->
                                        if(index == 1) {
                                            startActivity(Intent(this, RechargeActivity::class.java).putExtra("pagerPosition", 1))
                                        }
                                    }
                                    .build().show()
                        }
                    } else {
                        saveLastSendFailedMsg(msg)
                    }
                }
            }else {
                // The horn is sent without comparing speakerPrice to any balance on this side; the
                // server's error code decides whether the draft is saved.
                RequestUtil.getInstance().get("room/send-speaker")
                        .addParam("id", roomId)
                        .addParam("roomid", roomId)
                        .addParam("content", msg)
                        .start { response, errorCode ->
                            if (errorCode == Request.ErrorCode.NO_ERROR) {
                                removeLastSendFailedMsg()
                                generateLocalSpeaker(msg)
                            } else {
                                saveLastSendFailedMsg(msg)
                            }
                        }
            }
        }
    }

    /**
     * Builds an entry from the stored profile and the badge fields from initData, and hands it to
     * the room's float overlay and message list through RoomController.
     */
    fun generateLocalBullet(message: String) {
        val entity = RoomBulletEntity()
        entity.uid = PreferenceManager.getInstance().userId.toLong()
        entity.senderName = PreferenceManager.getInstance().userNickName
        entity.avatar = PreferenceManager.getInstance().userAvatar
        entity.gender = PreferenceManager.getInstance().userGender
        entity.vip_data = UserHelper.getInstance().user.vip_data
        entity.content = message
        entity.`in_room` = roomId.toString()
        entity.couple_info = coupleInfo
        entity.guard_info = guardInfo
        entity.is_angel = isAngel
        entity.matchmaker_level = matckmakerLevel
        RoomController.getInstance().baseRoomHelper.aRoomPresenter.widgetsHelper.showFlyScrren(entity)
        RoomController.getInstance().baseRoomHelper.aRoomPresenter.widgetsHelper.roomMessageList.showLocalBullet(entity)
    }

    /**
     * Same as generateLocalBullet but for a horn, passed to the horn display and the message list.
     */
    private fun generateLocalSpeaker(message: String) {
        val entity = RoomHornEntity()
        entity.uid = PreferenceManager.getInstance().userId.toLong()
        entity.senderName = PreferenceManager.getInstance().userNickName
        entity.avatar = PreferenceManager.getInstance().userAvatar
        entity.content = message
        entity.gender = PreferenceManager.getInstance().userGender
        entity.vip_data = UserHelper.getInstance().user.vip_data
        entity.`in_room` = roomId.toString()
        entity.end_in = 60
        entity.couple_info = coupleInfo
        entity.guard_info = guardInfo
        entity.is_angel = isAngel
        entity.matchmaker_level = matckmakerLevel
        RoomController.getInstance().baseRoomHelper.aRoomPresenter.widgetsHelper.showHorn(entity)
        RoomController.getInstance().baseRoomHelper.aRoomPresenter.widgetsHelper.roomMessageList.showLocalHorn(entity)
    }

}
