/*
 * Shows a bottom dialog for setting up and opening a room. The dialog holds an editable title, a
 * grid of tags loaded from the server and four share checkboxes of which at most one stays
 * checked. show() picks room type, voice mode and privacy from the action and writes them to the
 * companion fields, then loads the tags and checks camera and audio permissions; for the
 * auto-start actions it presses the start button once both are granted. The start handler picks a
 * default tag, then asks the server whether the user is verified before it shares and hands off to
 * RoomController. Each title or tag change is sent to the server at once with a Volley request.
 */
package com.torvalia.qingshu.modules.index

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.model.RoomLableList
import com.pelvonor.chat.PreferenceManager
import com.pelvonor.chat.base.DialogStyle
import com.pelvonor.chat.base.setWindowAttributes
import com.pelvonor.chat.common.util.ScreenUtil
import com.pelvonor.chat.config.preference.ImageRes
import com.pelvonor.chat.customview.PopLoading
import com.pelvonor.chat.http.MySingleton
import com.pelvonor.chat.model.ShareInfo
import com.pelvonor.chat.model.Tag
import com.pelvonor.chat.modules.me.AuthNameActivity2
import com.pelvonor.chat.modules.room.manager.RoomController
import com.pelvonor.chat.modules.widgets.InputDialog
import com.pelvonor.chat.modules.widgets.SelectDialog
import com.pelvonor.chat.thridparty.ShareHelper
import com.pelvonor.chat.thridparty.openqq.QQLoginHelper
import com.pelvonor.chat.utils.ApiUtils
import com.pelvonor.chat.utils.JSONUtil
import com.pelvonor.chat.utils.ToastUtils
import com.yixin.qingshu.R
import org.json.JSONObject
import java.net.URLEncoder

/**
 * activity is the host for permission checks, child dialogs, activity starts and sharing; the
 * dialog uses theme 0.
 */
class StartRoomDialog(private var activity: Activity) : AppCompatDialog(activity, 0) {
    /**
     * Set true by show() for "go_voice" and "go_live"; it shows the click mask and makes
     * requestPermissions press start. The start handler clears it before calling startRoom.
     */
    private var isAutoStart = false
    /**
     * startRoom calls share() only when this is above 0, and share() picks the target by comparing
     * it with the checkbox ids.
     */
    var shareToId = 0
    /**
     * Stays null until getLable gets a non-empty list back, so the grid shows no cells before
     * then.
     */
    private var tagList: List<Tag>? = null
    /**
     * Holds the last title the server accepted. A failed rename puts this back on titleView.
     */
    private var roomTitle = ""
    private val titleView: TextView
    private val tagView: GridView
    private val startRoomButton: View
    lateinit var adapter: TagAdapter
    /**
     * Name of the selected tag, or empty for none. The adapter highlights the cell whose name
     * matches, and changeClassify sends it to the server.
     */
    var selectTag = ""

    init {
        // Bottom dialog style stretched to full screen width.
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        setContentView(R.layout.dialog_start_room)
        // The casts with !! throw if the layout lacks these ids.
        titleView = findViewById<View>(R.id.roomTitleView)!! as TextView
        tagView = findViewById<View>(R.id.roomTagView)!! as GridView
        startRoomButton = findViewById<View>(R.id.startRoomButton)!!
        // Runs last because its listeners use startRoomButton and tagView, so both must be
        // assigned first.
        initView()
    }

