/*
 * Shows an end-of-session summary for the user whose id arrives in the "uid" intent extra.
 * onCreate binds the views, adds press effects, reads the uid and then fetches that user's
 * background, avatar, nickname, sign, view count, follow state and live-length text to fill the
 * screen. The follow button sends a follow request and, on success, switches to the same disabled
 * "followed" look the fetch shows for an already-followed user. Tapping the avatar opens the
 * homepage for the same uid, and the press effects added in onCreate are removed in onDestroy for
 * the same three views.
 */
package com.torvalia.qingshu.modules.room

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.torvalia.qingshu.base.RootActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.torvalia.qingshu.util.PressEffectUtil
import com.facebook.drawee.view.SimpleDraweeView
import com.pelvonor.chat.modules.homepage.HomepageActivity
import com.pelvonor.chat.utils.FontsUtil
import com.pelvonor.chat.utils.OtherUtils
import com.yixin.qingshu.R
import org.json.JSONObject

class RoomEndActivity : RootActivity() {

    private lateinit var onlineTimeView: TextView
    private lateinit var viewCountView: TextView
    private lateinit var signView: TextView
    private lateinit var nicknameView: TextView
    private lateinit var avatarView: SimpleDraweeView
    private lateinit var bgView: SimpleDraweeView
    private lateinit var favButton: TextView
    private lateinit var backButton: View


    /**
     * Id of the user shown; stays 0 when the extra is missing. The click listeners set in initView
     * read this field at click time, so they see the value assigned later in onCreate.
     */
    private var uid: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_end)
        initView()

        PressEffectUtil.addPressEffect(avatarView, favButton, backButton)

        // Read after initView but before the fetch, because getDataFromServer and fav both send
        // this value as a request parameter.
        uid = this.intent.getIntExtra("uid", 0)


        getDataFromServer()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Must list the same views passed to addPressEffect in onCreate.
        PressEffectUtil.removePressEffect(avatarView, favButton, backButton)
    }

    private fun initView() {
        bgView = findViewById(R.id.bg)

        avatarView = findViewById(R.id.avatar)
        avatarView.setOnClickListener {
            startActivity(Intent(this, HomepageActivity::class.java).putExtra("uid", uid))
        }

        nicknameView = findViewById(R.id.nickname)

        signView = findViewById(R.id.sign)
        viewCountView = findViewById(R.id.viewCount)
        viewCountView.typeface = FontsUtil.DINCondensedBoldWoff

        onlineTimeView = findViewById(R.id.onlineTime)
        onlineTimeView.typeface = FontsUtil.DINCondensedBoldWoff

        favButton = findViewById(R.id.fav)
        favButton.setOnClickListener {
            fav()
        }

        backButton = findViewById(R.id.back)
        backButton.setOnClickListener {
            onBackPressed()
        }


    }

    /**
     * Requests only the listed user fields for uid. On any error code nothing is touched, so the
     * views keep whatever the layout set.
     */
    private fun getDataFromServer() {
        RequestUtil.getInstance()
            .get(
                Apis.getApiUserInfo(
                    "room_background",
                    "avatar",
                    "nickname",
                    "sign",
                    "view_count",
                    "is_fav",
                    "live_length_text"
                )
            )
            .addParam("uid", uid)
            .start { response, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    val json = JSONObject(response)
                    bgView.setImageURI(OtherUtils.getFileUrl(json.optString("room_background", "")))
                    avatarView.setImageURI(OtherUtils.getFileUrl(json.optString("avatar", "")))
                    nicknameView.text = json.optString("nickname", "")
                    signView.text = json.optString("sign", "")
                    // The fallbacks apply only when a key is absent, e.g. a response without
                    // "live_length_text" shows 00:00:00.
                    viewCountView.text = json.optString("view_count", "0")
                    onlineTimeView.text = json.optString("live_length_text", "00:00:00")

                    // Any nonzero value counts as followed: 1 gives the disabled "已关注" state,
                    // while 0 or a missing key leaves the button enabled.
                    val isFav = json.optInt("is_fav", 0)
                    if (isFav != 0) {
                        favButton.text = "已关注"
                        // 0x7DFFFFFF is white at alpha 0x7D and fits in a positive Int. The
                        // 0xff333333 below exceeds Int.MAX_VALUE, so it is a Long and needs
                        // toInt().
                        favButton.setTextColor(0x7DFFFFFF)
                        favButton.isEnabled = false
                    } else {
                        favButton.text = "关注主播"
                        favButton.setTextColor(0xff333333.toInt())
                        favButton.isEnabled = true
                    }


                }
            }
    }

    /**
     * Follows the shown user by sending uid as "fuid". The button is disabled only on success, so
     * after a failure it stays enabled and can be tapped again.
     */
    private fun fav() {
        RequestUtil.getInstance()
            .get("user-fav/create")
            .addParam("fuid", uid)
            .start { _, errorCode ->
                if (errorCode == Request.ErrorCode.NO_ERROR) {
                    favButton.text = "已关注"
                    favButton.setTextColor(0x7DFFFFFF)
                    favButton.isEnabled = false
                }
            }
    }

    companion object {
        /**
         * Puts uid under the same "uid" key that onCreate reads.
         */
        fun to(context: Context, uid: Int) {
            context.startActivity(
                Intent(context, RoomEndActivity::class.java)
                    .putExtra("uid", uid)
            )
        }
    }

}
