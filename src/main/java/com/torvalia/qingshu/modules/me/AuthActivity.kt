/*
 * Shows the user's phone, name and video verification states, and lets the user open a screen for
 * each one. onCreate prepares the two status icons, wires the row click handlers and looks up the
 * status views. initData then requests the three flags, stores them in fields and calls bindData
 * to set each row's text, colour and left icon. onResume repeats the request, so returning from a
 * verification screen refreshes the rows. On first launch both onCreate and onResume run, so two
 * requests go out.
 */
package com.torvalia.qingshu.modules.me

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.torvalia.qingshu.base.AppBarActivity
import com.torvalia.qingshu.http.Apis
import com.torvalia.qingshu.http.Request
import com.torvalia.qingshu.http.RequestUtil
import com.pelvonor.chat.model.User
import com.pelvonor.chat.modules.me.AuthNameActivity2
import com.pelvonor.chat.modules.me.PhoneBandActivity
import com.pelvonor.chat.utils.JSONUtil
import com.yixin.qingshu.R

class AuthActivity : AppBarActivity() {
    /**
     * bindData shows 0 as unverified and any other value as verified; the same holds for
     * isAuthPhone.
     */
    private var isAuth: Int = 0
    private var isAuthPhone: Int = 0   // 0未认证, 1已认证
    /**
     * Values outside 0 to 3 leave the video row as it was.
     */
    private var isAuthVideo: Int = 0   // 0未认证, 1认证中, 2已认证, 3未通过

    private lateinit var authDrawable: Drawable
    private lateinit var authFailedDrawable: Drawable

    private lateinit var phoneAuthStatusView: TextView
    private lateinit var videoAuthStatusView: TextView
    private lateinit var nameAuthStatusView: TextView

    companion object {

        const val PARAM_IS_AUTH_PHONE_INT = "isAuthPhone"
        const val PARAM_IS_AUTH_NAME_INT = "isAuth"
        const val PARAM_IS_AUTH_VIDEO_INT = "isAuthVideo"

        var PHONE_RESULT_CODE = 10012
            private set

        var USER_RESULT_CODE = 10013
            private set

        var VIDEO_RESULT_CODE = 10014
            private set
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        setTitle(R.string.auth)

        // setCompoundDrawables draws using the drawable's own bounds, so the bounds must be set
        // here or the icon would not show at a usable size. One instance is shared by all rows.
        authDrawable = ContextCompat.getDrawable(this, R.drawable.rz_cg)!!
        authDrawable.setBounds(0, 0, authDrawable.minimumWidth, authDrawable.minimumHeight)

        authFailedDrawable = ContextCompat.getDrawable(this, R.drawable.rz_error)!!
        authFailedDrawable.setBounds(0, 0, authFailedDrawable.minimumWidth, authFailedDrawable.minimumHeight)

        initView()
        initData()
    }

    private fun initData() {
        // Only these three fields are requested. On any error code the fields and views keep their
        // previous values.
        RequestUtil.getInstance().get(Apis.getApiUserInfo("is_auth_phone", "is_auth", "is_auth_video"))
                .start { response, errorCode ->
                    if (errorCode === Request.ErrorCode.NO_ERROR) {
                        val user = JSONUtil.fromJSON(response, User::class.java)
                        isAuth = user.is_auth
                        isAuthPhone = user.is_auth_phone
                        isAuthVideo = user.is_auth_video
                        bindData()
                    }
                }
    }

    private fun initView() {
        findViewById<View>(R.id.phoneAuthLayout).setOnClickListener {
            startActivity(Intent(this, PhoneBandActivity::class.java))
        }

        findViewById<View>(R.id.videoAuthLayout).setOnClickListener {
            // Passes the value from the last successful reply, or 0 if no reply has arrived yet.
            startActivity(Intent(this, AuthVideoActivity::class.java).putExtra(PARAM_IS_AUTH_VIDEO_INT, isAuthVideo))
        }

        findViewById<View>(R.id.nameAuthLayout).setOnClickListener {
            startActivity(Intent(this, AuthNameActivity2::class.java))
        }

        phoneAuthStatusView = findViewById(R.id.phoneAuthStatus)
        videoAuthStatusView = findViewById(R.id.videoAuthStatus)
        nameAuthStatusView = findViewById(R.id.nameAuthStatus)
    }

    private fun bindData() {
        // Index 2 of compoundDrawables is the right-hand drawable. It is passed back so the row
        // keeps its right icon while the left icon is swapped.
        if (isAuthPhone == 0) {
            phoneAuthStatusView.setText(R.string.no_auth)
            // The literal is an ARGB Long because it exceeds Int.MAX_VALUE, so toInt() turns it
            // into the colour int that setTextColor expects. Grey means unverified, green
            // verified, and red checking or failed.
            phoneAuthStatusView.setTextColor(0xFFCCCCCC.toInt())
            phoneAuthStatusView.setCompoundDrawables(null, null, phoneAuthStatusView.compoundDrawables[2], null)
        } else {
            phoneAuthStatusView.setText(R.string.has_auth)
            phoneAuthStatusView.setTextColor(0xFF1DBA68.toInt())
            phoneAuthStatusView.setCompoundDrawables(authDrawable, null, phoneAuthStatusView.compoundDrawables[2], null)
        }

        if (isAuth == 0) {
            nameAuthStatusView.setText(R.string.no_auth)
            nameAuthStatusView.setTextColor(0xFFCCCCCC.toInt())
            nameAuthStatusView.setCompoundDrawables(null, null, nameAuthStatusView.compoundDrawables[2], null)
        } else {
            nameAuthStatusView.setText(R.string.has_auth)
            nameAuthStatusView.setTextColor(0xFF1DBA68.toInt())
            nameAuthStatusView.setCompoundDrawables(authDrawable, null, nameAuthStatusView.compoundDrawables[2], null)
        }

        // Mapping: 0 gives no_auth in grey with no left icon, 1 gives checking in red, 2 gives
        // has_auth in green with the success icon, and 3 gives auth_failed in red with the failure
        // icon.
        if (isAuthVideo == 0) {
            videoAuthStatusView.setText(R.string.no_auth)
            videoAuthStatusView.setTextColor(0xFFCCCCCC.toInt())
            videoAuthStatusView.setCompoundDrawables(null, null, videoAuthStatusView.compoundDrawables[2], null)
        } else if (isAuthVideo == 1) {
            videoAuthStatusView.setText(R.string.checking)
            videoAuthStatusView.setTextColor(0xFFFF2C55.toInt())
            videoAuthStatusView.setCompoundDrawables(null, null, videoAuthStatusView.compoundDrawables[2], null)
        } else if (isAuthVideo == 2) {
            videoAuthStatusView.setText(R.string.has_auth)
            videoAuthStatusView.setTextColor(0xFF1DBA68.toInt())
            videoAuthStatusView.setCompoundDrawables(authDrawable, null, videoAuthStatusView.compoundDrawables[2], null)
        } else if (isAuthVideo == 3) {
            videoAuthStatusView.setText(R.string.auth_failed)
            videoAuthStatusView.setTextColor(0xFFFF2C55.toInt())
            videoAuthStatusView.setCompoundDrawables(authFailedDrawable, null, videoAuthStatusView.compoundDrawables[2], null)
        }
    }

}