    private fun initView() {
        val titleEdit = findViewById<View>(R.id.roomTitleEdit)!!
        val shareToTimeline = findViewById<View>(R.id.shareToTimeline) as CheckBox
        val shareToWX = findViewById<View>(R.id.shareToWX) as CheckBox
        val shareToQQ = findViewById<View>(R.id.shareToQQ) as CheckBox
        val shareToQQZone = findViewById<View>(R.id.shareToQQZone) as CheckBox
        val close = findViewById<View>(R.id.start_room_close) as ImageView
        titleEdit.setOnClickListener { pressedRename() }
        // Share targets are mutually exclusive; shareToId holds the checked one or 0
        val checkBoxClick = View.OnClickListener { v ->
            if ((v as CheckBox).isChecked) {
                shareToTimeline.isChecked = false
                shareToWX.isChecked = false
                shareToQQ.isChecked = false
                shareToQQZone.isChecked = false
                // Clearing all four also unchecked v, so it is checked again here.
                v.setChecked(true)
                // For example, tapping shareToQQ while shareToWX is checked leaves only shareToQQ
                // checked, and shareToId becomes its id.
                shareToId = v.getId()
            } else {
                shareToId = 0
            }
        }
        shareToTimeline.setOnClickListener(checkBoxClick)
        shareToWX.setOnClickListener(checkBoxClick)
        shareToQQ.setOnClickListener(checkBoxClick)
        shareToQQZone.setOnClickListener(checkBoxClick)
        startRoomButton.setOnClickListener {
            // Both camera and audio must be granted. Otherwise the click only requests them with
            // code 101.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // Cleared so that startRoom takes the verification path, even when
                // requestPermissions made this click for an auto-start action.
                isAutoStart = false
                // Nothing is selected but the tags are loaded, so the first tag is picked and sent
                // before the room starts.
                if (selectTag.isEmpty() && tagList != null) {
                    selectTag = tagList!![0].name
                    changeClassify()
                }
                startRoom()
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        101)
            }
        }
        close.setOnClickListener { dismiss() }
        // adapter is lateinit; it must exist before getLable's callback calls notifyDataSetChanged
        // on it.
        adapter = TagAdapter()
        tagView.adapter = adapter
    }

    /**
     * selectTag is set before getLable so that a type passed in is not replaced by the default.
     * getLable returns before its response arrives.
     */
    fun show(action: String, voiceMode: String, isPrivate: Int, type: String, title: String) {
        show()
        selectTag = type
        getLable()
        roomTitle = title
        titleView.text = roomTitle
        // All three companion fields are written on every call. For example, "go_live" with
        // isPrivate 1 gives roomType "live", isPrivateRoom 1 and voiceMode "make_friends".
        when (action) {
            "go_voice" -> {
                roomType = "voice_live"
                isPrivateRoom = 0
                Companion.voiceMode = voiceMode
                isAutoStart = true
            }
            "go_live" -> {
                roomType = "live"
                isPrivateRoom = isPrivate
                Companion.voiceMode = "make_friends"
                isAutoStart = true
            }
            else -> {
                roomType = "voice_live"
                isPrivateRoom = 0
                Companion.voiceMode = "make_friends"
                isAutoStart = false
            }
        }
        // performClick toggles the box and then runs checkBoxClick. If the box was unchecked,
        // timeline sharing ends up preselected with its id in shareToId.
        if (!isAutoStart) {
            findViewById<View>(R.id.disableClickMask)!!.visibility = View.GONE
            findViewById<View>(R.id.shareToTimeline)!!.performClick()
        } else {
            // The visible mask keeps the user from touching the form while auto-start proceeds.
            findViewById<View>(R.id.disableClickMask)!!.visibility = View.VISIBLE
        }
        // Called last because it reads the isAutoStart value set above.
        requestPermissions()
    }

    /**
     * Fetches "room_tag_list". A failed request, a null parse or an empty list leaves tagList and
     * the grid as they were.
     */
    private fun getLable() {
        RequestUtil.getInstance().post(Apis.getApiUserInfo("room_tag_list")).start { response, errorCode ->
            if (errorCode == Request.ErrorCode.NO_ERROR) {
                val roomLableList = JSONUtil.fromJSON(JSONObject(response), RoomLableList::class.java)
                if (roomLableList != null) {
                    val list = roomLableList.tagList
                    if (list != null && list.isNotEmpty()) {
                        tagList = list
                        // The first tag becomes the default only when show() got no type, and that
                        // choice is sent to the server right away.
                        if (selectTag.isEmpty()) {
                            selectTag = tagList!![0].name
                            changeClassify()
                        }
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun startRoom() {
        if (isAutoStart) {
            RoomController.getInstance().startVoiceRoom(activity)
            onBackPressed()
        } else {
            // The loading popup stays up until the response arrives and is hidden for every
            // errorCode. Only NO_ERROR goes on.
            PopLoading.getInstance().setText(activity.getString(R.string.pop_loading)).show(activity)
            RequestUtil.getInstance().get(Apis.getApiUserInfo("is_auth", "matchmaker_level"))
                .start { response, errorCode ->
                    PopLoading.getInstance().hide(activity)
                    if (errorCode == Request.ErrorCode.NO_ERROR) {
                        // A missing is_auth counts as 0, so the room does not start.
                        val is_auth = JSONObject(response).optInt("is_auth", 0)
                        if (is_auth == 0) {
                            // The room stays closed here. Choosing the positive button (i == 1)
                            // opens AuthNameActivity2 instead.
                            SelectDialog.Builder(activity)
                                .setTitle("实名认证")
                                .setMessage("根据国家相关法律法规，通过实名认证之后才可以开启房间。")
                                .setMessageGravity(Gravity.LEFT)
                                .setPositiveButtonText("去认证")
                                .setOnSelectedListener { i, _ ->
                                    if (i == 1) {
                                        activity.startActivity(Intent(activity, AuthNameActivity2::class.java))
                                    }
                                }.build().show()
                        } else if ("live" == roomType) {
                            // share() is asynchronous, so the room starts without waiting for the
                            // share to finish.
                            if (shareToId > 0) {
                                share()
                            }
                            RoomController.getInstance().startLiveRoom(activity)
                            // onBackPressed closes the dialog once the room has been handed to
                            // RoomController.
                            onBackPressed()
                        } else {
                            if (shareToId > 0) {
                                share()
                            }
                            RoomController.getInstance().startVoiceRoom(activity)
                            onBackPressed()
                        }
                    }
                }
        }
    }

    /**
     * Fetches share_info for the current user and picks the target from shareToId when the
     * response arrives, not when share() is called. Timeline and WX both go to shareToWechat, with
     * 1 and 0. QQ and QQZone go to shareToQQ, with 0 and 1. Any other id, 0 included, sends
     * nothing.
     */
    internal fun share() {
        RequestUtil.getInstance().get(Apis.getApiUserInfo("share_info"))
            .addParam("uid", PreferenceManager.getInstance().userId)
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val shareInfo = JSON.parseObject(response,
                            ShareInfo::class.java)
                    val uid = PreferenceManager.getInstance().userId
                    when (shareToId) {
                        R.id.shareToTimeline -> ShareHelper.shareToWechat(
                                activity, uid, 1, shareInfo)
                        R.id.shareToWX -> ShareHelper.shareToWechat(
                                activity, uid, 0, shareInfo)
                        R.id.shareToQQ -> {
                            val qqLoginHelper = QQLoginHelper(activity)
                            ShareHelper.shareToQQ(qqLoginHelper, uid,
                                    0, activity.getString(com.xg.hw.R.string.app_name), shareInfo)
                        }
                        R.id.shareToQQZone -> {
                            val qqLoginHelper = QQLoginHelper(activity)
                            ShareHelper.shareToQQ(qqLoginHelper, uid,
                                    1, activity.getString(com.xg.hw.R.string.app_name), shareInfo)
                        }
                    }
                }
            }
    }

    /**
     * The title is limited to one line of 14 characters. Input that is blank after trimming is
     * ignored.
     */
    private fun pressedRename() {
        InputDialog.Builder(activity).setTitle(R.string.room_speek_dialog_set_room_name)
            .setInputHint(R.string.room_speek_dialog_set_room_name_hint)
            .setText(roomTitle).setMaxLines(1).setMaxLength(14)
            .setOnSelectedListener { i, string ->
                if (i == 1) {
                    val title = string.trim()
                    if (!title.isEmpty()) {
                        // The label changes before the server replies. upDataRoomNameForNet keeps
                        // the name or puts the old one back.
                        titleView.text = title
                        upDataRoomNameForNet(title)
                    }
                }
            }.build().show()
    }

    private fun upDataRoomNameForNet(roomname: String) {
        val userid = PreferenceManager.getInstance().userId
        // Encoded because the name goes into a query string. For example, a space becomes "+".
        val encodedName = URLEncoder.encode(roomname, "UTF-8")
        val url = ApiUtils.getApiUserSet("&uid=$userid&key=room_title&value=$encodedName")
        val roomNameRequest = JsonObjectRequest(url, null,
                Response.Listener { response ->
                    try {
                        // Only the status "ok" makes roomname the confirmed title.
                        if (response.has("status") && response.getString("status") == "ok") {
                            titleView.text = roomname
                            roomTitle = roomname
                        } else {
                            // The label goes back to the last confirmed name. err_msg may be absent.
                            titleView.text = roomTitle
                            val errMsg = response.optString("err_msg")
                            if (errMsg.isNotEmpty()) {
                                ToastUtils.getInstance().showToast(context, errMsg)
                            }
                        }
                    } catch (e: Exception) {
                        // A parse exception is only printed, and the label keeps whatever was last
                        // written.
                        e.printStackTrace()
                    }
                }, Response.ErrorListener {
                    it.printStackTrace()
                    // On a network error the label goes back to the last confirmed title.
                    titleView.text = roomTitle
                })
        // Each attempt waits 5000 ms, with up to 3 retries. The backoff multiplier of 1.0 keeps
        // the timeout at 5000 ms for every retry.
        roomNameRequest.retryPolicy = DefaultRetryPolicy(5000, 3, 1.0f)
        MySingleton.getInstance().requestQueue.add(roomNameRequest)
    }

    /**
     * Sends the current selectTag for this user. The response goes to MySingleton.showErrorCode,
     * and the local selection is never rolled back.
     */
    internal fun changeClassify() {
        val userid = PreferenceManager.getInstance().userId
        val url = ApiUtils.getApiRoomSetTags("&id=$userid&tags=${URLEncoder.encode(selectTag, "UTF-8")}")
        val roomNameRequest = JsonObjectRequest(url, null,
            Response.Listener {
                MySingleton.showErrorCode(activity,it)
            }, Response.ErrorListener {
                it.printStackTrace()
            })
        roomNameRequest.retryPolicy = DefaultRetryPolicy(5000, 3, 1.0f)
        MySingleton.getInstance().requestQueue.add(roomNameRequest)
    }

    /**
     * Before Android M these permissions are granted at install, so only the auto-start click is
     * left. On M and later, missing permissions trigger a request with code 101 and no click.
     */
    fun requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if (isAutoStart) {
                    startRoomButton.performClick()
                }
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                        101)
            }
        } else {
            if (isAutoStart) {
                startRoomButton.performClick()
            }
        }
    }

    inner class TagAdapter : BaseAdapter() {

        override fun getCount(): Int {
            // 0 until the tags have loaded.
            return tagList?.size?:0
        }

        override fun getItem(position: Int): Any {
            // Returns the position, not the Tag.
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val tag = tagList?.get(position)
            // A recycled cell is reused as is. A new one is 12dp bold, centered text with 16dp
            // horizontal and 6dp vertical padding.
            val tagText = convertView as TextView? ?: run {
                val hPadding = ScreenUtil.dip2px(16f)
                val vPadding = ScreenUtil.dip2px(6f)
                TextView(activity).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    paint.isFakeBoldText = true
                    setPadding(hPadding, vPadding, hPadding, vPadding)
                    gravity = Gravity.CENTER
                }
            }
            tagText.text = tag?.name
            // The selected tag gets white text and a background chosen by its name. The others get
            // fixed gray text and a gray background.
            if(selectTag == tag?.name){
                tagText.setTextColor(activity.resources.getColor(R.color.white))
                tagText.setBackgroundResource(ImageRes.getRoomTagSelBgColor(tag!!.name))
            }else{
                tagText.setTextColor(activity.resources.getColor(ImageRes.getRoomTagColor("gray_c")))
                tagText.setBackgroundResource(ImageRes.getRoomTagBgColor("gray_f7"))
            }
            // The listener is set again on every bind so that a recycled view captures this
            // position's tag. A click selects it, sends it, and redraws the grid to move the
            // highlight.
            tagText.setOnClickListener {
                selectTag = tag?.name!!
                changeClassify()
                adapter.notifyDataSetChanged()
            }
            return tagText
        }
    }

    companion object {

        /**
         * These defaults match the fallback branch of show().
         */
        var roomType = "voice_live"
        var voiceMode = "make_friends"
        var isPrivateRoom = 0
    }
}
